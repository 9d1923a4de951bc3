/*
 * Collects server settings from picocli-parsed flags, environment variables and built-in defaults,
 * and turns them into checked values through getters. parseArgs creates an instance, binds picocli
 * to its annotated fields and keeps the CommandLine for usage and version output. Getters resolve
 * on every call, not once. Most take a non-blank flag first, then a non-blank environment variable
 * read through the replaceable static envReader, then a default, using shared helpers that parse
 * and range-check. getTlsConfig merges the TLS, self-signed, FIPS and ACME settings into one
 * TlsConfig record and rejects contradictory combinations.
 */
package com.lanvivio;

import com.lanvivio.doc.pdf.PdfRenderEngine;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.google.common.base.Splitter;
import com.uber.nullaway.annotations.EnsuresNonNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

import picocli.CommandLine;

/** Handles command-line argument parsing and environment variable resolution for the server. */
@CommandLine.Command(
    name = "lanvivio-server",
    description = "LanviVio API server providing vector-based memory storage and retrieval",
    versionProvider = ServerOptions.VersionProvider.class
)
public class ServerOptions {

  /**
   * Stays null unless the flag is given. Every nullable option field uses null to mean unset, so
   * the matching environment variable or default applies. This one is read from the unprefixed
   * GRPC_MAX_MESSAGE_SIZE_MB variable.
   */
  @CommandLine.Option(
      names = "--grpc-max-message-size-mb",
      description = "Maximum gRPC message size in megabytes (default: 1024)"
  )
  private @Nullable Integer grpcMaxMessageSizeMb;

  @CommandLine.Option(
      names = "--ocr-base-url",
      description = "LanviVio OCR base URL (default: http://203.0.113.10:8000/v1)"
  )
  private @Nullable String ocrBaseUrl;

  /**
   * picocli converts the text through RenderEngineConverter, so the field already holds a parsed
   * engine. An unknown name fails during argument parsing rather than at lookup.
   */
  @CommandLine.Option(
      names = "--ocr-render-engine",
      description = "OCR render engine override (${COMPLETION-CANDIDATES}, default: auto-detect preferring pdfium)",
      converter = RenderEngineConverter.class
  )
  private @Nullable PdfRenderEngine ocrRenderEngine;

  /**
   * Left null so getPageRenderParallelism can pick an engine-dependent default; a fixed default
   * here would hide that choice.
   */
  @CommandLine.Option(
      names = "--page-render-parallelism",
      description = "Page render parallelism (default: 1 when the effective engine is pdfium, CPUs for pdfbox)"
  )
  private @Nullable Integer pageRenderParallelism;

  @CommandLine.Option(
      names = "--ocr-recognition-parallelism",
      description = "OCR recognition parallelism (default: number of CPUs)"
  )
  private @Nullable Integer ocrRecognitionParallelism;

  @CommandLine.Option(
      names = "--ocr-buffered-pages",
      description = "OCR buffered pages (default: 100)"
  )
  private @Nullable Integer ocrBufferedPages;

  /**
   * The three database connection options have no built-in default; their getters throw when
   * neither flag nor environment variable supplies a value.
   */
  @CommandLine.Option(
      names = "--db-url",
      description = "Database JDBC URL (default: from DB_URL environment variable)"
  )
  private @Nullable String dbUrl;

  @CommandLine.Option(
      names = "--db-user",
      description = "Database username (default: from DB_USER environment variable)"
  )
  private @Nullable String dbUser;

  @CommandLine.Option(
      names = "--db-password",
      description = "Database password (default: from DB_PASSWORD environment variable)"
  )
  private @Nullable String dbPassword;

  /**
   * The pool sizes are read from the unprefixed DB_MIN_IDLE, DB_MAX_POOL_SIZE,
   * BACKGROUND_DB_MIN_IDLE and BACKGROUND_DB_MAX_POOL_SIZE variables, not the LANVIVIO_ ones.
   */
  @CommandLine.Option(
      names = "--db-min-idle",
      description = "Primary connection pool minimum idle connections (default: 2)"
  )
  private @Nullable Integer dbMinIdle;

  @CommandLine.Option(
      names = "--db-max-pool",
      description = "Primary connection pool maximum connections (default: 50)"
  )
  private @Nullable Integer dbMaxPool;

  @CommandLine.Option(
      names = "--background-db-min-idle",
      description = "Background job pool minimum idle connections (default: 0)"
  )
  private @Nullable Integer backgroundDbMinIdle;

  @CommandLine.Option(
      names = "--background-db-max-pool",
      description = "Background job pool maximum connections (default: 20)"
  )
  private @Nullable Integer backgroundDbMaxPool;

  @CommandLine.Option(
      names = "--rest-port",
      description = "Port for the REST server (default: 8080)"
  )
  private @Nullable Integer restPort;

  @CommandLine.Option(
      names = "--grpc-port",
      description = "Port for the gRPC server (default: 9090)"
  )
  private @Nullable Integer grpcPort;

  /**
   * With arity 0..1 and fallbackValue true, a bare --rest-tls-enabled means true, while
   * --rest-tls-enabled=false is still accepted. The boolean flags below follow the same pattern.
   */
  @CommandLine.Option(
      names = "--rest-tls-enabled",
      description = "Enable TLS for the REST server (default: true)",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean restTlsEnabled;

  @CommandLine.Option(
      names = "--grpc-tls-enabled",
      description = "Enable TLS for the gRPC server (default: true)",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean grpcTlsEnabled;

  /**
   * When this resolves to true, getTlsConfig turns both endpoint TLS flags off, whatever they were
   * set to.
   */
  @CommandLine.Option(
      names = "--tls-disabled",
      description = "Disable TLS for both REST and gRPC endpoints",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean tlsDisabled;

  @CommandLine.Option(
      names = "--tls-cert-file",
      description = "Path to PEM-encoded certificate (chain allowed) used for TLS"
  )
  private @Nullable String tlsCertFile;

  @CommandLine.Option(
      names = "--tls-key-file",
      description = "Path to PEM-encoded private key (PKCS#1 or PKCS#8) used for TLS"
  )
  private @Nullable String tlsKeyFile;

  @CommandLine.Option(
      names = "--tls-trust-cert-file",
      description = "Optional path to PEM bundle of trusted CAs for server-side trust configuration"
  )
  private @Nullable String tlsTrustCertFile;

  /**
   * Its default is not fixed: getTlsConfig uses the inverse of the resolved FIPS mode, so FIPS
   * turns self-signed generation off unless it is set explicitly.
   */
  @CommandLine.Option(
      names = "--tls-self-signed-dev",
      description = "Allow generating a self-signed development certificate when no cert/key are supplied (default: true)",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean tlsSelfSignedDev;

  /**
   * Parsed by resolveList. A flag given as an empty string yields no hostnames, which getTlsConfig
   * rejects when self-signed TLS is in effect.
   */
  @CommandLine.Option(
      names = "--tls-self-signed-hostnames",
      description = "Comma-separated hostnames/IPs to include as SANs on a generated self-signed certificate (default: localhost,127.0.0.1,::1)"
  )
  private @Nullable String tlsSelfSignedHostnames;

  @CommandLine.Option(
      names = "--fips-mode-enabled",
      description = "Enable FIPS-only cryptography; disallows self-signed TLS when TLS is enabled",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean fipsModeEnabled;

  @CommandLine.Option(
      names = "--tls-acme-enabled",
      description = "Enable ACME/Let's Encrypt certificate management",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean tlsAcmeEnabled;

  @CommandLine.Option(
      names = "--tls-acme-directory-url",
      description = "ACME directory URL (e.g., Let's Encrypt production or staging endpoint)"
  )
  private @Nullable String tlsAcmeDirectoryUrl;

  @CommandLine.Option(
      names = "--tls-acme-email",
      description = "Contact email for ACME account registration"
  )
  private @Nullable String tlsAcmeEmail;

  /**
   * Entries are split on commas, trimmed, lowercased and checked for wildcards in getTlsConfig.
   */
  @CommandLine.Option(
      names = "--tls-acme-domains",
      description = "Comma-separated list of domain names to request via ACME"
  )
  private @Nullable String tlsAcmeDomains;

  /**
   * This and the ACME options below it are only resolved when ACME is enabled; otherwise the
   * TlsConfig carries empty Optionals for them.
   */
  @CommandLine.Option(
      names = "--tls-acme-storage-dir",
      description = "Directory for ACME account keys and certificates (default: $HOME/.lanvivio/etc/ssl/acme)"
  )
  private @Nullable String tlsAcmeStorageDir;

  @CommandLine.Option(
      names = "--tls-acme-http01-bind",
      description = "Bind address for ACME HTTP-01 challenge server (default: 0.0.0.0)"
  )
  private @Nullable String tlsAcmeHttp01Bind;

  @CommandLine.Option(
      names = "--tls-acme-http01-port",
      description = "Port for ACME HTTP-01 challenge server (default: 80)"
  )
  private @Nullable Integer tlsAcmeHttp01Port;

  @CommandLine.Option(
      names = "--tls-acme-agree-tos",
      description = "Automatically agree to ACME CA Terms of Service (required for ACME)",
      arity = "0..1",
      fallbackValue = "true"
  )
  private @Nullable Boolean tlsAcmeAgreeTos;

  @CommandLine.Option(
      names = "--tls-acme-renew-before-days",
      description = "Days before expiration to renew certificate (default: 30)"
  )
  private @Nullable Integer tlsAcmeRenewBeforeDays;

  @CommandLine.Option(
      names = "--tls-acme-renew-check-interval-hours",
      description = "Hours between certificate renewal checks (default: 24)"
  )
  private @Nullable Integer tlsAcmeRenewCheckIntervalHours;

  /**
   * picocli only sets these two booleans during parseArgs. Callers must check isHelpRequested or
   * isVersionRequested and call printUsage or printVersion themselves.
   */
  @CommandLine.Option(
      names = {"-h", "--help"},
      usageHelp = true,
      description = "Display this help message"
  )
  private boolean helpRequested;

  @CommandLine.Option(
      names = {"-V", "--version"},
      versionHelp = true,
      description = "Display version information"
  )
  private boolean versionRequested;

  @CommandLine.Option(
      names = "--license-dir",
      description = "Directory containing the LanviVio license file (default: /var/lib/lanvivio/licenses)"
  )
  private @Nullable String licenseDir;

  @CommandLine.Option(
      names = "--metrics-scrape-secret",
      description = "Shared secret required for accessing the Prometheus /metrics endpoint (default: randomly generated at startup)"
  )
  private @Nullable String metricsScrapeSecret;

  /**
   * Set by parseArgs. Stays null for instances built another way, and the print methods then do
   * nothing.
   */
  private @Nullable CommandLine commandLine;

  private static final String DEFAULT_LICENSE_DIR = "/var/lib/lanvivio/licenses";
  /**
   * Generated once when the class loads, so all instances in one process share it, and a new value
   * appears on each start.
   */
  private static final String DEFAULT_METRICS_SECRET = generateMetricsSecret();
  private static final int DEFAULT_REST_PORT = 8080;
  private static final int DEFAULT_GRPC_PORT = 9090;
  private static final int DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB = 1024;
  /**
   * 2047 MB is 2,146,435,072 bytes, which still fits in an int. 2048 MB would be 2,147,483,648,
   * one past Integer.MAX_VALUE.
   */
  private static final int MAX_GRPC_MESSAGE_SIZE_MB = 2047;
  private static final int DEFAULT_DB_MIN_IDLE = 2;
  private static final int DEFAULT_DB_MAX_POOL = 50;
  private static final int DEFAULT_BACKGROUND_DB_MIN_IDLE = 0;
  private static final int DEFAULT_BACKGROUND_DB_MAX_POOL = 20;
  private static final String DEFAULT_OCR_BASE_URL = "http://203.0.113.10:8000/v1";
  /**
   * Clamped to at least 1 in case the runtime reports zero processors.
   */
  private static final int DEFAULT_PARALLELISM = Math.max(1, Runtime.getRuntime().availableProcessors());
  private static final int DEFAULT_PAGE_RENDER_PARALLELISM = DEFAULT_PARALLELISM;
  private static final int DEFAULT_OCR_RECOGNITION_PARALLELISM = DEFAULT_PARALLELISM;
  private static final int DEFAULT_OCR_BUFFERED_PAGES = 100;
  /**
   * Reads user.home at class load, so later changes to that property do not move the default ACME
   * directory.
   */
  private static final Path DEFAULT_ACME_STORAGE_DIR =
      Paths.get(System.getProperty("user.home")).resolve(".lanvivio/etc/ssl/acme");
  private static final String DEFAULT_ACME_HTTP01_BIND = "0.0.0.0";
  private static final int DEFAULT_ACME_HTTP01_PORT = 80;
  private static final int DEFAULT_ACME_RENEW_BEFORE_DAYS = 30;
  private static final int DEFAULT_ACME_RENEW_CHECK_INTERVAL_HOURS = 24;
  /**
   * Names of the LANVIVIO_ environment variables that back the flags. The database and gRPC size
   * variables are written inline at their lookups instead.
   */
  private static final String ENV_REST_PORT = "LANVIVIO_REST_PORT";
  private static final String ENV_GRPC_PORT = "LANVIVIO_GRPC_PORT";
  private static final String ENV_REST_TLS_ENABLED = "LANVIVIO_REST_TLS_ENABLED";
  private static final String ENV_GRPC_TLS_ENABLED = "LANVIVIO_GRPC_TLS_ENABLED";
  private static final String ENV_TLS_DISABLED = "LANVIVIO_TLS_DISABLED";
  private static final String ENV_TLS_CERT_FILE = "LANVIVIO_TLS_CERT_FILE";
  private static final String ENV_TLS_KEY_FILE = "LANVIVIO_TLS_KEY_FILE";
  private static final String ENV_TLS_TRUST_CERT_FILE = "LANVIVIO_TLS_TRUST_CERT_FILE";
  private static final String ENV_TLS_SELF_SIGNED_DEV = "LANVIVIO_TLS_SELF_SIGNED_DEV";
  private static final String ENV_TLS_SELF_SIGNED_HOSTNAMES = "LANVIVIO_TLS_SELF_SIGNED_HOSTNAMES";
  private static final String ENV_FIPS_MODE_ENABLED = "LANVIVIO_FIPS_MODE_ENABLED";
  private static final String ENV_TLS_ACME_ENABLED = "LANVIVIO_TLS_ACME_ENABLED";
  private static final String ENV_TLS_ACME_DIRECTORY_URL = "LANVIVIO_TLS_ACME_DIRECTORY_URL";
  private static final String ENV_TLS_ACME_EMAIL = "LANVIVIO_TLS_ACME_EMAIL";
  private static final String ENV_TLS_ACME_DOMAINS = "LANVIVIO_TLS_ACME_DOMAINS";
  private static final String ENV_TLS_ACME_STORAGE_DIR = "LANVIVIO_TLS_ACME_STORAGE_DIR";
  private static final String ENV_TLS_ACME_HTTP01_BIND = "LANVIVIO_TLS_ACME_HTTP01_BIND";
  private static final String ENV_TLS_ACME_HTTP01_PORT = "LANVIVIO_TLS_ACME_HTTP01_PORT";
  private static final String ENV_TLS_ACME_AGREE_TOS = "LANVIVIO_TLS_ACME_AGREE_TOS";
  private static final String ENV_TLS_ACME_RENEW_BEFORE_DAYS = "LANVIVIO_TLS_ACME_RENEW_BEFORE_DAYS";
  private static final String ENV_TLS_ACME_RENEW_CHECK_INTERVAL_HOURS =
      "LANVIVIO_TLS_ACME_RENEW_CHECK_INTERVAL_HOURS";
  private static final String ENV_LICENSE_DIR = "LANVIVIO_LICENSE_DIR";
  private static final String ENV_METRICS_SECRET = "LANVIVIO_METRICS_SECRET";
  private static final String ENV_OCR_BASE_URL = "LANVIVIO_OCR_BASE_URL";
  private static final String ENV_OCR_RENDER_ENGINE = "LANVIVIO_OCR_RENDER_ENGINE";
  private static final String ENV_PAGE_RENDER_PARALLELISM = "LANVIVIO_PAGE_RENDER_PARALLELISM";
  private static final String ENV_OCR_RECOGNITION_PARALLELISM = "LANVIVIO_OCR_RECOGNITION_PARALLELISM";
  private static final String ENV_OCR_BUFFERED_PAGES = "LANVIVIO_OCR_BUFFERED_PAGES";

  /**
   * Static and mutable, so a replacement reader affects every ServerOptions instance in the
   * process until it is reset.
   */
  private static EnvReader envReader = System::getenv;

  /**
   * Passing null restores the real System.getenv lookup rather than leaving a null reader.
   */
  static void setEnvReader(@Nullable EnvReader reader) {
    envReader = reader == null ? System::getenv : reader;
  }

  static void resetEnvReader() {
    envReader = System::getenv;
  }

  @EnsuresNonNull("commandLine")
  public void setCommandLine(CommandLine commandLine) {
    this.commandLine = commandLine;
  }

  /**
   * Resolves megabytes, rejects zero, negative and over-2047 values, then converts. For example,
   * the 1024 MB default becomes 1,073,741,824 bytes.
   */
  public int getGrpcMaxMessageSizeBytes() {
    int maxMessageSizeMb = resolveInt(grpcMaxMessageSizeMb, "GRPC_MAX_MESSAGE_SIZE_MB", DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB,
        "--grpc-max-message-size-mb");
    if (maxMessageSizeMb <= 0) {
      throw new IllegalArgumentException("--grpc-max-message-size-mb must be positive");
    }
    if (maxMessageSizeMb > MAX_GRPC_MESSAGE_SIZE_MB) {
      throw new IllegalArgumentException(
          "--grpc-max-message-size-mb exceeds maximum supported value of " + MAX_GRPC_MESSAGE_SIZE_MB + " MB");
    }
    return toBytes(maxMessageSizeMb);
  }

  /**
   * Returns the resolved megabyte value without the range checks that getGrpcMaxMessageSizeBytes
   * applies.
   */
  public int getGrpcMaxMessageSizeMb() {
    return resolveInt(grpcMaxMessageSizeMb, "GRPC_MAX_MESSAGE_SIZE_MB", DEFAULT_GRPC_MAX_MESSAGE_SIZE_MB,
        "--grpc-max-message-size-mb");
  }

  /**
   * Falls back to the built-in URL when both the flag and LANVIVIO_OCR_BASE_URL are missing or
   * blank.
   */
  public String getOcrBaseUrl() {
    String resolved = firstNonBlank(ocrBaseUrl, readEnv(ENV_OCR_BASE_URL).orElse(null));
    return resolved != null ? resolved : DEFAULT_OCR_BASE_URL;
  }

  /**
   * An empty result means no override was given, leaving engine detection to the caller. An
   * invalid environment value throws IllegalArgumentException here, on each call.
   */
  public Optional<PdfRenderEngine> getOcrRenderEngine() {
    if (ocrRenderEngine != null) {
      return Optional.of(ocrRenderEngine);
    }
    // Passing null as the first argument reuses firstNonBlank only to trim the value and treat
    // blank as absent.
    String raw = firstNonBlank(null, readEnv(ENV_OCR_RENDER_ENGINE).orElse(null));
    if (raw == null) {
      return Optional.empty();
    }
    return Optional.of(parseRenderEngine(raw));
  }

  /**
   * The default depends on the engine the caller actually picked. PDFIUM gets 1 and any other
   * engine gets the CPU-based default. An explicit flag or non-blank environment value is used as
   * given, but zero or negative values throw.
   */
  public int getPageRenderParallelism(PdfRenderEngine effectiveEngine) {
    Objects.requireNonNull(effectiveEngine, "effectiveEngine");
    Integer cli = pageRenderParallelism;
    String env = readEnv(ENV_PAGE_RENDER_PARALLELISM).orElse(null);
    if (cli == null && (env == null || env.trim().isEmpty())) {
      return effectiveEngine == PdfRenderEngine.PDFIUM ? 1 : DEFAULT_PAGE_RENDER_PARALLELISM;
    }
    int resolved = resolveInt(pageRenderParallelism, ENV_PAGE_RENDER_PARALLELISM, DEFAULT_PAGE_RENDER_PARALLELISM,
        "--page-render-parallelism");
    if (resolved <= 0) {
      throw new IllegalArgumentException("--page-render-parallelism must be positive");
    }
    return resolved;
  }

  public int getOcrRecognitionParallelism() {
    int resolved = resolveInt(
        ocrRecognitionParallelism,
        ENV_OCR_RECOGNITION_PARALLELISM,
        DEFAULT_OCR_RECOGNITION_PARALLELISM,
        "--ocr-recognition-parallelism");
    if (resolved <= 0) {
      throw new IllegalArgumentException("--ocr-recognition-parallelism must be positive");
    }
    return resolved;
  }

  public int getOcrBufferedPages() {
    int resolved = resolveInt(ocrBufferedPages, ENV_OCR_BUFFERED_PAGES, DEFAULT_OCR_BUFFERED_PAGES, "--ocr-buffered-pages");
    if (resolved <= 0) {
      throw new IllegalArgumentException("--ocr-buffered-pages must be positive");
    }
    return resolved;
  }

  /**
   * Rewraps the parse failure so the message names the rejected text and lists the accepted
   * values. The CLI converter and the environment path share this message.
   */
  private static PdfRenderEngine parseRenderEngine(String raw) {
    try {
      return PdfRenderEngine.fromCliValue(raw);
    } catch (IllegalArgumentException ex) {
      throw new IllegalArgumentException("Invalid OCR render engine '" + raw + "'. Expected "
          + PdfRenderEngine.describeCliValues() + ".");
    }
  }

  /**
   * The result is trimmed. A blank flag falls through to DB_URL, and if both are blank this throws
   * IllegalStateException rather than returning a default.
   */
  public String getDbUrl() {
    String resolved = firstNonBlank(dbUrl, readEnv("DB_URL").orElse(null));
    if (resolved != null) {
      return resolved;
    }
    throw new IllegalStateException("Database URL must be provided via --db-url flag or DB_URL environment variable");
  }

  public String getDbUser() {
    String resolved = firstNonBlank(dbUser, readEnv("DB_USER").orElse(null));
    if (resolved != null) {
      return resolved;
    }
    throw new IllegalStateException("Database user must be provided via --db-user flag or DB_USER environment variable");
  }

  public String getDbPassword() {
    String resolved = firstNonBlank(dbPassword, readEnv("DB_PASSWORD").orElse(null));
    if (resolved != null) {
      return resolved;
    }
    throw new IllegalStateException("Database password must be provided via --db-password flag or DB_PASSWORD environment variable");
  }

  /**
   * Negative values are clamped to 0 rather than rejected, but a non-numeric DB_MIN_IDLE still
   * throws.
   */
  public int getDbMinIdle() {
    return Math.max(0, resolveInt(dbMinIdle, "DB_MIN_IDLE", DEFAULT_DB_MIN_IDLE, "--db-min-idle"));
  }

  /**
   * Clamps to at least 1, so DB_MAX_POOL_SIZE=0 or -5 yields a pool of 1.
   */
  public int getDbMaxPool() {
    return Math.max(1, resolveInt(dbMaxPool, "DB_MAX_POOL_SIZE", DEFAULT_DB_MAX_POOL, "--db-max-pool"));
  }

  public int getBackgroundDbMinIdle() {
    return Math.max(0, resolveInt(backgroundDbMinIdle, "BACKGROUND_DB_MIN_IDLE", DEFAULT_BACKGROUND_DB_MIN_IDLE,
        "--background-db-min-idle"));
  }

  public int getBackgroundDbMaxPool() {
    return Math.max(1, resolveInt(backgroundDbMaxPool, "BACKGROUND_DB_MAX_POOL_SIZE", DEFAULT_BACKGROUND_DB_MAX_POOL,
        "--background-db-max-pool"));
  }

  /**
   * Caps min idle at the max pool size instead of failing. With min idle 60 and max 50, this warns
   * and returns minIdle 50, maxPool 50. It logs on every call.
   */
  public IntPair getPrimaryPoolSettings() {
    int minIdle = getDbMinIdle();
    int maxPool = getDbMaxPool();
    if (minIdle > maxPool) {
      Logger.warn("Primary JDBC minimum idle {} exceeds maximum pool {}; reducing minimum idle to match",
          minIdle, maxPool);
      minIdle = maxPool;
    }
    Logger.info("Primary JDBC pool limits resolved to maxPoolSize={} minIdle={}", maxPool, minIdle);
    return new IntPair(minIdle, maxPool);
  }

  /**
   * Same capping as the primary pool, applied to the background pool values. With the defaults it
   * returns minIdle 0 and maxPool 20.
   */
  public IntPair getBackgroundPoolSettings() {
    int minIdle = getBackgroundDbMinIdle();
    int maxPool = getBackgroundDbMaxPool();
    if (minIdle > maxPool) {
      Logger.warn("Background JDBC minimum idle {} exceeds maximum pool {}; reducing minimum idle to match",
          minIdle, maxPool);
      minIdle = maxPool;
    }
    Logger.info("Background JDBC pool limits resolved to maxPoolSize={} minIdle={}", maxPool, minIdle);
    return new IntPair(minIdle, maxPool);
  }

  public record ListenerPorts(int restPort, int grpcPort) {
  }

  public boolean isHelpRequested() {
    return helpRequested;
  }

  public boolean isVersionRequested() {
    return versionRequested;
  }

  /**
   * Writes to standard output and does nothing when the instance was not built by parseArgs.
   */
  public void printUsage() {
    if (commandLine != null) {
      commandLine.usage(System.out);
    }
  }

  public void printVersion() {
    if (commandLine != null) {
      commandLine.printVersionHelp(System.out);
    }
  }

  /**
   * A relative value is made absolute against the working directory and normalized, so "lic/../x"
   * becomes "<cwd>/x". The directory is not checked for existence.
   */
  public Path getLicenseDir() {
    String resolved = firstNonBlank(licenseDir, readEnv(ENV_LICENSE_DIR).orElse(null));
    if (resolved == null) {
      resolved = DEFAULT_LICENSE_DIR;
    }
    return Paths.get(resolved).toAbsolutePath().normalize();
  }

  public String getMetricsScrapeSecret() {
    // Lookup order is the CLI flag, then the lanvivio.metrics.secret system property, then the env
    // var, then a random secret generated at class load. Blank values at each step fall through to
    // the next.
    if (metricsScrapeSecret != null && !metricsScrapeSecret.trim().isEmpty()) {
      return metricsScrapeSecret.trim();
    }
    String property = System.getProperty("lanvivio.metrics.secret");
    if (property != null && !property.trim().isEmpty()) {
      return property.trim();
    }
    // readEnv already trims and treats a blank variable as absent, so only a non-blank value
    // replaces the generated default.
    return readEnv(ENV_METRICS_SECRET).orElse(DEFAULT_METRICS_SECRET);
  }

  /**
   * 32 random bytes encode to 43 URL-safe Base64 characters once padding is dropped, which keeps
   * the value usable in headers or query strings without escaping.
   */
  private static String generateMetricsSecret() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public int getRestPort() {
    // resolvePort range-checks the flag, environment and default values alike, so any value
    // outside 1 to 65535 throws.
    return resolvePort(restPort, ENV_REST_PORT, DEFAULT_REST_PORT, "--rest-port");
  }

  public int getGrpcPort() {
    return resolvePort(grpcPort, ENV_GRPC_PORT, DEFAULT_GRPC_PORT, "--grpc-port");
  }

  /**
   * Resolves both ports and rejects a shared number. For example, LANVIVIO_GRPC_PORT=8080 with the
   * default REST port throws, naming 8080.
   */
  public ListenerPorts getListenerPorts() {
    int rest = getRestPort();
    int grpc = getGrpcPort();
    if (rest == grpc) {
      throw new IllegalArgumentException("REST and gRPC ports must be different (both set to " + rest + ")");
    }
    return new ListenerPorts(rest, grpc);
  }

  /**
   * Carries the resolved and cross-checked TLS settings. The ACME-only Optionals are empty
   * whenever acmeEnabled is false.
   */
  public record TlsConfig(boolean restTlsEnabled,
      boolean grpcTlsEnabled,
      boolean tlsDisabled,
      Optional<Path> certFile,
      Optional<Path> keyFile,
      Optional<Path> trustCertFile,
      boolean selfSignedTls,
      List<String> selfSignedHostnames,
      boolean fipsModeEnabled,
      boolean acmeEnabled,
      Optional<String> acmeDirectoryUrl,
      Optional<String> acmeEmail,
      List<String> acmeDomains,
      Optional<Path> acmeStorageDir,
      Optional<String> acmeHttp01Bind,
      Optional<Integer> acmeHttp01Port,
      Optional<Boolean> acmeAgreeTos,
      Optional<Integer> acmeRenewBeforeDays,
      Optional<Integer> acmeRenewCheckIntervalHours) {
    /**
     * Declared explicitly so both lists are copied with List.copyOf. The record then holds
     * unmodifiable snapshots that throw on null elements, while the Optional fields are stored as
     * passed.
     */
    public TlsConfig(boolean restTlsEnabled, boolean grpcTlsEnabled, boolean tlsDisabled,
                     Optional<Path> certFile, Optional<Path> keyFile, Optional<Path> trustCertFile,
                     boolean selfSignedTls, List<String> selfSignedHostnames, boolean fipsModeEnabled,
                     boolean acmeEnabled, Optional<String> acmeDirectoryUrl, Optional<String> acmeEmail,
                     List<String> acmeDomains, Optional<Path> acmeStorageDir, Optional<String> acmeHttp01Bind,
                     Optional<Integer> acmeHttp01Port, Optional<Boolean> acmeAgreeTos,
                     Optional<Integer> acmeRenewBeforeDays, Optional<Integer> acmeRenewCheckIntervalHours) {
      this.restTlsEnabled = restTlsEnabled;
      this.grpcTlsEnabled = grpcTlsEnabled;
      this.tlsDisabled = tlsDisabled;
      this.certFile = certFile;
      this.keyFile = keyFile;
      this.trustCertFile = trustCertFile;
      this.selfSignedTls = selfSignedTls;
      this.selfSignedHostnames = List.copyOf(selfSignedHostnames);
      this.fipsModeEnabled = fipsModeEnabled;
      this.acmeEnabled = acmeEnabled;
      this.acmeDirectoryUrl = acmeDirectoryUrl;
      this.acmeEmail = acmeEmail;
      this.acmeDomains = List.copyOf(acmeDomains);
      this.acmeStorageDir = acmeStorageDir;
      this.acmeHttp01Bind = acmeHttp01Bind;
      this.acmeHttp01Port = acmeHttp01Port;
      this.acmeAgreeTos = acmeAgreeTos;
      this.acmeRenewBeforeDays = acmeRenewBeforeDays;
      this.acmeRenewCheckIntervalHours = acmeRenewCheckIntervalHours;
    }
  }

  /**
   * Resolves every TLS-related setting, then applies checks in a fixed order: cert/key pairing
   * first, then ACME rules, then per-mode rules. Reordering changes which error a bad combination
   * reports.
   */
  public TlsConfig getTlsConfig() {
    boolean tlsDisabled = resolveBoolean(this.tlsDisabled, ENV_TLS_DISABLED, false, "--tls-disabled");
    boolean restTlsEnabled = resolveBoolean(this.restTlsEnabled, ENV_REST_TLS_ENABLED, true, "--rest-tls-enabled");
    boolean grpcTlsEnabled = resolveBoolean(this.grpcTlsEnabled, ENV_GRPC_TLS_ENABLED, true, "--grpc-tls-enabled");

  // Applied before any derived value uses the endpoint flags, so the later anyTlsEnabled and
  // validation steps see TLS as fully off.
  if (tlsDisabled) {
    restTlsEnabled = false;
    grpcTlsEnabled = false;
  }

    boolean fipsModeEnabled = resolveBoolean(this.fipsModeEnabled, ENV_FIPS_MODE_ENABLED, false,
        "--fips-mode-enabled");

    // FIPS mode flips the self-signed default to false, but an explicit true still passes through
    // and is rejected later.
    boolean selfSignedDevDefault = !fipsModeEnabled;
    boolean selfSignedDev = resolveBoolean(this.tlsSelfSignedDev, ENV_TLS_SELF_SIGNED_DEV,
        selfSignedDevDefault, "--tls-self-signed-dev");

    boolean acmeEnabled = resolveBoolean(this.tlsAcmeEnabled, ENV_TLS_ACME_ENABLED, false, "--tls-acme-enabled");

    Optional<Path> certFile = resolveStoragePath(tlsCertFile, ENV_TLS_CERT_FILE);
    Optional<Path> keyFile = resolveStoragePath(tlsKeyFile, ENV_TLS_KEY_FILE);
    Optional<Path> trustCertFile = resolveStoragePath(tlsTrustCertFile, ENV_TLS_TRUST_CERT_FILE);
    // Relies on resolveList, where an explicit blank flag gives an empty list instead of these
    // three defaults.
    List<String> selfSignedHostnames = resolveList(tlsSelfSignedHostnames, ENV_TLS_SELF_SIGNED_HOSTNAMES,
        List.of("localhost", "127.0.0.1", "::1"));

    // Resolve ACME settings
    Optional<String> acmeDirectoryUrl = resolveOptionalString(tlsAcmeDirectoryUrl, ENV_TLS_ACME_DIRECTORY_URL);
    Optional<String> acmeEmail = resolveOptionalString(tlsAcmeEmail, ENV_TLS_ACME_EMAIL);
    List<String> acmeDomains = resolveList(tlsAcmeDomains, ENV_TLS_ACME_DOMAINS, Collections.emptyList());

    // Validate and normalize ACME domains
    if (!acmeDomains.isEmpty()) {
      List<String> validatedDomains = new ArrayList<>();
      for (String domain : acmeDomains) {
        // Any asterisk anywhere in an entry is refused, not just a leading one.
        if (domain.contains("*")) {
          throw new IllegalArgumentException(
              "ACME domains must not contain wildcards (*). "
                  + "Wildcard certificates require DNS-01 challenge, which is not yet supported. "
                  + "Please specify each subdomain explicitly.");
        }
        // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
        validatedDomains.add(domain.toLowerCase(Locale.ROOT));
      }
      acmeDomains = validatedDomains;

      // Warn if large SAN list (common CA limit is 100)
      if (acmeDomains.size() > 100) {
        Logger.warn("ACME domain list contains {} domains, which exceeds the common CA limit of 100 SANs. "
            + "Certificate request may be rejected by the ACME CA.", acmeDomains.size());
      }
    }

    Optional<Path> acmeStorageDir = Optional.empty();
    Optional<String> acmeHttp01Bind = Optional.empty();
    Optional<Integer> acmeHttp01Port = Optional.empty();
    Optional<Boolean> acmeAgreeTos = Optional.empty();
    Optional<Integer> acmeRenewBeforeDays = Optional.empty();
    Optional<Integer> acmeRenewCheckIntervalHours = Optional.empty();

    // Gating these lookups means bad ACME port or number settings only throw when ACME is on. It
    // also guarantees the later Optional.get calls in the ACME checks find values.
    if (acmeEnabled) {
      acmeStorageDir = Optional.of(resolveStoragePath(tlsAcmeStorageDir, ENV_TLS_ACME_STORAGE_DIR)
          .orElse(DEFAULT_ACME_STORAGE_DIR)
          .toAbsolutePath()
          .normalize());
      String http01Bind = firstNonBlank(tlsAcmeHttp01Bind, readEnv(ENV_TLS_ACME_HTTP01_BIND).orElse(null));
      if (http01Bind == null) {
        http01Bind = DEFAULT_ACME_HTTP01_BIND;
      }
      acmeHttp01Bind = Optional.of(http01Bind);
      acmeHttp01Port = Optional.of(resolvePort(tlsAcmeHttp01Port, ENV_TLS_ACME_HTTP01_PORT,
          DEFAULT_ACME_HTTP01_PORT, "--tls-acme-http01-port"));
      acmeAgreeTos = Optional.of(resolveBoolean(tlsAcmeAgreeTos, ENV_TLS_ACME_AGREE_TOS, false, "--tls-acme-agree-tos"));
      acmeRenewBeforeDays = Optional.of(resolveInt(tlsAcmeRenewBeforeDays, ENV_TLS_ACME_RENEW_BEFORE_DAYS,
          DEFAULT_ACME_RENEW_BEFORE_DAYS, "--tls-acme-renew-before-days"));
      acmeRenewCheckIntervalHours = Optional.of(resolveInt(tlsAcmeRenewCheckIntervalHours,
          ENV_TLS_ACME_RENEW_CHECK_INTERVAL_HOURS, DEFAULT_ACME_RENEW_CHECK_INTERVAL_HOURS,
          "--tls-acme-renew-check-interval-hours"));
    }

    boolean anyTlsEnabled = restTlsEnabled || grpcTlsEnabled;
    // Starts as true whenever some endpoint uses TLS and self-signed generation is allowed. With
    // the defaults (TLS on, no FIPS, no cert) it stays true.
    boolean selfSignedTls = anyTlsEnabled && selfSignedDev;

    // Runs even when TLS ends up disabled. With --tls-disabled and only --tls-cert-file set, this
    // pairing error is reported before the disabled-material error further down.
    if (certFile.isPresent() ^ keyFile.isPresent()) {
      throw new IllegalArgumentException("Both --tls-cert-file and --tls-key-file must be provided together when TLS is enabled.");
    }

    // A supplied certificate always wins over self-signed generation, even when
    // --tls-self-signed-dev is true.
    if (certFile.isPresent()) {
      selfSignedTls = false;
    }

    // ACME validation
    if (acmeEnabled) {
      if (!anyTlsEnabled) {
        throw new IllegalArgumentException("ACME cannot be enabled when TLS is disabled for all endpoints.");
      }
      // Given the steps above, this only fires when no cert is supplied and selfSignedDev is true.
      // ACME users therefore have to set --tls-self-signed-dev=false or enable FIPS mode.
      if (selfSignedTls) {
        throw new IllegalArgumentException("ACME cannot be combined with self-signed TLS.");
      }
      if (certFile.isPresent() || keyFile.isPresent()) {
        throw new IllegalArgumentException("ACME cannot be combined with manually supplied certificate and key.");
      }
      if (!acmeDirectoryUrl.isPresent() || acmeDirectoryUrl.get().trim().isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no directory URL provided.");
      }
      if (!acmeEmail.isPresent() || acmeEmail.get().trim().isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no contact email provided.");
      }
      if (acmeDomains.isEmpty()) {
        throw new IllegalArgumentException("ACME enabled but no domains provided.");
      }
      // The Optionals are present here because ACME is enabled; an unset agree-TOS resolves to
      // false and stops startup.
      if (!acmeAgreeTos.get()) {
        throw new IllegalArgumentException(
            "ACME requires agreement to the CA's Terms of Service. "
                + "Set --tls-acme-agree-tos to proceed.");
      }
      if (acmeRenewBeforeDays.get() <= 0) {
        throw new IllegalArgumentException("--tls-acme-renew-before-days must be positive");
      }
      if (acmeRenewCheckIntervalHours.get() <= 0) {
        throw new IllegalArgumentException("--tls-acme-renew-check-interval-hours must be positive");
      }
    }

    if (anyTlsEnabled) {
      // Without ACME or a certificate, the only remaining source is generation. FIPS forbids it,
      // and a disabled self-signed setting leaves no certificate at all.
      if (!acmeEnabled && certFile.isEmpty() && keyFile.isEmpty()) {
        if (fipsModeEnabled) {
          throw new IllegalArgumentException("FIPS mode requires a user-supplied certificate and key when TLS is enabled.");
        }
        if (!selfSignedDev) {
          throw new IllegalArgumentException("TLS is enabled but no certificate/key provided. Enable --tls-self-signed-dev or supply --tls-cert-file/--tls-key-file.");
        }
      }

      // After the check above, FIPS with self-signed only reaches here if a certificate is
      // present, which already cleared selfSignedTls. The hostname check is the one that still
      // matters.
      if (selfSignedTls) {
        if (fipsModeEnabled) {
          throw new IllegalArgumentException("Self-signed certificates are not permitted when --fips-mode-enabled is set.");
        }
        if (selfSignedHostnames.isEmpty()) {
          throw new IllegalArgumentException("Self-signed TLS requires at least one hostname for the certificate SAN.");
        }
      }
    } else {
      // Any TLS input with every endpoint plain is treated as a configuration error rather than
      // ignored. The trust bundle and ACME fields count as such input.
      boolean anyTlsMaterial = certFile.isPresent() || keyFile.isPresent() || trustCertFile.isPresent()
          || acmeEnabled || acmeDirectoryUrl.isPresent() || acmeEmail.isPresent() || !acmeDomains.isEmpty();
      if (anyTlsMaterial) {
        throw new IllegalArgumentException("TLS is disabled for all endpoints, but TLS material/options were provided (cert/key/trust/ACME). Remove TLS materials or enable TLS on at least one endpoint.");
      }
      // Keeps the record consistent for callers: self-signed TLS never shows as active when no
      // endpoint uses TLS.
      selfSignedTls = false;
    }

    return new TlsConfig(restTlsEnabled, grpcTlsEnabled, tlsDisabled, certFile, keyFile, trustCertFile,
        selfSignedTls, selfSignedHostnames, fipsModeEnabled,
        acmeEnabled, acmeDirectoryUrl, acmeEmail, acmeDomains, acmeStorageDir,
        acmeHttp01Bind, acmeHttp01Port, acmeAgreeTos, acmeRenewBeforeDays, acmeRenewCheckIntervalHours);
  }

  /**
   * Lookup by variable name that returns null when unset. It lets the environment source be
   * swapped through setEnvReader.
   */
  @FunctionalInterface
  public interface EnvReader {
    @Nullable String lookup(String name);
  }

  /**
   * Trims values and treats blank as absent. Any exception from the reader, such as a
   * SecurityException from System.getenv, is logged and treated as unset instead of stopping
   * startup.
   */
  private Optional<String> readEnv(String name) {
    try {
      String value = envReader.lookup(name);
      if (value == null || value.trim().isEmpty()) {
        return Optional.empty();
      }
      return Optional.of(value.trim());
    } catch (Exception ex) {
      Logger.warn(ex, "Failed to read environment variable {}", name);
      return Optional.empty();
    }
  }

  /**
   * A CLI value is returned unchecked, negatives included; callers apply their own bounds. An
   * environment value like "abc" throws, with a message naming both the flag and the variable.
   */
  private int resolveInt(@Nullable Integer cliValue, String envName, int defaultValue, String cliFlagName) {
    if (cliValue != null) {
      return cliValue;
    }
    Optional<String> envValue = readEnv(envName);
    if (envValue.isPresent()) {
      try {
        return Integer.parseInt(envValue.get());
      } catch (NumberFormatException ex) {
        throw new IllegalArgumentException("Invalid integer value for " + cliFlagName + " via " + envName + ": " + envValue.get(), ex);
      }
    }
    return defaultValue;
  }

  /**
   * Multiplies in long so oversized inputs are caught rather than wrapping. 2047 MB gives
   * 2,146,435,072 and passes; 2048 MB gives 2,147,483,648 and throws.
   */
  private int toBytes(int megabytes) {
    long bytes = (long) megabytes * 1024L * 1024L;
    if (bytes > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Value too large to convert to bytes: " + megabytes + " MB");
    }
    return (int) bytes;
  }

  /**
   * Environment values must be true or false in any case. Text such as "1", "yes" or "on" throws
   * instead of quietly becoming false, as Boolean.parseBoolean alone would do.
   */
  private boolean resolveBoolean(@Nullable Boolean cliValue, String envName, boolean defaultValue, String cliFlagName) {
    if (cliValue != null) {
      return cliValue;
    }
    Optional<String> envValue = readEnv(envName);
    if (envValue.isPresent()) {
      String normalized = envValue.get().toLowerCase(Locale.ROOT);
      if ("true".equals(normalized) || "false".equals(normalized)) {
        return Boolean.parseBoolean(normalized);
      }
      throw new IllegalArgumentException("Invalid boolean value for " + cliFlagName + " via " + envName + ": " + envValue.get());
    }
    return defaultValue;
  }

  /**
   * Unlike resolveInt, this checks the range after choosing the source, so a flag of 0 or 70000
   * throws just as an environment value would.
   */
  private int resolvePort(@Nullable Integer cliValue, String envName, int defaultValue, String cliFlagName) {
    int port = defaultValue;
    if (cliValue != null) {
      port = cliValue;
    } else {
      Optional<String> envValue = readEnv(envName);
      if (envValue.isPresent()) {
        try {
          port = Integer.parseInt(envValue.get());
        } catch (NumberFormatException ex) {
          throw new IllegalArgumentException("Invalid integer value for " + cliFlagName + " via " + envName + ": " + envValue.get(), ex);
        }
      }
    }

    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("Invalid port for " + cliFlagName + ": " + port);
    }
    return port;
  }

  /**
   * Relative paths resolve against the working directory at call time. Nothing checks that the
   * file or directory exists.
   */
  private Optional<Path> resolveStoragePath(@Nullable String cliValue, String envName) {
    String resolved = firstNonBlank(cliValue, readEnv(envName).orElse(null));
    if (resolved == null) {
      return Optional.empty();
    }
    return Optional.of(Paths.get(resolved).toAbsolutePath().normalize());
  }

  private Optional<String> resolveOptionalString(@Nullable String cliValue, String envName) {
    String resolved = firstNonBlank(cliValue, readEnv(envName).orElse(null));
    if (resolved == null) {
      return Optional.empty();
    }
    return Optional.of(resolved.trim());
  }

  /**
   * Blank entries are dropped after splitting, so " a, ,b " becomes [a, b]. An all-comma value
   * such as ",," is non-blank and yields an empty list, not the default. The returned list is a
   * fresh mutable copy each time.
   */
  private List<String> resolveList(@Nullable String cliValue, String envName, List<String> defaultValue) {
    String resolved = firstNonBlank(cliValue, readEnv(envName).orElse(null));
    // An explicitly blank CLI value yields an empty list
    if (cliValue != null && cliValue.trim().isEmpty()) {
      return new ArrayList<>();
    }
    if (resolved == null || resolved.trim().isEmpty()) {
      return new ArrayList<>(defaultValue);
    }
    List<String> values = new ArrayList<>();
    for (String part : Splitter.on(',').split(resolved)) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        values.add(trimmed);
      }
    }
    return values;
  }

  /**
   * Returns trimmed text, so callers never see surrounding whitespace from either source.
   */
  private @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
    if (first != null && !first.trim().isEmpty()) {
      return first.trim();
    }
    if (second != null && !second.trim().isEmpty()) {
      return second.trim();
    }
    return null;
  }

  /**
   * picocli fills the annotated fields during parseArgs. A ParameterException, such as an unknown
   * option or an unconvertible value, becomes an invalid-argument error result instead of
   * propagating.
   */
  public static Result2<ServerOptions> parseArgs(String[] args) {
    ServerOptions opts = new ServerOptions();
    CommandLine cmd = new CommandLine(opts);
    // Attached before parsing so the returned instance can print usage and version text later.
    opts.setCommandLine(cmd);

    try {
      cmd.parseArgs(args);
      return Result2.ok(opts);
    } catch (CommandLine.ParameterException e) {
      return Result2.err(ServiceError.invalidArgument("Invalid command-line arguments: " + e.getMessage()));
    }
  }

  /**
   * picocli calls this for --version output, and the version lines come from VersionInfo.
   */
  static final class VersionProvider implements CommandLine.IVersionProvider {
    @Override
    public String[] getVersion() {
      return VersionInfo.getVersionLines();
    }
  }

  /**
   * Routes flag conversion through parseRenderEngine, so a bad flag and a bad
   * LANVIVIO_OCR_RENDER_ENGINE value report the same message.
   */
  static final class RenderEngineConverter implements CommandLine.ITypeConverter<PdfRenderEngine> {
    @Override
    public PdfRenderEngine convert(String value) {
      return parseRenderEngine(value);
    }
  }
}
