/*
 * Rejects each RPC with UNAVAILABLE unless the LifecycleManager reports READY, or the method or
 * its whole service is exempt. Exempt calls and all calls in the READY state go on to the next
 * handler.
 */
package com.lanvivio.lifecycle;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tinylog.Logger;

/**
 * gRPC interceptor that rejects non-exempt RPCs unless the server is ready.
 */
public final class LifecycleInterceptor implements ServerInterceptor {
  private final LifecycleManager lifecycle;
  private final Set<String> exemptMethods;
  private final Set<String> exemptServices;

  public LifecycleInterceptor(
      final LifecycleManager lifecycle,
      final Set<String> exemptMethods,
      final Set<String> exemptServices) {
    this.lifecycle = lifecycle;
    // Copies the sets at construction, so later changes to the caller's sets are not seen here.
    this.exemptMethods = new CopyOnWriteArraySet<>(exemptMethods);
    this.exemptServices = new CopyOnWriteArraySet<>(exemptServices);
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      final ServerCall<ReqT, RespT> call,
      final Metadata headers,
      final ServerCallHandler<ReqT, RespT> next) {

    final String fullMethodName = call.getMethodDescriptor().getFullMethodName();
    final LifecycleManager.LifecycleState state = lifecycle.getState();

    // The exemption is checked first, so exempt methods pass in every state, including STARTING
    // and DRAINING.
    if (!isExemptMethod(fullMethodName) && state != LifecycleManager.LifecycleState.READY) {
      Logger.debug("Rejecting RPC {} because lifecycle state is {}", fullMethodName, state.name());
      // The call is closed here with empty trailers. The returned no-op listener ignores any
      // messages the client still sends.
      call.close(Status.UNAVAILABLE.withDescription("Server is not accepting new requests"), new Metadata());
      return new ServerCall.Listener<ReqT>() {
        // No-op
      };
    }

    return next.startCall(call, headers);
  }

  private boolean isExemptMethod(final String methodName) {
    if (exemptMethods.contains(methodName)) {
      return true;
    }

    // For "grpc.health.v1.Health/Check" the service name is "grpc.health.v1.Health". No slash
    // gives -1 and a leading slash gives 0, and both return false.
    final int serviceEndIndex = methodName.indexOf('/');
    if (serviceEndIndex <= 0) {
      return false;
    }

    final String serviceName = methodName.substring(0, serviceEndIndex);
    return exemptServices.contains(serviceName);
  }
}
