/*
 * Each call lets the request proceed first, then acts only on responses from hosts ending in
 * voyageai.com that carry a 4xx or 5xx status. Reading the body consumes it, so every later branch
 * returns a copy of the response rebuilt around the string already read. JSON bodies holding
 * "detail" but no "error" are replaced by the error object. Any other body keeps its text and
 * content type, and so does one that fails to parse.
 */
package com.lanvivio.embedding.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

/**
 * OkHttp interceptor that normalizes Voyage AI error responses to the OpenAI error format.
 * 
 * <p>Error bodies of the form:
 * <pre>{"detail": "error message"}</pre>
 * 
 * are rewritten to:
 * <pre>{"error": {"message": "error message", "type": "invalid_request_error", "code": "400", "param": null}}</pre>
 */
final class VoyageErrorInterceptor implements Interceptor {
  /**
   * Shared by all calls for parsing, building nodes and writing JSON.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

  @Override
  @NotNull
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);

    if (!isVoyageHost(request)) {
      return response;
    }

    int code = response.code();
    // Covers 400 through 599 inclusive; successes and redirects pass through untouched.
    if (code < 400 || code > 599) {
      return response;
    }

    ResponseBody body = response.body();
    if (body == null) {
      return response;
    }

    // string() reads the whole body into memory and closes it.
    String bodyString = body.string();
    if (bodyString.isEmpty()) {
      // Re-create the body since we consumed it
      return response.newBuilder()
          .body(ResponseBody.create(bodyString, body.contentType()))
          .build();
    }

    MediaType mediaType = body.contentType();
    if (mediaType == null || !isJsonMediaType(mediaType)) {
      return response.newBuilder()
          .body(ResponseBody.create(bodyString, mediaType))
          .build();
    }

    try {
      JsonNode root = MAPPER.readTree(bodyString);

      // Check for a "detail" field that isn't already in OpenAI format
      if (root.has("detail") && !root.has("error")) {
        // For example, a 422 with {"detail":"bad input"} gives message "bad input" and code "422";
        // the type is invalid_request_error for every status, 500 included.
        String detail = root.get("detail").asText();
        Logger.debug("Normalizing Voyage AI error response: {}", detail);

        ObjectNode normalizedRoot = MAPPER.createObjectNode();
        ObjectNode errorNode = MAPPER.createObjectNode();
        errorNode.put("message", detail);
        errorNode.put("type", "invalid_request_error");
        errorNode.put("code", String.valueOf(code));
        errorNode.putNull("param");
        normalizedRoot.set("error", errorNode);

        String normalizedJson = MAPPER.writeValueAsString(normalizedRoot);
        // The rewritten body is always labelled as UTF-8 application/json, replacing the original
        // type parameters.
        return response.newBuilder()
            .body(ResponseBody.create(normalizedJson, JSON_MEDIA_TYPE))
            .build();
      }

      // Nothing to normalize, re-create body
      return response.newBuilder()
          .body(ResponseBody.create(bodyString, body.contentType()))
          .build();

    } catch (Exception e) {
      Logger.warn("Failed to parse error response for normalization: {}", e.getMessage());
      // Return original with the body we read
      return response.newBuilder()
          .body(ResponseBody.create(bodyString, body.contentType()))
          .build();
    }
  }

  private static boolean isVoyageHost(Request request) {
    String host = request.url().host();
    if (host == null) {
      return false;
    }
    // Matches by suffix, e.g. api.voyageai.com.
    return host.toLowerCase(Locale.ROOT).endsWith("voyageai.com");
  }

  private static boolean isJsonMediaType(MediaType mediaType) {
    // application/problem+json qualifies, but text/json does not, because the type must be
    // application.
    return mediaType.type().equalsIgnoreCase("application")
        && mediaType.subtype() != null
        && mediaType.subtype().toLowerCase(Locale.ROOT).contains("json");
  }
}
