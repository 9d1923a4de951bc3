/*
 * Lets RPCs whose full method name is in publicMethods go straight to the next handler without
 * authentication. Every other call is passed to the AuthContextHolder's interceptCall.
 */
package com.lanvivio.auth;

import com.lanvivio.StringSet;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import org.tinylog.Logger;

public class AuthInterceptor implements ServerInterceptor {
    private final StringSet publicMethods;
    private final AuthContextHolder delegate;

    public AuthInterceptor(
            final StringSet publicMethods,
            final AuthContextHolder delegate) {
        this.publicMethods = publicMethods;
        this.delegate = delegate;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            final ServerCall<ReqT, RespT> call,
            final Metadata headers,
            final ServerCallHandler<ReqT, RespT> next) {

        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        Logger.debug("Processing request for method: {}", fullMethodName);

        // The match is exact on the full "package.Service/Method" name. No service-level wildcard
        // is applied.
        if (publicMethods.contains(fullMethodName)) {
            Logger.info("Method {} allowed without authentication", fullMethodName);
            return next.startCall(call, headers);
        }

        return delegate.interceptCall(call, headers, next);
    }
}
