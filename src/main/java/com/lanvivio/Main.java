/*
 * Starts the server process and holds everything it runs. main checks the crypto providers and the
 * arguments. The constructor then verifies the PostgreSQL version, runs Flyway on a short-lived
 * pool, and builds two long-lived pools, the render pipeline, the background job dispatcher and
 * every gRPC service implementation. main next starts the networked gRPC listener, then an
 * in-process gRPC server with the same interceptor chains, then the REST server, whose blocking
 * stubs reach the in-process server by name. Only after all three start does the lifecycle move to
 * READY, which listeners turn into SERVING health and running telemetry. A JVM shutdown hook moves
 * it to DRAINING, then stops the listener and releases executors, metrics and pools.
 */
package com.lanvivio;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.DocumentOcrService.PageLimits;
import com.lanvivio.MemoryServiceImpl.PageRange;
import com.lanvivio.RestServer.HttpConfig;
import com.lanvivio.ServerOptions.TlsConfig;
import com.lanvivio.acme.AcmeCertificateManager;
import com.lanvivio.auth.ApiKeyAuthenticator;
import com.lanvivio.auth.ApiKeyLastUsedTracker;
import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.AuthInterceptor;
import com.lanvivio.auth.FipsInitializer;
import com.lanvivio.auth.IncludeDisablingExtension;
import com.lanvivio.tls.SelfSignedSslFactory;
import com.lanvivio.tls.SelfSignedSslFactory.SslBundle;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.credentials.AdcCredentialsCache;
import com.lanvivio.doc.DocumentJobHandler;
import com.lanvivio.doc.DocumentProcessor;
import com.lanvivio.doc.ContentExtractor;
import com.lanvivio.doc.GenericDocumentProcessor;
import com.lanvivio.doc.pdf.PdfEngineProbe;
import com.lanvivio.doc.pdf.PdfPageProcessor;
import com.lanvivio.doc.pdf.PdfPipelineMetrics;
import com.lanvivio.doc.pdf.PdfPipelineResources;
import com.lanvivio.doc.pdf.PdfPipelineRuntime;
import com.lanvivio.doc.pdf.PdfRenderEngine;
import com.lanvivio.error.LicenseLoader;
import com.lanvivio.error.LicenseLoader.FileFingerprint;
import com.lanvivio.error.LicenseLoader.LicenseSummary;
import com.lanvivio.error.LicenseLoader.LoadResult;
import com.lanvivio.error.TelemetryReporter;
import com.lanvivio.jobs.JobDispatcher;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.jobs.JobSubmitter;
import com.lanvivio.jobs.JobType;
import com.lanvivio.lifecycle.LifecycleInterceptor;
import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.lifecycle.LifecycleManager.LifecycleState;
import com.lanvivio.llm.LlmClientFactory;
import com.lanvivio.metrics.MetricsSetup;
import com.lanvivio.banner.StartupBanner;
import com.lanvivio.ratelimit.BucketRateLimiter;
import com.lanvivio.ratelimit.RateLimitInterceptor;
import com.lanvivio.ratelimit.RateLimiter;
import com.lanvivio.ratelimit.RateLimiter.CallInfo;
import com.lanvivio.rerank.RerankerFactory;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.embedding.openai.UnsupportedDimensionCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.pgvector.PGvector;
import com.uber.nullaway.annotations.EnsuresNonNull;
import com.uber.nullaway.annotations.MonotonicNonNull;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.ExtensionServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.github.bucket4j.Bucket;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.ServerInterceptors;
import io.grpc.TlsServerCredentials;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.services.HealthStatusManager;
import io.grpc.protobuf.services.ProtoReflectionServiceV1;
import io.javalin.openapi.OpenApiInfo;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.db.PostgreSQLDatabaseMetrics;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.loader.StringLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.tika.Tika;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/*
 * Server entry point: wires the database pools, background jobs, gRPC services (networked and
 * in-process) and the REST server.
 */
public class Main {

  /**
   * The constructor passes these four durations, in this order, to the JobDispatcher;
   * POLL_INTERVAL also appears in the startup log and in describeBgJobRunner, where formatDuration
   * renders it as "3s".
   */
  private static final Duration POLL_INTERVAL = Duration.ofSeconds(3);
  private static final Duration LEASE_DURATION = Duration.ofSeconds(60);
  private static final Duration HEARTBEAT_INTERVAL = Duration.ofSeconds(10);
  private static final Duration LEASE_EXTENSION = Duration.ofSeconds(30);
  /**
   * Bounds each jobRunner.shutdown call; the same timeout is used by the DRAINING listener path
   * and by shutdown().
   */
  private static final Duration DRAIN_TIMEOUT = Duration.ofSeconds(5);
  /**
   * Background pool connections held back from job concurrency: with a background pool max of 10
   * the dispatcher gets 10 - 4 = 6 workers, while a max of 3 gives -1, which Math.max clamps to 1.
   */
  private static final int POOL_HEADROOM = 4;
  private static final int BATCH_SIZE = 10;

  /**
   * ISO_INSTANT renders an Instant in UTC with a trailing Z; it is used only through formatInstant
   * for license expiry text.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ISO_INSTANT;

  /**
   * The one name that links the in-process server to the channel behind every REST stub; if the
   * two differ, stub calls find no server.
   */
  private static final String IN_PROCESS_SERVER_NAME = "in-process";
  /**
   * Dense vector bound given both to the document job handler and to the retrieval PageRange, so
   * documents are stored and queried against the same width.
   */
  private static final int EMBEDDING_DIMENSIONS = 1536;
  /**
   * 512 * 1024 = 524,288; passed next to EMBEDDING_DIMENSIONS to the same two consumers as the
   * sparse-vector bound.
   */
  private static final int MAX_SPARSE_DIMENSIONS = 512 * 1024;

  /**
   * PostgreSQL encodes versions 10 and later as major * 10000 + minor, so 170000 is 17.0 and a
   * 16.4 server (160004) fails checkPostgresVersion; MIN_PG_MAJOR_VERSION is used only in
   * messages.
   */
  private static final int MIN_SERVER_VERSION_NUM = 170000;
  private static final String MIN_PG_MAJOR_VERSION = "17";
  /**
   * updateHealthStatus sets each of these names to the same status as the overall "" entry, so a
   * health client asking about one service sees the lifecycle state; a service missing from this
   * set gets no per-service status.
   */
  private static final Set<String> LANVIVIO_SERVICE_NAMES =
          Set.of(
                  "lanvivio.v1.SpaceService",
                  "lanvivio.v1.UserService",
                  "lanvivio.v1.MemoryService",
                  "lanvivio.v1.ApiKeyService",
                  "lanvivio.v1.EmbedderService",
                  "lanvivio.v1.RerankerService",
                  "lanvivio.v1.LLMService",
                  "lanvivio.v1.ExtensionService",
                  "lanvivio.v1.PingService",
                  "lanvivio.v1.OcrService",
                  "lanvivio.v1.AdminService",
                  "lanvivio.v1.SystemService");
  /**
   * Passed to the lifecycle interceptor together with LIFECYCLE_EXEMPT_SERVICES. The auth
   * interceptors use their own sets, built in the start methods.
   */
  private static final Set<String> LIFECYCLE_EXEMPT_METHODS =
          Set.of(
                  "grpc.health.v1.Health/Check",
                  "grpc.health.v1.Health/Watch",
                  "lanvivio.v1.UserService/InitializeSystem",
                  "lanvivio.v1.SystemService/GetServerInfo");
  /**
   * Whole-service exemptions passed to LifecycleInterceptor next to the per-method set above; the
   * health service appears in both forms.
   */
  private static final Set<String> LIFECYCLE_EXEMPT_SERVICES =
          Set.of("lanvivio.v1.AdminService", "grpc.health.v1.Health", "lanvivio.v1.SystemService");

  private final PebbleEngine templateEngine;
  private final JobSubmitter jobSubmitter;
  private final JobDispatcher jobRunner;
  /**
   * Assigned only by startGrpcServer; shutdownGrpcServer skips it while it is still null.
   */
  @MonotonicNonNull private Server grpcServer;
  /**
   * Assigned only by startInProcessServer, which registers it under IN_PROCESS_SERVER_NAME.
   */
  @MonotonicNonNull private Server inProcessServer;

  /**
   * Applied to both gRPC servers and to the in-process channel, so a message accepted on one side
   * is not rejected on the other for size.
   */
  private final int maxInboundMessageSize;

  private final SpaceServiceImpl spaceService;
  private final UserServiceImpl userService;
  private final MemoryServiceImpl memoryService;
  private final ApiKeyServiceImpl apiKeyService;
  private final EmbedderServiceImpl embedderService;
  private final RerankerGrpcService rerankerService;
  private final LlmServiceImpl llmService;
  private final ExtensionService extensionService;
  private final PingServiceImpl pingService;
  private final DocumentOcrService ocrService;
  private final AdminServiceImpl adminService;
  private final ServerInfoService serverInfoService;
  private final EmbedderFactory embedderFactory;
  private final LlmClientFactory llmClientFactory;
  private final RerankerFactory rerankerFactory;
  private final AdcCredentialsCache adcCredentialsCache;
  private final UnsupportedDimensionCache unsupportedDimensionCache;
  /**
   * Serves request-path work: authentication, the gRPC services, telemetry and database metrics.
   */
  private final HikariDataSource runtimeDataSource;
  /**
   * Serves the job queue and the document job handler, so long-running jobs do not take
   * connections from request handling.
   */
  private final HikariDataSource backgroundDataSource;
  private final MeterRegistry meterRegistry;
  private final PrometheusMeterRegistry prometheusRegistry;
  /**
   * Handed to the REST HttpConfig; when blank, the startup banner shows no metrics header name.
   */
  private final String metricsScrapeSecret;
  private final HikariHolder runtimeHolder;
  private final HikariHolder backgroundHolder;
  /**
   * first() is the minimum idle count and second() the maximum pool size, in the order createPool
   * receives them.
   */
  private final IntPair runtimePoolSettings;
  private final IntPair backgroundPoolSettings;
  /**
   * Holds the dispatcher concurrency computed in the constructor; this and the next three fields
   * feed the banner and describeBgJobRunner.
   */
  private final int workerCount;
  private final String executorName;
  private final String dashboardStatus;
  private final String jobMetricName;
  private final RateLimiter rateLimiter;
  private final RateLimitInterceptor rateLimitInterceptor;
  private final LicenseLoader licenseLoader;
  private final BuildInfo buildInfo;
  private final Optional<String> version;
  private final ScheduledExecutorService telemetryScheduler;
  private final TelemetryReporter telemetryReporter;
  private final ApiKeyAuthenticator apiKeyAuthenticator;
  private final ApiKeyLastUsedTracker apiKeyLastUsedTracker;
  /**
   * Read by the rate limiter on every call and shared with LicenseLoader; the constructor seeds it
   * with a provider that returns null for every call.
   */
  private final AtomicReference<Function<CallInfo, @Nullable Bucket>> licenseBucketProviderRef;
  private final LoadResult licenseLoadResult;
  private final StartupBanner startupBanner;
  private final LifecycleManager lifecycleManager;
  private final LifecycleInterceptor lifecycleInterceptor;
  private final HealthStatusManager healthStatusManager;
  private final TlsConfig tlsConfig;
  private final int restPort;
  private final int grpcPort;
  /**
   * Filled lazily by getSelfSignedTlsMaterial, so both listeners serve one self-signed
   * certificate.
   */
  @MonotonicNonNull private SslBundle selfSignedTls;
  /**
   * Set by getAcmeCertificates only after a certificate has been obtained and renewal started.
   */
  @MonotonicNonNull private AcmeCertificateManager acmeCertificates;
  /**
   * Handed to the REST server and drained by shutdown(), which waits up to 5 seconds before
   * forcing.
   */
  private final ExecutorService asyncExecutor;
  private final ServerOptions serverOptions;

  /**
   * These blocking stubs all run over the single in-process channel created at the end of the
   * constructor and reach the services through the same interceptor chains as network clients.
   */
  private final SpaceServiceGrpc.SpaceServiceBlockingStub spaceStub;
  private final UserServiceGrpc.UserServiceBlockingStub userStub;
  private final MemoryServiceGrpc.MemoryServiceBlockingStub memoryStub;
  private final PingServiceGrpc.PingServiceBlockingStub pingStub;
  private final ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyStub;
  private final EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderStub;
  private final RerankerServiceGrpc.RerankerServiceBlockingStub rerankerStub;
  private final LLMServiceGrpc.LLMServiceBlockingStub llmStub;
  private final OcrServiceGrpc.OcrServiceBlockingStub ocrStub;
  private final lanvivio.v1.ExtensionServiceGrpc.ExtensionServiceBlockingStub extensionStub;
  private final AdminServiceGrpc.AdminServiceBlockingStub adminStub;
  private final SystemServiceGrpc.SystemServiceBlockingStub systemStub;

  /**
   * Step order matters: buildInfo before resolveVersion, the version check and migrations before
   * the long-lived pools, the meter registry before the instrumented pipelines, and the telemetry
   * reporter, tracker and job runner before registerLifecycleListeners, whose listeners call them.
   * A failed version check, migration, render-engine resolution or document handler setup throws
   * RuntimeException out of the constructor, and no server starts.
   */
  public Main(ServerOptions serverOptions) {
    this.serverOptions = serverOptions;
    this.tlsConfig = serverOptions.getTlsConfig();
    this.restPort = serverOptions.getRestPort();
    this.grpcPort = serverOptions.getGrpcPort();
    // Must precede resolveVersion, which reads buildInfo.
    this.buildInfo = BuildInfo.load(Main.class);
    this.maxInboundMessageSize = serverOptions.getGrpcMaxMessageSizeBytes();
    this.version = resolveVersion();
    this.unsupportedDimensionCache = new UnsupportedDimensionCache();

    this.lifecycleManager = new LifecycleManager();
    this.healthStatusManager = new HealthStatusManager();
    this.lifecycleInterceptor =
            new LifecycleInterceptor(
                    lifecycleManager,
                    LIFECYCLE_EXEMPT_METHODS,
                    LIFECYCLE_EXEMPT_SERVICES);
    // Every listed service starts NOT_SERVING; only a lifecycle transition to READY, seen by the
    // listener in registerLifecycleListeners, sets SERVING.
    updateHealthStatus(HealthCheckResponse.ServingStatus.NOT_SERVING);

    // The limiter's lambda looks the provider up through getLicenseBucketProvider on each call
    // instead of capturing one, so a provider stored into this reference later, for example by the
    // LicenseLoader it is handed to, takes effect from the next call without rebuilding the
    // limiter.
    this.licenseBucketProviderRef = new AtomicReference<>(callInfo -> null);
    this.rateLimiter = new BucketRateLimiter(callInfo -> getLicenseBucketProvider().apply(callInfo));

    this.licenseLoader = new LicenseLoader(serverOptions.getLicenseDir(), licenseBucketProviderRef);
    // The license is loaded once here; the result is kept for logging, the banner and
    // describeLicense.
    this.licenseLoadResult = licenseLoader.load();
    Logger.info(
            "Initial license state: status={} - {}",
            licenseLoadResult.getStatus(),
            licenseLoadResult.getMessage());
    // The metadata line is logged only when the load result carries a file fingerprint.
    licenseLoadResult
            .getFingerprint()
            .ifPresent(
                    fp ->
                            Logger.info(
                                    "Active license metadata: file={}, sha256={}, size={} bytes, modifiedAt={}",
                                    fp.getName(),
                                    fp.getSha256(),
                                    fp.getSize(),
                                    fp.getModified()));

    // Templates are passed in as strings; strictVariables makes a reference to an undefined
    // variable an error instead of empty output, and with autoEscaping off the rendered text is
    // left unescaped.
    this.templateEngine = new PebbleEngine.Builder()
            .strictVariables(true)
            .autoEscaping(false)
            .newLineTrimming(true)
            .loader(new StringLoader())
            .extension(new IncludeDisablingExtension())
            .build();

    // Every thread gets the same name and is a daemon, so these threads alone never keep the JVM
    // running; idle cached threads are reclaimed by the pool itself.
    this.asyncExecutor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "lanvivio-async-executor");
      t.setDaemon(true);
      return t;
    });

    // Run migrations early: create a temporary pool, migrate, then create the long-lived pools.
    HikariHolder migrationHolder = createPool("migration", 0, 5);
    // Runs on the migration pool before any migration, so an old server is rejected before the
    // schema is touched; the failure is thrown out of the constructor.
    ServiceError pgVersionStatus = checkPostgresVersion(migrationHolder.dataSource());
    if (!pgVersionStatus.isOk()) {
      throw new RuntimeException("PostgreSQL version check failed: " + pgVersionStatus.getMessage());
    }

    ServiceError migrationStatus = migrateDatabase(migrationHolder.dataSource());
    // Closed before the status is examined, so the temporary pool (min idle 0, max 5) is released
    // whether migration succeeded or failed.
    migrationHolder.dataSource().close();
    if (!migrationStatus.isOk()) {
      Logger.error("Database migration failed: {}", migrationStatus.getMessage());
      throw new RuntimeException("Database migration failed: " + migrationStatus.getMessage());
    }

    // The runtime and background pools are created only after migration, so their connections
    // start against the migrated schema.
    this.runtimePoolSettings = serverOptions.getPrimaryPoolSettings();
    this.runtimeHolder =
            createPool("runtime", runtimePoolSettings.first(), runtimePoolSettings.second());
    this.runtimeDataSource = runtimeHolder.dataSource();
    this.backgroundPoolSettings = serverOptions.getBackgroundPoolSettings();
    this.backgroundHolder =
            createPool(
                    "background", backgroundPoolSettings.first(), backgroundPoolSettings.second());
    this.backgroundDataSource = backgroundHolder.dataSource();
    // Both use the runtime pool; the tracker is flushed by the DRAINING listener and closed in
    // shutdown().
    this.apiKeyAuthenticator = new ApiKeyAuthenticator(this.runtimeDataSource);
    this.apiKeyLastUsedTracker = new ApiKeyLastUsedTracker(this.runtimeDataSource);

    // One daemon thread shared with TelemetryReporter; shutdown() gives it 20 seconds before
    // forcing termination.
    this.telemetryScheduler =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                      Thread t = new Thread(r, "lanvivio-telemetry");
                      t.setDaemon(true);
                      return t;
                    });
    this.telemetryReporter =
            new TelemetryReporter(
                    this.telemetryScheduler, this.licenseLoader, this.runtimeDataSource, this.version);

    // The embedder and reranker factories share one UnsupportedDimensionCache with the LLM factory
    // and the embedder, reranker and LLM services built below.
    this.embedderFactory = new EmbedderFactory(runtimeDataSource, unsupportedDimensionCache);
    this.rerankerFactory = new RerankerFactory(runtimeDataSource, unsupportedDimensionCache);

    // Uses the production probe; a failed Result2 is logged and aborts construction.
    Result2<DocumentPipeline> renderEngineResolution = resolveRenderEngine(serverOptions);
    if (!renderEngineResolution.isOk()) {
      Logger.error(
              "Failed to resolve OCR/page-image render engine: {}", renderEngineResolution.getError());
      throw new RuntimeException(
              "Failed to resolve OCR/page-image render engine: "
                      + renderEngineResolution.getError().getMessage());
    }
    DocumentPipeline documentPipeline = renderEngineResolution.getValue();
    PdfEngineProbe.ProbeResult renderEngineSelection = documentPipeline.renderSelection();

    // Only the three listed modes are logged; AUTO_FALLBACK is a warning carrying the probe's
    // message, and any other mode logs nothing.
    switch (renderEngineSelection.mode()) {
      case EXPLICIT -> Logger.info(
              "Using explicit OCR/page-image render engine override: {}", renderEngineSelection.engine());
      case AUTO_PREFERRED -> Logger.info(
              "Auto-selected OCR/page-image render engine: {}", renderEngineSelection.engine());
      case AUTO_FALLBACK -> Logger.warn(
              "Falling back to {} for OCR/page-image rendering after startup probe failure: {}",
              renderEngineSelection.engine(),
              renderEngineSelection.message());
      default -> {
      }
    }

    // Both instrumented pipelines are created from this one resources object, which holds the
    // render semaphore from resolveRenderEngine; they differ in the caller tag given to their
    // metrics.
    PdfPipelineResources basePageImagePipeline = documentPipeline.pipelineResources();
    MetricsSetup.MetricsRegistries metricsRegistries = MetricsSetup.createRegistries();
    this.meterRegistry = metricsRegistries.composite();
    this.prometheusRegistry = metricsRegistries.prometheus();
    this.metricsScrapeSecret = serverOptions.getMetricsScrapeSecret();
    // Failures here are only logged, so a metrics binding problem never blocks startup.
    bindDatabaseMetrics(this.meterRegistry, this.runtimeDataSource, serverOptions.getDbUrl());
    PdfPipelineRuntime ocrPageImagePipeline =
            basePageImagePipeline.createInstrumentedPipeline(
                    this.meterRegistry, PdfPipelineMetrics.Caller.OCR_SERVICE);
    PdfPipelineRuntime documentPageImagePipeline =
            basePageImagePipeline.createInstrumentedPipeline(
                    this.meterRegistry, PdfPipelineMetrics.Caller.DOCUMENT_PROCESSOR);

    // Document jobs run on the background pool with the DOCUMENT_PROCESSOR pipeline; a failure is
    // logged again here and turned into a RuntimeException.
    Result2<DocumentJobHandler> documentHandlerResult =
            createDocumentProcessor(
                    this.backgroundDataSource,
                    this.embedderFactory,
                    documentPageImagePipeline);
    if (!documentHandlerResult.isOk()) {
      Logger.error("Failed to initialize document processor handler: {}", documentHandlerResult.getError());
      throw new RuntimeException(
              "Failed to initialize document processor handler: "
                      + documentHandlerResult.getError().getMessage());
    }
    DocumentJobHandler handler = documentHandlerResult.getValue();
    Logger.info("Document processor handler was initialized successfully");

    this.adcCredentialsCache = new AdcCredentialsCache(this.meterRegistry);
    this.llmClientFactory = new LlmClientFactory(this.runtimeDataSource, this.adcCredentialsCache, this.unsupportedDimensionCache);

    // One queue store on the background pool is shared by the admin service, the job submitter,
    // the dispatcher and memory retrieval.
    JobQueueStore jobQueueStore = new JobQueueStore(backgroundDataSource, meterRegistry);
    this.adminService = new AdminServiceImpl(licenseLoader, lifecycleManager, jobQueueStore);
    this.jobSubmitter = new JobSubmitter(jobQueueStore, new ObjectMapper());
    // Math.max keeps poolMax at 1 or more even when the background pool max is 0 or negative, and
    // concurrency is clamped the same way after subtracting POOL_HEADROOM.
    int poolMax = Math.max(1, backgroundPoolSettings.second());
    int concurrency = Math.max(1, poolMax - POOL_HEADROOM);
    // The handler map has a single entry, keyed by the DOCUMENT_PROCESSOR type name;
    // FAIL_PERMANENT is the strategy given for job types that have no handler.
    this.jobRunner =
            new JobDispatcher(
                    jobQueueStore,
                    meterRegistry,
                    Clock.systemUTC(),
                    POLL_INTERVAL,
                    LEASE_DURATION,
                    HEARTBEAT_INTERVAL,
                    LEASE_EXTENSION,
                    concurrency,
                    Map.of(JobType.DOCUMENT_PROCESSOR.getName(), handler),
                    JobDispatcher.UnknownHandlerStrategy.FAIL_PERMANENT,
                    Duration.ofMinutes(5));
    // The dispatcher starts inside the constructor, so jobs can be picked up before any listener
    // is open or the lifecycle reaches READY.
    this.jobRunner.start();
    Logger.info(
            "Background job runner ready: concurrency={} (pool max={} headroom={}), pollInterval={} ms",
            concurrency,
            poolMax,
            POOL_HEADROOM,
            POLL_INTERVAL.toMillis());
    this.workerCount = concurrency;
    this.executorName = "BgJobRunner";
    this.dashboardStatus = "n/a";
    this.jobMetricName = "lanvivio.bg_job";

    // The metrics location is built as ":" + port + "/metrics", so REST port 8080 gives
    // ":8080/metrics"; the header name is shown only when a scrape secret is configured.
    this.startupBanner =
            new StartupBanner(
                    runtimePoolSettings,
                    runtimeHolder,
                    backgroundPoolSettings,
                    backgroundHolder,
                    licenseLoader,
                    licenseLoadResult,
                    concurrency,
                    executorName,
                    dashboardStatus,
                    jobMetricName,
                    serverOptions.getLicenseDir(),
                    restPort,
                    grpcPort,
                    describeRestScheme(),
                    describeGrpcTransport(),
                    prometheusRegistry != null,
                    String.format(":%d%s", restPort, "/metrics"),
                    metricsScrapeSecret.isBlank()
                            ? ""
                            : "X-LanviVio-Metrics-Key");

    // Must come after telemetryReporter, jobRunner and apiKeyLastUsedTracker are assigned, because
    // the listeners call them.
    registerLifecycleListeners();

    java.util.UUID initialOwnerUuid =
            java.util.UUID.fromString("00000000-0000-0000-0000-000000000001");
    this.spaceService =
            new SpaceServiceImpl(
                    new SpaceServiceImpl.Dependencies(this.runtimeDataSource, initialOwnerUuid));
    this.userService =
            new UserServiceImpl(new UserServiceImpl.Dependencies(this.runtimeDataSource));
    // buildRetrievalService reads templateEngine, embedderFactory, llmClientFactory and
    // rerankerFactory, all assigned earlier in this constructor.
    this.memoryService =
            new MemoryServiceImpl(
                    buildRetrievalService(this.runtimeDataSource, this.jobSubmitter, jobQueueStore));

    this.apiKeyService =
            new ApiKeyServiceImpl(new ApiKeyServiceImpl.Dependencies(this.runtimeDataSource));
    this.embedderService =
            new EmbedderServiceImpl(
                    new EmbedderServiceImpl.Dependencies(this.runtimeDataSource, this.unsupportedDimensionCache));
    this.rerankerService =
            new RerankerGrpcService(
                    new RerankerGrpcService.Dependencies(this.runtimeDataSource, this.unsupportedDimensionCache));
    this.llmService =
            new LlmServiceImpl(
                    new LlmServiceImpl.ServiceHolder(this.runtimeDataSource, this.unsupportedDimensionCache));
    this.extensionService =
            new ExtensionService(
                    new ExtensionService.DataSourceHolder(this.runtimeDataSource));
    this.pingService =
            new PingServiceImpl(
                    new PingServiceImpl.Factories(
                            this.runtimeDataSource,
                            this.embedderFactory,
                            this.rerankerFactory,
                            this.llmClientFactory));
    // The OCR service gets its own instrumented pipeline, tagged OCR_SERVICE, and the OCR base URL
    // from the options.
    this.ocrService =
            new DocumentOcrService(
                    new DocumentOcrService.OcrConfig(
                            ocrPageImagePipeline,
                            serverOptions.getOcrBaseUrl(),
                            PageLimits.defaults(),
                            null));
    // Optional.or calls GitDescribe.describeCwd only when the build info carries no describe
    // value.
    Optional<String> gitDescribe = buildInfo.gitDescribe().or(GitDescribe::describeCwd);
    this.serverInfoService =
            new ServerInfoService(
                    this.version,
                    buildInfo.commitSha(),
                    gitDescribe,
                    buildInfo.buildTimestamp(),
                    Map.of());
    // One interceptor instance wraps every rate-limited service on both gRPC servers, so both
    // share the same limiter state.
    this.rateLimitInterceptor = new RateLimitInterceptor(rateLimiter);

    // Building the channel needs no server yet; calls through these stubs succeed only after
    // startInProcessServer has registered the server under the same name.
    ManagedChannel inProcessChannel =
            InProcessChannelBuilder.forName(IN_PROCESS_SERVER_NAME)
                    .maxInboundMessageSize(maxInboundMessageSize)
                    .build();
    this.spaceStub = SpaceServiceGrpc.newBlockingStub(inProcessChannel);
    this.userStub = UserServiceGrpc.newBlockingStub(inProcessChannel);
    this.memoryStub = MemoryServiceGrpc.newBlockingStub(inProcessChannel);
    this.pingStub = PingServiceGrpc.newBlockingStub(inProcessChannel);
    this.apiKeyStub = ApiKeyServiceGrpc.newBlockingStub(inProcessChannel);
    this.embedderStub = EmbedderServiceGrpc.newBlockingStub(inProcessChannel);
    this.rerankerStub = RerankerServiceGrpc.newBlockingStub(inProcessChannel);
    this.llmStub = LLMServiceGrpc.newBlockingStub(inProcessChannel);
    this.ocrStub = OcrServiceGrpc.newBlockingStub(inProcessChannel);
    this.extensionStub = ExtensionServiceGrpc.newBlockingStub(inProcessChannel);
    this.adminStub = AdminServiceGrpc.newBlockingStub(inProcessChannel);
    this.systemStub = SystemServiceGrpc.newBlockingStub(inProcessChannel);
  }

  /**
   * Pairs the probe's engine choice with the pipeline resources built for that engine; the compact
   * constructor rejects null for either.
   */
  record DocumentPipeline(
          PdfEngineProbe.ProbeResult renderEngineSelection, PdfPipelineResources pipelineResources) {
    DocumentPipeline {
      Objects.requireNonNull(renderEngineSelection, "renderEngineSelection");
      Objects.requireNonNull(pipelineResources, "pipelineResources");
    }

    /**
     * Returns the same value as the record's generated renderEngineSelection() accessor.
     */
    public PdfEngineProbe.ProbeResult renderSelection() {
      return renderEngineSelection;
    }
  }

  /**
   * Render parallelism is read per engine, while operation parallelism and the buffered page count
   * come from the OCR options no matter which engine is chosen.
   */
  static PdfPageProcessor.RenderConfig buildRenderOptions(
          ServerOptions serverOptions, PdfRenderEngine effectiveEngine) {
    Objects.requireNonNull(serverOptions, "serverConfiguration");
    Objects.requireNonNull(effectiveEngine, "effectiveEngine");

    return PdfPageProcessor.RenderConfig.builder()
            .setEngine(effectiveEngine)
            .setMaxRenderParallelism(serverOptions.getPageRenderParallelism(effectiveEngine))
            .setMaxOperationParallelism(serverOptions.getOcrRecognitionParallelism())
            .setMaxBufferedPages(serverOptions.getOcrBufferedPages())
            .build();
  }

  /**
   * Production entry point; it probes through PdfEngineProbe::probe.
   */
  static Result2<DocumentPipeline> resolveRenderEngine(ServerOptions serverOptions) {
    return resolveRenderEngine(serverOptions, PdfEngineProbe::probe);
  }

  @FunctionalInterface
  interface RenderEngineResolver {
    /**
     * Receives the configured override, if any, and returns the chosen engine or an error.
     */
    Result2<PdfEngineProbe.ProbeResult> resolve(Optional<PdfRenderEngine> overrideEngine);
  }

  /**
   * The resolver's error is passed through unchanged; on success the render options are built for
   * the engine the resolver actually picked, not the requested override.
   */
  @VisibleForTesting
  static Result2<DocumentPipeline> resolveRenderEngine(
          ServerOptions serverOptions, RenderEngineResolver resolver) {
    Objects.requireNonNull(serverOptions, "serverConfiguration");
    Objects.requireNonNull(resolver, "resolver");

    Result2<PdfEngineProbe.ProbeResult> selection =
            resolver.resolve(serverOptions.getOcrRenderEngine());
    if (!selection.isOk()) {
      return Result2.failure(selection.getError());
    }
    PdfEngineProbe.ProbeResult renderEngineSelection = selection.getValue();
    PdfPageProcessor.RenderConfig pageProcessingOptions =
            buildRenderOptions(serverOptions, renderEngineSelection.engine());
    // Permits equal the engine's render parallelism, and fairness hands them out in arrival order,
    // so a steady stream of renders cannot starve one that is already waiting.
    Semaphore pageRenderSemaphore =
            new Semaphore(pageProcessingOptions.getMaxRenderParallelism(), true);
    PdfPipelineResources basePageImagePipeline =
            new PdfPipelineResources(pageProcessingOptions, pageRenderSemaphore);
    return Result2.success(new DocumentPipeline(renderEngineSelection, basePageImagePipeline));
  }


  /**
   * requireNonNull turns a null stored in the reference into a NullPointerException carrying this
   * message, instead of a bare failure inside the limiter.
   */
  private Function<CallInfo, @Nullable Bucket> getLicenseBucketProvider() {
    return Objects.requireNonNull(
            licenseBucketProviderRef.get(), "licenseBucketProviderRef must always contain a provider");
  }

  /**
   * Both locations are scanned, the filesystem one first, and the lanvivio schema is created if it
   * is missing. The vector extension and search_path are set after Flyway has finished, on one
   * pooled connection.
   */
  private ServiceError migrateDatabase(HikariDataSource dataSource) {
    // A Flyway failure throws out of this method, and from there out of the constructor, instead
    // of returning an error status.
    MigrateResult result =
            Flyway.configure()
                    .dataSource(dataSource)
                    .locations(
                            "filesystem:/usr/share/lanvivio/db/migration", "classpath:db/migration")
                    .schemas("lanvivio")
                    .defaultSchema("lanvivio")
                    .createSchemas(true)
                    .load()
                    .migrate();
    // Warnings are joined with "; ", and a null or empty list is shown as "none".
    String warningsSummary =
            result.warnings != null && !result.warnings.isEmpty()
                    ? String.join("; ", result.warnings)
                    : "none";
    Logger.info(
            "Flyway migration complete: schema={}, targetVersion={}, migrationsApplied={}, warnings={}",
            result.schemaName,
            result.targetSchemaVersion,
            result.migrationsExecuted,
            warningsSummary);
    // This connection also comes through createPool's getConnection override, so pgvector types
    // are registered on it.
    try (Connection conn = dataSource.getConnection()) {
      String sql =
              "    SET search_path TO lanvivio, public;\n"
                      + "    CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;\n";
      Statement statement = conn.createStatement();
      // Both statements go in one execute call; an SQLException from either becomes an internal
      // error, which makes the constructor throw.
      statement.execute(sql);
    } catch (SQLException e) {
      Logger.error(e, "Failed to configure database post-migration: {}", e.getMessage());
      return ServiceError.internal("Database post-migration configuration failed", e);
    }
    return ServiceError.ok();
  }


  /**
   * Parameters follow DocumentJobHandler's constructor in order, so the production overload can
   * pass DocumentJobHandler::new, and tests can pass a lambda.
   */
  @FunctionalInterface
  interface DocumentHandlerFactory {
    DocumentJobHandler create(
            List<ContentExtractor> processors,
            javax.sql.DataSource dataSource,
            Tika tika,
            EmbedderFactory embedderFactory,
            int maxDenseDims,
            int maxSparseDimensions,
            int maxRetries,
            java.time.Duration baseBackoff,
            PdfPipelineRuntime pageRuntime,
            ObjectMapper objectMapper);
  }

  /**
   * Production overload; it builds the real DocumentJobHandler.
   */
  static Result2<DocumentJobHandler> createDocumentProcessor(
          javax.sql.DataSource dataSource,
          EmbedderFactory embedderFactory,
          PdfPipelineRuntime pageImagePipelineRuntime) {
    return createDocumentProcessor(
            dataSource, embedderFactory, pageImagePipelineRuntime, DocumentJobHandler::new);
  }


  /**
   * Any exception from building Tika or the handler becomes a failed Result2, so the constructor
   * reports a handler error instead of an unrelated stack trace.
   */
  @VisibleForTesting
  static Result2<DocumentJobHandler> createDocumentProcessor(
          javax.sql.DataSource processorDataSource,
          EmbedderFactory processorEmbeddingFactory,
          PdfPipelineRuntime pageImagePipelineRuntime,
          DocumentHandlerFactory handlerFactory) {
    Objects.requireNonNull(processorDataSource, "processorDataSource");
    Objects.requireNonNull(processorEmbeddingFactory, "processorEmbeddingFactory");
    Objects.requireNonNull(pageImagePipelineRuntime, "pageImagePipelineRuntime");
    Objects.requireNonNull(handlerFactory, "handlerFactory");
    try {
      Tika detector = new Tika();
      List<ContentExtractor> processors = new java.util.ArrayList<>();
      // GenericDocumentProcessor is the only extractor in the list.
      processors.add(new GenericDocumentProcessor());
      // Passes 3 as the retry count, with DocumentProcessor.DEFAULT_BACKOFF as the base backoff.
      return Result2.success(
              handlerFactory.create(
                      processors,
                      processorDataSource,
                      detector,
                      processorEmbeddingFactory,
                      EMBEDDING_DIMENSIONS,
                      MAX_SPARSE_DIMENSIONS,
                      3,
                      DocumentProcessor.DEFAULT_BACKOFF,
                      pageImagePipelineRuntime,
                      new ObjectMapper()));
    } catch (Exception e) {
      Logger.error(e, "Failed to initialize document processor handler");
      return Result2.failure(e);
    }
  }

  /**
   * min becomes the minimum idle count and max the pool size; the returned holder keeps the config
   * so later code can read the URL and user back.
   */
  private HikariHolder createPool(String role, int min, int max) {
    String dbUrl = serverOptions.getDbUrl();
    String dbUser = serverOptions.getDbUser();
    String dbPassword = serverOptions.getDbPassword();
    HikariConfig cfg = new HikariConfig();

    cfg.setJdbcUrl(dbUrl);
    cfg.setUsername(dbUser);
    cfg.setPassword(dbPassword);

    cfg.setMaximumPoolSize(max);
    cfg.setMinimumIdle(min);
    // Idle connections above the minimum are retired after 30 seconds, every connection is
    // replaced after 30 minutes, and a borrower waits up to 30 seconds before getConnection
    // throws.
    cfg.setIdleTimeout(30_000L);
    cfg.setMaxLifetime(1_800_000L);
    cfg.setConnectionTimeout(30_000L);
    cfg.setAutoCommit(true);
    cfg.setPoolName("LanviVioPool-" + role);

    // Passed to the JDBC driver as data source properties; with reWriteBatchedInserts the
    // PostgreSQL driver can send a batch of INSERTs as multi-row statements.
    cfg.addDataSourceProperty("cachePrepStmts", "true");
    cfg.addDataSourceProperty("prepStmtCacheSize", "250");
    cfg.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
    cfg.addDataSourceProperty("reWriteBatchedInserts", "true");

    // Runs once per new physical connection, so unqualified table names resolve to the lanvivio
    // schema first.
    cfg.setConnectionInitSql("SET search_path TO lanvivio, public");

    // Register pgvector types on every connection handed out by the pool.
    HikariDataSource ds = new HikariDataSource(cfg) {
      // Runs on every checkout, not only for new physical connections, so registration repeats
      // each time a pooled connection is borrowed; both getConnection overloads do it, so neither
      // returns an unregistered connection.
      @Override
      public Connection getConnection() throws SQLException {
        Connection conn = super.getConnection();
        PGvector.registerTypes(conn);
        return conn;
      }

      @Override
      public Connection getConnection(String username, String password) throws SQLException {
        Connection conn = super.getConnection(username, password);
        PGvector.registerTypes(conn);
        return conn;
      }
    };

    // The URL goes through redactJdbcUrl, so only host, port and database path reach the log; the
    // password is never logged.
    Logger.info(
            "Database pool '{}' ({} use) ready: url={}, user={}, minIdle={}, maxPool={}, initSql={}",
            cfg.getPoolName(),
            role,
            redactJdbcUrl(cfg.getJdbcUrl()),
            cfg.getUsername(),
            min,
            max,
            cfg.getConnectionInitSql());

    return new HikariHolder(cfg, ds);
  }

  /**
   * A missing row or a non-numeric value gives an internal error, a version below 170000 gives
   * invalidArgument naming major version 17, and a connection or query failure gives an internal
   * error wrapping the SQLException.
   */
  private ServiceError checkPostgresVersion(HikariDataSource dataSource) {
    try (Connection connection = dataSource.getConnection();
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT current_setting('server_version_num')")) {
      if (!rs.next()) {
        return ServiceError.internal(
                "Unable to determine PostgreSQL server version (no rows returned)");
      }
      String versionText = rs.getString(1);
      int serverVersion;
      try {
        serverVersion = Integer.parseInt(versionText);
      } catch (NumberFormatException e) {
        return ServiceError.internal(
                "Unexpected format for server_version_num: " + versionText + ". " + e.getMessage());
      }
      if (serverVersion < MIN_SERVER_VERSION_NUM) {
        return ServiceError.invalidArgument(
                String.format(
                        "LanviVio requires PostgreSQL %s or newer. Detected server_version_num=%s",
                        MIN_PG_MAJOR_VERSION, versionText));
      }
      Logger.info(
              "Detected PostgreSQL server_version_num={} (minimum required {})",
              versionText,
              MIN_PG_MAJOR_VERSION);
    } catch (SQLException e) {
      return ServiceError.internal("Failed to verify PostgreSQL version: " + e.getMessage(), e);
    }
    return ServiceError.ok();
  }

  /**
   * Registers the same services and interceptor chains as startGrpcServer under
   * IN_PROCESS_SERVER_NAME, which makes the REST stubs usable; main calls it after the networked
   * listener and before the REST server.
   */
  private ServiceError startInProcessServer() {
    // This set is used only by the AuthInterceptor wrappers below. The lifecycle interceptor takes
    // LIFECYCLE_EXEMPT_METHODS instead, so editing one does not change the other.
    StringSet anonymousMethods =
            new StringSet()
                    .add("lanvivio.v1.UserService/InitializeSystem")
                    .add("lanvivio.v1.SystemService/GetServerInfo");

    // Auth context holder used across all auth-bound services
    final AuthContextHolder authContextHolder =
            new AuthContextHolder(this.apiKeyAuthenticator, this.apiKeyLastUsedTracker);
    // ServerInterceptors.intercept runs the last interceptor in its list first, so each call
    // passes the rate limiter, then authentication, then the lifecycle check before the service.
    try {
      inProcessServer =
              InProcessServerBuilder.forName(IN_PROCESS_SERVER_NAME)
                      .maxInboundMessageSize(maxInboundMessageSize)
                      .addService(ServerInterceptors.intercept(spaceService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(
                              ServerInterceptors.intercept(
                                      userService,
                                      lifecycleInterceptor,
                                      new AuthInterceptor(anonymousMethods, authContextHolder),
                                      rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(memoryService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(apiKeyService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(embedderService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(rerankerService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(llmService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(extensionService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(pingService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(ocrService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(adminService, lifecycleInterceptor, authContextHolder))
                      .addService(
                              ServerInterceptors.intercept(
                                      serverInfoService,
                                      lifecycleInterceptor,
                                      new AuthInterceptor(anonymousMethods, authContextHolder),
                                      rateLimitInterceptor))
                      .addService(healthStatusManager.getHealthService())
                      .addService(ProtoReflectionServiceV1.newInstance())
                      .build()
                      .start();
    } catch (IOException e) {
      // A bind failure is returned as an internal error, and main then exits with status 1.
      return ServiceError.internal("Server failed to start.", e);
    }

    Logger.info("In-process gRPC server '{}' started.", IN_PROCESS_SERVER_NAME);
    return ServiceError.ok();
  }

  /**
   * Builds server credentials for one of three modes: plaintext, self-signed, or PEM files that
   * come from ACME or the options. It then starts the listener and registers the JVM shutdown
   * hook. Every failure comes back as a ServiceError before anything is bound.
   */
  public ServiceError startGrpcServer() {
    // FIPS initialization runs again here before any TLS material is built; a failure is returned
    // unchanged.
    final ServiceError fipsStatus = FipsInitializer.initialize();
    if (!fipsStatus.isOk()) {
      return fipsStatus;
    }
    io.grpc.ServerCredentials serverCredentials;
    String transportDescription;
    // Built separately from LIFECYCLE_EXEMPT_METHODS and from the set in startInProcessServer. An
    // anonymous method added there must also be added here to skip authentication on the networked
    // listener.
    StringSet anonymousMethods =
            new StringSet()
                    .add("lanvivio.v1.UserService/InitializeSystem")
                    .add("lanvivio.v1.SystemService/GetServerInfo");

    if (!tlsConfig.grpcTlsEnabled()) {
      serverCredentials = InsecureServerCredentials.create();
      transportDescription = "plaintext (TLS disabled)";
      Logger.warn("gRPC TLS disabled; starting plaintext listener on port {}", grpcPort);
    } else if (tlsConfig.selfSignedTls()) {
      try {
        // Shares one lazily generated bundle with startRestServer, so both listeners present the
        // same self-signed certificate.
        SslBundle selfSigned = getSelfSignedTlsMaterial();
        serverCredentials = buildSelfSignedCredentials(selfSigned);
        transportDescription = "self-signed (BCFIPS)";
        Logger.warn(
                "Using a self-signed certificate. For development with TLS, consider using\n"
                        + "'mkcert' to generate TLS cert/key files signed by a certificate authority local\n"
                        + "to your machine and then use --tls-cert-file/LANVIVIO_TLS_CERT_FILE and\n"
                        + "--tls-key-file/LANVIVIO_TLS_KEY_FILE. For more details, please see:\n"
                        + "https://docs.vendor.example/docs/reference/security/use-mkcert/");
      } catch (GeneralSecurityException e) {
        Logger.warn(e, "Failed to generate self-signed TLS credentials for gRPC");
        return ServiceError.create(
                ErrorCode.INTERNAL, "Exception while generating TLS credentials.");
      }
    } else {
      // With ACME the certificate comes from the ACME storage; otherwise from the options.
      Optional<Path> certFile = tlsConfig.certFile();
      Optional<Path> keyFile = tlsConfig.keyFile();
      // With ACME enabled, its certificate and key files replace whatever paths the options gave.
      if (tlsConfig.acmeEnabled()) {
        Result2<AcmeCertificateManager> acme = getAcmeCertificates();
        if (!acme.isSuccess()) {
          return acme.getError();
        }
        certFile = Optional.of(acme.getValue().certificateFile());
        keyFile = Optional.of(acme.getValue().keyFile());
      }
      // The ACME branch always sets both paths, so this check only fails when ACME is off and the
      // cert or key option is missing.
      if (certFile.isEmpty() || keyFile.isEmpty()) {
        return ServiceError.create(
                ErrorCode.INVALID_ARGUMENT, "TLS configuration incomplete for gRPC listener.");
      }
      try {
        Path certPath = certFile.get();
        Path keyPath = keyFile.get();
        Optional<Path> trustPath = tlsConfig.trustCertFile();
        ByteSource certChain = com.google.common.io.Files.asByteSource(certPath.toFile());
        ByteSource privateKey = com.google.common.io.Files.asByteSource(keyPath.toFile());
        // The trust roots file is opened only when one is configured.
        Optional<ByteSource> trustRoots =
                trustPath.map(path -> com.google.common.io.Files.asByteSource(path.toFile()));
        serverCredentials = buildTlsCredentials(certChain, privateKey, trustRoots);
        transportDescription = "user-supplied cert/key";
      } catch (IOException | GeneralSecurityException e) {
        Logger.warn(e, "Loading TLS credentials failed.");
        return ServiceError.create(
                ErrorCode.INTERNAL, "Exception while loading TLS credentials.");
      }
    }

    // A new holder, separate from the one the in-process server uses.
    AuthContextHolder authContextHolder =
            new AuthContextHolder(this.apiKeyAuthenticator, this.apiKeyLastUsedTracker);
    try {
      grpcServer =
              Grpc.newServerBuilderForPort(grpcPort, serverCredentials)
                      .maxInboundMessageSize(maxInboundMessageSize)
                      .addService(ServerInterceptors.intercept(spaceService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(
                              ServerInterceptors.intercept(
                                      userService,
                                      lifecycleInterceptor,
                                      new AuthInterceptor(anonymousMethods, authContextHolder),
                                      rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(memoryService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(apiKeyService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(embedderService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(rerankerService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(llmService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(extensionService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(pingService, lifecycleInterceptor, authContextHolder, rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(ocrService, lifecycleInterceptor, authContextHolder,  rateLimitInterceptor))
                      .addService(ServerInterceptors.intercept(adminService, lifecycleInterceptor, authContextHolder))
                      .addService(
                              ServerInterceptors.intercept(
                                      serverInfoService,
                                      lifecycleInterceptor,
                                      new AuthInterceptor(anonymousMethods, authContextHolder),
                                      rateLimitInterceptor))
                      .addService(healthStatusManager.getHealthService())
                      .addService(ProtoReflectionServiceV1.newInstance())
                      .build()
                      .start();
    } catch (IOException e) {
      return ServiceError.internal("Server failed to start.", e);
    }

    Logger.info("gRPC server listening on port {} ({})", grpcPort, transportDescription);

    // Registered only after the listener has started, so a failed start leaves no hook. The hook
    // first moves to DRAINING, whose listener flushes key usage and stops jobs, then waits up to
    // 30 seconds for gRPC calls and finally releases resources. Exceptions are logged, not
    // rethrown.
    Runtime.getRuntime()
            .addShutdownHook(
                    new Thread(
                            () -> {
                              Logger.info("Shutting down server since JVM is shutting down");
                              lifecycleManager.transitionTo(LifecycleState.DRAINING);
                              try {
                                shutdownGrpcServer();
                                shutdown();
                              } catch (InterruptedException e) {
                                Logger.error(e, "Server shutdown interrupted.");
                              } catch (Exception e) {
                                Logger.error(e, "Error during shutdown.");
                              }
                            }));
    return ServiceError.ok();
  }

  /**
   * The key and chain go into an in-memory BCFKS store with an empty password, under the alias
   * "lanvivio-server". Clients are not asked for certificates (ClientAuth.NONE), so the trust
   * managers are never used to verify a peer here.
   */
  private ServerCredentials buildTlsCredentials(
          ByteSource certSource,
          ByteSource keySource,
          Optional<ByteSource> trustSource)
          throws IOException, GeneralSecurityException {
    // The file's first certificate becomes the leaf of the key entry and must match the private
    // key; an empty file is rejected before the key is read.
    List<X509Certificate> certificateChain = readCertificates(certSource);
    if (certificateChain.isEmpty()) {
      throw new GeneralSecurityException("No certificates found in cert file");
    }
    final PrivateKey privateKey = readPrivateKey(keySource);

    // The keystore is built in memory only; load(null, null) creates an empty store.
    KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
    keyStore.load(null, null);
    char[] keyPassword = new char[0];
    keyStore.setKeyEntry(
            "lanvivio-server",
            privateKey,
            keyPassword,
            certificateChain.toArray(new Certificate[0]));

    KeyManagerFactory keyManagerFactory =
            KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    keyManagerFactory.init(keyStore, keyPassword);

    TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    // Trust certificates get aliases "trust-1", "trust-2" and so on in file order. Without a trust
    // file the key store itself serves as trust material, so the trust managers hold only the
    // server's own chain.
    if (trustSource.isPresent()) {
      KeyStore trustStore = KeyStore.getInstance("BCFKS", "BCFIPS");
      trustStore.load(null, null);
      int index = 0;
      for (X509Certificate trusted : readCertificates(trustSource.get())) {
        index++;
        trustStore.setCertificateEntry("trust-" + index, trusted);
      }
      trustManagerFactory.init(trustStore);
    } else {

      trustManagerFactory.init(keyStore);
    }

    return TlsServerCredentials.newBuilder()
            .clientAuth(TlsServerCredentials.ClientAuth.NONE)
            .keyManager(keyManagerFactory.getKeyManagers())
            .trustManager(trustManagerFactory.getTrustManagers())
            .build();
  }

  /**
   * Reads every certificate in the stream, in order; an input with no certificates yields an empty
   * list, which both callers reject.
   */
  private List<X509Certificate> readCertificates(ByteSource source)
          throws GeneralSecurityException, IOException {
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BCFIPS");
    try (var inputStream = source.openBufferedStream()) {
      @SuppressWarnings("unchecked")
      List<X509Certificate> certs =
              (List<X509Certificate>) certificateFactory.generateCertificates(inputStream);
      return certs;
    }
  }

  /**
   * Only the first PEM object is read. A traditional key pair and an unencrypted PKCS#8 key are
   * accepted; an encrypted key, a certificate or an empty file lands on the exception.
   */
  private PrivateKey readPrivateKey(ByteSource source)
          throws IOException, GeneralSecurityException {
    try (var reader = new InputStreamReader(source.openBufferedStream(), StandardCharsets.US_ASCII);
            PEMParser parser = new PEMParser(reader)) {
      Object obj = parser.readObject();
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BCFIPS");
      if (obj instanceof PEMKeyPair kp) return converter.getKeyPair(kp).getPrivate();
      if (obj instanceof PrivateKeyInfo ki) return converter.getPrivateKey(ki);
      throw new GeneralSecurityException("Unsupported private key format in PEM input.");
    }
  }

  /**
   * Build an SSLContext for REST TLS using PEM cert/key (and optional trust) via BCFIPS/BCJSSE.
   * Mirrors {@link #buildTlsCredentials} but returns SSLContext instead of gRPC credentials.
   */
  private SSLContext buildSslContext(Path certFile, Path keyFile, Optional<Path> trustCertFile)
          throws GeneralSecurityException, IOException {
    // Same steps as buildTlsCredentials, reading the files through Guava byte sources.
    List<X509Certificate> certificateChain = readCertificates(Files.asByteSource(certFile.toFile()));
    if (certificateChain.isEmpty()) {
      throw new GeneralSecurityException("No certificates found in " + certFile);
    }
    final PrivateKey privateKey = readPrivateKey(Files.asByteSource(keyFile.toFile()));

    KeyStore keyStore = KeyStore.getInstance("BCFKS", "BCFIPS");
    keyStore.load(null, null);
    char[] keyPassword = new char[0];
    keyStore.setKeyEntry(
            "lanvivio-server",
            privateKey,
            keyPassword,
            certificateChain.toArray(new Certificate[0]));

    KeyManagerFactory keyManagerFactory =
            KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    keyManagerFactory.init(keyStore, keyPassword);

    TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    if (trustCertFile.isPresent()) {
      KeyStore trustStore = KeyStore.getInstance("BCFKS", "BCFIPS");
      trustStore.load(null, null);
      int index = 0;
      for (X509Certificate trusted :
              readCertificates(Files.asByteSource(trustCertFile.get().toFile()))) {
        index++;
        trustStore.setCertificateEntry("trust-" + index, trusted);
      }
      trustManagerFactory.init(trustStore);
    } else {
      trustManagerFactory.init(keyStore);
    }

    // Passing null for the SecureRandom lets the provider use its default source.
    SSLContext sslContext = SSLContext.getInstance("TLS", "BCJSSE");
    sslContext.init(
            keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
    return sslContext;
  }

  /**
   * synchronized so gRPC and REST startup cannot generate two bundles; if generation throws, the
   * field stays null and the next call tries again.
   */
  @EnsuresNonNull("selfSignedTls")
  private synchronized SslBundle getSelfSignedTlsMaterial() throws GeneralSecurityException {
    if (selfSignedTls == null) {
      selfSignedTls = SelfSignedSslFactory.createSslContext(tlsConfig.selfSignedHostnames());
    }
    return selfSignedTls;
  }

  /**
   * Obtained (or loaded from the ACME storage) once, so the gRPC and REST listeners serve the same
   * certificate; renewal checks start with it.
   */
  private synchronized Result2<AcmeCertificateManager> getAcmeCertificates() {
    // A failed ensureCertificate leaves the field null, so a later call builds a new manager and
    // tries again. If an ACME option is absent, orElseThrow throws NoSuchElementException instead
    // of returning a failure.
    if (acmeCertificates == null) {
      AcmeCertificateManager manager =
              new AcmeCertificateManager(
                      tlsConfig.acmeStorageDir().orElseThrow(),
                      tlsConfig.acmeDirectoryUrl().orElseThrow(),
                      tlsConfig.acmeEmail().orElseThrow(),
                      tlsConfig.acmeDomains(),
                      tlsConfig.acmeHttp01Bind().orElseThrow(),
                      tlsConfig.acmeHttp01Port().orElseThrow(),
                      tlsConfig.acmeRenewBeforeDays().orElseThrow(),
                      tlsConfig.acmeRenewCheckIntervalHours().orElseThrow());
      ServiceError obtained = manager.ensureCertificate();
      if (!obtained.isOk()) {
        return Result2.failure(obtained);
      }
      // Renewal starts only once a certificate is in place, and only once in all, because the
      // manager is then cached.
      manager.startRenewal();
      acmeCertificates = manager;
    }
    return Result2.success(acmeCertificates);
  }

  /**
   * The key store and its password come from the self-signed bundle; the same store serves as
   * trust material.
   */
  private ServerCredentials buildSelfSignedCredentials(SslBundle bundle)
          throws GeneralSecurityException {
    KeyStore keyStore = bundle.keyStore();
    char[] password = SelfSignedSslFactory.password();
    KeyManagerFactory keyManagerFactory =
            KeyManagerFactory.getInstance("PKIX", "BCJSSE");
    keyManagerFactory.init(keyStore, password);
    TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance("PKIX", "BCJSSE");
    trustManagerFactory.init(keyStore);
    return TlsServerCredentials.newBuilder()
            .clientAuth(TlsServerCredentials.ClientAuth.NONE)
            .keyManager(keyManagerFactory.getKeyManagers())
            .trustManager(trustManagerFactory.getTrustManagers())
            .build();
  }

  /**
   * Requests an orderly stop and returns after at most 30 seconds, whether or not every call has
   * finished.
   */
  private void shutdownGrpcServer() throws InterruptedException {
    if (grpcServer != null) {
      grpcServer.shutdown().awaitTermination(30, TimeUnit.SECONDS);
    }
  }

  /**
   * Releases resources in a fixed order: telemetry and the tracker, the telemetry scheduler (20
   * seconds), the async executor (5 seconds), the job runner, the meter registry, then the two
   * pools. An interrupt during a wait forces that executor down and restores the thread's
   * interrupt flag.
   */
  private void shutdown() {
    telemetryReporter.close();
    apiKeyLastUsedTracker.close();
    if (!telemetryScheduler.isShutdown()) {
      Logger.info("Shutting down telemetry scheduler");
      telemetryScheduler.shutdown();
      try {
        if (!telemetryScheduler.awaitTermination(20, TimeUnit.SECONDS)) {
          Logger.warn("Telemetry scheduler did not terminate gracefully, forcing shutdown");
          telemetryScheduler.shutdownNow();
        }
      } catch (InterruptedException e) {
        Logger.warn("Interrupted while waiting for telemetry scheduler to terminate");
        telemetryScheduler.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
    if (asyncExecutor != null && !asyncExecutor.isShutdown()) {
      Logger.info("Shutting down async executor");
      asyncExecutor.shutdown();
      try {
        if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
          Logger.warn("Async executor did not terminate gracefully, forcing shutdown");
          asyncExecutor.shutdownNow();
        }
      } catch (InterruptedException e) {
        Logger.warn("Interrupted while waiting for async executor to terminate");
        asyncExecutor.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }
    // During hook-driven shutdown the DRAINING listener has already called jobRunner.shutdown
    // once; this call runs with the same timeout.
    if (jobRunner != null) {
      Logger.info("Stopping background job runner due to shutdown");
      jobRunner.shutdown(DRAIN_TIMEOUT);
    }
    MetricsSetup.closeRegistry(meterRegistry);
    if (runtimeDataSource != null && !runtimeDataSource.isClosed()) {
      Logger.info("Shutting down database connection pool");
      runtimeDataSource.close();
    }
    // The identity check keeps one data source from being closed twice when both fields refer to
    // the same pool.
    if (backgroundDataSource != null
            && backgroundDataSource != runtimeDataSource
            && !backgroundDataSource.isClosed()) {
      Logger.info("Shutting down background job database connection pool");
      backgroundDataSource.close();
    }
  }

  /**
   * Fills in the OpenAPI title, description, version "v1", terms of service, contact and Apache
   * 2.0 license fields on the given info and returns it.
   */
  private OpenApiInfo configureOpenApi(OpenApiInfo info) {
    return info
            .title("LanviVio API")
            .description(
                    "API for interacting with the LanviVio service, providing vector-based memory storage and retrieval with multiple embedder support. The service enables creation of memory spaces, storing memories with vector representations, and efficient similarity-based retrieval.")
            .version("v1")
            .termsOfService("https://vendor.example/terms")
            .contact("LanviVio API Support", "https://vendor.example/support", "support@vendor.example")
            .license("Apache 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "Apache-2.0");
  }

  /**
   * Picks plain HTTP or TLS with the same precedence as startGrpcServer: self-signed first, then
   * ACME, then the cert and key options. It then builds the REST server over the in-process stubs,
   * the shared executor and the lifecycle manager.
   */
  public ServiceError startRestServer() {
    try {
      HttpConfig httpConfig;
      if (!tlsConfig.restTlsEnabled()) {
        httpConfig = HttpConfig.plain(restPort, metricsScrapeSecret);
      } else {
        SSLContext sslContext;
        if (tlsConfig.selfSignedTls()) {
          // Reuses the bundle that startGrpcServer may already have created, so both listeners
          // present the same certificate.
          SslBundle bundle = getSelfSignedTlsMaterial();
          sslContext = bundle.sslContext();
        } else {
          Optional<Path> certFile = tlsConfig.certFile();
          Optional<Path> keyFile = tlsConfig.keyFile();
          if (tlsConfig.acmeEnabled()) {
            Result2<AcmeCertificateManager> acme = getAcmeCertificates();
            if (!acme.isSuccess()) {
              return acme.getError();
            }
            certFile = Optional.of(acme.getValue().certificateFile());
            keyFile = Optional.of(acme.getValue().keyFile());
          }
          if (certFile.isEmpty() || keyFile.isEmpty()) {
            return ServiceError.invalidArgument(
                    "REST TLS enabled but no certificate material available.");
          }
          Path certPath = certFile.get();
          Path keyPath = keyFile.get();
          Optional<Path> trustPath = tlsConfig.trustCertFile();
          sslContext = buildSslContext(certPath, keyPath, trustPath);
        }
        httpConfig = HttpConfig.tls(restPort, metricsScrapeSecret, sslContext);
      }
      RestServer restServer =
              RestServer.builder()
                      .setUserService(userStub)
                      .setSpaceService(spaceStub)
                      .setMemoryService(memoryStub)
                      .setPingService(pingStub)
                      .setApiKeyService(apiKeyStub)
                      .setEmbedderService(embedderStub)
                      .setRerankerService(rerankerStub)
                      .setLlmService(llmStub)
                      .setOcrService(ocrStub)
                      .setAdminService(adminStub)
                      .setSystemService(systemStub)
                      .setMeterRegistry(meterRegistry)
                      .setPrometheusRegistry(prometheusRegistry)
                      .setHttpConfig(httpConfig)
                      .setAdcCredentialsCache(adcCredentialsCache)
                      .setApiKeyAuthenticationService(apiKeyAuthenticator)
                      .setApiKeyLastUsedTracker(apiKeyLastUsedTracker)
                      .setDataSource(runtimeDataSource)
                      .setExecutor(asyncExecutor)
                      .setServerLifecycle(lifecycleManager)
                      .build();

      // Any exception while building TLS material or the server, including an unexpected one from
      // ACME options, is caught below and returned as an internal error.
      return restServer.start();
    } catch (Exception e) {
      Logger.error(e, "Failed to start Javalin REST server");
      return ServiceError.internal("REST server failed to start.", e);
    }
  }

  /**
   * Assembles the retrieval parts over the runtime pool; llmClientFactory and rerankerFactory are
   * read from fields, so this must run after they are assigned.
   */
  private MemoryServiceImpl.ServiceContext buildRetrievalService(
          HikariDataSource dataSource, JobSubmitter jobSubmitter, JobQueueStore queueStore) {
    com.lanvivio.retrieval.candidates.DataSourceCandidateFinder candidateFinder =
            new com.lanvivio.retrieval.candidates.DataSourceCandidateFinder(dataSource);
    com.lanvivio.retrieval.embedding.DatabaseQueryEmbedder queryEmbedder =
            new com.lanvivio.retrieval.embedding.DatabaseQueryEmbedder(
                    new com.lanvivio.retrieval.embedding.DatabaseQueryEmbedder.Dependencies(
                            dataSource, embedderFactory));
    com.lanvivio.retrieval.hits.PostgresVectorStore vectorStore =
            new com.lanvivio.retrieval.hits.PostgresVectorStore(dataSource);
    com.lanvivio.retrieval.fusion.ResultMerger resultMerger =
            new com.lanvivio.retrieval.fusion.ResultMerger();
    // The dense bound is 1536 and the sparse bound 524,288, matching what the document handler
    // receives.
    PageRange pageRange = new PageRange(EMBEDDING_DIMENSIONS, MAX_SPARSE_DIMENSIONS);
    return new MemoryServiceImpl.ServiceContext(
            dataSource,
            templateEngine,
            jobSubmitter,
            queueStore,
            candidateFinder,
            queryEmbedder,
            vectorStore,
            resultMerger,
            this.llmClientFactory,
            this.rerankerFactory,
            pageRange);
  }

  /**
   * Exits with status 1 on any startup failure; construction errors escape as RuntimeException,
   * and a successful run returns from main while the servers keep the JVM alive.
   */
  public static void main(String[] args) {
    // Only warnings and errors from the BouncyCastle JSSE java.util.logging logger are printed.
    java.util.logging.Logger.getLogger("org.bouncycastle.jsse").setLevel(Level.WARNING);
    ServiceError fipsInit =  FipsInitializer.initialize();
    if (!fipsInit.isOk()) {
      Logger.error("Failed to initialize FIPS providers: {}", fipsInit.getMessage());
      System.exit(1);
    }

    Result2<ServerOptions> parsed = ServerOptions.parseArgs(args);
    if (!parsed.isOk()) {
      Logger.error("Failed to parse command-line arguments: {}", parsed.getError().getMessage());
      System.exit(1);
    }
    ServerOptions opts = parsed.getValue();
    // Help and version requests return before Main is constructed, so they need no database.
    if (opts.isHelpRequested()) {
      opts.printUsage();
      return;
    }
    if (opts.isVersionRequested()) {
      opts.printVersion();
      return;
    }

    // The size is logged in megabytes; the servers read the byte value from the options.
    Logger.info("gRPC maximum message size: {} MB", opts.getGrpcMaxMessageSizeMb());

    Main server = new Main(opts);
    ServiceError grpcResult = server.startGrpcServer();
    if (!grpcResult.isOk()) {
      Logger.error("Failed to start networked gRPC server: {}", grpcResult.getMessage());
      System.exit(1);
    }

    ServiceError inProcessResult = server.startInProcessServer();
    if (!inProcessResult.isOk()) {
      Logger.error("Failed to start in-process gRPC server: {}", inProcessResult.getMessage());
      System.exit(1);
    }

    ServiceError restResult = server.startRestServer();
    if (!restResult.isOk()) {
      Logger.error("Failed to start Javalin REST server: {}", restResult.getMessage());
      System.exit(1);
    }

    // Moves to READY only after all three servers have started; this turns health to SERVING and
    // starts telemetry through the listeners.
    server.lifecycleManager.transitionTo(LifecycleManager.LifecycleState.READY);
    server.logBanner();
  }

  private void logBanner() {
    Logger.info("{}", startupBanner.render());
  }

  /**
   * Adds three listeners: one maps READY to SERVING health and every other state to NOT_SERVING,
   * one flushes key usage and stops jobs on DRAINING, one starts telemetry on READY and stops it
   * on DRAINING or QUIESCED.
   */
  private void registerLifecycleListeners() {
    lifecycleManager.addListener(
            (previous, current) ->
                    updateHealthStatus(
                            current == LifecycleState.READY
                                    ? HealthCheckResponse.ServingStatus.SERVING
                                    : HealthCheckResponse.ServingStatus.NOT_SERVING));
    lifecycleManager.addListener(
            (previous, current) -> {
              // stopBackgroundJobs itself requests QUIESCED from inside this listener, after the
              // job runner has drained.
              if (current == LifecycleState.DRAINING) {
                apiKeyLastUsedTracker.flush();
                stopBackgroundJobs();
              }
            });
    lifecycleManager.addListener(
            (previous, current) -> {
              if (current == LifecycleState.READY) {
                telemetryReporter.start();
              } else if (current == LifecycleState.DRAINING
                      || current == LifecycleState.QUIESCED) {
                telemetryReporter.stop();
              }
            });
  }

  private void updateHealthStatus(HealthCheckResponse.ServingStatus status) {
    // In the gRPC health protocol the empty service name stands for the server as a whole.
    healthStatusManager.setStatus("", status);
    LANVIVIO_SERVICE_NAMES.forEach(serviceName -> healthStatusManager.setStatus(serviceName, status));
  }

  /**
   * Drains the job runner for at most DRAIN_TIMEOUT, then moves the lifecycle to QUIESCED.
   */
  private void stopBackgroundJobs() {
    if (jobRunner != null) {
      Logger.info("Stopping background job runner due to lifecycle transition");
      jobRunner.shutdown(DRAIN_TIMEOUT);
      lifecycleManager.transitionTo(LifecycleState.QUIESCED);
    }
  }

  /**
   * Precedence: a non-blank lanvivio.version system property, then build info, then the jar
   * manifest's Implementation-Version. Otherwise empty.
   */
  private Optional<String> resolveVersion() {
    final String systemProperty = System.getProperty("lanvivio.version");
    if (systemProperty != null && !systemProperty.isBlank()) {
      return Optional.of(systemProperty);
    }
    final Optional<String> buildInfoVersion = buildInfo.version();
    if (buildInfoVersion.isPresent()) {
      return buildInfoVersion;
    }
    final var pkg = Main.class.getPackage();
    if (pkg != null) {
      final String implementationVersion = pkg.getImplementationVersion();
      if (implementationVersion != null && !implementationVersion.isBlank()) {
        return Optional.of(implementationVersion);
      }
    }
    return Optional.empty();
  }


  /**
   * The last return covers REST TLS enabled with no self-signed flag, no ACME and no cert file,
   * and labels it self-signed.
   */
  private String describeRestScheme() {
    if (!tlsConfig.restTlsEnabled()) {
      return "http";
    }
    if (tlsConfig.selfSignedTls()) {
      return "https self-signed";
    }
    if (tlsConfig.acmeEnabled()) {
      return "https acme";
    }
    if (tlsConfig.certFile().isPresent()) {
      return "https";
    }
    return "https self-signed";
  }

  /**
   * Same decision chain as describeRestScheme, but for the gRPC TLS flag.
   */
  private String describeGrpcTransport() {
    if (!tlsConfig.grpcTlsEnabled()) {
      return "plaintext";
    }
    if (tlsConfig.selfSignedTls()) {
      return "tls self-signed";
    }
    if (tlsConfig.acmeEnabled()) {
      return "tls acme";
    }
    if (tlsConfig.certFile().isPresent()) {
      return "tls";
    }
    return "tls self-signed";
  }


  /**
   * Returns two rows; the second has a blank label, so formatRow puts it under "Database". A
   * missing user prints "n/a".
   */
  private List<String> describeDatabasePools() {
    List<String> rows = new java.util.ArrayList<>();
    HikariConfig runtimeConfig = runtimeHolder.config();
    String runtimeLine =
            String.format(
                    Locale.US,
                    "runtime pool min=%d max=%d url=%s user=%s",
                    runtimePoolSettings.first(),
                    runtimePoolSettings.second(),
                    redactJdbcUrl(runtimeConfig.getJdbcUrl()),
                    valueOrDefault(runtimeConfig.getUsername(), "n/a"));
    HikariConfig backgroundConfig = backgroundHolder.config();
    String backgroundLine =
            String.format(
                    Locale.US,
                    "background pool min=%d max=%d url=%s user=%s",
                    backgroundPoolSettings.first(),
                    backgroundPoolSettings.second(),
                    redactJdbcUrl(backgroundConfig.getJdbcUrl()),
                    valueOrDefault(backgroundConfig.getUsername(), "n/a"));
    rows.add(formatRow("Database", runtimeLine));
    rows.add(formatRow("", backgroundLine));
    return rows;
  }

  /**
   * With a parsed summary it shows license and file rows, the SHA-256 cut to 12 characters.
   * Without one it shows the load status, a message cut to 80 characters, and the license
   * directory.
   */
  private List<String> describeLicense() {
    List<String> rows = new java.util.ArrayList<>();
    Optional<LicenseSummary> summary = licenseLoader.getSummary();
    if (summary.isPresent()) {
      LicenseSummary info = summary.get();
      FileFingerprint fingerprint = info.getFingerprint();
      String expiry = info.getNotAfter().map(Main::formatInstant).orElse("n/a");
      String licenseLine =
              String.format(
                      Locale.US,
                      "status=%s id=%s issuer=%s product=%s expires=%s",
                      licenseLoadResult.getStatus(),
                      valueOrDefault(info.getLicenseId(), "n/a"),
                      valueOrDefault(info.getIssuer(), "n/a"),
                      valueOrDefault(info.getProductCode(), "n/a"),
                      expiry);
      String holder = describeHolder(info);
      String fileLine =
              String.format(
                      Locale.US,
                      "file=%s sha=%s size=%s dir=%s%s",
                      fingerprint.getName(),
                      abbreviateId(fingerprint.getSha256()),
                      formatBytes(fingerprint.getSize()),
                      serverOptions.getLicenseDir(),
                      holder);
      rows.add(formatRow("License", licenseLine));
      rows.add(formatRow("", fileLine));
    } else {
      String statusLine =
              String.format(
                      Locale.US,
                      "status=%s message=%s",
                      licenseLoadResult.getStatus(),
                      truncate(licenseLoadResult.getMessage(), 80));
      String dirLine = String.format(Locale.US, "dir=%s", serverOptions.getLicenseDir());
      rows.add(formatRow("License", statusLine));
      rows.add(formatRow("", dirLine));
    }
    return rows;
  }

  /**
   * With six workers this gives "workers=6 executor=BgJobRunner poll=3s dashboard=n/a".
   */
  private String describeBgJobRunner() {
    return String.format(
            Locale.US,
            "workers=%d executor=%s poll=%s dashboard=%s",
            workerCount,
            executorName,
            formatDuration(POLL_INTERVAL),
            dashboardStatus);
  }

  /**
   * Labels are trimmed and left-padded to 10 columns, e.g. "License" becomes "License   | value";
   * a null or empty label gives ten spaces, and a longer label is not cut.
   */
  private static String formatRow(String label, String value) {
    String columnLabel = label == null ? "" : label.trim();
    String padded =
            columnLabel.isEmpty()
                    ? " ".repeat(10)
                    : String.format("%-10s", columnLabel);
    return padded + "| " + value;
  }

  /**
   * Negative durations count as zero; 3725 seconds gives "01:02:05", and 65 seconds gives "01:05"
   * because the hours field is dropped when zero.
   */
  private static String formatHms(Duration duration) {
    long seconds = Math.max(0, duration.toSeconds());
    long hours = seconds / 3600;
    long minutes = (seconds % 3600) / 60;
    long remaining = seconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, remaining);
    }
    return String.format(Locale.US, "%02d:%02d", minutes, remaining);
  }

  /**
   * Whole seconds print as seconds, or as minutes when they divide by 60: 3s gives "3s", 120s
   * gives "2m", 90s gives "90s". Fractions print as milliseconds, so 1.5s gives "1500ms".
   */
  private static String formatDuration(Duration duration) {
    if (duration.isZero()) {
      return "0s";
    }
    if (duration.toMillis() % 1000 == 0) {
      long seconds = duration.toSeconds();
      if (seconds % 60 == 0 && seconds >= 60) {
        return seconds / 60 + "m";
      }
      return seconds + "s";
    }
    return duration.toMillis() + "ms";
  }

  /**
   * The exponent is the integer part of log base 1024: 1536 bytes gives exponent 1 and "1.5 KB".
   * 150,000 bytes gives 146.48 KB, which is 100 or more and so prints "146 KB". Negative sizes
   * print "n/a".
   */
  private static String formatBytes(long bytes) {
    if (bytes < 0) {
      return "n/a";
    }
    if (bytes < 1024) {
      return bytes + " B";
    }
    double value = bytes;
    int exponent = (int) (Math.log(value) / Math.log(1024));
    char prefix = "KMGTPE".charAt(Math.min(exponent, 5) - 1);
    double converted = value / Math.pow(1024, exponent);
    String pattern = converted >= 100 ? "%.0f %sB" : "%.1f %sB";
    return String.format(Locale.US, pattern, converted, prefix);
  }

  private static String formatInstant(Instant instant) {
    return TIMESTAMP_FORMAT.format(instant);
  }

  /**
   * Shows at most two values in the set's iteration order plus a count, so three values print as
   * "a, b (+1)"; an empty set prints "none".
   */
  private static String summarizeSet(Set<String> values) {
    if (values.isEmpty()) {
      return "none";
    }
    List<String> sorted = new java.util.ArrayList<>(values);

    int displayLimit = 2;
    if (sorted.size() <= displayLimit) {
      return String.join(", ", sorted);
    }
    String joined = String.join(", ", sorted.subList(0, displayLimit));
    return joined + String.format(Locale.US, " (+%d)", sorted.size() - displayLimit);
  }

  /**
   * Cuts at the first '%': "abc%d" gives "abc", and input without '%' comes back whole.
   */
  private static String truncateAtPercent(String pattern) {
    int percentIndex = pattern.indexOf('%');
    if (percentIndex >= 0) {
      return pattern.substring(0, percentIndex);
    }
    return pattern;
  }

  private static String valueOrDefault(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  private static String redactJdbcUrl(String jdbcUrl) {
    if (jdbcUrl == null || jdbcUrl.isBlank()) {
      return "unknown";
    }
    String candidate = jdbcUrl.startsWith("jdbc:") ? jdbcUrl.substring("jdbc:".length()) : jdbcUrl;
    try {
      URI uri = URI.create(candidate);
      String host = uri.getHost();
      String path = uri.getPath();
      int port = uri.getPort();
      if (host == null) {
        return jdbcUrl;
      }
      StringBuilder result = new StringBuilder(host);
      if (port != -1) {
        result.append(':').append(port);
      }
      if (path != null && !path.isBlank()) {
        result.append('/').append(path.startsWith("/") ? path.substring(1) : path);
      }
      return result.toString();
    } catch (IllegalArgumentException ex) {
      return jdbcUrl;
    }
  }

  /**
   * PostgreSQL statistics metrics are bound to the runtime pool under the database name taken from
   * the URL.
   */
  private static void bindDatabaseMetrics(
          MeterRegistry registry, javax.sql.DataSource dataSource, String dbUrl) {
    String databaseName = databaseNameFromUrl(dbUrl);
    try {
      new PostgreSQLDatabaseMetrics(dataSource, databaseName).bindTo(registry);
      Logger.info("Registered PostgreSQL Micrometer metrics for database '{}'", databaseName);
    } catch (Exception e) {
      Logger.warn(e, "Failed to register PostgreSQL Micrometer metrics for database '{}'", databaseName);
    }
  }

  private static String databaseNameFromUrl(String jdbcUrl) {
    if (jdbcUrl == null || jdbcUrl.isBlank()) {
      return "postgres";
    }
    String candidate = jdbcUrl.startsWith("jdbc:") ? jdbcUrl.substring("jdbc:".length()) : jdbcUrl;
    try {
      URI uri = URI.create(candidate);
      String path = uri.getPath();
      if (path == null || path.isBlank() || "/".equals(path)) {
        return "postgres";
      }
      String normalized = path.startsWith("/") ? path.substring(1) : path;
      return normalized.isBlank() ? "postgres" : normalized;
    } catch (IllegalArgumentException ex) {
      return "postgres";
    }
  }

  /**
   * The ellipsis counts toward the limit: with 80, a longer string keeps 79 characters plus the
   * ellipsis. null gives an empty string.
   */
  private static String truncate(String value, int maxLength) {
    if (value == null) {
      return "";
    }
    if (value.length() <= maxLength) {
      return value;
    }
    return value.substring(0, Math.max(0, maxLength - 1)) + "\u2026";
  }

  /**
   * Keeps the first 12 characters and adds an ellipsis, so a 64-character SHA-256 hex string shows
   * as 12 characters plus "…".
   */
  private static String abbreviateId(String id) {
    if (id == null || id.isBlank()) {
      return "";
    }
    return id.length() <= 12 ? id : id.substring(0, 12) + "\u2026";
  }

  /**
   * Prints " holder=partner/customer" when both are set, the one present when only one is, and an
   * empty string when neither is; the leading space lets it be appended directly to the file line.
   */
  private static String describeHolder(LicenseSummary summary) {
    String partner = valueOrDefault(summary.getPartnerName(), "");
    String customer = valueOrDefault(summary.getEndCustomerName(), "");
    if (partner.isBlank() && customer.isBlank()) {
      return "";
    }
    if (!partner.isBlank() && !customer.isBlank()) {
      return " holder=" + partner + "/" + customer;
    }
    return " holder=" + (!partner.isBlank() ? partner : customer);
  }
}
