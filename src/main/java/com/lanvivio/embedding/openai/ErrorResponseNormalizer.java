/*
 * Rewrites HTTP error responses with status 400 to 599 from any provider into a JSON body of the
 * form {"error":{"message","type","code","param"}}. intercept reads the body once as text. It
 * returns an equivalent response for empty bodies, for JSON bodies that already carry an "error"
 * object, and for bodies that yield no usable message. In every other case extractMessage finds
 * the message, buildErrorPayload chooses type, code and final status, and the new envelope
 * replaces the body. Responses outside that range or without a body pass through untouched.
 */
package com.lanvivio.embedding.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

/**
 * Normalizes arbitrary 4xx/5xx response bodies into a canonical OpenAI-style error payload.
 */
final class ErrorResponseNormalizer implements Interceptor {

    /**
     * Shared by every call; only tree parsing, node creation and serialization are used on it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");

    @Override
    public @NotNull Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        int code = response.code();
        if (code < 400 || code > 599) {
            return response;
        }

        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }

        // Consume the response body as a String so it can be inspected inline;
        // every path below re-attaches a fresh body.
        String raw = body.string();
        // body.string() has consumed the original stream, so even this pass-through needs a new
        // body built from the text already read.
        if (raw.isEmpty()) {
            return response.newBuilder()
                    .body(ResponseBody.create(body.contentType(), raw))
                    .build();
        }

        MediaType mediaType = body.contentType();
        String message = null;
        boolean parsedAsJson = false;

        // If this is already a JSON error object, we assume it is already in an expected format.
        if (mediaType != null && isJson(mediaType)) {
            try {
                JsonNode parsed = mapper.readTree(raw);
                parsedAsJson = true;
                JsonNode errorNode = parsed.get("error");
                // Only an object counts as already canonical; {"error":"bad key"} is rewritten,
                // with "bad key" as its message.
                if (errorNode != null && errorNode.isObject()) {
                    return response.newBuilder()
                            .body(ResponseBody.create(mediaType, raw))
                            .build();
                }
                message = extractMessage(parsed, raw);
            } catch (Exception parseError) {
                // Invalid JSON leaves parsedAsJson false, so the raw text is used as the message.
                Logger.warn("Failed to parse error payload for normalization: {}", parseError.getMessage());
                message = raw;
            }
        }

        if (!parsedAsJson) {
            message = raw;
        }

        // A blank message keeps the original body and its possibly null content type. It can come
        // from {"detail":"   "}, or from a container detail such as a list, which asText turns
        // into an empty string.
        if (message == null || message.trim().isEmpty()) {
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, raw))
                    .build();
        }

        message = message.trim();
        ErrorPayload payload = buildErrorPayload(code, message);

        ObjectNode envelope = mapper.createObjectNode();
        ObjectNode errorObject = envelope.putObject("error");
        errorObject.put("message", payload.message());
        errorObject.put("type", payload.type());
        errorObject.put("code", payload.code());
        errorObject.putNull("param");

        String serialized = mapper.writeValueAsString(envelope);
        Response.Builder builder = response.newBuilder()
                .body(ResponseBody.create(jsonType, serialized));

        // The status differs only when the message mentions payload size; a 400 or 500 then
        // becomes 413 with reason phrase "Payload Too Large".
        if (payload.status() != code) {
            builder.code(payload.status())
                    .message(reasonPhrase(payload.status()));
        }

        return builder.build();
    }

    /**
     * Tries, in order, a textual root, "error", "detail", "message" and "errors", falling back to
     * the raw text. A null-valued field is skipped, so {"error":null,"message":"x"} gives "x".
     */
    private static String extractMessage(JsonNode node, String raw) {
        if (node == null) {
            return raw;
        }

        if (node.isTextual()) {
            return node.asText();
        }

        JsonNode errorField = node.get("error");
        if (errorField != null) {
            if (!errorField.isNull()) {
                if (errorField.isTextual()) {
                    return errorField.asText();
                }
                // A non-textual error such as ["a","b"] is returned as its JSON text.
                return errorField.toString();
            }
        }

        JsonNode detail = node.get("detail");
        if (detail != null && !detail.isNull()) {
            return detail.asText();
        }

        JsonNode message = node.get("message");
        if (message != null && !message.isNull()) {
            return message.asText();
        }

        JsonNode errors = node.get("errors");
        if (errors != null && !errors.isNull()) {
            return errors.isTextual() ? errors.asText() : errors.toString();
        }

        return raw;
    }

    /**
     * The size check runs before the status mapping and overrides any status. A 500 with "Request
     * Entity Too Large" becomes 413, with message "Payload too large: Request Entity Too Large",
     * type invalid_request_error and code request_too_large.
     */
    private static ErrorPayload buildErrorPayload(int status, String message) {
        boolean payloadTooLarge = isPayloadTooLarge(message);
        int normalizedStatus = payloadTooLarge ? 413 : status;
        String finalMessage = message;
        if (payloadTooLarge && !hasPayloadTooLargePrefix(finalMessage)) {
            finalMessage = "Payload too large: " + finalMessage;
        }

        if (payloadTooLarge) {
            return new ErrorPayload(normalizedStatus, finalMessage, "invalid_request_error", "request_too_large");
        }

        if (normalizedStatus == 429) {
            return new ErrorPayload(normalizedStatus, finalMessage, "rate_limit_error", "rate_limit_exceeded");
        }
        if (normalizedStatus == 401) {
            return new ErrorPayload(normalizedStatus, finalMessage, "authentication_error", "invalid_api_key");
        }
        if (normalizedStatus == 403) {
            return new ErrorPayload(normalizedStatus, finalMessage, "permission_error", "not_permitted");
        }
        if (normalizedStatus == 404) {
            return new ErrorPayload(normalizedStatus, finalMessage, "not_found_error", "not_found");
        }
        if (normalizedStatus >= 500) {
            return new ErrorPayload(normalizedStatus, finalMessage, "server_error", "server_error");
        }
        // Reached for any other 4xx status, such as 400, 408 or 422.
        return new ErrorPayload(normalizedStatus, finalMessage, "invalid_request_error", "bad_request");
    }

    private static boolean isPayloadTooLarge(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        // Matches are case-insensitive substrings, so "Max request size exceeded" or "HTTP 413
        // Payload Too Large" both count.
        return lower.contains("payload size")
                || lower.contains("payload too large")
                || lower.contains("request entity too large")
                || lower.contains("content too large")
                || lower.contains("body too large")
                || lower.contains("max request size");
    }

    private static boolean hasPayloadTooLargePrefix(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.startsWith("payload too large");
    }

    /**
     * Statuses without a case get a generic phrase, for example "HTTP 418".
     */
    private static String reasonPhrase(int status) {
        return switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 408 -> "Request Timeout";
            case 413 -> "Payload Too Large";
            case 429 -> "Too Many Requests";
            case 500 -> "Internal Server Error";
            case 502 -> "Bad Gateway";
            case 503 -> "Service Unavailable";
            case 504 -> "Gateway Timeout";
            default -> "HTTP " + status;
        };
    }

    /**
     * Accepts application/json and suffixed forms such as application/problem+json, but not
     * text/json.
     */
    private static boolean isJson(MediaType mediaType) {
        return mediaType.type().equalsIgnoreCase("application")
                && mediaType.subtype() != null
                && mediaType.subtype().toLowerCase(Locale.ROOT).contains("json");
    }

    private record ErrorPayload(int status, String message, String type, String code) {
    }
}
