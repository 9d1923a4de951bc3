/*
 * Builds one HTTP request per invokeAPI call from the base path, a path, an optional model
 * serialized to JSON and a set of headers. It runs the request synchronously on one shared
 * OkHttpClient and reads the whole answer back through the shared Gson. The base path and bearer
 * token are mutable fields read on every call, so setting them affects all later requests. Any
 * non-2xx status, I/O failure or parse failure leaves as ApiException.
 */
package ai.melteria.cohere4j.client;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for the Cohere API: holds the base path and the bearer token, sends JSON requests
 * and turns the answers into models.
 */
public class ApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private String basePath = "https://api.cohere.com";
    private String bearerToken;
    private final OkHttpClient httpClient = new OkHttpClient();

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Helper method to set the token for HTTP bearer authentication.
     *
     * @param bearerToken the token
     */
    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    /**
     * Sends one request and reads the JSON answer as the given type.
     *
     * @param path path below the base path, starting with "/"
     * @param method HTTP method
     * @param body request model, or null for no body
     * @param headerParams extra headers; null values are left out
     * @param returnType type of the answer
     * @throws ApiException on a non-2xx status (with its code) or a transport/parse failure (code 0)
     */
    public <T> T invokeAPI(String path, String method, Object body, Map<String, String> headerParams, Type returnType)
            throws ApiException {
        // Headers go into an insertion-ordered map in a fixed order: Accept, then Authorization,
        // then the caller's. A caller header with the same name therefore replaces the earlier
        // value, and a null token leaves Authorization out.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        if (bearerToken != null) {
            headers.put("Authorization", "Bearer " + bearerToken);
        }
        headerParams.forEach((key, value) -> {
            if (value != null) {
                headers.put(key, value);
            }
        });
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON.getGson().toJson(body), JSON_MEDIA_TYPE);
        String base = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        Request.Builder builder = new Request.Builder().url(base + path).method(method, requestBody);
        headers.forEach(builder::header);
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // ApiException is not an IOException, so the catch below does not take it and the
                // status code survives.
                throw new ApiException("HTTP " + response.code() + (text.isEmpty() ? "" : ": " + text), response.code());
            }
            // Gson returns null for an empty text, so a 2xx answer with no body yields null.
            return JSON.getGson().fromJson(text, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e);
        }
    }
}
