/*
 * Boots a Main instance the way its main() does and hands tests a client channel, URLs and the
 * root API key. A static start overload creates the database and the ProviderStandIn HTTP server.
 * The private constructor turns them into command-line arguments, parses them and starts each
 * listener, and any failure tears down what was already started before rethrowing. Main's private
 * methods and fields are reached by reflection through call and field, which is why the start and
 * stop steps name them as strings. Closing stops Main, then the standIn server, then drops the
 * database.
 */
package com.lanvivio;

import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.result.ServiceError;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariDataSource;

import io.grpc.ChannelCredentials;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lanvivio.v1.UserOuterClass;
import lanvivio.v1.UserServiceGrpc;

/**
 * The real server started through Main's own start path: ServerOptions.parseArgs (random free
 * ports, a fresh test database, --tls-disabled unless startTls, a temporary --license-dir, --ocr-base-url at a
 * provider stand-in started here), new Main, the networked gRPC, in-process gRPC and REST
 * listeners, the READY transition and the banner in main()'s order. InitializeSystem is called once, so
 * {@link #rootKey()} holds the first API key. Closing drains and stops the server as its shutdown
 * hook does and drops the database; the REST listener, which Main never stops, stays bound until
 * the test JVM exits. One at a time per JVM: Main's in-process server has a fixed name.
 */
public final class TestServer implements AutoCloseable {
  private final HikariDataSource database;
  private final HttpServer standIn;
  private final Main main;
  private final int grpcPort;
  private final int restPort;
  private final Path licenseDir;
  private final ManagedChannel channel;
  private final String rootKey;
  /**
   * Chooses both the channel's transport and the scheme and host that restBaseUrl returns.
   */
  private final boolean tls;

  private TestServer(HikariDataSource database, HttpServer standIn, Path licenseDir,
                     List<String> extraArgs, ChannelCredentials tlsCredentials) throws Exception {
    this.database = database;
    this.standIn = standIn;
    this.licenseDir = licenseDir;
    // Each port is found by binding port 0 and closing the socket, then passed to Main as
    // --grpc-port and --rest-port.
    this.grpcPort = freePort();
    this.restPort = freePort();
    // Main gets the pool's own URL, user and password, so it connects to the same freshly created
    // database. A null password becomes an empty value because List.of rejects null elements.
    List<String> args = new ArrayList<>(List.of(
        "--db-url", database.getJdbcUrl(),
        "--db-user", database.getUsername(),
        "--db-password", Objects.requireNonNullElse(database.getPassword(), ""),
        "--grpc-port", String.valueOf(grpcPort),
        "--rest-port", String.valueOf(restPort),
        "--license-dir", licenseDir.toString(),
        "--ocr-base-url", standInBaseUrl() + "/ocr/v1"));
    this.tls = tlsCredentials != null;
    if (!tls) {
      args.add("--tls-disabled");
    }
    // Extra arguments are appended after the defaults built above.
    args.addAll(extraArgs);
    ServerOptions opts = ServerOptions.parseArgs(args.toArray(String[]::new)).getValue();
    this.main = new Main(opts);
    this.channel = tls
        ? Grpc.newChannelBuilderForAddress("127.0.0.1", grpcPort, tlsCredentials).overrideAuthority("localhost").build()
        : ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
    // Listeners start in main()'s order. InitializeSystem runs last over the networked channel, so
    // a returned root key also shows that this listener answers.
    try {
      check(main.startGrpcServer());
      // startInProcessServer is private, so it is invoked by name and its result is cast to
      // ServiceError.
      check((ServiceError) call("startInProcessServer"));
      check(main.startRestServer());
      ((LifecycleManager) field("lifecycleManager")).transitionTo(LifecycleManager.LifecycleState.READY);
      call("logBanner");
      this.rootKey = UserServiceGrpc.newBlockingStub(channel)
          .initializeSystem(UserOuterClass.InitializeSystemRequest.getDefaultInstance())
          .getRootApiKey();
    } catch (Exception | Error e) {
      // stopMain releases what Main already opened; the static start that called this constructor
      // then stops the standIn server and closes the database.
      stopMain();
      throw e;
    }
  }

  /** Starts a server with an empty temporary --license-dir. */
  public static TestServer start(String... extraArgs) throws Exception {
    return start(Files.createTempDirectory("lanvivio-license"), extraArgs);
  }

  /** Starts a server on the given --license-dir (its files are read at start). */
  public static TestServer start(Path licenseDir, String... extraArgs) throws Exception {
    // Null credentials select the plaintext path.
    return start(licenseDir, null, extraArgs);
  }

  /**
   * Starts a server with TLS on (the extra args choose the certificate); the gRPC channel and
   * {@link #restBaseUrl()} reach it as https://localhost with the given credentials.
   */
  public static TestServer startTls(ChannelCredentials credentials, String... extraArgs) throws Exception {
    return start(Files.createTempDirectory("lanvivio-license"), credentials, extraArgs);
  }

  private static TestServer start(Path licenseDir, ChannelCredentials tlsCredentials, String... extraArgs)
      throws Exception {
    // The database comes first, then the standIn server on an ephemeral port (0). If the
    // constructor fails, both are released in reverse order.
    HikariDataSource database = TestDatabase.create();
    HttpServer standIn = standin.ProviderStandIn.start(0);
    try {
      return new TestServer(database, standIn, licenseDir, List.of(extraArgs), tlsCredentials);
    } catch (Exception | Error e) {
      standIn.stop(0);
      database.close();
      throw e;
    }
  }

  /** A channel to the networked gRPC listener (plaintext unless started with startTls). */
  public ManagedChannel channel() {
    return channel;
  }

  public int grpcPort() {
    return grpcPort;
  }

  /** http://127.0.0.1:PORT of the REST listener (https://localhost:PORT when started with startTls). */
  public String restBaseUrl() {
    // The TLS form uses localhost so the name matches the certificate; the plain form uses the
    // loopback address.
    return tls ? "https://localhost:" + restPort : "http://127.0.0.1:" + restPort;
  }

  /** http://127.0.0.1:PORT of the provider stand-in (embedders, rerankers, LLMs, OCR). */
  public String standInBaseUrl() {
    return "http://127.0.0.1:" + standIn.getAddress().getPort();
  }

  /** The first API key, from InitializeSystem. */
  public String rootKey() {
    return rootKey;
  }

  /** The server's database. */
  public HikariDataSource dataSource() {
    return database;
  }

  public Path licenseDir() {
    return licenseDir;
  }

  /** The test database the server runs on. */
  public HikariDataSource database() {
    // Returns the same pool as dataSource().
    return database;
  }

  /** http://127.0.0.1:PORT of the provider stand-in the server's OCR calls go to. */
  public String standInUrl() {
    return "http://127.0.0.1:" + standIn.getAddress().getPort();
  }

  @Override
  public void close() throws Exception {
    // Main stops first, so no server session is using the database when closing the pool drops it.
    stopMain();
    standIn.stop(0);
    database.close();
  }

  /** Main's shutdown hook, plus the in-process server (a later start reuses its name). */
  private void stopMain() throws Exception {
    // The client channel is shut first, and DRAINING is entered before the gRPC server stops. The
    // in-process server field can be null, so it is checked before shutdown.
    channel.shutdownNow();
    ((LifecycleManager) field("lifecycleManager")).transitionTo(LifecycleManager.LifecycleState.DRAINING);
    call("shutdownGrpcServer");
    Server inProcess = (Server) field("inProcessServer");
    if (inProcess != null) {
      inProcess.shutdownNow();
    }
    call("shutdown");
  }

  /**
   * Looks up a no-argument method declared on Main, private ones included, and invokes it on main.
   * Any exception the method throws arrives wrapped in InvocationTargetException.
   */
  private Object call(String method) throws Exception {
    Method m = Main.class.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(main);
  }

  private Object field(String name) throws Exception {
    Field f = Main.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(main);
  }

  /**
   * A non-OK status becomes an IllegalStateException carrying its message, which lands in the
   * constructor's cleanup catch.
   */
  private static void check(ServiceError status) {
    if (!status.isOk()) {
      throw new IllegalStateException(status.getMessage());
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
