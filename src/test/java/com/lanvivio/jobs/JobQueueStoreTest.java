/*
 * Exercises JobQueueStore against a migrated database from TestDatabase. A job that references a
 * memory is enqueued and then dequeued with a lock token, and it either succeeds or fails on its
 * last allowed attempt. Afterwards the test checks the job's status, the per-memory processing
 * history, the memory row's processing_status, and purge. The data source and store are shared by
 * both tests, and enqueueAndDequeue requires the dequeued job to be the one just enqueued. For
 * that reason neither test may leave a job waiting in the queue.
 */
package com.lanvivio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.TestDatabase;
import com.lanvivio.jobs.JobQueueStore.DequeuedJob;
import com.lanvivio.jobs.JobQueueStore.EnqueueRequest;
import com.lanvivio.jobs.JobQueueStore.JobReference;
import com.lanvivio.jobs.JobQueueStore.JobStatus;
import com.zaxxer.hikari.HikariDataSource;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The background job queue against the migrated schema. */
class JobQueueStoreTest {
  /**
   * Created once in migrate and closed in drop; every test borrows connections from this pool.
   */
  private static HikariDataSource dataSource;
  private static JobQueueStore store;

  @BeforeAll
  static void migrate() throws Exception {
    dataSource = TestDatabase.create();
    store = new JobQueueStore(dataSource, new SimpleMeterRegistry());
  }

  @AfterAll
  static void drop() {
    dataSource.close();
  }

  /**
   * The payload names the memory as JSON text. The JobReference ties the job to the memory
   * resource, which the history lookup, listJobsForResource and purge's reference count all rely
   * on.
   */
  private static DequeuedJob enqueueAndDequeue(UUID memoryId, int maxAttempts) {
    long id = store.enqueue(new EnqueueRequest("document-processor", "{\"memoryId\":\"" + memoryId + "\"}",
        null, null, 0, maxAttempts, List.of(new JobReference("memory", memoryId)))).value();
    // worker-1 takes a one-minute lease, and the id check proves the queue handed out the job just
    // enqueued and not a leftover.
    DequeuedJob job = store.dequeue("worker-1", Duration.ofMinutes(1)).value().orElseThrow();
    assertEquals(id, job.job().id());
    return job;
  }

  @Test
  void enqueueDequeueComplete() {
    UUID memoryId = UUID.randomUUID();
    DequeuedJob job = enqueueAndDequeue(memoryId, 3);
    // The dequeue itself counts as the first attempt, so attempts is already 1 before any outcome
    // is recorded.
    assertEquals(1, job.job().attempts());
    // The only job is leased to worker-1, so a second worker finds nothing to take.
    assertTrue(store.dequeue("worker-2", Duration.ofMinutes(1)).value().isEmpty());

    // Completion must quote the attempt id, the worker that holds the lease and the lock token
    // handed out by dequeue.
    assertTrue(store.markSucceeded(job.job().id(), job.attempt().id(), "worker-1", job.job().lockToken()).isOk());
    assertEquals("succeeded", store.getJob(job.job().id()).value().status());
    // History is looked up by resource type and a list of ids. Here the one memory maps to a
    // summary whose status is SUCCEEDED and to attempts whose first entry is ok.
    var history = store.getProcessingHistory("memory", List.of(memoryId)).value().get(memoryId);
    assertEquals(JobStatus.SUCCEEDED, history.summary().status());
    assertEquals(Boolean.TRUE, history.attempts().get(0).ok());
  }

  @Test
  void lastFailedAttemptFailsTheMemoryAndPurgeTakesAttemptsAndReferences() throws Exception {
    UUID spaceId = UUID.randomUUID();
    UUID memoryId = UUID.randomUUID();
    // The failed job must set processing_status on a real memory row, so a space and a memory are
    // inserted first. Both rows go through the same four placeholders.
    try (Connection conn = dataSource.getConnection();
        PreparedStatement space = conn.prepareStatement(
            "INSERT INTO space (space_id, owner_id, name, created_at, updated_at, created_by_id, updated_by_id)"
                + " VALUES (?, ?, 's', now(), now(), ?, ?)");
        PreparedStatement memory = conn.prepareStatement(
            "INSERT INTO memory (memory_id, space_id, content_type, created_at, updated_at, created_by_id, updated_by_id)"
                + " VALUES (?, ?, 'text/plain', now(), now(), ?, ?)")) {
      for (PreparedStatement ps : List.of(space, memory)) {
        // Slot 1 takes the row's own id, which is spaceId for the space row and memoryId for the
        // memory row. Slots 2 to 4 all take spaceId, which doubles as owner, memory's space and
        // audit user.
        ps.setObject(1, ps == space ? spaceId : memoryId);
        ps.setObject(2, spaceId);
        ps.setObject(3, spaceId);
        ps.setObject(4, spaceId);
        ps.executeUpdate();
      }
    }
    // With maxAttempts 1, this first dequeue is also the last allowed attempt.
    DequeuedJob job = enqueueAndDequeue(memoryId, 1);
    // With a zero delay and no attempts left, the failure is final: the job becomes failed and the
    // memory's processing_status becomes FAILED.
    assertTrue(store.failAttempt(job.job().id(), job.attempt().id(), "worker-1", job.job().lockToken(),
        Duration.ZERO, "boom", null, false).isOk());
    assertEquals("failed", store.getJob(job.job().id()).value().status());
    try (Connection conn = dataSource.getConnection();
        PreparedStatement ps = conn.prepareStatement("SELECT processing_status FROM memory WHERE memory_id = ?")) {
      ps.setObject(1, memoryId);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals("FAILED", rs.getString(1));
      }
    }

    // The cutoff one minute ahead covers the job just failed, and only jobs in FAILED status are
    // chosen.
    var purged = store.purge(Instant.now().plusSeconds(60), List.of(JobStatus.FAILED), false, 0).value();
    // Purge removes the job together with its one attempt and its one reference, so listAttempts
    // and listJobsForResource come back empty afterwards.
    assertEquals(1, purged.deletedJobs());
    assertEquals(1, purged.deletedAttempts());
    assertEquals(1, purged.deletedReferences());
    assertTrue(store.listAttempts(job.job().id()).value().isEmpty());
    assertTrue(store.listJobsForResource("memory", memoryId).value().isEmpty());
  }
}
