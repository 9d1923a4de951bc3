/*
 * Sends periodic signed telemetry pings with storage usage, server version and uptime, using
 * settings derived from the current license. License updates arrive through onLicenseChanged and
 * become a LicenseTelemetry snapshot in activeConfig; a real change resets retry state and, while
 * running, queues an immediate tick. start queues the first tick. Each tick checks license expiry,
 * pings if the license has a secret and the ping interval has passed, then schedules the next tick
 * with jitter. A ping measures PostgreSQL sizes, serializes them as JSON and signs the timestamp,
 * path and body digest with HMAC-SHA256; stop and close cancel the pending tick.
 */
package com.lanvivio.error;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;

import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Background scheduler that emits licensed telemetry pings according to the loaded license policy.
 */
public final class TelemetryReporter implements AutoCloseable, LicenseLoader.LicenseListener {

    private static final URI PINGS_URI = URI.create("https://licensing.vendor.example/api/v1/telemetry/pings");

    /**
     * Path part of PINGS_URI; it goes into the signed string in sendPing, so it has to change
     * together with the URI.
     */
    private static final String PINGS_PATH = "/api/v1/telemetry/pings";
    /**
     * Used three ways: the gap between repeated "grace elapsed" error logs, the longest tick
     * spacing for a license that can ping, and the fixed tick spacing for one that cannot.
     */
    private static final Duration ERROR_LOG_INTERVAL = Duration.ofHours(24);
    private static final Duration DEFAULT_REQUIRED_INTERVAL = Duration.ofHours(24);
    private static final Duration DEFAULT_OPTIONAL_INTERVAL = Duration.ofDays(7);
    /**
     * Lower bound for tick spacing, applied both in toConfig and again after jitter in withJitter.
     */
    private static final Duration MIN_INTERVAL = Duration.ofMinutes(5);
    /**
     * Tick spacing is shifted at random by up to 5% either way, so a 24-hour schedule lands
     * between 22.8 and 25.2 hours.
     */
    private static final double JITTER_RATIO = 0.05;
    /**
     * Schema assumed by parseTableName when a configured table name has no schema part.
     */
    private static final String DEFAULT_SCHEMA = "lanvivio";
    /**
     * Accepts only a letter followed by letters, digits or underscores, so measured names never
     * contain quotes, dots or spaces.
     */
    private static final Pattern IDENTIFIER_PATTERN =
        Pattern.compile("[a-zA-Z][_a-zA-Z0-9]*");

    private final ScheduledExecutorService scheduler;
    private final DataSource dataSource;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Clock clock;
    private final Optional<String> serverVersion;

    /**
     * Guards scheduledTick, so cancelling and rescheduling never interleave between the caller
     * threads and the scheduler thread.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Affects only log severity: the third and later failures in a row are logged as errors
     * instead of warnings.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    /**
     * Holds the snapshot built by toConfig from the latest license; empty means no license or no
     * payload, and ticks then do nothing.
     */
    private final AtomicReference<Optional<LicenseTelemetry>> activeConfig =
        new AtomicReference<>(Optional.empty());
    /**
     * Time of the last "grace elapsed" error, used to throttle that message to once per
     * ERROR_LOG_INTERVAL.
     */
    private final AtomicReference<@Nullable Instant> lastGraceLogAt = new AtomicReference<>();

    /**
     * Time of the last ping attempt, successful or not; null means the next due tick pings at
     * once.
     */
    private volatile @Nullable Instant lastAttempt;
    /**
     * The pending tick, if any, so scheduleNow and stop can cancel it.
     */
    private @Nullable ScheduledFuture<?> scheduledTick;
    /**
     * Returned by addListener; closing it in close detaches this reporter from license updates.
     */
    private final AutoCloseable listenerRegistration;

    /**
     * Constructs a reporter backed by the default JDK HTTP client.
     */
    public TelemetryReporter(
            ScheduledExecutorService scheduler,
            LicenseLoader licenseLoader,
            DataSource dataSource,
            Optional<String> serverVersion) {
        this(scheduler, licenseLoader, dataSource, serverVersion,
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
            Clock.systemUTC());
    }

    /**
     * Takes the HTTP client and clock as arguments. The public constructor passes a client with a
     * 10-second connect timeout and the system UTC clock. It registers as a listener first and
     * then seeds activeConfig from the license already loaded.
     */
    TelemetryReporter(
            ScheduledExecutorService scheduler,
            LicenseLoader licenseLoader,
            DataSource dataSource,
            Optional<String> serverVersion,
            HttpClient httpClient,
            Clock clock) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // A blank version becomes empty, so buildPayload leaves out the serverVersion field rather
        // than sending whitespace.
        this.serverVersion = Objects.requireNonNull(serverVersion, "serverVersion")
            .filter(value -> !value.isBlank());
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.listenerRegistration = Objects.requireNonNull(licenseLoader, "licenseManager").addListener(this);
        // Seeds the config without logging or scheduling; start logs this state once the reporter
        // actually runs.
        licenseLoader.getLicense().ifPresent(license -> activeConfig.set(toConfig(license)));
    }

    /**
     * Starts the telemetry scheduler; repeated calls are ignored.
     */
    public void start() {
        // compareAndSet lets only the first of several concurrent or repeated calls log and
        // schedule.
        if (running.compareAndSet(false, true)) {
            Logger.debug("Starting telemetry reporter");
            activeConfig.get().ifPresent(this::logLicenseState);
            scheduleNow();
        }
    }

    /**
     * Stops the telemetry scheduler and cancels any pending ticks.
     */
    public void stop() {
        // getAndSet makes a second stop, or a stop without start, do nothing.
        if (running.getAndSet(false)) {
            Logger.debug("Stopping telemetry reporter");
            cancelTick();
            consecutiveFailures.set(0);
        }
    }

    @Override
    public void close() {
        // Stops first so no tick is rescheduled. The listener is then detached; a failure there is
        // logged and not rethrown.
        stop();
        try {
            listenerRegistration.close();
        } catch (Exception e) {
            Logger.warn(e, "Failed to detach telemetry listener");
        }
    }

    @Override
    public void onLicenseChanged(Optional<License> license) {
        // The new snapshot is stored before it is compared. Record equality covers every
        // component, so any payload change counts as a change, not only an ID or interval change.
        LicenseTelemetry previous = activeConfig.get().orElse(null);
        LicenseTelemetry updated = license.flatMap(this::toConfig).orElse(null);
        activeConfig.set(Optional.ofNullable(updated));

        if (!Objects.equals(previous, updated)) {
            logTransition(previous, updated);
            // Clearing lastAttempt makes the immediate tick below ping right away under the new
            // license instead of waiting out the old interval.
            lastAttempt = null;
            consecutiveFailures.set(0);
            lastGraceLogAt.set(null);
            if (running.get()) {
                scheduleNow();
            }
        }
    }

    /**
     * Replaces any pending tick with one that runs at once. The running check sits inside the lock
     * so a concurrent stop cannot leave a freshly scheduled tick behind.
     */
    private void scheduleNow() {
        lock.lock();
        try {
            cancelScheduledTick();
            if (!running.get()) {
                return;
            }
            scheduledTick = scheduler.schedule(this::tick, 0, TimeUnit.SECONDS);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the scheduler thread. An early return without rescheduling ends the chain of ticks;
     * a later license change or start restarts it through scheduleNow.
     */
    private void tick() {
        if (!running.get()) {
            return;
        }

        LicenseTelemetry telemetry = activeConfig.get().orElse(null);
        if (telemetry == null) {
            Logger.debug("Telemetry tick skipped: no active license");
            return;
        }

        Instant now = clock.instant();
        // The expiry check runs on every tick, even when pinging is disabled, so expiry warnings
        // still appear for licenses without a telemetry secret.
        checkExpiry(telemetry, now);
        if (telemetry.telemetryEnabled()) {
            pingIfDue(telemetry, now);
        }

        // Ticks run every scheduleInterval, which may be shorter than the ping interval; pingIfDue
        // decides whether a given tick actually sends.
        scheduleNextPing(telemetry);
    }

    /**
     * Rechecks running under the lock, so a tick that finishes after stop does not schedule
     * another.
     */
    private void scheduleNextPing(LicenseTelemetry telemetry) {
        Duration interval = withJitter(telemetry.scheduleInterval());
        lock.lock();
        try {
            if (!running.get()) {
                return;
            }
            scheduledTick = scheduler.schedule(this::tick, interval.toMillis(), TimeUnit.MILLISECONDS);
        } finally {
            lock.unlock();
        }
    }

    private void pingIfDue(LicenseTelemetry telemetry, Instant now) {
        Instant lastAttempt = this.lastAttempt;
        // Example: with a 7-day interval and daily ticks, the ticks on days 1 to 6 after an
        // attempt return here, and the day-7 tick sends.
        boolean intervalElapsed = lastAttempt == null
            || Duration.between(lastAttempt, now).compareTo(telemetry.interval()) >= 0;
        if (!intervalElapsed) {
            Logger.debug("Telemetry ping not due yet (license={}, interval={}, lastAttempt={})",
                telemetry.licenseId(), telemetry.interval(), lastAttempt);
            return;
        }

        try {
            sendPing(telemetry, now);
            this.lastAttempt = now;
            consecutiveFailures.set(0);
        } catch (Exception e) {
            // The attempt time is recorded on failure as well, so a failed ping is retried one
            // full interval later and not on the next tick.
            this.lastAttempt = now;
            int failures = consecutiveFailures.incrementAndGet();
            String message = Optional.ofNullable(e.getMessage()).orElse(e.getClass().getSimpleName());
            if (failures >= 3) {
                Logger.error("Telemetry ping failed (attempts={}, license={}); will retry after {} (reason={})",
                    failures, telemetry.licenseId(), telemetry.interval(), message);
            } else {
                Logger.warn("Telemetry ping failed (attempts={}, license={}); will retry after {} (reason={})",
                    failures, telemetry.licenseId(), telemetry.interval(), message);
            }
        }
    }

    /**
     * Any failure, including network errors, interruption and non-2xx responses, propagates to
     * pingIfDue, which counts and logs it.
     */
    private void sendPing(LicenseTelemetry telemetry, Instant now) throws Exception {
        TelemetryPayload payload = buildPayload(telemetry, now);
        byte[] body = serialize(payload);
        // ISO-8601 UTC text of the same instant used for reportedAt; it is both a header and the
        // first line of the signed string.
        String timestamp = now.atOffset(ZoneOffset.UTC).toString();
        String bodyDigest = sha256Hex(body);
        // The signed string has three newline-joined lines: timestamp, request path, and lowercase
        // hex SHA-256 of the exact body bytes that are sent.
        String signingInput = timestamp + '\n' + PINGS_PATH + '\n' + bodyDigest;
        String signature = hmacBase64(telemetry.hmacSecret(), signingInput);

        HttpRequest request = HttpRequest.newBuilder(PINGS_URI)
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json")
            .header("X-LanviVio-License-Id", telemetry.licenseId())
            .header("X-LanviVio-Timestamp", timestamp)
            .header("X-LanviVio-Signature", signature)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int status = response.statusCode();
        // Only 2xx counts as accepted; any other status becomes an exception carrying at most 512
        // characters of the response body.
        if (status >= 200 && status < 300) {
            Logger.info("Telemetry ping accepted (status={}, license={}, nextDueIn={})", 
                status, telemetry.licenseId(), telemetry.interval());
            return;
        }
        String excerpt = truncate(response.body(), 512);
        throw new IllegalStateException(String.format(Locale.US,
            "Telemetry ping rejected (status=%d, body=%s)", status, excerpt));
    }

    /**
     * Produces JSON with reportedAt, an optional serverVersion, a storage object with totalBytes
     * and a breakdown array of name/bytes items, and uptimeSeconds when available.
     */
    private TelemetryPayload buildPayload(LicenseTelemetry telemetry, Instant now) {
        StorageSummary summary = collectStorage(telemetry.payload());
        ObjectNode root = objectMapper.createObjectNode();
        root.put("reportedAt", now.atOffset(ZoneOffset.UTC).toString());
        serverVersion.ifPresent(version -> root.put("serverVersion", version));

        ObjectNode storageNode = root.putObject("storage");
        storageNode.put("totalBytes", summary.totalBytes());
        ArrayNode breakdown = storageNode.putArray("breakdown");
        summary.breakdown().forEach(metric -> {
            ObjectNode item = breakdown.addObject();
            item.put("name", metric.name());
            item.put("bytes", metric.bytes());
        });

        long uptimeSeconds = uptimeSeconds();
        if (uptimeSeconds >= 0) {
            root.put("uptimeSeconds", uptimeSeconds);
        }

        return new TelemetryPayload(root);
    }

    /**
     * Measures each storage limit in the license caps. With no caps or no limits it returns zero
     * bytes and an empty breakdown without opening a connection. Database and table sizes add to
     * totalBytes. Row counts appear only in the breakdown, with a "rows:" prefix and the count
     * stored in the bytes field.
     */
    private StorageSummary collectStorage(LicensePayload payload) {
        if (!payload.hasCaps() || payload.getCaps().getStorageLimitsCount() == 0) {
            return StorageSummary.empty();
        }

        List<StorageMetric> metrics = new ArrayList<>();
        long total = 0L;
        // Several database limits produce a single "database:current" entry, so the database size
        // is never counted twice.
        boolean databaseRecorded = false;

        try (Connection connection = dataSource.getConnection()) {
            connection.setReadOnly(true);
            for (LicensePayload.StorageLimit limit : payload.getCaps().getStorageLimitsList()) {
                if (limit.hasDatabase()) {
                    if (databaseRecorded) {
                        continue;
                    }
                    databaseRecorded = true;
                    long bytes = databaseSize(connection);
                    metrics.add(new StorageMetric("database:current", bytes));
                    // addExact throws ArithmeticException on overflow, which the outer catch turns
                    // into a warning and a partial result.
                    total = Math.addExact(total, bytes);
                    continue;
                }

                if (limit.hasTable()) {
                    LicensePayload.TableSize tableSize = limit.getTable();
                    if (tableSize.getTableNamesCount() == 0) {
                        continue;
                    }
                    for (String qualifiedName : tableSize.getTableNamesList()) {
                        try {
                            TableName table = parseTableName(qualifiedName);
                            long bytes = tableSize(connection, table, tableSize.getMode());
                            metrics.add(new StorageMetric("table:" + table.qualifiedName(), bytes));
                            total = Math.addExact(total, bytes);
                        } catch (IllegalArgumentException | SQLException e) {
                            Logger.error("Telemetry storage measurement skipped for table limit '{}': {}",
                                qualifiedName, e.getMessage());
                        }
                    }
                    continue;
                }

                if (limit.hasRowCount()) {
                    try {
                        TableName table = parseTableName(limit.getRowCount().getTableName());
                        long rows = rowCount(connection, table);
                        metrics.add(new StorageMetric("rows:" + table.qualifiedName(), rows));
                    } catch (IllegalArgumentException | SQLException e) {
                        Logger.error("Telemetry storage measurement skipped for row-count limit '{}': {}",
                            limit.getRowCount().getTableName(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A connection failure, a failed database-size query or an overflow stops collection.
            // The metrics gathered so far are still returned, so the ping goes out with partial
            // storage data.
            Logger.warn("Failed to collect storage metrics for telemetry: {}", e.getMessage());
        }

        return new StorageSummary(total, metrics);
    }

    /**
     * Queries PostgreSQL for the size in bytes of the database the connection points at; returns 0
     * if no row comes back.
     */
    private long databaseSize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT pg_database_size(current_database())")) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        }
        return 0L;
    }

    /**
     * Modes that are unspecified or unknown fall back to the total relation size, which includes
     * indexes and TOAST data.
     */
    private long tableSize(Connection connection, TableName table, LicensePayload.TableSizeMode mode) throws SQLException {
        String function = switch (mode) {
            case TOTAL_RELATION -> {
                yield "pg_total_relation_size";
            }
            case RELATION_ONLY -> {
                yield "pg_relation_size";
            }
            case TABLE_SIZE_MODE_UNSPECIFIED, UNRECOGNIZED -> {
                yield "pg_total_relation_size";
            }
        };

        // The function name comes only from the fixed switch, and the table name is bound as a
        // parameter cast to regclass; an unknown table makes the server raise an SQLException.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + function + "(?::regclass)")) {
            statement.setString(1, table.sqlName());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            }
        }
        return 0L;
    }

    private long rowCount(Connection connection, TableName table) throws SQLException {
        // Both parts were already checked by IDENTIFIER_PATTERN and lowercased, so quoting keeps
        // them as written and they match unquoted names PostgreSQL folded to lowercase.
        String sql = "SELECT COUNT(*) FROM "
            + quoteIdentifier(table.schema()) + "." + quoteIdentifier(table.table());
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        }
        return 0L;
    }

    private TableName parseTableName(@Nullable String qualifiedName) {
        if (qualifiedName == null || qualifiedName.isBlank()) {
            throw new IllegalArgumentException("Table name cannot be blank");
        }

        String trimmed = qualifiedName.trim();
        String schema = DEFAULT_SCHEMA;
        String table = trimmed;
        int separator = trimmed.indexOf('.');
        // Only the first dot splits. "Public.Users" gives ("public", "users") and "memory" gives
        // ("lanvivio", "memory"). "a.b.c", ".x" and "x." keep a dot in the table part and are
        // rejected by the pattern.
        if (separator > 0 && separator < trimmed.length() - 1) {
            schema = trimmed.substring(0, separator);
            table = trimmed.substring(separator + 1);
        }

        schema = normalizeIdentifier(schema);
        table = normalizeIdentifier(table);
        return new TableName(schema, table);
    }

    /**
     * Rejects anything outside IDENTIFIER_PATTERN with IllegalArgumentException; otherwise
     * lowercases with the root locale, for example "Users" becomes "users".
     */
    private String normalizeIdentifier(String raw) {
        if (!IDENTIFIER_PATTERN.matcher(raw).matches()) {
            throw new IllegalArgumentException("Illegal identifier for telemetry measurement: " + raw);
        }
        return raw.toLowerCase(Locale.ROOT);
    }

    /**
     * A notAfter of zero or less means no expiry. After expiry plus the grace days it logs an
     * error at most once per ERROR_LOG_INTERVAL. Between expiry and grace end it warns on every
     * tick.
     */
    private void checkExpiry(LicenseTelemetry telemetry, Instant now) {
        long notAfterMillis = telemetry.payload().getNotAfterEpochMs();
        if (notAfterMillis <= 0) {
            return;
        }
        Instant expiry = Instant.ofEpochMilli(notAfterMillis);
        // Example: an expiry at midnight with 3 grace days gives a grace end 72 hours later; a
        // tick 80 hours after expiry takes the error branch.
        Instant graceEnd = expiry.plus(telemetry.payload().getOfflineGraceDays(), ChronoUnit.DAYS);
        if (now.isAfter(graceEnd)) {
            Instant lastLog = lastGraceLogAt.get();
            if (lastLog == null || Duration.between(lastLog, now).compareTo(ERROR_LOG_INTERVAL) >= 0) {
                // compareAndSet ensures that if two checks race, only the one still seeing the old
                // timestamp logs.
                if (lastGraceLogAt.compareAndSet(lastLog, now)) {
                    Logger.error("License {} expired and grace period elapsed. Please contact Example Vendor Ltd for renewal.",
                        telemetry.licenseId());
                }
            }
        } else if (now.isAfter(expiry)) {
            Logger.warn("License {} expired but within grace period (grace ends at {}). Renewal recommended.",
                telemetry.licenseId(), graceEnd);
        }
    }

    /**
     * Negative bases are treated as zero and raised to MIN_INTERVAL. Example: a 24h base is 86400
     * s, so the bound is 4320 and the result lies in 82080..90720 s. A 1-minute base becomes 300 s
     * with bound 15, giving 300..315 s after the floor.
     */
    private Duration withJitter(Duration base) {
        long seconds = base.isNegative() ? 0 : base.toSeconds();
        long baseSeconds = Math.max(MIN_INTERVAL.toSeconds(), seconds);
        // The bound is at least one second, so even tiny bases get some spread.
        long jitterBound = Math.max(1L, Math.round(baseSeconds * JITTER_RATIO));
        long jitter = ThreadLocalRandom.current().nextLong(-jitterBound, jitterBound + 1);
        long adjusted = Math.max(MIN_INTERVAL.toSeconds(), baseSeconds + jitter);
        return Duration.ofSeconds(adjusted);
    }

    /**
     * Returns JVM uptime in whole seconds, or -1 when the reported value is negative; buildPayload
     * leaves the field out in that case.
     */
    private long uptimeSeconds() {
        long uptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();
        return uptimeMillis >= 0 ? uptimeMillis / 1000 : -1;
    }

    /**
     * Requests SHA-256 from the BCFIPS provider explicitly; if that provider is not registered,
     * the IllegalStateException makes the ping fail and it is counted as a failed attempt.
     */
    private String sha256Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BCFIPS");
            byte[] hashed = digest.digest(data);
            StringBuilder builder = new StringBuilder(hashed.length * 2);
            for (byte b : hashed) {
                // Each byte is formatted as two lowercase hex digits, so a 32-byte digest yields
                // 64 characters.
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to compute telemetry payload hash", e);
        }
    }

    /**
     * Signs the UTF-8 bytes of the canonical string with HMAC-SHA256 under the license secret,
     * through the BCFIPS provider, and returns standard padded Base64.
     */
    private String hmacBase64(ByteString secret, String canonicalPayload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256", "BCFIPS");
            mac.init(new SecretKeySpec(secret.toByteArray(), "HmacSHA256"));
            byte[] signature = mac.doFinal(canonicalPayload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to sign telemetry payload", e);
        }
    }

    private byte[] serialize(TelemetryPayload payload) {
        try {
            return objectMapper.writeValueAsBytes(payload.node());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to serialize telemetry payload", e);
        }
    }

    /**
     * Only the first matching difference is logged, in this order: removal, first license, ID
     * switch, enabled flag, interval. Changes in other fields log nothing, although
     * onLicenseChanged still resets state.
     */
    private void logTransition(@Nullable LicenseTelemetry previous, @Nullable LicenseTelemetry updated) {
        if (updated == null) {
            Logger.info("Telemetry disabled: no active license");
        } else if (previous == null) {
            logLicenseState(updated);
        } else if (!Objects.equals(previous.licenseId(), updated.licenseId())) {
            Logger.info("Telemetry switching from license {} to {}", previous.licenseId(), updated.licenseId());
            logLicenseState(updated);
        } else if (previous.telemetryEnabled() != updated.telemetryEnabled()) {
            logLicenseState(updated);
        } else if (!previous.interval().equals(updated.interval())) {
            Logger.info("Telemetry interval updated for license {}: {} -> {}",
                updated.licenseId(), previous.interval(), updated.interval());
        }
    }

    /**
     * Licenses without a secret log at warn level when telemetry is required and at info level
     * when it is optional.
     */
    private void logLicenseState(LicenseTelemetry telemetry) {
        if (telemetry.telemetryEnabled()) {
            Logger.info("Telemetry enabled for license {} (required={}, interval={}, hmacKeyId={})",
                telemetry.licenseId(), telemetry.required(), telemetry.interval(), telemetry.hmacKeyId());
        } else if (telemetry.required()) {
            Logger.warn("Telemetry required but inactive for license {}: {}",
                telemetry.licenseId(), telemetry.disabledReason() == null ? "unspecified reason" : telemetry.disabledReason());
        } else {
            Logger.info("Telemetry inactive for license {}: {}",
                telemetry.licenseId(), telemetry.disabledReason() == null ? "unspecified reason" : telemetry.disabledReason());
        }
    }

    /**
     * Returns empty only when the license has no payload. Otherwise it derives the ping interval,
     * the secret and the tick spacing, and records why pinging is off, if it is.
     */
    private Optional<LicenseTelemetry> toConfig(License license) {
        if (!license.hasPayload()) {
            return Optional.empty();
        }
        LicensePayload payload = license.getPayload();
        String licenseId = payload.getLicenseId();
        boolean required = payload.getTelemetryRequired();

        Duration interval;
        // With no positive day count the interval defaults to 24 hours when telemetry is required
        // and 7 days when optional.
        if (payload.getReportIntervalDays() > 0) {
            interval = Duration.ofDays(payload.getReportIntervalDays());
        } else {
            interval = required ? DEFAULT_REQUIRED_INTERVAL : DEFAULT_OPTIONAL_INTERVAL;
        }

        ByteString secret = ByteString.EMPTY;
        int keyId = 0;
        boolean available = false;
        String disabledReason = required ? "telemetry configuration missing" : "telemetry is optional";

        if (payload.hasTelemetryConfig()) {
            secret = payload.getTelemetryConfig().getTelemetrySecret();
            keyId = payload.getTelemetryConfig().getHmacKeyId();
            // An empty secret leaves telemetryEnabled false, so ticks only run expiry checks.
            if (!secret.isEmpty()) {
                available = true;
                disabledReason = null;
            } else {
                disabledReason = "telemetry secret not provided";
            }
        }

        // Example: with a 7-day interval and a secret, ticks run every 24 hours. With a 0-day
        // setting and required telemetry, the interval and tick spacing are both 24 hours. Without
        // a secret, ticks still run every 24 hours for expiry checks.
        Duration schedule = available ? min(interval, ERROR_LOG_INTERVAL) : ERROR_LOG_INTERVAL;
        Duration minSchedule = max(schedule, MIN_INTERVAL);
        return Optional.of(new LicenseTelemetry(licenseId, payload, available, required,
            interval, minSchedule, secret, keyId, disabledReason));
    }

    /**
     * Ties return the first argument; max below does the same.
     */
    private Duration min(Duration first, Duration second) {
        return first.compareTo(second) <= 0 ? first : second;
    }

    private Duration max(Duration first, Duration second) {
        return first.compareTo(second) >= 0 ? first : second;
    }

    /**
     * Locked wrapper used by stop; scheduleNow calls the unlocked variant because it already holds
     * the lock.
     */
    private void cancelTick() {
        lock.lock();
        try {
            cancelScheduledTick();
        } finally {
            lock.unlock();
        }
    }

    private void cancelScheduledTick() {
        if (scheduledTick != null) {
            // cancel(false) does not interrupt a tick that is already running; that tick stops at
            // its next running check.
            scheduledTick.cancel(false);
            scheduledTick = null;
        }
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, following SQL
     * quoted-identifier syntax.
     */
    private String quoteIdentifier(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * Null and short values pass through unchanged; longer ones keep the first max characters
     * followed by an ellipsis.
     */
    private @Nullable String truncate(@Nullable String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max) + '\u2026';
    }

    /**
     * Snapshot built by toConfig. interval spaces the pings, scheduleInterval spaces the ticks,
     * and disabledReason is null only when telemetryEnabled is true.
     */
    private record LicenseTelemetry(
        String licenseId,
        LicensePayload payload,
        boolean telemetryEnabled,
        boolean required,
        Duration interval,
        Duration scheduleInterval,
        ByteString hmacSecret,
        int hmacKeyId,
        @Nullable String disabledReason
    ) {
    }

    private record TelemetryPayload(ObjectNode node) {
    }

    private record StorageMetric(String name, long bytes) {
    }

    /**
     * totalBytes sums the database and table sizes only; breakdown also holds row counts.
     */
    private record StorageSummary(long totalBytes, List<StorageMetric> breakdown) {

        static StorageSummary empty() {
            return new StorageSummary(0L, List.of());
        }
    }

    /**
     * Both methods return the same lowercase schema.table text. sqlName is bound for regclass
     * lookup, and qualifiedName labels the breakdown entries.
     */
    private record TableName(String schema, String table) {

        String sqlName() {
            return schema + "." + table;
        }

        String qualifiedName() {
            return schema + "." + table;
        }
    }
}
