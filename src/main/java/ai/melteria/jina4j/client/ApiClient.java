/*
 * Sends one synchronous JSON request per invokeAPI call through a shared OkHttpClient and reads
 * the whole answer with the shared Gson. Each call starts from the default headers and lets every
 * registered Authentication add query parameters, headers and cookies. It then assembles the URL,
 * the headers and the Cookie line before sending. The base path, default headers and
 * authentication objects are fields read on every call, so changes apply to all later requests.
 * Non-2xx answers, I/O failures and parse failures all leave as ApiException.
 */
package ai.melteria.jina4j.client;

import ai.melteria.jina4j.client.auth.Authentication;
import ai.melteria.jina4j.client.auth.HttpBearerAuth;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for the Jina Search Foundation API: holds the base path, default headers and
 * authentication schemes, sends JSON requests and turns the answers into models.
 */
public class ApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private String basePath = "https://api.jina.ai";
    private final Map<String, String> defaultHeaderMap = new LinkedHashMap<>();
    private final Map<String, Authentication> authentications = new HashMap<>();
    private final OkHttpClient httpClient = new OkHttpClient();

    public ApiClient() {
        // Registers the one bearer scheme under the key "HTTPBearer";
        // getAuthentication("HTTPBearer") returns it so a token can be set on it.
        authentications.put("HTTPBearer", new HttpBearerAuth("bearer"));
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
     * @throws ApiException on a non-2xx status (with code, headers and body) or a transport/parse
     *     failure (code 0)
     */
    public <T> T invokeAPI(String path, String method, Object body, Type returnType) throws ApiException {
        // The body is serialized once, and the same string is both handed to the authentications
        // and sent, so both see identical text.
        String payload = body == null ? null : JSON.getGson().toJson(body);
        String base = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        HttpUrl url = HttpUrl.get(base + path);
        List<Pair> queryParams = new ArrayList<>();
        // Works on a copy of the defaults, so authentications write into this call's map only; an
        // Authorization set here replaces a default header of the same name.
        Map<String, String> headerParams = new LinkedHashMap<>(defaultHeaderMap);
        Map<String, String> cookieParams = new LinkedHashMap<>();
        for (Authentication auth : authentications.values()) {
            auth.applyToParams(queryParams, headerParams, cookieParams, payload, method, URI.create(url.toString()));
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        for (Pair param : queryParams) {
            urlBuilder.addQueryParameter(param.getName(), param.getValue());
        }
        RequestBody requestBody = payload == null ? null : RequestBody.create(payload, JSON_MEDIA_TYPE);
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).method(method, requestBody);
        // Accept is set first, so a default or auth header named Accept replaces it, since
        // header() replaces earlier values.
        builder.header("Accept", "application/json");
        headerParams.forEach(builder::header);
        if (!cookieParams.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            // Joins cookies as "a=1; b=2", with "; " only between entries.
            cookieParams.forEach((key, value) -> cookie.append(cookie.isEmpty() ? "" : "; ").append(key).append('=').append(value));
            builder.header("Cookie", cookie.toString());
        }
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // ApiException is not an IOException, so the catch below lets it through with its
                // code, headers and body.
                throw new ApiException("HTTP " + response.code() + (text.isEmpty() ? "" : ": " + text),
                        response.code(), response.headers().toMultimap(), text);
            }
            return JSON.getGson().fromJson(text, returnType);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e);
        }
    }
}
