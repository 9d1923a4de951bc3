/*
 * Serves three admin gRPC calls: reloading the license file, moving the server from ready into
 * draining (optionally waiting for it to quiesce), and purging old terminal background jobs. Each
 * call first reads the caller from AuthContextHolder. A missing user is rejected with
 * UNAUTHENTICATED and a missing permission with PERMISSION_DENIED. The call then validates its
 * request, delegates to LicenseLoader, LifecycleManager or JobQueueStore, and maps the outcome
 * onto protobuf response types. Every path ends in either one onError or one onNext followed by
 * onCompleted. The clock is read only to measure how far in the past a purge cutoff lies.
 */
package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.error.LicenseLoader;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.lifecycle.LifecycleManager;
import com.lanvivio.result.Result2;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Admin;
import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.BackgroundJob;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Implementation of the AdminService gRPC service.
 * <p>
 * Exposes license management, drain lifecycle and background job purge operations.
 */
public final class AdminServiceImpl extends AdminServiceGrpc.AdminServiceImplBase {

    private final LicenseLoader licenseManager;
    private final LifecycleManager serverLifecycle;
    private final JobQueueStore jobs;
    private final Clock clock;

    /**
     * Used when the request's timeout_sec is zero, so a caller that leaves the field unset waits
     * up to 900 seconds (fifteen minutes) for quiescence.
     */
    private static final int DEFAULT_DRAIN_TIMEOUT_SEC = 900;
    /**
     * A purge cutoff must lie at least this far before the clock's current instant; for example,
     * with now at 12:00 a cutoff of 11:30 is rejected and one of 10:00 is accepted.
     */
    private static final Duration MIN_OLDER_THAN = Duration.ofHours(1);

    public AdminServiceImpl(LicenseLoader licenseManager,
                            LifecycleManager serverLifecycle,
                            JobQueueStore jobs) {
        // Defaults to the system UTC clock; the four-argument constructor lets a caller supply
        // another clock for the purge age check.
        this(licenseManager, serverLifecycle, jobs, Clock.systemUTC());
    }

    public AdminServiceImpl(LicenseLoader licenseManager,
                            LifecycleManager serverLifecycle,
                            JobQueueStore jobs,
                            Clock clock) {
        // Every dependency is required; a null argument fails construction with a
        // NullPointerException naming that argument.
        this.licenseManager = Objects.requireNonNull(licenseManager, "licenseManager");
        this.serverLifecycle = Objects.requireNonNull(serverLifecycle, "serverLifecycle");
        this.jobs = Objects.requireNonNull(jobs, "jobs");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Calls load once per request. Its status and message are always returned in a normal
     * response, so FAILED and NOT_FOUND reach the client as response statuses rather than as gRPC
     * errors.
     */
    @Override
    public void reloadLicense(final Admin.ReloadLicenseRequest request,
                              final StreamObserver<Admin.ReloadLicenseResponse> observer) {
        final User caller = AuthContextHolder.current.get();
        if (caller == null) {
            observer.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        if (!caller.hasPermission(Permission.RELOAD_LICENSE)) {
            observer.onError(Status.PERMISSION_DENIED
                    .withDescription("Missing RELOAD_LICENSE permission")
                    .asRuntimeException());
            return;
        }

        final LicenseLoader.LoadResult result = licenseManager.load();
        final Admin.ReloadLicenseResponse.Builder builder = Admin.ReloadLicenseResponse.newBuilder()
                .setStatus(toReloadStatus(result.getStatus()))
                .setMessage(result.getMessage());
        // active_license is set only when the loader reports a fingerprint; otherwise the field
        // stays unset in the response.
        result.getFingerprint().ifPresent(fp -> builder.setActiveLicense(toLicenseMetadata(fp)));

        Logger.info("License reload requested by user {}: status={}, message={}",
                caller.getId(),
                result.getStatus(),
                result.getMessage());

        observer.onNext(builder.build());
        observer.onCompleted();
    }

    /**
     * Lists all four load statuses with no default branch; a switch expression over an enum must
     * cover every constant to compile.
     */
    private static Admin.ReloadLicenseStatus toReloadStatus(final LicenseLoader.LoadStatus status) {
        return switch (status) {
            case LOADED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_LOADED;
            case UNCHANGED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_UNCHANGED;
            case FAILED -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_FAILED;
            case NOT_FOUND -> Admin.ReloadLicenseStatus.RELOAD_LICENSE_STATUS_NOT_FOUND;
        };
    }

    /**
     * Splits the modification Instant into epoch seconds and nanos for the protobuf Timestamp; an
     * Instant 1.5 seconds after the epoch becomes seconds=1, nanos=500000000.
     */
    private static Admin.LicenseMetadata toLicenseMetadata(final LicenseLoader.FileFingerprint fingerprint) {
        final Instant modified = fingerprint.getModified();
        return Admin.LicenseMetadata.newBuilder()
                .setFilename(fingerprint.getName())
                .setSha256(fingerprint.getSha256())
                .setSizeBytes(fingerprint.getSize())
                .setModifiedAt(Timestamp.newBuilder()
                        .setSeconds(modified.getEpochSecond())
                        .setNanos(modified.getNano())
                        .build())
                .build();
    }

    /**
     * Requires DRAIN_SERVER, rejects a negative timeout and a server still STARTING, moves a READY
     * server to DRAINING, optionally blocks until QUIESCED, then reports the state read after all
     * of that.
     */
    @Override
    public void drain(final Admin.DrainRequest request,
                      final StreamObserver<Admin.DrainResponse> observer) {
        final User caller = AuthContextHolder.current.get();
        if (caller == null) {
            observer.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        if (!caller.hasPermission(Permission.DRAIN_SERVER)) {
            observer.onError(Status.PERMISSION_DENIED
                    .withDescription("Missing DRAIN_SERVER permission")
                    .asRuntimeException());
            return;
        }
        final int timeoutSec = request.getTimeoutSec();
        if (timeoutSec < 0) {
            observer.onError(Status.INVALID_ARGUMENT
                    .withDescription("timeout_sec must be greater than or equal to zero")
                    .asRuntimeException());
            return;
        }

        final boolean waitForQuiesce = request.getWaitForQuiesce();
        // Zero selects the default, so timeout_sec 0 gives 900 and timeout_sec 30 gives 30;
        // negatives were rejected above.
        final int timeout = timeoutSec > 0 ? timeoutSec : DEFAULT_DRAIN_TIMEOUT_SEC;
        final String reason = request.getReason().trim();

        final LifecycleManager.LifecycleState currentState = serverLifecycle.getState();
        if (currentState == LifecycleManager.LifecycleState.STARTING) {
            observer.onError(Status.FAILED_PRECONDITION
                    .withDescription("Server is still starting; drain is unavailable")
                    .asRuntimeException());
            return;
        }

        boolean transitionedNow = false;
        // Only a READY server is moved to DRAINING. In DRAINING or QUIESCED the call skips this
        // and reports the current state. transitionedNow holds transitionFrom's result and decides
        // both the log line and whether the message says the drain was initiated.
        if (currentState == LifecycleManager.LifecycleState.READY) {
            transitionedNow = serverLifecycle.transitionFrom(
                    LifecycleManager.LifecycleState.READY,
                    LifecycleManager.LifecycleState.DRAINING);
            serverLifecycle.getState();
        }

        if (transitionedNow) {
            Logger.info(
                    "Drain requested by user {} (wait={}, timeoutSec={}, reason='{}')",
                    caller.getId(),
                    waitForQuiesce,
                    timeout,
                    reason.isEmpty() ? "<none>" : reason);
        }

        // The wait runs only when the client asked for it and the server is not already quiesced;
        // otherwise the response is sent at once.
        boolean quiesced = serverLifecycle.getState() == LifecycleManager.LifecycleState.QUIESCED;
        if (waitForQuiesce && !quiesced) {
            final Duration timeoutDuration = Duration.ofSeconds(timeout);
            try {
                quiesced = awaitState(LifecycleManager.LifecycleState.QUIESCED, timeoutDuration);
            } catch (InterruptedException ex) {
                // Restores the thread's interrupt flag before reporting CANCELLED, so code further
                // up the stack can still see the interruption.
                Thread.currentThread().interrupt();
                observer.onError(Status.CANCELLED
                        .withDescription("Drain wait interrupted")
                        .asRuntimeException());
                return;
            }

            // A wait that ends without reaching QUIESCED fails the call with DEADLINE_EXCEEDED
            // instead of returning a partial response.
            if (!quiesced) {
                observer.onError(Status.DEADLINE_EXCEEDED
                        .withDescription("Server did not quiesce before timeout")
                        .asRuntimeException());
                return;
            }
        }

        // The state is read again so the response reflects any transition made during the wait.
        // The response's quiesced field comes from this read, while the message uses the local
        // quiesced flag.
        final LifecycleManager.LifecycleState updatedState = serverLifecycle.getState();
        final Admin.DrainResponse response = Admin.DrainResponse.newBuilder()
                .setState(toLifecycleState(updatedState))
                .setQuiesced(updatedState == LifecycleManager.LifecycleState.QUIESCED)
                .setMessage(drainMessage(updatedState, transitionedNow, quiesced))
                .build();
        observer.onNext(response);
        observer.onCompleted();
    }

    /**
     * Requires PURGE_BACKGROUND_JOBS and validates the cutoff, limit and statuses before calling
     * purge once. Any invalid input fails the call before the store is touched.
     */
    @Override
    public void purgeBackgroundJobs(final Admin.PurgeBackgroundJobsRequest request,
                                    final StreamObserver<Admin.PurgeBackgroundJobsResponse> observer) {
        final User caller = AuthContextHolder.current.get();
        if (caller == null) {
            observer.onError(Status.UNAUTHENTICATED
                    .withDescription("Authentication required")
                    .asRuntimeException());
            return;
        }
        if (!caller.hasPermission(Permission.PURGE_BACKGROUND_JOBS)) {
            observer.onError(Status.PERMISSION_DENIED
                    .withDescription("Missing PURGE_BACKGROUND_JOBS permission")
                    .asRuntimeException());
            return;
        }

        if (!request.hasOlderThan()) {
            observer.onError(Status.INVALID_ARGUMENT
                    .withDescription("older_than is required")
                    .asRuntimeException());
            return;
        }
        // Converts the protobuf Timestamp to an Instant from its seconds and nanos fields.
        final Instant cutoffInstant = Instant.ofEpochSecond(
                request.getOlderThan().getSeconds(),
                request.getOlderThan().getNanos());
        // age is now minus cutoff. With now 12:00, a cutoff of 13:00 gives a negative age (future,
        // rejected), 11:30 gives thirty minutes (too recent, rejected), and 10:00 gives two hours
        // (accepted).
        final Duration age = Duration.between(cutoffInstant, clock.instant());
        if (age.isNegative()) {
            observer.onError(Status.INVALID_ARGUMENT
                    .withDescription("older_than must be in the past")
                    .asRuntimeException());
            return;
        }
        if (age.compareTo(MIN_OLDER_THAN) < 0) {
            observer.onError(Status.INVALID_ARGUMENT
                    .withDescription("older_than must be at least %s in the past".formatted(MIN_OLDER_THAN))
                    .asRuntimeException());
            return;
        }

        // Zero passes validation and reaches purge unchanged; only negative limits are rejected
        // here.
        final int limit = request.getLimit();
        if (limit < 0) {
            observer.onError(Status.INVALID_ARGUMENT
                    .withDescription("limit must be non-negative")
                    .asRuntimeException());
            return;
        }

        // The EnumSet collapses repeated statuses into one entry. Any non-terminal or unspecified
        // status fails the whole request at its first occurrence, so nothing is purged.
        final EnumSet<JobQueueStore.JobStatus> requested = EnumSet.noneOf(JobQueueStore.JobStatus.class);
        for (BackgroundJob.BackgroundJobStatus status : request.getStatusesList()) {
            switch (status) {
                case BACKGROUND_JOB_SUCCEEDED -> requested.add(JobQueueStore.JobStatus.SUCCEEDED);
                case BACKGROUND_JOB_FAILED -> requested.add(JobQueueStore.JobStatus.FAILED);
                case BACKGROUND_JOB_CANCELED -> requested.add(JobQueueStore.JobStatus.CANCELED);
                case BACKGROUND_JOB_PENDING, BACKGROUND_JOB_RUNNING -> {
                    observer.onError(Status.FAILED_PRECONDITION
                            .withDescription("Cannot purge non-terminal status: " + status.name())
                            .asRuntimeException());
                    return;
                }
                case BACKGROUND_JOB_STATUS_UNSPECIFIED -> {
                    observer.onError(Status.INVALID_ARGUMENT
                            .withDescription("statuses must not include BACKGROUND_JOB_STATUS_UNSPECIFIED")
                            .asRuntimeException());
                    return;
                }
                // Catches any enum value not named above and rejects it with its name in the
                // description.
                default -> {
                    observer.onError(Status.INVALID_ARGUMENT
                            .withDescription("Unsupported background job status: " + status.name())
                            .asRuntimeException());
                    return;
                }
            }
        }

        final boolean dryRun = request.getDryRun();
        // An empty selection is passed as an empty list and logged as DEFAULT_TERMINAL. Otherwise
        // List.copyOf keeps the EnumSet's declaration order.
        final List<JobQueueStore.JobStatus> statuses = requested.isEmpty()
                ? List.of()
                : List.copyOf(requested);

        // dryRun and limit are forwarded as given, and dryRun is echoed in the response so the
        // client can tell a preview from a real deletion.
        final Result2<JobQueueStore.PurgeResult> purgeResult =
                jobs.purge(cutoffInstant, statuses, dryRun, limit);

        // A failed purge is turned into a gRPC error through the error's own status mapping; no
        // counts are sent.
        if (!purgeResult.isSuccess()) {
            observer.onError(purgeResult.getError().toGrpcStatus().asRuntimeException());
            return;
        }

        final JobQueueStore.PurgeResult counts = purgeResult.getValue();
        final Admin.PurgeBackgroundJobsResponse response =
                Admin.PurgeBackgroundJobsResponse.newBuilder()
                        .setJobsPurged(counts.deletedJobs())
                        .setAttemptsPurged(counts.deletedAttempts())
                        .setReferencesPurged(counts.deletedReferences())
                        .setDryRun(dryRun)
                        .build();

        // Logged only after a successful purge, including dry runs, with the counts the store
        // returned.
        Logger.info(
                "User {} invoked PurgeBackgroundJobs: dryRun={}, cutoff={}, statuses={}, limit={}, jobs={}, attempts={}, references={}",
                caller.getId(),
                dryRun,
                cutoffInstant,
                requested.isEmpty() ? "DEFAULT_TERMINAL" : requested,
                limit,
                counts.deletedJobs(),
                counts.deletedAttempts(),
                counts.deletedReferences());

        observer.onNext(response);
        observer.onCompleted();
    }

    /**
     * A quiesced result takes precedence. DRAINING says "Drain initiated" when this call made the
     * transition and "Server already draining" when it did not. READY appears only when
     * transitionFrom returned false.
     */
    private String drainMessage(final LifecycleManager.LifecycleState state,
                                final boolean transitionedNow,
                                final boolean quiesced) {
        if (quiesced) {
            return "Server quiesced";
        }
        if (state == LifecycleManager.LifecycleState.DRAINING) {
            return transitionedNow ? "Drain initiated" : "Server already draining";
        }
        if (state == LifecycleManager.LifecycleState.READY) {
            return "Server remains ready";
        }
        return "Lifecycle state updated";
    }

    /**
     * Maps each of the four lifecycle states to its protobuf counterpart; as a switch expression
     * over an enum with no default, it must cover every constant to compile.
     */
    private Admin.LifecycleState toLifecycleState(final LifecycleManager.LifecycleState state) {
        return switch (state) {
            case STARTING -> Admin.LifecycleState.LIFECYCLE_STATE_STARTING;
            case READY -> Admin.LifecycleState.LIFECYCLE_STATE_READY;
            case DRAINING -> Admin.LifecycleState.LIFECYCLE_STATE_DRAINING;
            case QUIESCED -> Admin.LifecycleState.LIFECYCLE_STATE_QUIESCED;
        };
    }

    // Blocks until the lifecycle reaches the target state or the timeout elapses.
    private boolean awaitState(final LifecycleManager.LifecycleState target,
                               final Duration timeout) throws InterruptedException {
        // Returns immediately when the target state is already reached, without registering a
        // listener.
        if (serverLifecycle.getState() == target) {
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener releases the latch on any transition whose destination is the target,
        // whatever the source state.
        final AutoCloseable listener = serverLifecycle.addListener((from, to) -> {
            if (to == target) {
                latch.countDown();
            }
        });
        try {
            // The state is read again now that the listener is registered, so a transition made
            // before registration is not missed.
            if (serverLifecycle.getState() == target) {
                return true;
            }
            // Math.max keeps the wait at least one millisecond, so a sub-millisecond duration,
            // whose toMillis is 0, still waits briefly. The await returns true only if the latch
            // was released before the time ran out.
            return latch.await(Math.max(1, timeout.toMillis()), TimeUnit.MILLISECONDS);
        } finally {
            try {
                // The listener handle is closed on every exit path, and any exception from close
                // is ignored so it cannot replace the wait's result.
                listener.close();
            } catch (Exception ignore) {
                // no-op
            }
        }
    }
}
