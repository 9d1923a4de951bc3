/*
 * Wraps one claimed job attempt for its handler and the dispatcher, forwarding progress, lease
 * extensions and terminal results to JobQueueStore with the attempt's worker id and lock token.
 * The completed flag lets only the first of markSucceeded, markFailed and markFailedPermanently
 * reach the store and the completion callback; later calls write nothing. lastHeartbeat holds the
 * time of the last successful lease extension, or of construction. heartbeatIfDue, called from the
 * dispatcher's heartbeat thread, extends the lease once a full interval has passed since then.
 */
package com.lanvivio.jobs;

import com.lanvivio.result.ServiceError;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Handle passed to {@link JobDispatcher} handlers enabling completion, progress, and lease management.
 */
public class JobExecution {
  private final JobQueueStore jobs;
  private final JobQueueStore.ClaimedJob lease;
  private final JobQueueStore.StartedAttempt attempt;
  private final Duration heartbeatInterval;
  private final Duration leaseExtension;
  private final Clock clock;
  /**
   * Set before the store call, so concurrent terminal calls compete only on this flag.
   */
  private final AtomicBoolean completed = new AtomicBoolean(false);
  /**
   * Written by whichever thread extends the lease, the handler's or the heartbeat thread, and read
   * by the heartbeat thread, hence volatile.
   */
  private volatile Instant lastHeartbeat;
  private final Consumer<ServiceError> completionCallback;
  /**
   * Keeps two threads from running the extension inside heartbeatIfDue at the same time.
   */
  private final AtomicBoolean heartbeating = new AtomicBoolean(false);

  JobExecution(
      JobQueueStore jobs,
      JobQueueStore.ClaimedJob lease,
      JobQueueStore.StartedAttempt attempt,
      Duration heartbeatInterval,
      Duration leaseExtension,
      Clock clock,
      Consumer<ServiceError> completionCallback) {
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.lease = Objects.requireNonNull(lease, "lease");
    this.attempt = Objects.requireNonNull(attempt, "attempt");
    this.heartbeatInterval = Objects.requireNonNull(heartbeatInterval, "heartbeatInterval");
    this.leaseExtension = Objects.requireNonNull(leaseExtension, "leaseExtension");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.completionCallback = Objects.requireNonNull(completionCallback, "completionCallback");
    // The first heartbeat therefore falls due one interval after the job is claimed.
    this.lastHeartbeat = clock.instant();
  }

  /** Returns the claimed job identifier. */
  public long jobId() {
    return lease.id();
  }

  /** Returns the job type string. */
  public String jobType() {
    return lease.jobType();
  }

  /** Returns the payload of the claimed job. */
  public String payloadJson() {
    return lease.payloadJson();
  }

  /** True once a terminal state has been recorded. */
  public boolean isCompleted() {
    return completed.get();
  }

  /** Records a progress update carrying only a message. */
  public ServiceError reportProgress(@Nullable String message) {
    // A message-only update sends zero completed units, no total, and the ITEMS unit with no
    // metric type.
    return jobs.updateProgress(
        attempt.id(),
        message,
        0,
        null,
        new JobQueueStore.ProgressMetric(JobQueueStore.ProgressUnit.ITEMS, null));
  }

  public ServiceError reportProgress(
      long completedUnits, Long totalUnits, JobQueueStore.ProgressUnit unit, @Nullable String message) {
    // Same as the five-argument reportProgress with no metric type.
    return reportProgress(completedUnits, totalUnits, unit, null, message);
  }

  public ServiceError reportProgress(
      long completedUnits,
      Long totalUnits,
      JobQueueStore.ProgressUnit unit,
      @Nullable String type,
      @Nullable String message) {
    return jobs.updateProgress(
        attempt.id(),
        message,
        completedUnits,
        totalUnits,
        new JobQueueStore.ProgressMetric(unit, type));
  }

  /** Extends the active lease for the attempt. */
  public ServiceError extendLease(Duration duration) {
    ServiceError status =
        jobs.extendLease(jobId(), attempt.workerId(), lease.lockToken(), duration);
    if (status.isOk()) {
      // Only a successful extension resets the clock. After a failure the job stays due, and the
      // next heartbeat pass tries again.
      lastHeartbeat = clock.instant();
    } else {
      Logger.debug(
          "Failed to extend lease for job {} attempt {}: {}",
          jobId(),
          attempt.id(),
          status.getMessage());
    }
    return status;
  }

  /** Extends the lease if the heartbeat interval has elapsed. */
  public void heartbeatIfDue() {
    if (isCompleted()) {
      return;
    }
    Instant now = clock.instant();
    // With a 10 s interval and the last extension at t=0, a check at t=10 s is due, while one at
    // t=9.9 s is not.
    if (Duration.between(lastHeartbeat, now).compareTo(heartbeatInterval) >= 0) {
      if (!heartbeating.compareAndSet(false, true)) {
        return;
      }
      try {
        // Checked again after winning the flag, because another thread may have extended the lease
        // between the first check and the compareAndSet. Without this, the lease could be extended
        // twice.
        Instant recheck = clock.instant();
        if (Duration.between(lastHeartbeat, recheck).compareTo(heartbeatInterval) >= 0) {
          extendLease(leaseExtension);
        }
      } finally {
        heartbeating.set(false);
      }
    }
  }

  /** Marks the attempt as succeeded and notifies the completion callback. */
  public ServiceError markSucceeded() {
    // A repeat success call returns ok without touching the store, whereas the failure methods
    // return failedPrecondition instead.
    if (!completed.compareAndSet(false, true)) {
      return ServiceError.ok();
    }
    ServiceError status =
        jobs.markSucceeded(jobId(), attempt.id(), attempt.workerId(), lease.lockToken());
    if (!status.isOk()) {
      Logger.warn(
          "markSucceeded returned {} for job {} attempt {}",
          status.getCode(),
          jobId(),
          attempt.id());
    }
    // The callback runs even when the store rejects the update, so the dispatcher still frees the
    // permit.
    completionCallback.accept(status);
    return status;
  }

  /** Marks the attempt as failed and schedules a retry after {@code retryAfter}. */
  public ServiceError markFailed(String error, Duration retryAfter, String errorDetail) {
    if (!completed.compareAndSet(false, true)) {
      return ServiceError.failedPrecondition("Job already completed");
    }
    ServiceError status =
        jobs.failAttempt(
            jobId(),
            attempt.id(),
            attempt.workerId(),
            lease.lockToken(),
            retryAfter,
            error,
            errorDetail,
            false);
    completionCallback.accept(status);
    return status;
  }

  /** Marks the attempt as failed permanently without scheduling a retry. */
  public ServiceError markFailedPermanently(String error, @Nullable String errorDetail) {
    if (!completed.compareAndSet(false, true)) {
      return ServiceError.failedPrecondition("Job already completed");
    }
    ServiceError status =
        jobs.failAttempt(
            jobId(),
            attempt.id(),
            attempt.workerId(),
            lease.lockToken(),
            Duration.ZERO,
            error,
            errorDetail,
            true);
    completionCallback.accept(status);
    return status;
  }

  /**
   * Package-private, so only code in this package can read the attempt.
   */
  JobQueueStore.StartedAttempt getAttempt() {
    return attempt;
  }
}
