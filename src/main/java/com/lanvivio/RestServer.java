package com.lanvivio;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.lanvivio.auth.ApiKeyAuthenticator;
import com.lanvivio.auth.ApiKeyLastUsedTracker;
import com.lanvivio.cors.CorsDefaults;
import com.lanvivio.cors.CorsFilter;
import com.lanvivio.console.ConsoleRoutes;
import com.lanvivio.result.ServiceError;
import com.lanvivio.credentials.AdcCredentialsCache;
import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.proxy.ProxyAuthFilter;
import com.lanvivio.proxy.ResourceProxyServlet;
import com.lanvivio.rest.RestAdapterFactory;

import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.EmbedderServiceGrpc;
import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.MemoryServiceGrpc;
import lanvivio.v1.OcrServiceGrpc;
import lanvivio.v1.PingServiceGrpc;
import lanvivio.v1.RerankerServiceGrpc;
import lanvivio.v1.SpaceServiceGrpc;
import lanvivio.v1.SystemServiceGrpc;
import lanvivio.v1.UserServiceGrpc;

import io.javalin.Javalin;
import io.javalin.compression.CompressionStrategy;
import io.javalin.config.RoutesConfig;
import io.javalin.config.SizeUnit;
import io.javalin.http.Context;
import io.javalin.json.JavalinJackson;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.openapi.plugin.redoc.ReDocPlugin;
import io.javalin.openapi.plugin.swagger.SwaggerPlugin;
import io.javalin.router.Endpoint;
import io.javalin.util.JavalinLogger;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Javalin-based REST API server for LanviVio services.
 *
 * <p>This class coordinates startup, lifecycle management, and OpenAPI configuration.
 * Route registration is delegated to focused adapters:
 *
 * <ul>
 *   <li>Business endpoints → {@link RestAdapterFactory}</li>
 *   <li>Infrastructure endpoints → {@link ConsoleRoutes}</li>
 * </ul>
 */
public class RestServer {
    /**
     * Also listed in EXCLUDED_METRICS_ROUTES and LOGGED_PATHS, so scrape requests are logged but
     * never timed or counted themselves.
     */
    public static final String METRICS_PATH = "/metrics";
    /**
     * When the HttpConfig metrics secret is non-empty, this header must equal it exactly; a
     * missing or different value gets a 401.
     */
    public static final String METRICS_KEY_HEADER = "X-LanviVio-Metrics-Key";
    /**
     * 1 GiB (1,073,741,824 bytes). It is used as the Javalin request size cap, the multipart
     * per-file and total caps, and the basis of the Jackson string length cap, so all of these
     * limits agree.
     */
    private static final long MAX_REQUEST_BYTES = 1024L * 1024L * 1024L;
    /**
     * Context attribute key that carries System.nanoTime() from the before handler to the after
     * handler in registerRequestMetrics.
     */
    private static final String REQUEST_START_ATTRIBUTE = "lanvivio.metrics.requestStartNanos";
    /**
     * Compared against the matched route template, not the raw path. Probe and scrape routes are
     * skipped for the timer and counter, but logRequest can still log them.
     */
    private static final Set<String> EXCLUDED_METRICS_ROUTES =
        Set.of(METRICS_PATH, "/livez", "/readyz", "/startupz");
    /**
     * Exact paths that are logged in addition to any path under /v1/; every other path stays
     * silent in logRequest.
     */
    private static final Set<String> LOGGED_PATHS =
        Set.of("/health", "/livez", "/readyz", "/startupz", "/metrics");

    static {
        // Runs once at class load, before any Javalin instance exists, so Javalin's own startup
        // info logging is suppressed for every server built here.
        JavalinLogger.startupInfo = false;
    }

    /**
     * HTTP runtime configuration for the REST server.
     */
    public record HttpConfig(
            int port,
            String metricsScrapeSecret,
            long proxyTimeoutMs,
            boolean tlsEnabled,
            @Nullable SSLContext sslContext) {

        /**
         * 120 seconds, passed to the proxy servlet as both its idle timeout and its overall
         * timeout.
         */
        public static final long DEFAULT_PROXY_TIMEOUT_MS = 120_000L;
        public static final int DEFAULT_PORT = 8080;

        /**
         * Validation runs on every construction path, including the factory methods below. The
         * port must be 0 to 65535 and the timeout strictly positive. A null secret becomes the
         * empty string, which turns off the metrics key check. An SSLContext is mandatory only
         * when TLS is on; with TLS off, a supplied context is kept but the connector setup ignores
         * it.
         */
        public HttpConfig {
            if (port < 0 || port > 65_535) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }
            if (proxyTimeoutMs <= 0) {
                throw new IllegalArgumentException("proxyTimeoutMs must be positive");
            }
            metricsScrapeSecret = metricsScrapeSecret == null ? "" : metricsScrapeSecret;
            if (tlsEnabled) {
                sslContext = Objects.requireNonNull(sslContext, "sslContext");
            }
        }

        /**
         * Port 8080, no metrics secret, the default proxy timeout and plain HTTP; the Builder
         * starts from this value.
         */
        public static HttpConfig defaults() {
            return new HttpConfig(
                DEFAULT_PORT,
                "",
                DEFAULT_PROXY_TIMEOUT_MS,
                false,
                null);
        }

        /**
         * Plain HTTP on the given port with the default proxy timeout; a null secret is turned
         * into the empty string by the compact constructor.
         */
        public static HttpConfig plain(int port, String metricsScrapeSecret) {
            return new HttpConfig(
                port,
                metricsScrapeSecret,
                DEFAULT_PROXY_TIMEOUT_MS,
                false,
                null);
        }

        /**
         * TLS variant; a null sslContext fails in the compact constructor with a
         * NullPointerException naming sslContext.
         */
        public static HttpConfig tls(int port, String metricsScrapeSecret, SSLContext sslContext) {
            return new HttpConfig(
                port,
                metricsScrapeSecret,
                DEFAULT_PROXY_TIMEOUT_MS,
                true,
                sslContext);
        }

        /**
         * Bean-style accessors that return the record components under get/is names.
         */
        public int getPort() {
            return port;
        }

        public String getMetricsScrapeSecret() {
            return metricsScrapeSecret;
        }

        public long getProxyTimeoutMs() {
            return proxyTimeoutMs;
        }

        public boolean isTlsEnabled() {
            return tlsEnabled;
        }

        public @Nullable SSLContext getSslContext() {
            return sslContext;
        }
    }

    /**
     * Builder for {@link RestServer}.
     */
    public static class Builder {
        /**
         * Every stub is optional here and is passed unchanged to RestAdapterFactory; build() only
         * enforces the lifecycle, meter registry, HTTP config and authenticator.
         */
        private UserServiceGrpc.UserServiceBlockingStub userService;
        private SpaceServiceGrpc.SpaceServiceBlockingStub spaceService;
        private MemoryServiceGrpc.MemoryServiceBlockingStub memoryService;
        private PingServiceGrpc.PingServiceBlockingStub pingService;
        private ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService;
        private EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService;
        private RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService;
        private LLMServiceGrpc.LLMServiceBlockingStub llmService;
        private OcrServiceGrpc.OcrServiceBlockingStub ocrService;
        private AdminServiceGrpc.AdminServiceBlockingStub adminService;
        private SystemServiceGrpc.SystemServiceBlockingStub systemService;
        private MeterRegistry meterRegistry;
        /**
         * When left null, no /metrics route is registered.
         */
        private PrometheusMeterRegistry prometheusRegistry;
        /**
         * Starts as the defaults, so a caller that never calls setHttpConfig still gets a valid
         * configuration.
         */
        private HttpConfig httpConfig = HttpConfig.defaults();
        /**
         * When left null, the proxy servlet and both of its filters are not registered at all.
         */
        private DataSource dataSource;
        private ExecutorService executor;
        private LifecycleManager serverLifecycle;
        /**
         * When left null, the proxy registration creates its own cache bound to the meter
         * registry.
         */
        private @Nullable AdcCredentialsCache adcCredentialsCache;
        private ApiKeyAuthenticator apiKeyAuthenticationService;
        private @Nullable ApiKeyLastUsedTracker apiKeyLastUsedTracker;

        /**
         * Private, so instances come only from RestServer.builder().
         */
        private Builder() {
        }

        public Builder setUserService(UserServiceGrpc.UserServiceBlockingStub userService) {
            this.userService = userService;
            return this;
        }

        public Builder setSpaceService(SpaceServiceGrpc.SpaceServiceBlockingStub spaceService) {
            this.spaceService = spaceService;
            return this;
        }

        public Builder setMemoryService(MemoryServiceGrpc.MemoryServiceBlockingStub stub) {
            this.memoryService = stub;
            return this;
        }

        public Builder setPingService(PingServiceGrpc.PingServiceBlockingStub stub) {
            this.pingService = stub;
            return this;
        }

        public Builder setApiKeyService(ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService) {
            this.apiKeyService = apiKeyService;
            return this;
        }

        public Builder setEmbedderService(EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService) {
            this.embedderService = embedderService;
            return this;
        }

        public Builder setRerankerService(RerankerServiceGrpc.RerankerServiceBlockingStub stub) {
            this.rerankerService = stub;
            return this;
        }

        public Builder setLlmService(LLMServiceGrpc.LLMServiceBlockingStub stub) {
            this.llmService = stub;
            return this;
        }

        public Builder setOcrService(OcrServiceGrpc.OcrServiceBlockingStub stub) {
            this.ocrService = stub;
            return this;
        }

        public Builder setMeterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public Builder setPrometheusRegistry(PrometheusMeterRegistry prometheusRegistry) {
            this.prometheusRegistry = prometheusRegistry;
            return this;
        }

        public Builder setHttpConfig(HttpConfig httpConfig) {
            // Rejects null at once, so the default configuration can never be replaced by nothing.
            this.httpConfig = Objects.requireNonNull(httpConfig, "httpConfig");
            return this;
        }

        public Builder setAdminService(AdminServiceGrpc.AdminServiceBlockingStub adminService) {
            this.adminService = adminService;
            return this;
        }

        public Builder setSystemService(SystemServiceGrpc.SystemServiceBlockingStub stub) {
            this.systemService = stub;
            return this;
        }

        public Builder setServerLifecycle(LifecycleManager serverLifecycle) {
            this.serverLifecycle = serverLifecycle;
            return this;
        }

        public Builder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder setAdcCredentialsCache(AdcCredentialsCache adcCredentialsCache) {
            this.adcCredentialsCache = adcCredentialsCache;
            return this;
        }

        public Builder setApiKeyAuthenticationService(ApiKeyAuthenticator apiKeyAuthenticationService) {
            // Null-checked when set as well as in build(), because the proxy auth filter depends
            // on it.
            this.apiKeyAuthenticationService = Objects.requireNonNull(
                    apiKeyAuthenticationService, "apiKeyAuthenticationService");
            return this;
        }

        public Builder setApiKeyLastUsedTracker(ApiKeyLastUsedTracker apiKeyLastUsedTracker) {
            this.apiKeyLastUsedTracker = apiKeyLastUsedTracker;
            return this;
        }

        /**
         * Fails fast with a NullPointerException naming the first missing required dependency,
         * checked in this order. All other fields may be null and are passed on unchanged.
         */
        public RestServer build() {
            Objects.requireNonNull(serverLifecycle, "serverLifecycle");
            Objects.requireNonNull(meterRegistry, "meterRegistry");
            Objects.requireNonNull(httpConfig, "httpConfig");
            Objects.requireNonNull(apiKeyAuthenticationService, "apiKeyAuthenticationService");
            return new RestServer(
                    userService,
                    spaceService,
                    memoryService,
                    pingService,
                    apiKeyService,
                    embedderService,
                    rerankerService,
                    llmService,
                    ocrService,
                    adminService,
                    systemService,
                    meterRegistry,
                    prometheusRegistry,
                    httpConfig,
                    adcCredentialsCache,
                    apiKeyAuthenticationService,
                    apiKeyLastUsedTracker,
                    dataSource,
                    executor,
                    serverLifecycle);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Javalin instance serving the REST API */
    private final Javalin javalin;
    private final HttpConfig httpConfig;
    private final LifecycleManager serverLifecycle;
    private final MeterRegistry meterRegistry;
    private final PrometheusMeterRegistry prometheusRegistry;
    private final @Nullable AdcCredentialsCache adcCredentialsCache;
    private final ApiKeyAuthenticator apiKeyAuthenticationService;
    private final @Nullable ApiKeyLastUsedTracker apiKeyLastUsedTracker;

    /**
     * Stores the shared dependencies, then does all Javalin configuration inside one
     * Javalin.create callback; the server ends up configured but not started. Exceptions thrown in
     * that callback, such as failing to create the upload directory, propagate out of this
     * constructor.
     */
    private RestServer(
            UserServiceGrpc.UserServiceBlockingStub userService,
            SpaceServiceGrpc.SpaceServiceBlockingStub spaceService,
            MemoryServiceGrpc.MemoryServiceBlockingStub memoryService,
            PingServiceGrpc.PingServiceBlockingStub pingService,
            ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService,
            EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService,
            RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService,
            LLMServiceGrpc.LLMServiceBlockingStub llmService,
            OcrServiceGrpc.OcrServiceBlockingStub ocrService,
            AdminServiceGrpc.AdminServiceBlockingStub adminService,
            SystemServiceGrpc.SystemServiceBlockingStub systemService,
            MeterRegistry meterRegistry,
            PrometheusMeterRegistry prometheusRegistry,
            HttpConfig httpConfig,
            @Nullable AdcCredentialsCache adcCredentialsCache,
            ApiKeyAuthenticator apiKeyAuthenticationService,
            @Nullable ApiKeyLastUsedTracker apiKeyLastUsedTracker,
            DataSource dataSource,
            ExecutorService executor,
            LifecycleManager serverLifecycle) {
        // Required fields are null-checked again here. prometheusRegistry, the credentials cache
        // and the last-used tracker may stay null, and later steps branch on that.
        this.httpConfig = Objects.requireNonNull(httpConfig, "httpConfig");
        this.serverLifecycle = Objects.requireNonNull(serverLifecycle, "serverLifecycle");
        this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
        this.prometheusRegistry = prometheusRegistry;
        this.adcCredentialsCache = adcCredentialsCache;
        this.apiKeyAuthenticationService =
                Objects.requireNonNull(apiKeyAuthenticationService, "apiKeyAuthenticationService");
        this.apiKeyLastUsedTracker = apiKeyLastUsedTracker;

        // Create the adapter factory for business endpoints
        var adapterFactory = new RestAdapterFactory(
                userService,
                spaceService,
                memoryService,
                pingService,
                apiKeyService,
                embedderService,
                rerankerService,
                llmService,
                ocrService,
                adminService,
                systemService,
                serverLifecycle,
                executor);

        // The callback captures constructor parameters such as dataSource and httpConfig and reads
        // this.prometheusRegistry, so the field assignments above must stay before this call.
        this.javalin = Javalin.create(cfg -> {
            // Replaces Jetty's connectors with exactly one connector on the configured port,
            // either TLS-wrapped or plain.
            cfg.jetty.modifyServer(server -> {
                // Configure TLS if enabled
                if (httpConfig.isTlsEnabled()) {
                    // Jetty receives the ready-made SSLContext from HttpConfig, so keystore and
                    // protocol choices come from how that context was built.
                    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
                    sslContextFactory.setSslContext(httpConfig.getSslContext()); // Use pre-configured SSL context
                    // Configure SSL provider
                    sslContextFactory.setProvider("BCJSSE");
                    // A fresh HttpConfiguration with the Date header turned off is used only on
                    // the TLS path; the plain connector keeps Jetty's default configuration.
                    HttpConfiguration httpConfiguration = new HttpConfiguration();
                    httpConfiguration.setSendDateHeader(false); // Disable Date header

                    // Order matters: the SSL factory decrypts first and hands the stream to the
                    // HTTP/1.1 factory named by its next-protocol argument.
                    ConnectionFactory[] connectionFactories = new ConnectionFactory[]{
                            new SslConnectionFactory(sslContextFactory, "http/1.1"),
                            new HttpConnectionFactory(httpConfiguration)
                    };

                    ServerConnector connector = new ServerConnector(server, connectionFactories);
                    connector.setPort(httpConfig.getPort());
                    // setConnectors replaces any connectors already on the server instead of
                    // adding one.
                    server.setConnectors(new Connector[]{connector});
                } else {
                    ServerConnector connector = new ServerConnector(server);
                    connector.setPort(httpConfig.getPort());
                    server.setConnectors(new Connector[]{connector});
                }

                // Called after the connector is set, so the per-connector metrics attach to the
                // connector configured above.
                registerJettyMetrics(server);
            });
            // This CORS rule covers Javalin routes. The proxy servlet mapped further down gets its
            // own CorsFilter built from the same default rule.
            cfg.bundledPlugins.enableCors(corsConfig -> {
                corsConfig.addRule(CorsDefaults::applyDefaults);
            });
            cfg.startup.showJavalinBanner = false;
            // Javalin's request body cap, 1 GiB.
            cfg.http.maxRequestSize = MAX_REQUEST_BYTES;
            cfg.http.compressionStrategy = CompressionStrategy.GZIP;
            cfg.http.compressionStrategy.setAllowedMimeTypes(List.of());

            // Each RestServer creates a new upload directory under the JVM temp directory while it
            // is being configured.
            Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));
            final Path multipartTmp;
            try {
                // On POSIX file stores the directory is created owner-only (rwx------); on other
                // stores it gets the platform's default permissions.
                if (Files.getFileStore(tmpDir).supportsFileAttributeView(PosixFileAttributeView.class)) {
                    multipartTmp = Files.createTempDirectory(
                            tmpDir,
                            "lanvivio-uploads-",
                            PosixFilePermissions.asFileAttribute(
                                    PosixFilePermissions.fromString("rwx------")));
                } else {
                    multipartTmp = Files.createTempDirectory(tmpDir, "lanvivio-uploads-");
                }
            } catch (IOException failure) {
                // Wraps the checked IOException in an unchecked one so it can leave the
                // configuration lambda, which makes construction fail.
                throw new IllegalStateException(
                        "Failed to create multipart upload directory under: " + tmpDir,
                        failure);
            }
            cfg.jetty.multipartConfig.cacheDirectory(multipartTmp.toString());
            cfg.jetty.multipartConfig.maxFileSize(MAX_REQUEST_BYTES, SizeUnit.BYTES);
            cfg.jetty.multipartConfig.maxTotalRequestSize(MAX_REQUEST_BYTES, SizeUnit.BYTES);
            // Uploaded parts up to 1 MB stay in memory; larger parts are written to the directory
            // created above, up to the 1 GiB limits.
            cfg.jetty.multipartConfig.maxInMemoryFileSize(1, SizeUnit.MB);

            // Configure Jackson for JSON
            StreamReadConstraints streamConstraints = StreamReadConstraints.builder()
                    .maxStringLength((int) Math.min(Integer.MAX_VALUE, MAX_REQUEST_BYTES))
                    .build();
            // The factory carries a string length limit tied to MAX_REQUEST_BYTES. maxStringLength
            // takes an int, so the long is first capped at Integer.MAX_VALUE; 1,073,741,824 is
            // below 2,147,483,647, so it passes through unchanged and a single JSON string may be
            // as large as the whole request.
            JsonFactory jsonFactory = new JsonFactoryBuilder()
                    .streamReadConstraints(streamConstraints)
                    .build();
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            mapper.registerModule(new JavaTimeModule());
            // Java time values are written as ISO-8601 strings rather than numeric timestamps.
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            cfg.jsonMapper(new JavalinJackson(mapper, false));

            // Configure OpenAPI documentation with Apache 2.0 license

            cfg.registerPlugin(new OpenApiPlugin(pluginConfig -> {
                // The generated definition is pretty-printed.
                pluginConfig.withPrettyOutput();
                // Every generated definition gets its info and server sections from the two
                // methods at the end of this class, plus a bearer scheme and an API key scheme
                // read from the x-api-key header.
                pluginConfig.withDefinitionConfiguration((version, definition) -> {
                    definition
                            .info(RestServer.this::configureApiInfo)
                            .server(RestServer.this::configureApiServer)
                            .withBearerAuth()
                            .withApiKeyAuth("ApiKeyAuth", "x-api-key");
                });
            }));

            // Enable ReDoc and Swagger documentation UIs at /openapi
            cfg.registerPlugin(new ReDocPlugin(redocConfig -> {
                // ReDoc and Swagger UI are both given the same documentation path, /openapi.
                redocConfig.withDocumentationPath("/openapi");
            }));
            cfg.registerPlugin(new SwaggerPlugin(swaggerConfig -> {
                swaggerConfig.withDocumentationPath("/openapi");
            }));

            // Register all routes using the dedicated adapter classes
            adapterFactory.configureRoutes(cfg.routes);

            // Register infrastructure routes
            ConsoleRoutes.registerRoutes(cfg.routes);
            // The before and after handlers installed here apply to Javalin-handled requests,
            // including the business and console routes; requests served by the proxy servlet
            // below do not pass through them.
            registerRequestMetrics(cfg.routes);

            cfg.jetty.modifyServletContextHandler(handler -> {
                // Without a DataSource, the whole proxy stack (both filters and the servlet) is
                // skipped and only a warning is logged.
                if (dataSource == null) {
                    Logger.warn("Skipping proxy servlet/filter registration because no DataSource was provided");
                } else {
                    // Filters mapped to the same path run in the order they are added, so CORS
                    // handling happens before the auth filter sees the request.
                    var corsFilter = CorsFilter.createForRule(CorsDefaults::applyDefaults);
                    var corsHolder = new FilterHolder(corsFilter);
                    corsHolder.setName("proxy-cors-filter");
                    handler.addFilter(corsHolder, "/v1/proxy/*", CorsFilter.getDispatcherTypes());

                    // The auth filter uses the same authenticator and meter registry as the rest
                    // of the server; the last-used tracker may be null here.
                    var authFilter = new ProxyAuthFilter(
                            meterRegistry, apiKeyAuthenticationService, apiKeyLastUsedTracker);
                    var filterHolder = new FilterHolder(authFilter);
                    filterHolder.setName("proxy-auth-filter");
                    handler.addFilter(filterHolder, "/v1/proxy/*", ProxyAuthFilter.getDispatcherTypes());

                    // A fallback cache is created only when none was injected through the Builder.
                    AdcCredentialsCache config = adcCredentialsCache;
                    if (config == null) {
                        config = new AdcCredentialsCache(meterRegistry);
                    }
                    ResourceProxyServlet proxyServlet = new ResourceProxyServlet(meterRegistry, dataSource, config);
                    ServletHolder proxyHolder = new ServletHolder("inference-proxy", proxyServlet);
                    // Async support is turned on for this holder, which lets the servlet use
                    // asynchronous request handling.
                    proxyHolder.setAsyncSupported(true);
                    // Both init parameters get the same millisecond value; for example, the
                    // default 120000 becomes the string "120000" for both idleTimeout and timeout.
                    long timeoutMs = httpConfig.getProxyTimeoutMs();
                    String timeoutValue = Long.toString(timeoutMs);
                    proxyHolder.setInitParameter("idleTimeout", timeoutValue);
                    proxyHolder.setInitParameter("timeout", timeoutValue);
                    handler.addServlet(proxyHolder, "/v1/proxy/*");
                }
            });

            // The scrape route exists only when a Prometheus registry was supplied.
            if (this.prometheusRegistry != null) {
                cfg.routes.get(METRICS_PATH, ctx -> {
                    String expectedMetricsKey = httpConfig.getMetricsScrapeSecret();
                    // An empty secret, which is the default, means the header is not checked at
                    // all. With secret "abc", header "abc" passes; a missing header gives null,
                    // equals returns false and the response is 401.
                    if (!expectedMetricsKey.isEmpty()) {
                        String actualMetricsKey = ctx.header(METRICS_KEY_HEADER);
                        if (!expectedMetricsKey.equals(actualMetricsKey)) {
                            ctx.status(401).result("Unauthorized");
                            return;
                        }
                    }
                    // The three no-cache headers together keep HTTP/1.0 and HTTP/1.1 caches from
                    // serving stale scrapes.
                    ctx.header("Cache-Control", "no-cache, no-store, must-revalidate");
                    ctx.header("Pragma", "no-cache");
                    ctx.header("Expires", "0");
                    // The content type of the Prometheus text exposition format that scrape()
                    // produces.
                    ctx.contentType("text/plain; version=0.0.4; charset=utf-8");
                    ctx.result(this.prometheusRegistry.scrape());
                });
            }
        });
    }

    /**
     * Binds thread pool metrics and per-connector connection metrics to the shared registry. Any
     * exception is logged and swallowed, so a metrics failure never stops the server from being
     * configured.
     */
    private void registerJettyMetrics(Server server) {
        try {
            new JettyServerThreadPoolMetrics(server.getThreadPool(), List.of())
                    .bindTo(meterRegistry);
            JettyConnectionMetrics.addToAllConnectors(server, meterRegistry);
            Logger.info("Jetty Micrometer metrics registered");
        } catch (Exception ex) {
            Logger.warn(ex, "Failed to register Jetty Micrometer metrics");
        }
    }

    /**
     * Installs a before handler that stamps the start time and an after handler that logs the
     * request. For matched routes that are not probes, the after handler also records a latency
     * timer and a response counter.
     */
    private void registerRequestMetrics(RoutesConfig routes) {
        routes.before(ctx ->
                ctx.attribute(REQUEST_START_ATTRIBUTE, System.nanoTime()));
        routes.after(ctx -> {
            Long startNanos = ctx.attribute(REQUEST_START_ATTRIBUTE);
            // No start stamp means the before handler did not run for this request, so nothing is
            // logged or measured.
            if (startNanos == null) {
                return;
            }
            String route = matchedRoute(ctx);
            int status = ctx.statusCode();
            String method = ctx.req().getMethod();
            String statusValue = Integer.toString(status);
            // Integer division keeps the hundreds digit: 404 / 100 = 4 gives "4xx", and 503 gives
            // "5xx".
            String statusClass = (status / 100) + "xx";
            long durationNanos = System.nanoTime() - startNanos;
            // Clamped to at least 1 ns, so a zero or negative difference is never recorded.
            if (durationNanos <= 0L) {
                durationNanos = 1L;
            }
            // Logging happens before the exclusion check, so probe and metrics paths are still
            // logged even though they are not measured.
            logRequest(ctx, route, status, durationNanos);
            // Requests with no matched endpoint stop here, which keeps raw unmatched paths out of
            // the tag values.
            if (route == null || EXCLUDED_METRICS_ROUTES.contains(route)) {
                return;
            }
            // register returns the existing meter when the name and tags match, so repeated
            // requests reuse one timer per route, method and status class.
            Timer.builder("lanvivio.http.server.requests")
                    .description("HTTP server request duration by matched route")
                    .publishPercentileHistogram(true)
                    .tag("route", route)
                    .tag("method", method)
                    .tag("status_class", statusClass)
                    .register(meterRegistry)
                    .record(durationNanos, TimeUnit.NANOSECONDS);

            // The counter is tagged with the exact status code rather than its class, for example
            // status "404" instead of "4xx".
            Counter.builder("lanvivio.http.server.responses.total")
                    .description("HTTP server responses by matched route and status code")
                    .tag("route", route)
                    .tag("method", method)
                    .tag("status", statusValue)
                    .register(meterRegistry)
                    .increment();
        });
    }

    /**
     * Logs only paths accepted by isLoggedPath and picks the level from the status: 500 and up at
     * error, 400 to 499 at info, everything else at debug. Only the presence of an x-api-key
     * header is logged, never its value.
     */
    private static void logRequest(Context ctx, @Nullable String route, int status, long durationNanos) {
        String path = ctx.path();
        if (!isLoggedPath(path)) {
            return;
        }
        String method = ctx.req().getMethod();
        long durationMs = TimeUnit.NANOSECONDS.toMillis(durationNanos);
        // Requests with no matched endpoint show "-" as the route.
        String routeValue = route == null ? "-" : route;
        String apiKey = ctx.header("x-api-key");
        boolean hasApiKey = apiKey != null && !apiKey.isBlank();
        if (status >= 500) {
            Logger.error("HTTP {} {} -> {} (route={}, durationMs={}, auth={})",
                    method, path, status, routeValue, durationMs, hasApiKey ? "api-key-present" : "no-api-key");
        } else if (status >= 400) {
            Logger.info("HTTP {} {} -> {} (route={}, durationMs={}, auth={})",
                    method, path, status, routeValue, durationMs, hasApiKey ? "api-key-present" : "no-api-key");
        } else {
            Logger.debug("HTTP {} {} -> {} (route={}, durationMs={}, auth={})",
                    method, path, status, routeValue, durationMs, hasApiKey ? "api-key-present" : "no-api-key");
        }
    }

    /**
     * For example, "/v1/spaces" and "/health" are logged, while "/openapi" and "/v1" (no trailing
     * slash) are not. A null or blank path is never logged.
     */
    private static boolean isLoggedPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        return path.startsWith("/v1/") || LOGGED_PATHS.contains(path);
    }

    /**
     * Returns the registered path pattern of the matched endpoint. It returns null when nothing
     * matched, when the pattern is empty, or when it is the bare wildcard "*", so catch-all
     * handlers count as unmatched.
     */
    private static @Nullable String matchedRoute(Context ctx) {
        Endpoint endpoint = ctx.endpoints().matchedHttpEndpoint();
        if (endpoint == null || endpoint.path == null || endpoint.path.isBlank()
                || "*".equals(endpoint.path)) {
            return null;
        }
        return endpoint.path;
    }

    /**
     * Starts the REST server listening on the configured port.
     *
     * @return a success result, or a populated ServiceError on startup failure
     */
    public ServiceError start() {
        // Any exception while binding or starting is logged and turned into an internal
        // ServiceError, so callers must check the returned value rather than expect an exception.
        try {
            javalin.start(httpConfig.getPort());
            // The Javalin version is read from its jar manifest and falls back to "unknown" when
            // the manifest gives none.
            String version = Objects.requireNonNullElse(Javalin.class.getPackage().getImplementationVersion(), "unknown");
            Logger.info("REST server started on port {} using Javalin {}.", httpConfig.getPort(), version);
            return ServiceError.ok();
        } catch (Exception e) {
            Logger.error(e, "Failed to start Javalin REST server");
            return ServiceError.internal("REST server failed to start.", e);
        }
    }

    /** Stops the REST server. */
    public void stop() {
        if (javalin != null) {
            javalin.stop();
            Logger.info("REST server stopped.");
        }
    }

    public Javalin getJavalin() {
        return javalin;
    }

    // Configure OpenAPI info section
    private OpenApiInfo configureApiInfo(OpenApiInfo info) {
        // Fixed metadata only; nothing in the info section depends on the runtime configuration.
        return info
                .title("LanviVio API")
                .description("API for interacting with the LanviVio service, providing vector-based memory " +
                        "storage and retrieval with multiple embedder support. The service enables creation of " +
                        "memory spaces, storing memories with vector representations, and efficient similarity-based retrieval.")
                .version("v1") // Use API version (v1) not package version
                .termsOfService("https://api.example/terms")
                .contact("Example API Support", "https://api.example/support", "support@api.example")
                .license("Apache 2.0", "https://www.apache.org/licenses/LICENSE-2.0", "Apache-2.0");
    }

    // Configure OpenAPI server section
    private OpenApiServer configureApiServer(OpenApiServer server) {
        // The server URL is a template with three variables. The scheme defaults to https when TLS
        // is on and http otherwise, the host defaults to localhost, and the port defaults to the
        // configured one; TLS on port 8443, for example, gives defaults of https, localhost and
        // 8443.
        String defaultScheme = httpConfig.isTlsEnabled() ? "https" : "http";
        return server
                .description("LanviVio REST API server endpoint")
                .url("{scheme}://{host}:{port}")
                .variable("scheme", "http or https", defaultScheme, "http", "https")
                .variable("host", "API hostname", "localhost")
                .variable("port", "REST port", String.valueOf(httpConfig.getPort()));
    }
}
