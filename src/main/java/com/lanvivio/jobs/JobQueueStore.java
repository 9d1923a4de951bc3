/*
 * Keeps a PostgreSQL queue of background jobs, their attempts and the resources they refer to,
 * using plain JDBC on connections from the DataSource. Producers insert jobs with enqueue or
 * enqueueAll. A worker calls dequeue, which claims one runnable row under a fresh lock token and
 * opens an attempt, then reports through extendLease and updateProgress and ends with
 * markSucceeded, failAttempt, release or cancel, each of which acts only while the row still
 * carries that worker id and token. reclaimExpiredLeases returns stale running jobs to pending,
 * purge removes old terminal jobs, and the read methods map rows into the records nested at the
 * end. SQLExceptions are caught and come back as ServiceError results, with multi-statement work
 * done in one transaction and autocommit restored afterwards.
 */
package com.lanvivio.jobs;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.MemoryRecord;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.postgresql.util.PGobject;
import org.tinylog.Logger;

/** JDBC-backed store for background job queue entries and attempts. */
public class JobQueueStore implements JobQueue {

  /**
   * Inclusive bounds checked by EnqueueRequest; dequeue orders by priority descending, so a
   * runnable job at 1000 is claimed before runnable jobs at 0 or -1000.
   */
  public static final int MAX_PRIORITY = 1000;
  public static final int MIN_PRIORITY = -1000;

  /**
   * Every public operation borrows and closes its own connection from this source, except
   * loadProcessingHistory, which works on the caller's connection.
   */
  private final DataSource dataSource;
  /**
   * Error, conflict and purge counters are looked up by name on each use, so each one is
   * registered on its first increment.
   */
  private final MeterRegistry meterRegistry;
  /**
   * Read only to fill a missing runAt at enqueue time; lease, heartbeat and update times that the
   * store sets come from the database's now() instead.
   */
  private final Clock clock;
  /**
   * Times the whole claim transaction in dequeue, including the attempt insert.
   */
  private final Timer dequeueTimer;
  /**
   * Times enqueue, lease, progress, completion, release, reclaim and purge work; insertAttempt
   * also records its own duration here, so a dequeue that claims a job adds a sample to this timer
   * as well as to dequeueTimer.
   */
  private final Timer writeTimer;

  /**
   * Uses the UTC system clock for default run times.
   */
  public JobQueueStore(DataSource dataSource, MeterRegistry meterRegistry) {
    this(dataSource, meterRegistry, Clock.systemUTC());
  }

  /**
   * Both timers are registered with the registry here, so the registry must be supplied at
   * construction; a null argument fails at once with NullPointerException.
   */
  public JobQueueStore(DataSource dataSource, MeterRegistry meterRegistry, Clock clock) {
    this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
    this.clock = Objects.requireNonNull(clock, "clock");

    this.dequeueTimer =
        Timer.builder("lanvivio.bgjob.dequeue")
            .description("Time spent selecting runnable background jobs")
            .register(meterRegistry);
    this.writeTimer =
        Timer.builder("lanvivio.bgjob.write")
            .description("Time spent mutating background job state")
            .register(meterRegistry);
  }

  /** Enqueues a new background job in a single transaction. */
  public Result2<Long> enqueue(EnqueueRequest request) {
    // A null request throws NullPointerException instead of returning an error result.
    Objects.requireNonNull(request, "request");
    // Connection acquisition, the transaction and both catch blocks run inside the timer's
    // supplier, so failed calls are timed too and the supplier's return value becomes the method's
    // result.
    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            // Autocommit is turned off so the job row and its reference rows become visible
            // together or not at all; the finally block turns it back on before the connection is
            // closed.
            connection.setAutoCommit(false);
            try {
              String sql =
                  """
              INSERT INTO lanvivio.bg_job (
                  job_type,
                  payload,
                  priority,
                  run_at,
                  expires_at,
                  max_attempts
              )
              VALUES (?, ?::jsonb, ?, ?, ?, ?)
              RETURNING id
              """;

              PreparedStatement statement = connection.prepareStatement(sql);
              try (statement) {
                statement.setString(1, request.jobType().trim());
                // The payload is sent as a jsonb PGobject and the SQL also casts with ?::jsonb, so
                // malformed JSON is rejected by the server and surfaces as an SQLException that
                // rolls back the insert.
                statement.setObject(2, toJsonb(request.payloadJson()));
                statement.setInt(3, request.priority());
                // A null runAt becomes the injected clock's current instant in UTC, making the job
                // due as soon as the database's now() reaches that time.
                statement.setObject(4, toOffsetDateTimeOrNow(request.runAt()));
                // A missing expiry is stored as SQL NULL, which the dequeue filter treats as never
                // expiring.
                if (request.expiresAt() != null) {
                  statement.setObject(5, toOffsetDateTime(request.expiresAt()));
                } else {
                  statement.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
                }
                statement.setInt(6, request.maxAttempts());

                try (ResultSet resultSet = statement.executeQuery()) {
                  if (resultSet.next()) {
                    long jobId = resultSet.getLong("id");
                    // References are written on the same connection before commit, so a failure
                    // inserting any of them undoes the job row as well.
                    insertReferences(connection, jobId, request.references());
                    connection.commit();
                    return Result2.ok(jobId);
                  }
                }
              }

              // Reached only when INSERT ... RETURNING yields no row; the transaction is rolled
              // back and an internal error is returned instead of an id.
              connection.rollback();
              return Result2.error(ServiceError.internal("Failed to enqueue job (no ID returned)"));
            } catch (SQLException e) {
              // A failed rollback is only logged, so the original SQLException, not the rollback
              // error, is what reaches the outer handler.
              try {
                connection.rollback();
              } catch (SQLException rollbackError) {
                Logger.error(rollbackError, "Failed to rollback job enqueue transaction");
              }
              throw e;
            } finally {
              // Runs after commit or rollback and before the outer try closes the connection, so
              // the connection is handed back with autocommit on.
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            // Handles failures to get the connection or set autocommit, as well as rethrown
            // statement errors: logs them, bumps the shared enqueue error counter and converts the
            // exception into an internal ServiceError.
            Logger.error(e, "Failed to enqueue background job");
            meterRegistry.counter("lanvivio.bgjob.enqueue.errors").increment();
            return Result2.error(ServiceError.internal("Failed to enqueue job", e));
          }
        });
  }

  /** Enqueues multiple background jobs atomically in a single transaction. */
  public Result2<List<Long>> enqueueAll(List<EnqueueRequest> requests) {
    Objects.requireNonNull(requests, "requests");
    // An empty list returns an empty id list without taking a connection or starting the timer.
    if (requests.isEmpty()) {
      return Result2.ok(List.of());
    }

    // Each element is checked before any SQL runs, so a null element throws NullPointerException
    // and nothing is inserted.
    requests.forEach(Objects::requireNonNull);

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            // One transaction covers the whole batch: if any job or reference insert fails, every
            // job from this list is rolled back.
            connection.setAutoCommit(false);
            try {
              String insertSql =
                  """
              INSERT INTO lanvivio.bg_job (
                  job_type,
                  payload,
                  priority,
                  run_at,
                  expires_at,
                  max_attempts
              )
              VALUES (?, ?::jsonb, ?, ?, ?, ?)
              RETURNING id
              """;

              PreparedStatement statement = connection.prepareStatement(insertSql);
              try (statement) {
                // Ids are collected in request order, so jobIds.get(i) is the id of
                // requests.get(i).
                List<Long> jobIds = new ArrayList<>(requests.size());
                // The same prepared statement is rebound and executed once per request so that the
                // RETURNING id of each row can be read; each request is its own round trip.
                for (EnqueueRequest request : requests) {
                  statement.setString(1, request.jobType().trim());
                  statement.setObject(2, toJsonb(request.payloadJson()));
                  statement.setInt(3, request.priority());
                  statement.setObject(4, toOffsetDateTimeOrNow(request.runAt()));
                  if (request.expiresAt() != null) {
                    statement.setObject(5, toOffsetDateTime(request.expiresAt()));
                  } else {
                    statement.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
                  }
                  statement.setInt(6, request.maxAttempts());

                  try (ResultSet resultSet = statement.executeQuery()) {
                    // A missing id for any request rolls back the jobs already inserted earlier in
                    // this loop.
                    if (!resultSet.next()) {
                      connection.rollback();
                      return Result2.error(
                          ServiceError.internal("Failed to enqueue job (no ID returned)"));
                    }
                    long jobId = resultSet.getLong("id");
                    insertReferences(connection, jobId, request.references());
                    jobIds.add(jobId);
                  }
                }

                connection.commit();
                return Result2.ok(jobIds);
              }

            } catch (SQLException e) {
              // Rolls back every job inserted so far before rethrowing to the outer handler.
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to enqueue background job batch");
            meterRegistry.counter("lanvivio.bgjob.enqueue.errors").increment();
            return Result2.error(ServiceError.internal("Failed to enqueue jobs", e));
          }
        });
  }

  /** Attempts to dequeue the next available job and records an attempt start. */
  public Result2<Optional<DequeuedJob>> dequeue(
      @Nullable String workerId, @Nullable Duration leasePeriod) {

    // Arguments are validated before the timer starts, so rejected calls are not timed and take no
    // connection.
    if (workerId == null || workerId.isBlank()) {
      return Result2.error(ServiceError.invalidArgument("workerId must be provided"));
    }
    // Zero or negative leases are rejected; a positive duration is later sent as whole
    // milliseconds.
    if (leasePeriod == null || leasePeriod.isNegative() || leasePeriod.isZero()) {
      return Result2.error(ServiceError.invalidArgument("leasePeriod must be positive"));
    }

    return dequeueTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              // The CTE picks one runnable job and the UPDATE claims it in the same statement.
              // Runnable means pending, not permanently failed, due, unexpired and with attempts
              // left. FOR UPDATE SKIP LOCKED makes a worker step over a row that another
              // transaction has locked instead of waiting for it, so two workers polling at once
              // get different jobs. Order is highest priority first, then earliest run_at, then
              // lowest id. The claim increments attempts and sets a new lock token, heartbeat and
              // lease end.
              String sql =
                  """
              WITH picked AS (
                  SELECT id
                    FROM lanvivio.bg_job
                   WHERE status = 'pending'
                     AND perma_fail = FALSE
                     AND run_at <= now()
                     AND (expires_at IS NULL OR expires_at > now())
                     AND attempts < max_attempts
                   ORDER BY priority DESC, run_at ASC, id ASC
                   FOR UPDATE SKIP LOCKED
                   LIMIT 1
              )
              UPDATE lanvivio.bg_job j
                 SET status       = 'running',
                     locked_by    = ?,
                     locked_at    = now(),
                     lock_token   = gen_random_uuid(),
                     attempts     = j.attempts + 1,
                     heartbeat_at = now(),
                     lease_until  = now() + (? * INTERVAL '1 millisecond'),
                     updated_at   = now()
                FROM picked
               WHERE j.id = picked.id
           RETURNING j.id,
                     j.job_type,
                     j.payload,
                     j.lock_token,
                     j.attempts,
                     j.max_attempts,
                     j.priority,
                     j.run_at,
                     j.expires_at
              """;

              PreparedStatement updateStatement = connection.prepareStatement(sql);
              try (updateStatement) {
                // Worker ids are trimmed here and in every later lease check, so " w1 " and "w1"
                // are the same owner.
                updateStatement.setString(1, workerId.trim());
                // The lease length in milliseconds is multiplied by a one-millisecond interval in
                // SQL; a 30-second lease sends 30000, giving lease_until = now() + 30 s.
                updateStatement.setLong(2, leasePeriod.toMillis());

                try (ResultSet resultSet = updateStatement.executeQuery()) {
                  // No runnable job, or every candidate locked by others, is a normal outcome: the
                  // transaction is rolled back and an empty Optional is returned.
                  if (!resultSet.next()) {
                    connection.rollback();
                    return Result2.ok(Optional.empty());
                  }

                  // The returned attempts value already includes this claim, so the first dequeue
                  // of a new job reports attempts = 1; the worker id and lease length come from
                  // this call, and the lock token from the database.
                  ClaimedJob claimed = mapClaimedJob(resultSet, workerId.trim(), leasePeriod);
                  // The attempt row is inserted before commit, so the claim and its attempt appear
                  // together; if the insert throws, the catch rolls back the claim and the job
                  // stays pending.
                  StartedAttempt attempt =
                      insertAttempt(connection, claimed.id(), workerId.trim());

                  connection.commit();

                  return Result2.ok(Optional.of(new DequeuedJob(claimed, attempt)));
                }
              }
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            // Dequeue failures use their own error counter, separate from the write-side counters.
            Logger.error(e, "Failed to dequeue background job");
            meterRegistry.counter("lanvivio.bgjob.dequeue.errors").increment();
            return Result2.error(ServiceError.internal("Failed to dequeue job", e));
          }
        });
  }

  /** Extends the lease for a running job. */
  public ServiceError extendLease(
      long jobId,
      @Nullable String workerId,
      @Nullable UUID lockToken,
      @Nullable Duration extendBy) {

    if (workerId == null || workerId.isBlank()) {
      return ServiceError.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return ServiceError.invalidArgument("lockToken must be provided");
    }
    // extendBy must be strictly positive; it is added to the lease as whole milliseconds.
    if (extendBy == null || extendBy.isNegative() || extendBy.isZero()) {
      return ServiceError.invalidArgument("extendBy must be positive");
    }

    return writeTimer.record(
        () -> {
          // The extension starts from the later of the current lease end and now. With lease_until
          // 10:00:30, now 10:00:10 and extendBy 60 s, the new end is 10:01:30; if the lease
          // already ended at 09:59:50, it becomes now + 60 s. The heartbeat is refreshed either
          // way, and the row must still be running under this worker id and token.
          try (Connection connection = dataSource.getConnection();
              PreparedStatement statement = connection.prepareStatement(
        """
        UPDATE lanvivio.bg_job
           SET heartbeat_at = now(),
               lease_until  = GREATEST(lease_until, now())
                               + (? * INTERVAL '1 millisecond'),
               updated_at   = now()
         WHERE id = ?
           AND status = 'running'
           AND locked_by = ?
           AND lock_token = ?
        """)) {

            statement.setLong(1, extendBy.toMillis());
            statement.setLong(2, jobId);
            statement.setString(3, workerId.trim());
            statement.setObject(4, lockToken);

            int updated = statement.executeUpdate();
            // Zero rows means no row with this id is running under this worker id and token, for
            // example after a reclaim or a completion, so the lease is reported as lost.
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.extend_lease.cas_conflict").increment();
              return ServiceError.failedPrecondition("Job lease no longer owned");
            }
            return ServiceError.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to extend lease for job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.extend_lease.errors").increment();
            return ServiceError.internal("Failed to extend job lease", e);
          }
        });
  }

  /** Updates progress metadata for an active attempt. */
  public ServiceError updateProgress(
      long attemptId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      @Nullable ProgressMetric progressMetric) {

    // With progressCurrent 5 and progressTotal 3, the first two checks pass and the third rejects
    // the call; a null total skips both checks on the total.
    if (progressCurrent < 0) {
      return ServiceError.invalidArgument("progressCurrent must be >= 0");
    }
    if (progressTotal != null && progressTotal < 0) {
      return ServiceError.invalidArgument("progressTotal must be >= 0");
    }
    if (progressTotal != null && progressCurrent > progressTotal) {
      return ServiceError.invalidArgument("progressCurrent cannot exceed progressTotal");
    }
    // A metric is always required here, although readers map a NULL progress_unit to ITEMS.
    if (progressMetric == null) {
      return ServiceError.invalidArgument("progressMetric must be provided");
    }

    return writeTimer.record(
        () -> {
          // A single-statement update of the attempt row by id; progress_updated_at comes from the
          // database clock.
          try (Connection connection = dataSource.getConnection();
              PreparedStatement statement = connection.prepareStatement(
        """
        UPDATE lanvivio.bg_job_attempt
           SET status_message = ?,
               progress_current = ?,
               progress_total = ?,
               progress_unit = ?,
               progress_updated_at = now()
         WHERE id = ?
        """)) {

            // A null message is written as SQL NULL, replacing any earlier message.
            statement.setString(1, statusMessage);
            statement.setLong(2, progressCurrent);
            if (progressTotal != null) {
              statement.setLong(3, progressTotal);
            } else {
              statement.setNull(3, java.sql.Types.BIGINT);
            }
            // Stores the unit name, such as ITEMS, or the CUSTOM label itself, which
            // ProgressMetric.fromString turns back into a metric on read.
            statement.setString(4, progressMetric.displayName());
            statement.setLong(5, attemptId);

            statement.executeUpdate();
            return ServiceError.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to update progress for attempt {}", attemptId);
            meterRegistry.counter("lanvivio.bgjob.progress.errors").increment();
            return ServiceError.internal("Failed to update progress", e);
          }
        });
  }

  /** Marks the current attempt as failed and re-schedules or permanently fails the job. */
  public ServiceError failAttempt(
      long jobId,
      long attemptId,
      @Nullable String workerId,
      @Nullable UUID lockToken,
      @Nullable Duration retryDelay,
      String errorMessage,
      @Nullable String errorStacktrace,
      boolean permanent) {

    if (workerId == null || workerId.isBlank()) {
      return ServiceError.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return ServiceError.invalidArgument("lockToken must be provided");
    }
    // A permanent failure ignores retryDelay entirely; otherwise a delay is required, and zero is
    // allowed, meaning the job is due again at once.
    Duration effectiveDelay = permanent ? Duration.ZERO : retryDelay;
    if (!permanent && (effectiveDelay == null || effectiveDelay.isNegative())) {
      return ServiceError.invalidArgument("retryDelay must be non-negative");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              // The attempt is closed first but in the same transaction, so if the lease check
              // below fails, this update is rolled back as well.
              try (PreparedStatement attemptUpdate = connection.prepareStatement(
                  """
                  UPDATE lanvivio.bg_job_attempt
                     SET ok = FALSE,
                         error_message = ?,
                         error_stacktrace = ?,
                         finished_at = now()
                   WHERE id = ?
                  """)) {
                attemptUpdate.setString(1, errorMessage);
                attemptUpdate.setString(2, errorStacktrace);
                attemptUpdate.setLong(3, attemptId);
                attemptUpdate.executeUpdate();
              }

              // The permanent branch fails the job outright. The retry branch decides in SQL,
              // using the attempts count that dequeue already incremented: with max_attempts 3, a
              // failure on the third claim sees 3 >= 3 and ends failed with perma_fail set, while
              // a failure on the first claim returns to pending with run_at = now() + delay. Both
              // branches clear every lease field and return the resulting status.
              String sql = permanent
                  ? """
                    UPDATE lanvivio.bg_job
                       SET status='failed',
                           perma_fail=TRUE,
                           last_error=?,
                           locked_by=NULL,
                           locked_at=NULL,
                           lock_token=NULL,
                           heartbeat_at=NULL,
                           lease_until=NULL,
                           updated_at=now()
                     WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                 RETURNING status
                    """
                  : """
                    UPDATE lanvivio.bg_job
                       SET status=CASE
                                      WHEN attempts >= max_attempts
                                        THEN 'failed'
                                      ELSE 'pending'
                                    END,
                           perma_fail=CASE
                                        WHEN attempts >= max_attempts
                                          THEN TRUE
                                        ELSE perma_fail
                                      END,
                           run_at=CASE
                                    WHEN attempts >= max_attempts
                                      THEN run_at
                                    ELSE now() + (? * INTERVAL '1 millisecond')
                                  END,
                           last_error=?,
                           locked_by=NULL,
                           locked_at=NULL,
                           lock_token=NULL,
                           heartbeat_at=NULL,
                           lease_until=NULL,
                           updated_at=now()
                     WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                 RETURNING status
                    """;

              String status = null;
              try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Placeholder positions shift with the branch: for a retry, position 1 is the
                // delay and positions 2 to 5 are message, job id, worker and token; for a
                // permanent failure those four take positions 1 to 4.
                int idx = 1;
                if (!permanent) {
                  statement.setLong(idx++, effectiveDelay.toMillis());
                }
                statement.setString(idx++, errorMessage);
                statement.setLong(idx++, jobId);
                statement.setString(idx++, workerId.trim());
                statement.setObject(idx, lockToken);
                try (ResultSet result = statement.executeQuery()) {
                  if (result.next()) {
                    status = result.getString("status");
                  }
                }
              }

              // No returned row means the job is no longer running under this worker and token;
              // the rollback also discards the attempt update above.
              if (status == null) {
                connection.rollback();
                // Lease conflicts are counted apart from SQL errors, so the two can be told apart
                // in metrics.
                meterRegistry.counter("lanvivio.bgjob.fail.cas_conflict").increment();
                return ServiceError.failedPrecondition("Job lease no longer owned");
              }

              // A terminal failure from either branch is passed on to the referenced memories in
              // the same transaction, so the job state and the memory status commit together.
              if ("failed".equalsIgnoreCase(status)) {
                markMemoriesFailed(connection, jobId);
              }

              connection.commit();
              return ServiceError.ok();
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to mark job {} attempt {} as failed", jobId, attemptId);
            meterRegistry.counter("lanvivio.bgjob.fail.errors").increment();
            return ServiceError.internal("Failed to fail job attempt", e);
          }
        });
  }

  /** Marks an attempt as succeeded and transitions the job terminal state. */
  public ServiceError markSucceeded(
      long jobId, long attemptId, @Nullable String workerId, @Nullable UUID lockToken) {
    if (workerId == null || workerId.isBlank()) {
      return ServiceError.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return ServiceError.invalidArgument("lockToken must be provided");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              // The attempt is marked ok before the lease check, within the same transaction.
              try (PreparedStatement attemptUpdate = connection.prepareStatement(
                  """
                  UPDATE lanvivio.bg_job_attempt
                     SET ok = TRUE,
                         finished_at = now()
                   WHERE id = ?
                  """)) {
                attemptUpdate.setLong(1, attemptId);
                attemptUpdate.executeUpdate();
              }

              int updated;
              try (PreparedStatement jobUpdate = connection.prepareStatement(
                  """
                  UPDATE lanvivio.bg_job
                     SET status='succeeded',
                         locked_by=NULL,
                         locked_at=NULL,
                         lock_token=NULL,
                         heartbeat_at=NULL,
                         lease_until=NULL,
                         updated_at=now()
                   WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
                  """)) {
                jobUpdate.setLong(1, jobId);
                jobUpdate.setString(2, workerId.trim());
                jobUpdate.setObject(3, lockToken);
                updated = jobUpdate.executeUpdate();
              }

              connection.commit();

              // Zero rows means the job was not running under this worker id and token; the caller
              // gets failedPrecondition and the conflict counter is bumped.
              if (updated == 0) {
                meterRegistry
                    .counter("lanvivio.bgjob.mark_succeeded.cas_conflict")
                    .increment();
                return ServiceError.failedPrecondition("Job lease no longer owned");
              }

              return ServiceError.ok();
            } catch (SQLException e) {
              connection.rollback();
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to mark background job {} succeeded", jobId);
            meterRegistry.counter("lanvivio.bgjob.mark_succeeded.errors").increment();
            return ServiceError.internal("Failed to mark job succeeded", e);
          }
        });
  }

  /**
   * Passes a terminal job failure on to memories: reads the job's memory-type references, then
   * sets all of those memories to the failed processing status in one UPDATE. It runs on the
   * caller's connection inside its transaction, so an exception here reaches failAttempt and rolls
   * back the job update too.
   */
  private void markMemoriesFailed(Connection connection, long jobId) throws SQLException {
    List<UUID> resourceUuids = new ArrayList<>();
    try (PreparedStatement referenceQuery =
        connection.prepareStatement(
            "SELECT resource_uuid FROM lanvivio.bg_job_reference"
                + " WHERE job_id = ? AND resource_type = ?")) {
      referenceQuery.setLong(1, jobId);
      referenceQuery.setString(2, MEMORY_RESOURCE_TYPE);
      try (ResultSet resultSet = referenceQuery.executeQuery()) {
        while (resultSet.next()) {
          // Null UUIDs are skipped; the cast relies on the PostgreSQL driver returning uuid
          // columns as java.util.UUID.
          UUID resourceUuid = (UUID) resultSet.getObject("resource_uuid");
          if (resourceUuid != null) {
            Logger.debug("Marking memory {} as failed due to job {}", resourceUuid, jobId);
            resourceUuids.add(resourceUuid);
          }
        }
      }
    }

    // A job with no memory references needs no update and creates no array.
    if (resourceUuids.isEmpty()) {
      return;
    }

    Array idsArray = null;
    try {
      idsArray =
          connection.createArrayOf(
              "uuid", resourceUuids.toArray(new UUID[0]));
      try (PreparedStatement statement =
          connection.prepareStatement(
              "UPDATE lanvivio.memory"
                  + " SET processing_status = ?, updated_at = now()"
                  + " WHERE memory_id = ANY (?)")) {
        // Bound with Types.OTHER so the driver sends the value without a varchar type and the
        // server converts it to the column's own type.
        statement.setObject(1, FAILED_PROCESSING_STATUS, java.sql.Types.OTHER);
        statement.setArray(2, idsArray);
        int updated = statement.executeUpdate();
        // Fewer updated rows than references, for example 3 references but only 2 memory rows, is
        // logged as a warning, not treated as an error.
        if (updated < resourceUuids.size()) {
          Logger.warn(
              "Updated {} of {} memories for failed job {}",
              updated,
              resourceUuids.size(),
              jobId);
        }
      }
    } finally {
      // The array is freed whether or not the update succeeded; a failure to free it is only
      // logged, so it cannot replace the update's own result or exception.
      if (idsArray != null) {
        try {
          idsArray.free();
        } catch (SQLException ignored) {
          Logger.warn("Failed to release SQL array while marking job {} as failed", jobId);
        }
      }
    }
  }

  /**
   * Compared exactly, without trimming, against bg_job_reference.resource_type; JobReference
   * stores types trimmed.
   */
  private static final String MEMORY_RESOURCE_TYPE = "memory";
  /**
   * The database spelling of the failed processing status, computed once when the class is
   * initialised.
   */
  private static final String FAILED_PROCESSING_STATUS =
      MemoryRecord.ProcessingStatus.FAILED.toDbName();

  /**
   * Sets the job to canceled, records lastError and clears the lease fields, provided the row
   * carries this worker id and lock token; otherwise it returns failedPrecondition.
   */
  public ServiceError cancel(
      long jobId,
      @Nullable String workerId,
      @Nullable UUID lockToken,
      String lastError) {

    if (workerId == null || workerId.isBlank()) {
      return ServiceError.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return ServiceError.invalidArgument("lockToken must be provided");
    }

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection();
              PreparedStatement statement = connection.prepareStatement(
        """
        UPDATE lanvivio.bg_job
           SET status='canceled',
               last_error=?,
                       locked_by=NULL,
                       locked_at=NULL,
                       lock_token=NULL,
                       heartbeat_at=NULL,
                       lease_until=NULL,
                       updated_at=now()
                 WHERE id = ? AND locked_by = ? AND lock_token = ?
        """)) {

            statement.setString(1, lastError);
            statement.setLong(2, jobId);
            statement.setString(3, workerId.trim());
            statement.setObject(4, lockToken);

            int updated = statement.executeUpdate();
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.cancel.cas_conflict").increment();
              return ServiceError.failedPrecondition("Job lease no longer owned");
            }
            return ServiceError.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to cancel job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.cancel.errors").increment();
            return ServiceError.internal("Failed to cancel job", e);
          }
        });
  }

  /** Releases a leased job back to pending state. */
  public ServiceError release(
      long jobId,
      @Nullable String workerId,
      @Nullable UUID lockToken,
      @Nullable Duration retryDelay) {
    if (workerId == null || workerId.isBlank()) {
      return ServiceError.invalidArgument("workerId must be provided");
    }
    if (lockToken == null) {
      return ServiceError.invalidArgument("lockToken must be provided");
    }

    // A null delay makes the job due immediately; a 2-second delay gives run_at = now() + 2000 ms.
    Duration delay = retryDelay == null ? Duration.ZERO : retryDelay;

    return writeTimer.record(
        () -> {
          // Returns the job to pending without touching attempts, so the claim that dequeue
          // counted stays counted against max_attempts.
          try (Connection connection = dataSource.getConnection();
              PreparedStatement statement = connection.prepareStatement(
        """
        UPDATE lanvivio.bg_job
           SET status='pending',
               run_at=now() + (? * INTERVAL '1 millisecond'),
               locked_by=NULL,
               locked_at=NULL,
               lock_token=NULL,
               heartbeat_at=NULL,
               lease_until=NULL,
               updated_at=now()
         WHERE id=? AND status='running' AND locked_by=? AND lock_token=?
        """)) {

            statement.setLong(1, delay.toMillis());
            statement.setLong(2, jobId);
            statement.setString(3, workerId.trim());
            statement.setObject(4, lockToken);

            int updated = statement.executeUpdate();
            if (updated == 0) {
              meterRegistry.counter("lanvivio.bgjob.release.cas_conflict").increment();
              return ServiceError.failedPrecondition("Job lease no longer owned");
            }
            return ServiceError.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to release job {}", jobId);
            meterRegistry.counter("lanvivio.bgjob.release.errors").increment();
            return ServiceError.internal("Failed to release job", e);
          }
        });
  }

  /** Requeues jobs whose leases have expired. */
  public ServiceError reclaimExpiredLeases(@Nullable Duration staleThreshold) {

    if (staleThreshold == null || staleThreshold.isNegative() || staleThreshold.isZero()) {
      return ServiceError.invalidArgument("staleThreshold must be positive");
    }

    return writeTimer.record(
        () -> {
          // Returns to pending every running job whose lease ended more than staleThreshold ago:
          // with a 30-second threshold, a lease that ended at 10:00:00 is reclaimed from 10:00:30
          // on. run_at is reset to now so the job is due at once, and last_error records the
          // reason. Because lock_token becomes NULL, a worker still holding the old token gets
          // failedPrecondition from its next lease-checked call.
          try (Connection connection = dataSource.getConnection();
              PreparedStatement statement = connection.prepareStatement(
        """
        UPDATE lanvivio.bg_job
           SET status='pending',
               run_at=now(),
               locked_by=NULL,
               locked_at=NULL,
               lock_token=NULL,
               heartbeat_at=NULL,
               lease_until=NULL,
               updated_at=now(),
               last_error='lease expired'
         WHERE status='running'
           AND lease_until IS NOT NULL
           AND lease_until < now() - (? * INTERVAL '1 millisecond')
        """)) {

            statement.setLong(1, staleThreshold.toMillis());
            int updated = statement.executeUpdate();
            // The counter grows by the number of rows reclaimed, which may be zero; success is
            // returned whatever the count.
            meterRegistry.counter("lanvivio.bgjob.reclaim.count").increment(updated);
            return ServiceError.ok();
          } catch (SQLException e) {
            Logger.error(e, "Failed to reclaim expired leases");
            meterRegistry.counter("lanvivio.bgjob.reclaim.errors").increment();
            return ServiceError.internal("Failed to reclaim leases", e);
          }
        });
  }

  /** Retrieves job metadata by identifier. */
  public Result2<JobRecord> getJob(long jobId) {
    // A plain read outside both timers; an unknown id becomes notFound rather than an empty
    // result.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(
            """
        SELECT id, job_type, payload, status, priority, attempts, max_attempts,
       run_at, expires_at, lease_until, heartbeat_at, perma_fail,
       locked_by, last_error
  FROM lanvivio.bg_job
 WHERE id = ?
            """)) {

      statement.setLong(1, jobId);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          return Result2.error(ServiceError.notFound("Job not found"));
        }
        return Result2.ok(mapJob(resultSet));
      }
    } catch (SQLException e) {
      Logger.error(e, "Failed to load job {}", jobId);
      return Result2.error(ServiceError.internal("Failed to load job", e));
    }
  }

  /** Lists attempt records for a job ordered by newest attempt first. */
  public Result2<List<JobAttemptRecord>> listAttempts(long jobId) {
    // Newest attempt first by started_at; an unknown job id yields an empty list, not notFound.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                """
                  SELECT id,
                   job_id,
                   worker_id,
                   status_message,
                   progress_current,
                   progress_total,
                   progress_unit,
                   ok,
                   started_at,
                   finished_at,
                   error_message,
                   error_stacktrace
              FROM lanvivio.bg_job_attempt
             WHERE job_id = ?
          ORDER BY started_at DESC
                """)) {
      statement.setLong(1, jobId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<JobAttemptRecord> attempts = new ArrayList<>();
        while (resultSet.next()) {
          attempts.add(mapAttempt(resultSet));
        }
        return Result2.ok(attempts);
      }
    } catch (SQLException e) {
      Logger.error(e, "Failed to list attempts for job {}", jobId);
      return Result2.error(ServiceError.internal("Failed to list attempts", e));
    }
  }

  /** Lists jobs associated with a given resource instance via job references. */
  public Result2<List<JobRecord>> listJobsForResource(
      @Nullable String resourceType, @Nullable UUID resourceUuid) {

    if (resourceType == null || resourceType.isBlank()) {
      return Result2.error(ServiceError.invalidArgument("resourceType must be provided"));
    }
    if (resourceUuid == null) {
      return Result2.error(ServiceError.invalidArgument("resourceUuid must be provided"));
    }

    // Joins through bg_job_reference, so only jobs enqueued with a matching reference are found;
    // the type is trimmed to match how JobReference stores it, and the newest jobs by created_at
    // come first.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                """
                  SELECT j.id,
                   j.job_type,
                   j.payload,
                   j.status,
                   j.priority,
                   j.attempts,
                   j.max_attempts,
                   j.run_at,
                   j.expires_at,
                   j.lease_until,
                   j.heartbeat_at,
                   j.perma_fail,
                   j.locked_by,
                   j.last_error
              FROM lanvivio.bg_job j
              JOIN lanvivio.bg_job_reference r ON r.job_id = j.id
             WHERE r.resource_type = ?
               AND r.resource_uuid = ?
          ORDER BY j.created_at DESC
                """)) {

      statement.setString(1, resourceType.trim());
      statement.setObject(2, resourceUuid);
      List<JobRecord> jobs = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          jobs.add(mapJob(resultSet));
        }
      }
      return Result2.ok(jobs);
    } catch (SQLException e) {
      Logger.error(e, "Failed to list jobs for resource {} {}", resourceType, resourceUuid);
      return Result2.error(ServiceError.internal("Failed to list jobs for resource", e));
    }
  }

  /** Loads the latest job and its attempts for each resource, using a new connection. */
  public Result2<Map<UUID, JobHistory>> getProcessingHistory(
      String resourceType, @Nullable Collection<@Nullable UUID> resourceUuids) {

    // Invalid input is rejected before a connection is borrowed, and a null or empty collection
    // returns an empty map without one.
    Objects.requireNonNull(resourceType, "resourceType");
    if (resourceUuids == null || resourceUuids.isEmpty()) {
      return Result2.ok(Map.of());
    }

    String trimmedType = resourceType.trim();
    if (trimmedType.isEmpty()) {
      return Result2.error(ServiceError.invalidArgument("resourceType must be non-blank"));
    }

    List<UUID> ids = new ArrayList<>(resourceUuids.size());
    for (UUID uuid : resourceUuids) {
      if (uuid == null) {
        return Result2.error(
            ServiceError.invalidArgument("resourceUuids must not contain null values"));
      }
      ids.add(uuid);
    }

    // The connection is closed once loadProcessingHistory returns; SQL errors inside it already
    // come back as error results, so this catch sees only failures to get or close the connection.
    try (Connection connection = dataSource.getConnection()) {
      return loadProcessingHistory(connection, trimmedType, ids);
    } catch (SQLException e) {
      Logger.error(e, "Failed to load processing history for resource type {} ({} ids)", trimmedType, ids.size());
      return Result2.error(ServiceError.internal("Failed to load processing history", e));
    }
  }

  /** Loads the latest job and its attempts for each resource on the given connection. */
  public Result2<Map<UUID, JobHistory>> loadProcessingHistory(
      Connection connection,
      String resourceType,
      @Nullable Collection<@Nullable UUID> resourceUuids) {

    // Works on a connection owned by the caller and neither closes nor commits it, so it can run
    // inside the caller's transaction; errors are returned without logging.
    Objects.requireNonNull(connection, "connection");
    Objects.requireNonNull(resourceType, "resourceType");
    if (resourceUuids == null || resourceUuids.isEmpty()) {
      return Result2.ok(Map.of());
    }

    String trimmedType = resourceType.trim();
    if (trimmedType.isEmpty()) {
      return Result2.error(ServiceError.invalidArgument("resourceType must be non-blank"));
    }

    List<UUID> ids = new ArrayList<>(resourceUuids.size());
    for (UUID uuid : resourceUuids) {
      if (uuid == null) {
        return Result2.error(
            ServiceError.invalidArgument("resourceUuids must not contain null values"));
      }
      ids.add(uuid);
    }

  // DISTINCT ON keeps the first row per resource under the ORDER BY, which is the most recently
  // updated job, with ties going to the higher job id. A resource with no referencing job returns
  // no row and is left out of the result map.
  String jobSql = """
    SELECT DISTINCT ON (ref.resource_uuid)
       ref.resource_uuid,
       job.id,
       job.job_type,
       job.status,
       job.attempts,
       job.max_attempts,
       job.run_at,
       job.lease_until,
       job.locked_by,
       job.last_error,
       job.updated_at
  FROM lanvivio.bg_job_reference ref
  JOIN lanvivio.bg_job job ON job.id = ref.job_id
 WHERE ref.resource_type = ?
   AND ref.resource_uuid = ANY (?)
 ORDER BY ref.resource_uuid, job.updated_at DESC, job.id DESC
""";

  // summaries holds one summary per resource in query order, while idsByJob and jobIds let several
  // resources share one job so that its attempts are fetched only once.
  Map<UUID, JobSummary> summaries = new LinkedHashMap<>();
    Map<Long, List<UUID>> idsByJob = new LinkedHashMap<>();
    List<Long> jobIds = new ArrayList<>();

    Array uuidArray = null;
    try (PreparedStatement statement = connection.prepareStatement(jobSql)) {
      // ids.toArray() gives an Object[] of UUIDs, which the driver sends as a uuid[].
      uuidArray = connection.createArrayOf("uuid", ids.toArray());
      statement.setString(1, trimmedType);
      statement.setArray(2, uuidArray);
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          UUID resourceUuid = (UUID) resultSet.getObject("resource_uuid");
          long jobId = resultSet.getLong("id");
          // parseStatus turns a null or unrecognised status into UNKNOWN instead of failing the
          // load.
          JobSummary summary =
              new JobSummary(
                  jobId,
            Objects.requireNonNull(resultSet.getString("job_type"), "job_type"),
            parseStatus(resultSet.getString("status")),
                  resultSet.getInt("attempts"),
                  resultSet.getInt("max_attempts"),
                  Objects.requireNonNull(
                          resultSet.getObject("run_at", OffsetDateTime.class), "run_at")
                      .toInstant(),
                  toInstantOrNull(resultSet.getObject("lease_until", OffsetDateTime.class)),
                  resultSet.getString("locked_by"),
                  resultSet.getString("last_error"),
                  Objects.requireNonNull(
                          resultSet.getObject("updated_at", OffsetDateTime.class), "updated_at")
                      .toInstant());
          // DISTINCT ON yields one row per resource, so this put never overwrites an earlier
          // summary.
          summaries.put(resourceUuid, summary);
          List<UUID> associated = idsByJob.get(jobId);
          // First sighting of this job: it goes into jobIds once, even when, say, three resources
          // all point at it.
          if (associated == null) {
            associated = new ArrayList<>();
            idsByJob.put(jobId, associated);
            jobIds.add(jobId);
          }
          associated.add(resourceUuid);
        }
      }
    } catch (SQLException e) {
      return Result2.error(ServiceError.internal("Failed to load job summaries", e));
    } finally {
      if (uuidArray != null) {
        try {
          uuidArray.free();
        } catch (SQLException ignored) {
        }
      }
    }

    // No resource had a job, so the attempt query is skipped.
    if (jobIds.isEmpty()) {
      return Result2.ok(Map.of());
    }

    Map<UUID, List<JobAttempt>> attemptsByResource = new HashMap<>();

    Array jobIdsArray = null;
  // Fetches the attempts of all chosen jobs in one query, grouped by job and newest first within
  // each; ties on started_at go to the higher attempt id.
  String attemptSql = """
    SELECT id,
       job_id,
       worker_id,
       status_message,
       progress_current,
       progress_total,
       progress_unit,
       ok,
       started_at,
       finished_at,
       progress_updated_at,
       error_message,
       error_stacktrace
  FROM lanvivio.bg_job_attempt
 WHERE job_id = ANY (?)
 ORDER BY job_id, started_at DESC, id DESC
""";
    try (PreparedStatement statement = connection.prepareStatement(attemptSql)) {
      // Job ids are sent as a PostgreSQL bigint[] built from the list without duplicates.
      jobIdsArray = connection.createArrayOf("bigint", jobIds.toArray());
      statement.setArray(1, jobIdsArray);
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          long jobId = resultSet.getLong("job_id");
          // Skips any row whose job was not collected by the first query.
          List<UUID> associated = idsByJob.get(jobId);
          if (associated == null) {
            continue;
          }
          JobAttempt attempt =
              new JobAttempt(
                  resultSet.getLong("id"),
                  jobId,
                  Objects.requireNonNull(
                          resultSet.getObject("started_at", OffsetDateTime.class), "started_at")
                      .toInstant(),
                  toInstantOrNull(resultSet.getObject("finished_at", OffsetDateTime.class)),
                  resultSet.getObject("ok", Boolean.class),
                  resultSet.getString("worker_id"),
                  resultSet.getString("status_message"),
                  resultSet.getLong("progress_current"),
                  (Long) resultSet.getObject("progress_total"),
                  ProgressMetric.fromString(resultSet.getString("progress_unit")),
                  toInstantOrNull(resultSet.getObject("progress_updated_at", OffsetDateTime.class)),
                  resultSet.getString("error_message"),
                  resultSet.getString("error_stacktrace"));
          // The same JobAttempt instance is appended for every resource sharing the job, and each
          // resource's list keeps the query's newest-first order.
          for (UUID resourceUuid : associated) {
            attemptsByResource
                .computeIfAbsent(resourceUuid, unused -> new ArrayList<>())
                .add(attempt);
          }
        }
      }
    } catch (SQLException e) {
      return Result2.error(ServiceError.internal("Failed to load job attempts", e));
    } finally {
      if (jobIdsArray != null) {
        try {
          jobIdsArray.free();
        } catch (SQLException ignored) {
        }
      }
    }

    // Iterates summaries, so the result follows the first query's order by resource UUID.
    Map<UUID, JobHistory> history = new LinkedHashMap<>();
    for (Map.Entry<UUID, JobSummary> entry : summaries.entrySet()) {
      // Each resource with a summary gets an unmodifiable copy of its attempts, or an empty list
      // when its job has none yet.
      List<JobAttempt> attempts =
          attemptsByResource.containsKey(entry.getKey())
              ? List.copyOf(attemptsByResource.get(entry.getKey()))
              : List.of();
      history.put(entry.getKey(), new JobHistory(entry.getValue(), attempts));
    }

    return Result2.ok(history);
  }

  /** Purges terminal jobs with the specified statuses last updated before the supplied timestamp. */
  public Result2<PurgeResult> purge(
      Instant olderThan, @Nullable Collection<@Nullable JobStatus> statuses, boolean dryRun, int limit) {
    Objects.requireNonNull(olderThan, "olderThan");

    EnumSet<JobStatus> targetStatuses;
    // With no statuses given, all three terminal states are purged; an explicit list may name only
    // terminal states.
    if (statuses == null || statuses.isEmpty()) {
      targetStatuses = EnumSet.of(JobStatus.SUCCEEDED, JobStatus.FAILED, JobStatus.CANCELED);
    } else {
      targetStatuses = EnumSet.noneOf(JobStatus.class);
      for (JobStatus status : statuses) {
        if (status == null) {
          return Result2.error(
              ServiceError.invalidArgument("statuses cannot contain null values"));
        }
        // PENDING or RUNNING fails the whole call with failedPrecondition, and UNKNOWN falls to
        // the default branch and is rejected as invalid, so toDbName never receives UNKNOWN from
        // here.
        switch (status) {
          case SUCCEEDED, FAILED, CANCELED -> targetStatuses.add(status);
          case PENDING, RUNNING ->
              { return Result2.error(
                  ServiceError.failedPrecondition("Cannot purge non-terminal status: " + status.name())); }
          default -> { return Result2.error(
              ServiceError.invalidArgument("Unsupported job status: " + status.name())); }
        }
      }
    }

    // Zero means no limit; a positive value caps how many of the oldest matching jobs this call
    // takes.
    if (limit < 0) {
      return Result2.error(ServiceError.invalidArgument("limit must be non-negative"));
    }

    // EnumSet iterates in declaration order, so the default set yields succeeded, failed,
    // canceled.
    List<String> statusNames =
        targetStatuses.stream().map(JobQueueStore::toDbName).toList();
    // The cutoff is bound as a UTC OffsetDateTime, so the timestamptz comparison does not depend
    // on the JVM's time zone.
    OffsetDateTime cutoffOffset = OffsetDateTime.ofInstant(olderThan, ZoneOffset.UTC);

    return writeTimer.record(
        () -> {
          try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
              // The job ids are fixed first, oldest updated_at first, and the counts and the
              // delete below all use this same list.
              List<Long> jobIds =
                  selectJobIdsToPurge(connection, statusNames, cutoffOffset, limit);
              // Nothing matched: commits the empty transaction and reports zeros.
              if (jobIds.isEmpty()) {
                connection.commit();
                return Result2.ok(new PurgeResult(0, 0, 0));
              }

              // Converted once to a boxed array because createArrayOf takes an Object[].
              Long[] jobIdArray = jobIds.toArray(Long[]::new);
              // Attempt and reference rows tied to the selected jobs are counted before the
              // delete; only bg_job rows are deleted by this code.
              long attemptsAffected =
                  countByJobIds(
                      connection,
                      "SELECT count(*) FROM lanvivio.bg_job_attempt WHERE job_id = ANY (?)",
                      jobIdArray);
              long referencesAffected =
                  countByJobIds(
                      connection,
                      "SELECT count(*) FROM lanvivio.bg_job_reference WHERE job_id = ANY (?)",
                      jobIdArray);

              // A dry run reports the number of selected jobs and the two counts, then rolls back,
              // having run only SELECT statements.
              if (dryRun) {
                connection.rollback();
                return Result2.ok(
                    new PurgeResult(jobIds.size(), attemptsAffected, referencesAffected));
              }

              // jobsDeleted comes from the DELETE's row count, not from jobIds.size().
              long jobsDeleted = deleteJobs(connection, jobIdArray);
              connection.commit();

              // Counters move only after a real commit; dry runs and empty selections leave them
              // unchanged.
              meterRegistry.counter("lanvivio.bgjob.purge.jobs").increment(jobsDeleted);
              meterRegistry
                  .counter("lanvivio.bgjob.purge.attempts")
                  .increment(attemptsAffected);
              meterRegistry
                  .counter("lanvivio.bgjob.purge.references")
                  .increment(referencesAffected);

              Logger.info(
                  "Purged {} jobs (attempts={}, references={}, cutoff={}, statuses={}, limit={}, dryRun={})",
                  jobsDeleted,
                  attemptsAffected,
                  referencesAffected,
                  cutoffOffset,
                  targetStatuses,
                  limit,
                  dryRun);

              return Result2.ok(new PurgeResult(jobsDeleted, attemptsAffected, referencesAffected));
            } catch (SQLException e) {
              try {
                connection.rollback();
              } catch (SQLException rollbackError) {
                Logger.error(rollbackError, "Failed to rollback background job purge");
              }
              throw e;
            } finally {
              connection.setAutoCommit(true);
            }
          } catch (SQLException e) {
            Logger.error(e, "Failed to purge background jobs");
            meterRegistry.counter("lanvivio.bgjob.purge.errors").increment();
            return Result2.error(
                ServiceError.internal("Failed to purge background jobs", e));
          }
        });
  }

  /**
   * Builds one placeholder per status: three statuses and limit 100 give "... IN (?,?,?) AND
   * updated_at < ? ORDER BY updated_at ASC LIMIT ?", then binds the statuses, the cutoff and the
   * limit in that order. From purge the list is never empty, since each accepted status is added
   * and any other status makes purge return early.
   */
  private List<Long> selectJobIdsToPurge(
      Connection connection, List<String> statusNames, OffsetDateTime cutoffOffset, int limit)
      throws SQLException {
    StringBuilder sql =
        new StringBuilder(
            "SELECT id FROM lanvivio.bg_job WHERE status IN (");
    for (int i = 0; i < statusNames.size(); i++) {
      if (i > 0) {
        sql.append(',');
      }
      sql.append('?');
    }
    sql.append(") AND updated_at < ? ORDER BY updated_at ASC");
    // LIMIT is appended and bound only for a positive limit, so 0 selects every match.
    if (limit > 0) {
      sql.append(" LIMIT ?");
    }

    try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
      int paramIndex = 1;
      for (String statusName : statusNames) {
        statement.setString(paramIndex++, statusName);
      }
      statement.setObject(paramIndex++, cutoffOffset);
      if (limit > 0) {
        statement.setInt(paramIndex, limit);
      }

      List<Long> jobIds = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          jobIds.add(resultSet.getLong("id"));
        }
      }
      return jobIds;
    }
  }

  /**
   * Runs a count query whose single placeholder is the ids bound as bigint[]; an empty array
   * returns 0 without a query, and a missing result row also reads as 0.
   */
  private long countByJobIds(Connection connection, String sql, Long[] jobIds)
      throws SQLException {
    if (jobIds.length == 0) {
      return 0;
    }
    Array array = connection.createArrayOf("bigint", jobIds);
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setArray(1, array);
      try (ResultSet resultSet = statement.executeQuery()) {
        return resultSet.next() ? resultSet.getLong(1) : 0;
      }
    } finally {
      // Freeing the array is best effort; an error here is swallowed so it cannot replace the
      // query's result or exception.
      try {
        array.free();
      } catch (SQLException ignored) {
      }
    }
  }

  /**
   * Deletes the given bg_job rows in one statement and returns how many were removed; an empty
   * array deletes nothing and sends no SQL.
   */
  private long deleteJobs(Connection connection, Long[] jobIds) throws SQLException {
    if (jobIds.length == 0) {
      return 0;
    }
    Array array = connection.createArrayOf("bigint", jobIds);
    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM lanvivio.bg_job WHERE id = ANY (?)")) {
      statement.setArray(1, array);
      return statement.executeUpdate();
    } finally {
      try {
        array.free();
      } catch (SQLException ignored) {
      }
    }
  }

  /**
   * Adds one bg_job_reference row per reference as a single JDBC batch inside the caller's
   * transaction; the list is already free of duplicates and trimmed by EnqueueRequest and
   * JobReference, and an empty list issues no SQL.
   */
  private void insertReferences(Connection connection, long jobId, List<JobReference> references)
      throws SQLException {
    if (references.isEmpty()) {
      return;
    }

    String sql =
        """
        INSERT INTO lanvivio.bg_job_reference (
            job_id,
            resource_type,
            resource_uuid
        )
        VALUES (?, ?, ?)
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (JobReference reference : references) {
        // The job id is rebound for every row because addBatch captures the full current parameter
        // set.
        statement.setLong(1, jobId);
        statement.setString(2, reference.resourceType());
        statement.setObject(3, reference.resourceUuid());
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  /**
   * Opens the attempt row for a claim with status message 'started'; started_at is read back from
   * the inserted row rather than taken from the JVM clock.
   */
  private StartedAttempt insertAttempt(Connection connection, long jobId, String workerId)
      throws SQLException {
    String sql =
        """
        INSERT INTO lanvivio.bg_job_attempt (
            job_id,
            worker_id,
            status_message,
            progress_updated_at
        )
        VALUES (?, ?, 'started', now())
        RETURNING id, started_at
        """;

    // Measures only this insert and records it on writeTimer in the finally block, even when the
    // insert throws.
    long dbStart = System.nanoTime();
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setLong(1, jobId);
      statement.setString(2, workerId);

      try (ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          OffsetDateTime startedAt =
              Objects.requireNonNull(
                  resultSet.getObject("started_at", OffsetDateTime.class), "started_at");
          return new StartedAttempt(
              resultSet.getLong("id"), jobId, workerId, startedAt.toInstant());
        }
      }
    } finally {
      writeTimer.record(System.nanoTime() - dbStart, TimeUnit.NANOSECONDS);
    }

    // Reached when RETURNING gives no row; throwing makes dequeue roll back the claim.
    throw new SQLException("Failed to insert job attempt for job " + jobId);
  }

  /**
   * Combines the UPDATE ... RETURNING row with the call's trimmed worker id and lease length;
   * run_at must be present, while expires_at may be NULL.
   */
  private ClaimedJob mapClaimedJob(ResultSet resultSet, String workerId, Duration leasePeriod)
      throws SQLException {
    OffsetDateTime runAt =
        Objects.requireNonNull(resultSet.getObject("run_at", OffsetDateTime.class), "run_at");
    return new ClaimedJob(
        resultSet.getLong("id"),
        resultSet.getString("job_type"),
        resultSet.getString("payload"),
        resultSet.getObject("lock_token", UUID.class),
        workerId,
        leasePeriod,
        resultSet.getInt("attempts"),
        resultSet.getInt("max_attempts"),
        resultSet.getInt("priority"),
        runAt.toInstant(),
        toInstantOrNull(resultSet.getObject("expires_at", OffsetDateTime.class)));
  }

  /**
   * Shared by getJob and listJobsForResource, whose SELECT lists expose the same column names;
   * status is passed through as the raw database string, not parsed into JobStatus.
   */
  private JobRecord mapJob(ResultSet resultSet) throws SQLException {
    OffsetDateTime runAt =
        Objects.requireNonNull(resultSet.getObject("run_at", OffsetDateTime.class), "run_at");
    return new JobRecord(
        resultSet.getLong("id"),
        resultSet.getString("job_type"),
        resultSet.getString("payload"),
        resultSet.getString("status"),
        resultSet.getInt("priority"),
        resultSet.getInt("attempts"),
        resultSet.getInt("max_attempts"),
        runAt.toInstant(),
        toInstantOrNull(resultSet.getObject("expires_at", OffsetDateTime.class)),
        toInstantOrNull(resultSet.getObject("lease_until", OffsetDateTime.class)),
        toInstantOrNull(resultSet.getObject("heartbeat_at", OffsetDateTime.class)),
        resultSet.getBoolean("perma_fail"),
        resultSet.getString("locked_by"),
        resultSet.getString("last_error"));
  }

  /**
   * Nullable numeric and boolean columns are checked with getObject first, because getLong and
   * getBoolean return 0 and false for SQL NULL, which would hide an unset total or an unfinished
   * attempt's ok flag.
   */
  private JobAttemptRecord mapAttempt(ResultSet resultSet) throws SQLException {
    OffsetDateTime startedAt =
        Objects.requireNonNull(
            resultSet.getObject("started_at", OffsetDateTime.class), "started_at");
    return new JobAttemptRecord(
        resultSet.getLong("id"),
        resultSet.getLong("job_id"),
        resultSet.getString("worker_id"),
        resultSet.getString("status_message"),
        resultSet.getLong("progress_current"),
        resultSet.getObject("progress_total") == null
            ? null
            : resultSet.getLong("progress_total"),
        ProgressMetric.fromString(resultSet.getString("progress_unit")),
        resultSet.getObject("ok") == null ? null : resultSet.getBoolean("ok"),
        startedAt.toInstant(),
        toInstantOrNull(resultSet.getObject("finished_at", OffsetDateTime.class)),
        resultSet.getString("error_message"),
        resultSet.getString("error_stacktrace"));
  }

  /**
   * Despite the annotation this never returns null, since a null input is replaced by the clock's
   * current instant.
   */
  private @Nullable OffsetDateTime toOffsetDateTimeOrNow(@Nullable Instant instant) {
    return toOffsetDateTime(instant == null ? clock.instant() : instant);
  }

  private @Nullable OffsetDateTime toOffsetDateTime(@Nullable Instant instant) {
    return instant == null ? null : OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
  }

  private @Nullable Instant toInstantOrNull(@Nullable OffsetDateTime value) {
    return value == null ? null : value.toInstant();
  }

  /**
   * Maps the five storable states to their database strings, the reverse of parseStatus; UNKNOWN
   * exists only for reading unexpected values and throws here.
   */
  private static String toDbName(JobStatus status) {
    return switch (status) {
      case PENDING -> "pending";
      case RUNNING -> "running";
      case SUCCEEDED -> "succeeded";
      case FAILED -> "failed";
      case CANCELED -> "canceled";
      case UNKNOWN -> throw new IllegalArgumentException("UNKNOWN status cannot be persisted explicitly");
    };
  }

  /**
   * Matching is exact and case-sensitive, so "Failed" or any other unknown text becomes UNKNOWN.
   */
  private JobStatus parseStatus(@Nullable String value) {
    if (value == null) {
      return JobStatus.UNKNOWN;
    }
    return switch (value) {
      case "pending" -> JobStatus.PENDING;
      case "running" -> JobStatus.RUNNING;
      case "succeeded" -> JobStatus.SUCCEEDED;
      case "failed" -> JobStatus.FAILED;
      case "canceled" -> JobStatus.CANCELED;
      default -> JobStatus.UNKNOWN;
    };
  }

  /**
   * Tags the raw JSON text with the jsonb type name so the driver sends it as jsonb; the text is
   * not parsed on the Java side.
   */
  private PGobject toJsonb(String payloadJson) throws SQLException {
    PGobject pgObject = new PGobject();
    pgObject.setType("jsonb");
    pgObject.setValue(payloadJson);
    return pgObject;
  }

  /** Progress units supported by the background job tracker. */
  public enum ProgressUnit {
    ITEMS,
    BYTES,
    PERCENT,
    /**
     * The only unit that carries a label, as ProgressMetric enforces.
     */
    CUSTOM
  }

  /** Progress metadata describing how callers should interpret progress values. */
  public record ProgressMetric(ProgressUnit unit, @Nullable String label) {

    /**
     * CUSTOM needs a non-blank label, and the other units reject any non-blank label but accept a
     * null or blank one; for example (PERCENT, null) and (CUSTOM, "pages") are valid, while
     * (ITEMS, "rows") throws.
     */
    public ProgressMetric {
      Objects.requireNonNull(unit, "unit");
      if (unit == ProgressUnit.CUSTOM) {
        if (label == null || label.isBlank()) {
          throw new IllegalArgumentException("CUSTOM unit requires label");
        }
      } else if (label != null && !label.isBlank()) {
        throw new IllegalArgumentException("Label only allowed for CUSTOM unit");
      }
    }

    /**
     * This exact string is written to progress_unit, so it must stay the reverse of fromString.
     */
    public String displayName() {
      return unit == ProgressUnit.CUSTOM ? Objects.requireNonNull(label, "label") : unit.name();
    }

    /**
     * Null reads as ITEMS, a built-in name such as "BYTES" as that unit, and any other text as a
     * CUSTOM label, so "pages" and "bytes" come back as CUSTOM labels; a CUSTOM label spelled like
     * a built-in name, such as "PERCENT", reads back as the built-in unit.
     */
    public static ProgressMetric fromString(@Nullable String dbValue) {
      if (dbValue == null) {
        return new ProgressMetric(ProgressUnit.ITEMS, null);
      }
      try {
        return new ProgressMetric(ProgressUnit.valueOf(dbValue), null);
      } catch (IllegalArgumentException ignored) {
        // Not a recognized built-in unit - keep the raw string as a CUSTOM label.
        return new ProgressMetric(ProgressUnit.CUSTOM, dbValue);
      }
    }
  }

  /** Resource associated with a job for discovery purposes. */
  public record JobReference(String resourceType, UUID resourceUuid) {

    /**
     * The type is trimmed before the blank check and stored trimmed, so " memory " and "memory"
     * make equal references and match the same lookups.
     */
    public JobReference {
      Objects.requireNonNull(resourceType, "resourceType");
      resourceType = resourceType.trim();
      if (resourceType.isEmpty()) {
        throw new IllegalArgumentException("resourceType must be non-blank");
      }
      Objects.requireNonNull(resourceUuid, "resourceUuid");
    }
  }

  /** Supported job status values. */
  public enum JobStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    /**
     * The read-side value for a null or unrecognised status; toDbName refuses to store it.
     */
    UNKNOWN
  }

  /** Result of a purge operation. */
  public record PurgeResult(
      long deletedJobs, long deletedAttempts, long deletedReferences) {}

  /** Aggregated history returned to callers. */
  public record JobHistory(@Nullable JobSummary summary, List<JobAttempt> attempts) {}

  /** Summary information about the latest job associated with a resource. */
  public record JobSummary(
      long jobId,
      String jobType,
      JobStatus status,
      int attempts,
      int maxAttempts,
      Instant runAt,
      @Nullable Instant leaseUntil,
      @Nullable String lockedBy,
      @Nullable String lastError,
      Instant updatedAt) {}

  /** Individual attempt details for history reporting. */
  public record JobAttempt(
      long id,
      long jobId,
      Instant startedAt,
      @Nullable Instant finishedAt,
      @Nullable Boolean ok,
      String workerId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      ProgressMetric progressUnit,
      @Nullable Instant progressUpdatedAt,
      @Nullable String errorMessage,
      @Nullable String errorStacktrace) {}

  /** Stored job metadata. */
  public record JobRecord(
      long id,
      String jobType,
      String payloadJson,
      String status,
      int priority,
      int attempts,
      int maxAttempts,
      Instant runAt,
      @Nullable Instant expiresAt,
      @Nullable Instant leaseUntil,
      @Nullable Instant heartbeatAt,
      boolean permaFail,
      @Nullable String lockedBy,
      @Nullable String lastError) {}

  /** Attempt representation returned to callers. */
  public record JobAttemptRecord(
      long id,
      long jobId,
      String workerId,
      @Nullable String statusMessage,
      long progressCurrent,
      @Nullable Long progressTotal,
      ProgressMetric progressUnit,
      @Nullable Boolean ok,
      Instant startedAt,
      @Nullable Instant finishedAt,
      @Nullable String errorMessage,
      @Nullable String errorStacktrace) {}

  /** Request to enqueue a background job. */
  public record EnqueueRequest(
      String jobType,
      String payloadJson,
      @Nullable Instant runAt,
      @Nullable Instant expiresAt,
      int priority,
      int maxAttempts,
      List<JobReference> references) {

    /**
     * Written out in full so fields can be normalised before they are assigned: jobType is
     * trimmed, references are copied without duplicates in first-seen order, and a null list
     * becomes empty. It rejects a blank jobType, maxAttempts below 1, a priority outside
     * MIN_PRIORITY..MAX_PRIORITY inclusive, and a runAt after expiresAt when both are set, so
     * equal times are allowed.
     */
    public EnqueueRequest(
        String jobType,
        String payloadJson,
        @Nullable Instant runAt,
        @Nullable Instant expiresAt,
        int priority,
        int maxAttempts,
        List<JobReference> references) {
      Objects.requireNonNull(jobType, "jobType");
      jobType = jobType.trim();
      Objects.requireNonNull(payloadJson, "payloadJson");
      if (jobType.isBlank()) {
        throw new IllegalArgumentException("jobType must be non-blank");
      }
      // Compared with the attempts counter that dequeue increments, so a value of 1 allows a
      // single claim, and a failure of that claim ends the job as failed.
      if (maxAttempts <= 0) {
        throw new IllegalArgumentException("maxAttempts must be positive");
      }
      if (priority < MIN_PRIORITY || priority > MAX_PRIORITY) {
        throw new IllegalArgumentException("priority out of range");
      }
      if (runAt != null && expiresAt != null && runAt.isAfter(expiresAt)) {
        throw new IllegalArgumentException("runAt must be before expiresAt");
      }
      List<JobReference> copiedReferences;
      if (references == null) {
        copiedReferences = List.of();
      } else {
        // Records compare by value, so two references with the same trimmed type and UUID collapse
        // into one, and a null element throws.
        LinkedHashSet<JobReference> unique = new LinkedHashSet<>();
        for (JobReference reference : references) {
          if (reference == null) {
            throw new IllegalArgumentException("references cannot contain null values");
          }
          unique.add(reference);
        }
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
        // reach the request.
        copiedReferences = List.copyOf(unique);
      }
      this.jobType = jobType;
      this.payloadJson = payloadJson;
      this.runAt = runAt;
      this.expiresAt = expiresAt;
      this.priority = priority;
      this.maxAttempts = maxAttempts;
      this.references = copiedReferences;
    }
  }

  /** Container for a dequeued job and its newly created attempt. */
  public record DequeuedJob(ClaimedJob job, StartedAttempt attempt) {}

  /** Metadata about a freshly leased job returned to callers. */
  public record ClaimedJob(
      long id,
      String jobType,
      String payloadJson,
      UUID lockToken,
      String workerId,
      Duration leaseDuration,
      int attempts,
      int maxAttempts,
      int priority,
      Instant runAt,
      @Nullable Instant expiresAt) {}

  /** Attempt metadata emitted when a job is dequeued. */
  public record StartedAttempt(long id, long jobId, String workerId, Instant startedAt) {}
}
