/*
 * Runs a background worker that claims queued jobs from a JobQueueStore and runs the matching
 * handler for each on virtual threads, with a semaphore capping how many run at once. start builds
 * three executors: a single poller thread that claims a job whenever a permit is free, a single
 * heartbeat thread that extends the leases of in-flight jobs, and a virtual-thread executor for
 * handlers. Each claimed job becomes a JobExecution stored in inFlight. Its completion callback
 * removes it from inFlight and returns its permit, so a permit is held from dequeue until the job
 * reaches a terminal state. shutdown clears the running flag that both loops check and then drains
 * the executors.
 */
package com.lanvivio.jobs;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert2.IdGenerator;
import com.uber.nullaway.annotations.EnsuresNonNull;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Coordinates polling for queued jobs, runs handlers asynchronously, and maintains leases.
 */
public class JobDispatcher implements AutoCloseable {
  private final JobQueueStore jobs;
  private final MeterRegistry meterRegistry;
  private final Clock clock;
  private final Duration pollInterval;
  private final Duration leaseDuration;
  private final Duration heartbeatInterval;
  private final Duration leaseExtension;
  private final Map<String, JobHandler> handlers;
  private final UnknownHandlerStrategy unknownHandlerStrategy;
  private final Duration unknownHandlerRetryDelay;
  /**
   * Keyed by job id. The poller adds entries, completion callbacks on worker threads remove them
   * and the heartbeat thread iterates them, which is why the map must be concurrent.
   */
  private final Map<Long, JobExecution> inFlight = new ConcurrentHashMap<>();
  /**
   * One permit per running job. poll takes it before dequeuing. Every path that does not hand the
   * job to a handler releases it directly; otherwise the completion callback releases it.
   */
  private final Semaphore permits;
  /**
   * Set by start and cleared by shutdown. Both loops test it on every pass, and the compareAndSet
   * calls make start and shutdown act only on a real state change.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final Timer dispatchTimer;
  private @Nullable ExecutorService workerExecutor;
  private @Nullable ExecutorService pollExecutor;
  private @Nullable ExecutorService heartbeatExecutor;
  /**
   * Generated once per instance and passed to the store on dequeue and on failAttempt for jobs
   * with no handler.
   */
  private final String workerId = "bg-" + IdGenerator.generate();

  /** Handler strategy invoked for each job type. */
  @FunctionalInterface
  public interface JobHandler {
    void handle(JobExecution execution, String payload) throws Exception;
  }

  /**
   * Behaviour when a claimed job references an unknown handler type.
   */
  public enum UnknownHandlerStrategy {
    RETRY,
    FAIL_PERMANENT
  }

  /** Creates a dispatcher with default retry behaviour for unknown handlers. */
  public JobDispatcher(
      JobQueueStore jobs,
      MeterRegistry meterRegistry,
      Clock clock,
      Duration pollInterval,
      Duration leaseDuration,
      Duration heartbeatInterval,
      Duration leaseExtension,
      int maxConcurrency,
      Map<String, JobHandler> handlers) {
    // Defaults to retrying unknown job types after 30 seconds.
    this(
        jobs,
        meterRegistry,
        clock,
        pollInterval,
        leaseDuration,
        heartbeatInterval,
        leaseExtension,
        maxConcurrency,
        handlers,
        UnknownHandlerStrategy.RETRY,
        Duration.ofSeconds(30));
  }

  /** Creates a dispatcher with explicit control over unknown handler handling. */
  public JobDispatcher(
      JobQueueStore jobs,
      MeterRegistry meterRegistry,
      Clock clock,
      Duration pollInterval,
      Duration leaseDuration,
      Duration heartbeatInterval,
      Duration leaseExtension,
      int maxConcurrency,
      Map<String, JobHandler> handlers,
      UnknownHandlerStrategy unknownHandlerStrategy,
      Duration unknownHandlerRetryDelay) {
    this.jobs = Objects.requireNonNull(jobs, "jobs");
    this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
    this.clock = Objects.requireNonNull(clock, "clock");
    this.pollInterval = Objects.requireNonNull(pollInterval, "pollInterval");
    this.leaseDuration = Objects.requireNonNull(leaseDuration, "leaseDuration");
    this.heartbeatInterval = Objects.requireNonNull(heartbeatInterval, "heartbeatInterval");
    this.leaseExtension = Objects.requireNonNull(leaseExtension, "leaseExtension");
    // Becomes the semaphore's permit count. With no permits the poller could never claim a job.
    if (maxConcurrency <= 0) {
      throw new IllegalArgumentException("maxConcurrency must be positive");
    }
    this.handlers = Objects.requireNonNull(handlers, "handlers");
    if (handlers.isEmpty()) {
      throw new IllegalArgumentException("handlers map cannot be empty");
    }
    this.unknownHandlerStrategy = Objects.requireNonNull(unknownHandlerStrategy, "unknownHandlerStrategy");
    this.unknownHandlerRetryDelay = Objects.requireNonNull(unknownHandlerRetryDelay, "unknownHandlerRetryDelay");
    // Zero is accepted and passed to failAttempt as the retry delay under RETRY.
    if (unknownHandlerRetryDelay.isNegative()) {
      throw new IllegalArgumentException("unknownHandlerRetryDelay must be non-negative");
    }
    this.permits = new Semaphore(maxConcurrency);
    this.dispatchTimer =
        Timer.builder("lanvivio.bgjob.dispatch")
            .description("Time spent executing background job handlers")
            .register(meterRegistry);
  }

  /** Starts polling threads; safe to call multiple times (no-op after first start). */
  @EnsuresNonNull({"workerExecutor", "pollExecutor", "heartbeatExecutor"})
  public synchronized void start() {
    // A repeat call fails the compareAndSet and returns early; the null checks uphold the
    // EnsuresNonNull contract. After shutdown the flag is false again, so a later call builds
    // fresh executors.
    if (!running.compareAndSet(false, true)) {
      Objects.requireNonNull(workerExecutor, "workerExecutor");
      Objects.requireNonNull(pollExecutor, "pollExecutor");
      Objects.requireNonNull(heartbeatExecutor, "heartbeatExecutor");
      return;
    }
    this.workerExecutor = Executors.newVirtualThreadPerTaskExecutor();
    this.pollExecutor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "bgjob-poller");
              // Daemon threads do not keep the JVM alive if shutdown is never called.
              thread.setDaemon(true);
              return thread;
            });
    this.heartbeatExecutor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              Thread thread = new Thread(runnable, "bgjob-heartbeat");
              thread.setDaemon(true);
              return thread;
            });
    // Each loop occupies its single thread until running turns false or the thread is interrupted.
    pollExecutor.execute(this::poll);
    heartbeatExecutor.execute(this::heartbeat);
  }

  private void poll() {
    while (running.get()) {
      try {
        // Waits at most one poll interval for a permit. On timeout it loops back to recheck
        // running, so shutdown is noticed even when every permit is busy.
        if (!permits.tryAcquire(pollInterval.toMillis(), TimeUnit.MILLISECONDS)) {
          continue;
        }
        // Jobs whose worker died keep status running; once their lease is a lease duration past,
        // they go back to pending and this dequeue can claim them.
        jobs.reclaimExpiredLeases(leaseDuration);
        Result2<Optional<JobQueueStore.DequeuedJob>> result =
            jobs.dequeue(workerId, leaseDuration);
        // The permit is returned because no job was claimed. The sleep is at least 50 ms, so a 10
        // ms interval still backs off 50 ms between failing store calls.
        if (!result.isSuccess()) {
          permits.release();
          Thread.sleep(Math.max(50, pollInterval.toMillis()));
          continue;
        }
        Optional<JobQueueStore.DequeuedJob> dequeued = result.getValue();
        // Nothing was ready to claim: the permit is returned and the loop waits one interval
        // before trying again.
        if (dequeued.isEmpty()) {
          permits.release();
          Thread.sleep(pollInterval.toMillis());
          continue;
        }
        // From here the permit belongs to runJob and the callback it builds.
        runJob(dequeued.get());
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        meterRegistry.counter("lanvivio.bgjob.poll.errors").increment();
        Logger.error(ex, "Poll loop error");
      }
    }
  }

  private void runJob(JobQueueStore.DequeuedJob job) {
    JobQueueStore.ClaimedJob claimed = job.job();
    JobHandler handler = handlers.get(claimed.jobType());
    // A job type with no registered handler never gets a JobExecution. FAIL_PERMANENT records a
    // permanent failure with zero delay, while RETRY records a retryable failure after the
    // configured delay. Either way the permit is released here, since no callback will do it.
    if (handler == null) {
      Duration retryDelay = unknownHandlerRetryDelay;
      boolean failPermanently = unknownHandlerStrategy == UnknownHandlerStrategy.FAIL_PERMANENT;
      ServiceError failure =
          jobs.failAttempt(
              claimed.id(),
              job.attempt().id(),
              workerId,
              claimed.lockToken(),
              failPermanently ? Duration.ZERO : retryDelay,
              "Unknown job type: " + claimed.jobType(),
              null,
              failPermanently);
      if (!failure.isOk()) {
        Logger.error(
            "Failed to mark unknown handler job {} as {}: {}",
            claimed.id(),
            failPermanently ? "failed" : "pending",
            failure.getMessage());
      }
      permits.release();
      return;
    }
    // Runs once per execution because JobExecution lets only its first terminal call through. The
    // release sits in finally so the permit comes back even if the removal or logging throws.
    Consumer<ServiceError> completionCallback =
        result -> {
          try {
            inFlight.remove(claimed.id());
            if (!result.isOk()) {
              Logger.warn(
                  "Job {} attempt {} completed with status {}",
                  claimed.id(),
                  job.attempt().id(),
                  result.getCode());
            }
          } catch (Exception ex) {
            Logger.error(ex, "Completion callback failed for job {}", claimed.id());
          } finally {
            try {
              permits.release();
            } catch (Exception ex) {
              Logger.error(
                  ex,
                  "Failed to release concurrency permit for job {} attempt {}",
                  claimed.id(),
                  job.attempt().id());
            }
          }
        };
    JobExecution execution =
        new JobExecution(
            jobs,
            claimed,
            job.attempt(),
            heartbeatInterval,
            leaseExtension,
            clock,
            completionCallback);
    // Registered before the task is submitted, so the callback's remove can never run ahead of
    // this put, and the heartbeat thread can see the job while its handler runs.
    inFlight.put(claimed.id(), execution);

    // The timer measures the whole handler run, including the store call that records its result.
    Objects.requireNonNull(workerExecutor, "workerExecutor")
        .execute(
            () ->
                dispatchTimer.record(
                    () -> {
                      runHandler(handler, execution, claimed);
                    }));
  }

  /**
   * A handler may record its own outcome through the execution. If it returns without doing so,
   * the run counts as success.
   */
  private void runHandler(
      JobHandler handler,
      JobExecution execution,
      JobQueueStore.ClaimedJob claimed) {
    try {
      handler.handle(execution, claimed.payloadJson());
      if (!execution.isCompleted()) {
        execution.markSucceeded();
      }
    } catch (Exception ex) {
      // Retry delay in seconds is min(30, attempts + 1): 0 prior attempts gives 1 s, 4 gives 5 s,
      // and 29 or more gives 30 s. If the handler had already completed the job, markFailed writes
      // nothing.
      Duration backoff = Duration.ofSeconds(Math.min(30, claimed.attempts() + 1));
      execution.markFailed(
          "Handler exception: " + ex.getMessage(), backoff, formatThrowable(ex));
    } finally {
      // markSucceeded and markFailed set the completed flag before calling the store. This branch
      // therefore catches cases such as an Error, rather than an Exception, escaping the handler,
      // and it still fires the callback so the permit is returned.
      if (!execution.isCompleted()) {
        execution.markFailedPermanently("Handler exited without marking completion", null);
      }
    }
  }

  /**
   * Decides nothing itself: each JobExecution checks whether its own heartbeat is due.
   */
  private void heartbeat() {
    while (running.get()) {
      try {
        for (JobExecution execution : inFlight.values()) {
          execution.heartbeatIfDue();
        }
        // Sleeps half the heartbeat interval, with a floor of 100 ms, so a due heartbeat is seen
        // within half an interval. For example, 10 s gives 5 s sleeps and 150 ms gives 100 ms.
        Thread.sleep(Math.max(100, heartbeatInterval.toMillis() / 2));
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  /** Stops polling and shuts down executors, waiting up to {@code timeout} for tasks. */
  public synchronized void shutdown(Duration timeout) {
    // Only the call that flips running from true to false proceeds. Repeat calls and calls before
    // start return at once.
    if (!running.compareAndSet(true, false)) {
      return;
    }
    // The poller stops first so no new jobs are claimed. Each executor gets its own wait of up to
    // timeout, so the total can approach three times timeout.
    shutdownExecutor(pollExecutor, timeout);
    shutdownExecutor(heartbeatExecutor, timeout);
    shutdownExecutor(workerExecutor, timeout);
    // Drops executions whose handlers were still running after the worker executor was forced
    // down.
    inFlight.clear();
  }

  private void shutdownExecutor(@Nullable ExecutorService service, Duration timeout) {
    if (service == null) {
      return;
    }
    service.shutdown();
    try {
      service.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } finally {
      // Runs even after a clean wait, interrupting any task still running once the timeout has
      // passed.
      service.shutdownNow();
    }
  }

  @Override
  public void close() {
    // Allows five seconds for each executor.
    shutdown(Duration.ofSeconds(5));
  }

  /**
   * Writes the class name, the message and one line per stack frame. Causes and suppressed
   * exceptions are left out.
   */
  private String formatThrowable(Throwable ex) {
    StringBuilder builder = new StringBuilder();
    builder.append(ex.getClass().getName()).append(": ").append(ex.getMessage()).append('\n');
    for (StackTraceElement element : ex.getStackTrace()) {
      builder.append("  at ").append(element).append('\n');
      // The check comes after a frame is appended, so the text can pass 4000 characters by one
      // frame plus the marker.
      if (builder.length() > 4000) {
        builder.append("... truncated ...");
        break;
      }
    }
    return builder.toString();
  }
}
