/*
 * Defines the contract every REST adapter meets, plus the helpers its handlers share. Those
 * helpers write a plain error body, forward caller credentials as gRPC metadata, read query
 * parameters under camelCase or snake_case names, and turn hex UUID text into the bytes that gRPC
 * requests carry. Handlers call attachApiKey once per request and pass the interceptor to
 * withInterceptors on their stub.
 */
package com.lanvivio.rest;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.result.Result2;
import com.google.protobuf.ByteString;

import io.grpc.ClientInterceptor;
import io.grpc.Metadata;
import io.grpc.stub.MetadataUtils;
import io.javalin.http.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A REST adapter translates HTTP requests into calls on one gRPC service stub. Its handlers are
 * registered by {@link RestAdapterFactory}; the default methods are the helpers they share.
 */
public interface RestAdapter {

    /**
     * This name serves both to read the HTTP header and as the gRPC metadata key, so it must
     * remain a valid lowercase metadata key.
     */
    String API_KEY_HEADER = "x-api-key";
    String AUTHORIZATION_HEADER = "Authorization";

    /** Called once by {@link RestAdapterFactory#configureRoutes} before the routes are added. */
    void registerRoutes();

    /**
     * Writes the single-message error body, {"error": message, "status": statusCode, "timestamp":
     * epoch millis}, the same shape GrpcErrorHandler writes for failed calls.
     */
    default void setError(Context ctx, int statusCode, String message) {
        final Map<String, Object> errorResponse = new LinkedHashMap<>();
        errorResponse.put("error", message);
        errorResponse.put("status", statusCode);
        errorResponse.put("timestamp", System.currentTimeMillis());
        ctx.status(statusCode).json(errorResponse);
    }

    /**
     * Forwards the caller's credentials to the in-process gRPC call: the x-api-key header and the
     * Authorization header, each only when the request carries it. The gRPC server authenticates
     * the call from that metadata.
     */
    default ClientInterceptor attachApiKey(Context ctx) {
        final Metadata metadata = new Metadata();
        final String apiKey = ctx.header(API_KEY_HEADER);
        if (apiKey != null) {
            // A missing header adds nothing. An unauthenticated request therefore reaches the
            // server with no key entry at all, rather than an empty one.
            metadata.put(Metadata.Key.of(API_KEY_HEADER, Metadata.ASCII_STRING_MARSHALLER), apiKey);
        }
        final String authorization = ctx.header(AUTHORIZATION_HEADER);
        if (authorization != null) {
            // Metadata.Key.of lowercases the name, so this header travels as authorization, the
            // form gRPC metadata keys take.
            metadata.put(Metadata.Key.of(AUTHORIZATION_HEADER, Metadata.ASCII_STRING_MARSHALLER), authorization);
        }
        return MetadataUtils.newAttachHeadersInterceptor(metadata);
    }

    /** The query parameter under its camelCase name, else under its snake_case name, else null. */
    default @Nullable String getQueryParam(Context ctx, String camelCaseName, String snakeCaseName) {
        final String value = ctx.queryParam(camelCaseName);
        // When both names are given the camelCase one wins, so ?ownerId=a&owner_id=b returns a.
        return value != null ? value : ctx.queryParam(snakeCaseName);
    }

    /** The first of the three names present in the query, else null. */
    default @Nullable String getQueryParamWithAliases(Context ctx, String name, String alias, String snakeCaseAlias) {
        final String value = getQueryParam(ctx, name, alias);
        return value != null ? value : ctx.queryParam(snakeCaseAlias);
    }

    /** Parses a UUID given as hex text into its 16 bytes; a malformed id is a failed result. */
    default Result2<ByteString> convertHexToUuidBytes(String hexId) {
        final Result2<byte[]> uuidBytes = IdGenerator.parseHexUuid(hexId);
        if (uuidBytes.isFailure()) {
            return Result2.failure(uuidBytes.getError());
        }
        // ByteString.copyFrom copies the array, so the returned value does not depend on the
        // parsed array afterwards.
        return Result2.success(ByteString.copyFrom(uuidBytes.getValue()));
    }
}
