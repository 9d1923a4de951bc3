package com.lanvivio.jobs;

import com.lanvivio.result.Result2;

import java.util.List;

/** Queue that background jobs are submitted to; {@link JobQueueStore} keeps it in PostgreSQL. */
public interface JobQueue {

  /** Enqueues one job and returns its id. */
  Result2<Long> enqueue(JobQueueStore.EnqueueRequest request);

  /** Enqueues all jobs in one transaction and returns their ids in request order. */
  Result2<List<Long>> enqueueAll(List<JobQueueStore.EnqueueRequest> requests);
}
