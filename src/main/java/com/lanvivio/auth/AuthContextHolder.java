/*
 * Decides, as a gRPC server interceptor, whether each call may proceed before any handler runs. It
 * takes an API key from the headers and has ApiKeyAuthenticator resolve it. It then either closes
 * the call with a status, or continues through next with the resolved User under the context key
 * current. Usage goes to ApiKeyLastUsedTracker only on success.
 */
package com.lanvivio.auth;

import com.lanvivio.result.Result2;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Authenticates each gRPC call by its API key and holds the authenticated user in the gRPC
 * Context for the rest of the call.
 *
 * <p>The key is read from the {@code x-api-key} header, or else from an
 * {@code Authorization: Bearer} header. A missing or unknown key closes the call with
 * UNAUTHENTICATED; a failed lookup closes it with INTERNAL. Key usage is handed to the
 * {@link ApiKeyLastUsedTracker}.
 */
public class AuthContextHolder implements ServerInterceptor {

    /** The authenticated user of the current call; null outside an authenticated call. */
    public static final Context.Key<User> current = Context.key("lanvivio-authenticated-user");

    private static final Metadata.Key<String> API_KEY_HEADER =
            Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> AUTHORIZATION_HEADER =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * The scheme word is compared ignoring case in apiKeyOf, so "bearer abc" and "BEARER abc" both
     * yield the key "abc"; the single space is part of the match.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final ApiKeyAuthenticator authenticator;
    private final ApiKeyLastUsedTracker lastUsedTracker;

    public AuthContextHolder(
            final ApiKeyAuthenticator authenticator,
            final ApiKeyLastUsedTracker lastUsedTracker) {
        this.authenticator = Objects.requireNonNull(authenticator, "authenticator");
        this.lastUsedTracker = Objects.requireNonNull(lastUsedTracker, "lastUsedTracker");
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            final ServerCall<ReqT, RespT> call,
            final Metadata headers,
            final ServerCallHandler<ReqT, RespT> next) {
        final String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        final String apiKey = apiKeyOf(headers);
        if (apiKey == null) {
            Logger.warn("Rejected call to {}: no API key", fullMethodName);
            return reject(call, Status.UNAUTHENTICATED.withDescription("API key required"));
        }

        // Three outcomes are told apart: a failed Result2 (the lookup itself broke), an empty
        // Optional (the key is unknown) and a present AuthResult.
        final Result2<Optional<ApiKeyAuthenticator.AuthResult>> authResult = authenticator.authenticate(apiKey);
        if (authResult.isError()) {
            Logger.error("Authentication of call to {} failed: {}", fullMethodName, authResult.getError());
            return reject(call, Status.INTERNAL.withDescription("Authentication error"));
        }
        if (authResult.getValue().isEmpty()) {
            Logger.warn("Rejected call to {}: invalid API key", fullMethodName);
            return reject(call, Status.UNAUTHENTICATED.withDescription("Invalid API key"));
        }

        final ApiKeyAuthenticator.AuthResult authenticated = authResult.getValue().get();
        // Usage is recorded only for a call that authenticated, and only when the AuthResult
        // carries usage data.
        authenticated.getApiKeyUsage().ifPresent(lastUsedTracker::record);

        // Contexts.interceptCall makes this context current during every listener callback of the
        // call, which is what lets handlers read the user through current.get().
        final Context context = Context.current().withValue(current, authenticated.getUser());
        return Contexts.interceptCall(context, call, headers, next);
    }

    private static @Nullable String apiKeyOf(final Metadata headers) {
        final String apiKey = headers.get(API_KEY_HEADER);
        if (apiKey != null) {
            return apiKey;
        }
        final String authorization = headers.get(AUTHORIZATION_HEADER);
        if (authorization != null
                && authorization.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            // Everything after the seven-character prefix is trimmed: "Bearer  abc " gives "abc",
            // while "Bearer " gives an empty token, returned as null and rejected as a missing
            // key.
            final String token = authorization.substring(BEARER_PREFIX.length()).trim();
            return token.isEmpty() ? null : token;
        }
        return null;
    }

    private static <ReqT, RespT> ServerCall.Listener<ReqT> reject(
            final ServerCall<ReqT, RespT> call, final Status status) {
        // The call is closed with empty trailers and a listener that ignores everything is
        // returned, so next is never invoked and later client messages are dropped.
        call.close(status, new Metadata());
        return new ServerCall.Listener<ReqT>() { };
    }
}
