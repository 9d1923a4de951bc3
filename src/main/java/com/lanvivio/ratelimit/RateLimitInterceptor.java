/*
 * A gRPC server interceptor that asks a RateLimiter about each call before it starts. It splits
 * the full method name into service and method and reads the current user from the auth context.
 * It then either hands the call to the next handler or closes it with RESOURCE_EXHAUSTED and a
 * retry-after trailer in whole seconds.
 */
package com.lanvivio.ratelimit;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.User;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;

import org.tinylog.Logger;

public class RateLimitInterceptor implements ServerInterceptor {
    public static final Metadata.Key<String> RETRY_AFTER_KEY =
            Metadata.Key.of("retry-after", Metadata.ASCII_STRING_MARSHALLER);
    public static final String RETRY_AFTER_HEADER = "Retry-After";

    private final RateLimiter rateLimiter;

    public RateLimitInterceptor(RateLimiter rateLimiter) {
        this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        // Full method names have the form "service/method".
        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        String service;
        String method;
        // Only the first slash splits the name, so "pkg.Svc/Get" gives service "pkg.Svc" and
        // method "Get". Without a slash the whole name becomes the service and the method is
        // empty.
        int slash = fullMethodName.indexOf('/');
        if (slash >= 0) {
            service = fullMethodName.substring(0, slash);
            method = fullMethodName.substring(slash + 1);
        } else {
            service = fullMethodName;
            method = "";
        }

        // The user may be null for unauthenticated calls; the warning then logs "anonymous".
        User user = AuthContextHolder.current.get();
        RateLimiter.Decision decision = rateLimiter.check(new RateLimiter.CallInfo(service, method, user));
        if (!decision.allowed()) {
            // A denied call is closed here and never reaches the next handler.
            return rejectCall(call, decision, service, method, user);
        }
        return next.startCall(call, headers);
    }

    private <ReqT, RespT> ServerCall.Listener<ReqT> rejectCall(ServerCall<ReqT, RespT> call, RateLimiter.Decision decision,
            String service, String method, User user) {
        Logger.warn("Rate limit exceeded for {}.{}, user={}", service, method,
                user != null ? user.getId() : "anonymous");

        Metadata trailers = new Metadata();
        decision.getRetryAfterOptional().ifPresent(duration -> {
            // The delay is rounded down to whole seconds but kept at one or more, so both 1500 ms
            // and 200 ms send "1".
            long seconds = Math.max(1, duration.toSeconds());
            trailers.put(RETRY_AFTER_KEY, Long.toString(seconds));
        });

        call.close(Status.RESOURCE_EXHAUSTED.withDescription("Too many requests"), trailers);
        // The call is already closed, so an empty listener just ignores any further client events.
        return new ServerCall.Listener<ReqT>() { };
    }
}
