/*
 * An OkHttp interceptor that works only on requests to hosts ending in voyageai.com that carry a
 * non-empty JSON body. It moves a top-level "dimensions" field to "output_dimension" and sends the
 * rewritten request, and every other request goes through unchanged. The body is buffered and
 * parsed with Jackson. If parsing fails before the request is sent, a warning is logged and the
 * original request goes out, but exceptions thrown while proceeding are rethrown.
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
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

final class VoyageRequestInterceptor implements Interceptor {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public @NotNull Response intercept(@NotNull final Chain chain) throws IOException {
        final Request incoming = chain.request();
        if (!isVoyageRequest(incoming)) {
            return chain.proceed(incoming);
        }

        final RequestBody incomingBody = incoming.body();
        final MediaType mediaType = incomingBody != null ? incomingBody.contentType() : null;
        if (incomingBody == null || mediaType == null || !isJsonMediaType(mediaType)) {
            return chain.proceed(incoming);
        }

        final Buffer buffer = new Buffer();
        incomingBody.writeTo(buffer);
        final String body = buffer.readUtf8();
        if (body.isEmpty()) {
            return chain.proceed(incoming);
        }

        // Stays null until a proceed call is reached; it is assigned inside the argument, before
        // sending, so a failure that comes from sending is rethrown rather than starting a second
        // proceed.
        Request sending = null;
        try {
            final JsonNode rootNode = mapper.readTree(body);
            if (!(rootNode instanceof ObjectNode objectNode)) {
                return chain.proceed(sending = incoming);
            }

            // The field is removed only from the parsed tree. If output_dimension is already
            // present, the original request is sent unchanged, with dimensions still in its body.
            final JsonNode dimensions = objectNode.remove("dimensions");
            if (dimensions != null && !objectNode.has("output_dimension")) {
                objectNode.set("output_dimension", dimensions);
                final RequestBody rewrittenBody = RequestBody.create(
                    mediaType,
                    mapper.writeValueAsString(objectNode));
                final Request rewrittenRequest = incoming.newBuilder()
                    .method(incoming.method(), rewrittenBody)
                    .build();
                Logger.debug("Rewriting Voyage embedding request to use output_dimension.");
                return chain.proceed(sending = rewrittenRequest);
            }
            return chain.proceed(sending = incoming);
        } catch (Exception ex) {
            if (sending != null) {
                throw ex;
            }
            // If rewriting fails before anything is sent, a warning is logged and the original
            // request is sent.
            Logger.warn("Failed to rewrite Voyage embedding request: {}", ex.getMessage());
        }

        return chain.proceed(incoming);
    }

    private static boolean isVoyageRequest(final Request request) {
        final String host = request.url().host();
        if (host == null) {
            return false;
        }
        // A plain suffix match, so "api.voyageai.com" qualifies, and so does any other host whose
        // name ends in these characters.
        return host.toLowerCase(Locale.ROOT).endsWith("voyageai.com");
    }

    private static boolean isJsonMediaType(final MediaType mediaType) {
        // Accepts "application/json" and any application subtype containing json, such as
        // "vnd.api+json".
        return mediaType.subtype() != null
            && mediaType.type().equalsIgnoreCase("application")
            && mediaType.subtype().toLowerCase(Locale.ROOT).contains("json");
    }
}
