/*
 * Sends JSON requests to a configurable base address. Each invokeAPI call copies the default
 * headers, lets every registered authentication scheme add its parameters, serializes the body
 * with the shared Gson, runs the call synchronously on one OkHttp client and parses the answer as
 * the requested type. The base path, default headers and schemes are set up first and then read by
 * every call.
 */
package ai.melteria.tei4j.client;

import ai.melteria.tei4j.client.auth.Authentication;
import ai.melteria.tei4j.client.auth.HttpBearerAuth;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for the Text Embeddings Inference API: holds the base path, default headers and
 * authentication schemes, sends JSON requests and turns the answers into models.
 */
public class ApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private String basePath = "http://localhost";
    /**
     * Insertion-ordered, so headers are added to requests in the order they were set.
     */
    private final Map<String, String> defaultHeaderMap = new LinkedHashMap<>();
    private final Map<String, Authentication> authentications = new HashMap<>();
    /**
     * One OkHttp client per ApiClient, so its connection pool and threads are shared by all calls
     * of this instance.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public ApiClient() {
        // getAuthentication finds the bearer scheme by this name so it can be configured.
        authentications.put("BearerAuth", new HttpBearerAuth("bearer"));
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Get authentication for the given name.
     *
     * @param authName The authentication name
     * @return The authentication, null if not found
     */
    public Authentication getAuthentication(String authName) {
        return authentications.get(authName);
    }

    /**
     * Add a default header sent with every request.
     */
    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaderMap.put(key, value);
        return this;
    }

    /**
     * Sends one request and reads the JSON answer as the given type.
     *
     * @param path path below the base path, starting with "/"
     * @param method HTTP method
     * @param body request model, or null for no body
     * @param returnType type of the answer
     * @throws ApiException on a non-2xx status (with its code) or a transport/parse failure (code 0)
     */
    public <T> T invokeAPI(String path, String method, Object body, Type returnType) throws ApiException {
        // A copy made per call, so parameters added by authentication never end up in the
        // defaults.
        Map<String, String> headerParams = new LinkedHashMap<>(defaultHeaderMap);
        for (Authentication auth : authentications.values()) {
            auth.applyToParams(headerParams);
        }
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON.getGson().toJson(body), JSON_MEDIA_TYPE);
        String base = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        Request.Builder builder = new Request.Builder().url(base + path).method(method, requestBody);
        builder.header("Accept", "application/json");
        // header replaces any earlier value of the same name, so a default or authentication
        // header can override the Accept set above.
        headerParams.forEach(builder::header);
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            // The body is read in full before the status is checked, so an error message can
            // include it.
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException("HTTP " + response.code() + (text.isEmpty() ? "" : ": " + text), response.code());
            }
            // Gson returns null for an empty body rather than failing.
            return JSON.getGson().fromJson(text, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e);
        }
    }
}
