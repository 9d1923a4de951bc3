/*
 * Keeps the latest request time seen for each API key in memory and writes the batch to the
 * database on a fixed-rate schedule, on demand, and once more on close. Callers feed accesses
 * through record, which merges them into a concurrent map held in an AtomicReference. A flush
 * swaps that map for an empty one, writes the old one through ApiKeyBatchUpdater on a single
 * connection, and merges the entries back if the write fails. flushLock keeps one flush writing at
 * a time. After close starts, record drops new accesses.
 */
package com.lanvivio.auth;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.ApiKeyBatchUpdater;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Coalesces API key last-used updates and flushes them periodically.
 */
public final class ApiKeyLastUsedTracker implements AutoCloseable {
  /**
   * With this default the first scheduled flush runs three minutes after construction, then every
   * three minutes.
   */
  public static final Duration DEFAULT_FLUSH_INTERVAL = Duration.ofMinutes(3);

  private final DataSource dataSource;
  private final ScheduledExecutorService scheduler;
  /**
   * When true, close shuts the scheduler down. Both public constructors pass true together with an
   * executor they build themselves.
   */
  private final boolean ownsScheduler;
  private final Duration flushInterval;
  /**
   * The whole map is replaced on each flush, so writers keep merging into a fresh map while the
   * previous one is written out.
   */
  private final AtomicReference<ConcurrentHashMap<UUID, Instant>> pendingUpdates =
      new AtomicReference<>(new ConcurrentHashMap<>());
  private final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * Serializes scheduled, manual and closing flushes, so two batches are never written at the same
   * time.
   */
  private final ReentrantLock flushLock = new ReentrantLock();
  private final ScheduledFuture<?> flushTask;

  public ApiKeyLastUsedTracker(final DataSource dataSource) {
    this(dataSource, DEFAULT_FLUSH_INTERVAL);
  }

  public ApiKeyLastUsedTracker(final DataSource dataSource, final Duration flushInterval) {
    // A daemon thread does not keep the JVM running if close is never called.
    this(dataSource, flushInterval, Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(runnable, "lanvivio-api-key-last-used");
        thread.setDaemon(true);
        return thread;
      }
    }), true);
  }

  /**
   * Lets the caller supply the scheduler. With ownsScheduler false, shutting it down stays the
   * caller's job.
   */
  ApiKeyLastUsedTracker(
      final DataSource dataSource,
      final Duration flushInterval,
      final ScheduledExecutorService scheduler,
      final boolean ownsScheduler) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.ownsScheduler = ownsScheduler;
    this.flushInterval = Objects.requireNonNull(flushInterval, "flushInterval");

    if (flushInterval.isZero() || flushInterval.isNegative()) {
      throw new IllegalArgumentException("flushInterval must be positive");
    }

    // toMillis truncates, so an interval under one millisecond becomes a period of 0, which
    // scheduleAtFixedRate rejects with IllegalArgumentException.
    final long intervalMillis = flushInterval.toMillis();
    this.flushTask = scheduler.scheduleAtFixedRate(
        this::flushOnSchedule,
        intervalMillis,
        intervalMillis,
        TimeUnit.MILLISECONDS
    );
  }

  /**
   * Records an API key access, keeping the latest request time for the key until flushed.
   */
  public void record(final ApiKeyAuthenticator.ApiKeyUsage access) {
    Objects.requireNonNull(access, "access");

    ConcurrentHashMap<UUID, Instant> current;
    // A flush may swap the map between the get and the merge. compareAndSet(current, current) then
    // fails and the loop merges again into the new map, so the access reaches a map that a later
    // flush will write.
    do {
      // This check runs on every retry, so a loop that began before close stops once close has
      // started.
      if (closed.get()) {
        return;
      }
      current = Objects.requireNonNull(pendingUpdates.get(), "pendingUpdatesRef map");
      // With later, the stored time only moves forward: an existing 5s and an incoming 2s keep 5s.
      current.merge(access.getApiKeyId(), access.getRequestTime(), ApiKeyLastUsedTracker::later);
    } while (!pendingUpdates.compareAndSet(current, current));
  }

  /**
    * Flushes any pending updates to the database.
    *
    * @return number of rows updated in the database
    */
  public int flush() {
    // Returns the database's row count, or 0 when nothing was pending or the write failed.
    return flushLocked();
  }

  /**
   * Exceptions are logged rather than rethrown, because a periodic task that throws gets no
   * further runs from scheduleAtFixedRate.
   */
  private void flushOnSchedule() {
    if (closed.get()) {
      return;
    }
    try {
      flushLocked();
    } catch (RuntimeException ex) {
      Logger.error(ex, "Unexpected error while flushing buffered API key last-used updates");
    }
  }

  private int flushLocked() {
    flushLock.lock();
    try {
      return flushPending();
    } finally {
      flushLock.unlock();
    }
  }

  private int flushPending() {
    // The atomic swap hands this flush exclusive ownership of the old map. New accesses go into
    // the fresh one.
    ConcurrentHashMap<UUID, Instant> updatesToWrite = pendingUpdates.getAndSet(new ConcurrentHashMap<>());
    if (updatesToWrite.isEmpty()) {
      return 0;
    }

    try (Connection conn = dataSource.getConnection()) {
      Result2<Integer> result = ApiKeyBatchUpdater.updateBatch(conn, updatesToWrite);
      if (result.isError()) {
        // Failed entries are merged back with later, so an access recorded for the same key during
        // the write keeps the newer time.
        requeue(updatesToWrite);
        Logger.error("Failed to flush {} buffered API key updates: {}", updatesToWrite.size(), result.getError().getMessage());
        return 0;
      }

      int rowsAffected = result.getValue();
      Logger.debug("Flushed {} buffered API key updates (rowsAffected={}, interval={})",
          updatesToWrite.size(), rowsAffected, flushInterval);
      return rowsAffected;
    } catch (SQLException ex) {
      requeue(updatesToWrite);
      Logger.error(ex, "Database error while flushing {} buffered API key updates", updatesToWrite.size());
    }
    return 0;
  }

  /**
   * On equal times, incoming is returned.
   */
  private static Instant later(final Instant existing, final Instant incoming) {
    return existing.isAfter(incoming) ? existing : incoming;
  }

  private void requeue(final Map<UUID, Instant> updatesToWrite) {
    // Merges into whatever map is current at this moment, which may already hold newer accesses.
    ConcurrentHashMap<UUID, Instant> current = Objects.requireNonNull(pendingUpdates.get(), "pendingUpdatesRef map");
    updatesToWrite.forEach((accessId, accessTime) ->
        current.merge(accessId, accessTime, ApiKeyLastUsedTracker::later));
  }

  @Override
  public void close() {
    // Only the first call proceeds, so repeated close calls do nothing.
    if (!closed.compareAndSet(false, true)) {
      return;
    }

    // cancel(false) does not interrupt a flush that is already running. Locking right after waits
    // for that flush before the final one starts.
    flushTask.cancel(false);
    flushLock.lock();
    try {
      flushPending();
    } finally {
      flushLock.unlock();
    }

    if (ownsScheduler) {
      scheduler.shutdown();
      try {
        // Waits up to 10 seconds for queued work, then forces termination with shutdownNow.
        if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
          Logger.warn("API key last-used scheduler did not terminate gracefully; forcing shutdown");
          scheduler.shutdownNow();
        }
      } catch (InterruptedException interrupted) {
        Logger.warn("Interrupted while waiting for API key last-used scheduler shutdown");
        scheduler.shutdownNow();
        // Restores the interrupt flag so the caller can still see the interruption.
        Thread.currentThread().interrupt();
      }
    }
  }
}
