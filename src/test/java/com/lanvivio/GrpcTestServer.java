/*
 * Builds a throwaway in-process gRPC server over a given database for tests. One lifecycle manager
 * set to READY, one authenticator with its last-used tracker, and one rate limiter are shared by
 * every bound service. Callers take the channel, call InitializeSystem without a key to get one,
 * then wrap stubs with withApiKey. close stops the channel and server and closes the tracker.
 */
package com.lanvivio;

import com.lanvivio.auth.ApiKeyAuthenticator;
import com.lanvivio.auth.ApiKeyLastUsedTracker;
import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.AuthInterceptor;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.lanvivio.lifecycle.LifecycleInterceptor;
import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.ratelimit.BucketRateLimiter;
import com.lanvivio.ratelimit.RateLimitInterceptor;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.BindableService;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.MetadataUtils;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * An in-process gRPC server with the Space, User, ApiKey and Embedder services (plus any extra
 * services given) bound the way Main.startInProcessServer binds them: lifecycle interceptor next
 * to the service, then AuthContextHolder (wrapped in an AuthInterceptor for UserService, so
 * InitializeSystem passes without a key), then the rate limiter. The lifecycle is READY.
 */
public final class GrpcTestServer implements AutoCloseable {
  /** The owner Main hands to SpaceServiceImpl. */
  public static final UUID INITIAL_OWNER = UUID.fromString("00000000-0000-0000-0000-000000000001");

  private static final Metadata.Key<String> API_KEY_HEADER =
      Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER);

  private final Server server;
  private final ManagedChannel channel;
  private final ApiKeyLastUsedTracker lastUsedTracker;

  private GrpcTestServer(Server server, ManagedChannel channel, ApiKeyLastUsedTracker lastUsedTracker) {
    this.server = server;
    this.channel = channel;
    this.lastUsedTracker = lastUsedTracker;
  }

  public static GrpcTestServer start(HikariDataSource dataSource, BindableService... extraServices)
      throws IOException {
    LifecycleManager lifecycleManager = new LifecycleManager();
    lifecycleManager.transitionTo(LifecycleManager.LifecycleState.READY);
    // This single instance is reused for every service below, so all of them see the same READY
    // state.
    LifecycleInterceptor lifecycleInterceptor = new LifecycleInterceptor(
        lifecycleManager,
        Set.of("lanvivio.v1.UserService/InitializeSystem", "lanvivio.v1.SystemService/GetServerInfo"),
        Set.of("lanvivio.v1.AdminService", "grpc.health.v1.Health", "lanvivio.v1.SystemService"));
    ApiKeyLastUsedTracker tracker = new ApiKeyLastUsedTracker(dataSource);
    AuthContextHolder authContextHolder =
        new AuthContextHolder(new ApiKeyAuthenticator(dataSource), tracker);
    // On UserService only these two methods pass without a key; the names match the lifecycle
    // interceptor's first set.
    StringSet anonymousMethods = new StringSet()
        .add("lanvivio.v1.UserService/InitializeSystem")
        .add("lanvivio.v1.SystemService/GetServerInfo");
    RateLimitInterceptor rateLimitInterceptor =
        new RateLimitInterceptor(new BucketRateLimiter(callInfo -> null));
    UnsupportedDimensionCache cache = new UnsupportedDimensionCache();

    // A random name keeps servers started by different test classes in one JVM from clashing in
    // the in-process registry.
    String name = "grpc-test-" + UUID.randomUUID();
    InProcessServerBuilder builder = InProcessServerBuilder.forName(name)
        .addService(ServerInterceptors.intercept(
            new SpaceServiceImpl(new SpaceServiceImpl.Dependencies(dataSource, INITIAL_OWNER)),
            lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
        .addService(ServerInterceptors.intercept(
            new UserServiceImpl(new UserServiceImpl.Dependencies(dataSource)),
            lifecycleInterceptor, new AuthInterceptor(anonymousMethods, authContextHolder), rateLimitInterceptor))
        .addService(ServerInterceptors.intercept(
            new ApiKeyServiceImpl(new ApiKeyServiceImpl.Dependencies(dataSource)),
            lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
        .addService(ServerInterceptors.intercept(
            new EmbedderServiceImpl(new EmbedderServiceImpl.Dependencies(dataSource, cache)),
            lifecycleInterceptor, authContextHolder, rateLimitInterceptor));
    // Extra services get the plain AuthContextHolder, not the AuthInterceptor with the anonymous
    // list, in the same order as the Space, ApiKey and Embedder services.
    for (BindableService service : extraServices) {
      builder.addService(ServerInterceptors.intercept(
          service, lifecycleInterceptor, authContextHolder, rateLimitInterceptor));
    }
    Server server = builder.build().start();
    // directExecutor runs call callbacks on the calling thread, so tests using blocking stubs need
    // no extra threads.
    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    return new GrpcTestServer(server, channel, tracker);
  }

  public ManagedChannel channel() {
    return channel;
  }

  /** Writes buffered API key last-used times now. */
  public int flushLastUsed() {
    return lastUsedTracker.flush();
  }

  /** The stub sending {@code x-api-key: apiKey} on every call. */
  public static <S extends AbstractStub<S>> S withApiKey(S stub, String apiKey) {
    Metadata headers = new Metadata();
    headers.put(API_KEY_HEADER, apiKey);
    // withInterceptors returns a new stub, so the stub passed in stays without the header.
    return stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
  }

  @Override
  public void close() {
    // The channel stops first, so no new calls start while the server shuts down. The tracker is
    // closed after both.
    channel.shutdownNow();
    server.shutdownNow();
    lastUsedTracker.close();
  }
}
