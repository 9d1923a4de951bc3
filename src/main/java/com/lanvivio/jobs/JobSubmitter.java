/*
 * Turns typed job submissions into queue records. Each payload is checked against its JobType's
 * payload class, serialized to JSON with Jackson, and combined with the scheduling fields from a
 * JobOptions into a JobQueueStore.EnqueueRequest. Single submissions end in submitNamed and
 * queue.enqueue. Batch submissions end in submitRequests, which makes one queue.enqueueAll call.
 * JobOptions is built through its Builder, which checks the value ranges in build().
 */
package com.lanvivio.jobs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.result.Result2;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Helper for enqueueing jobs with typed payloads. */
public class JobSubmitter {
  private final JobQueue queue;
  private final ObjectMapper mapper;

  public JobSubmitter(JobQueue queue, ObjectMapper objectMapper) {
    this.queue = Objects.requireNonNull(queue, "jobs");
    this.mapper = Objects.requireNonNull(objectMapper, "objectMapper");
  }

  /**
   * Default options mean priority 0, maxAttempts 10, no runAt or expiresAt, and an empty reference
   * list.
   */
  public Result2<Long> submit(JobType jobType, Object payload) {
    return submit(jobType, payload, JobOptions.builder().build());
  }

  /**
   * The payload is checked before anything is serialized or sent to the queue. A payload of the
   * wrong class therefore throws IllegalArgumentException without enqueueing anything.
   */
  public Result2<Long> submit(JobType jobType, Object payload, JobOptions options) {
    Objects.requireNonNull(jobType, "jobType");
    Object validated = validatePayload(jobType, payload);
    return submitNamed(jobType.getName(), validated, options);
  }

  public Result2<List<Long>> submitAll(JobType jobType, Collection<?> payloads) {
    return submitAll(jobType, payloads, JobOptions.builder().build());
  }

  /**
   * An empty collection returns success with an empty list and never calls the queue. Every
   * payload gets the same options. Each payload is checked here and checked again in
   * submitRequests.
   */
  public Result2<List<Long>> submitAll(
      JobType jobType, Collection<?> payloads, JobOptions options) {
    Objects.requireNonNull(options, "options");
    if (payloads.isEmpty()) {
      return Result2.success(List.of());
    }
    List<JobRequest> requests = new ArrayList<>(payloads.size());
    for (Object payload : payloads) {
      requests.add(JobRequest.of(validatePayload(jobType, payload), options));
    }
    return submitRequests(jobType, requests);
  }

  /**
   * All records are built before enqueueAll is called. A null request, a bad payload or a
   * serialization failure throws before the queue sees any record from this batch.
   */
  public Result2<List<Long>> submitRequests(JobType jobType, Collection<JobRequest> requests) {
    Objects.requireNonNull(jobType, "jobType");
    Objects.requireNonNull(requests, "requests");
    if (requests.isEmpty()) {
      return Result2.success(List.of());
    }

    List<JobQueueStore.EnqueueRequest> enqueueRequests = new ArrayList<>(requests.size());
    for (JobRequest jobRequest : requests) {
      Objects.requireNonNull(jobRequest, "request");
      Object payload = validatePayload(jobType, jobRequest.getPayload());
      enqueueRequests.add(
          buildRecord(jobType.getName(), payload, jobRequest.getOptions()));
    }

    return queue.enqueueAll(enqueueRequests);
  }

  public Result2<Long> submitNamed(String jobType, Object payload) {
    return submitNamed(jobType, payload, JobOptions.builder().build());
  }

  /**
   * This name-based entry point does no payload-class check. Only a null or blank type name is
   * rejected, after options is null-checked.
   */
  public Result2<Long> submitNamed(String jobType, Object payload, JobOptions options) {
    Objects.requireNonNull(options, "options");
    if (jobType == null || jobType.isBlank()) {
      throw new IllegalArgumentException("jobType must be provided");
    }
    JobQueueStore.EnqueueRequest record = buildRecord(jobType, payload, options);
    return queue.enqueue(record);
  }

  /**
   * The option values are copied field by field into the record. The payload reaches the record
   * only as its JSON string.
   */
  private JobQueueStore.EnqueueRequest buildRecord(String jobType, Object payload, JobOptions options) {
    String payloadJson = serializePayload(payload);
    return new JobQueueStore.EnqueueRequest(
        jobType,
        payloadJson,
        options.getRunAt(),
        options.getExpiresAt(),
        options.getPriority(),
        options.getMaxAttempts(),
        options.getReferences());
  }

  /**
   * A Void-payload type returns the payload untouched, null or not. For other types, null is
   * rejected, and so is any object that is not an instance of the payload class. For example,
   * passing a String for DOCUMENT_PROCESSOR fails with "must be instance of
   * com.lanvivio.doc.DocumentProcessorJobPayload".
   */
  private Object validatePayload(JobType jobType, Object payload) {
    if (!jobType.hasPayload()) {
      return payload; // Ignore payload for no-payload jobs (often null/Void)
    }
    if (payload == null) {
      throw new IllegalArgumentException(
          "Payload required for job type: " + jobType.getName());
    }
    if (!jobType.getPayloadType().isInstance(payload)) {
      throw new IllegalArgumentException(
          "Payload for job type "
              + jobType.getName()
              + " must be instance of "
              + jobType.getPayloadType().getName());
    }
    return payload;
  }

  private String serializePayload(Object payload) {
    try {
      // A null payload is written as an empty JSON object, "{}", instead of the literal null.
      Object node = payload == null ? mapper.createObjectNode() : payload;
      return mapper.writeValueAsString(node);
    } catch (JsonProcessingException e) {
      // Jackson's checked exception is rethrown as an unchecked IllegalArgumentException, with the
      // cause kept.
      throw new IllegalArgumentException("Failed to serialize job payload", e);
    }
  }

  /**
   * Unset options default to priority 0, 10 attempts, no run or expiry time, and no references.
   */
  public static final class JobOptions {
    private @Nullable Instant runAt;
    private @Nullable Instant expiresAt;
    private int priority = 0;
    private int maxAttempts = 10;
    private List<JobQueueStore.JobReference> references = List.of();

    private JobOptions() {}

    public static Builder builder() {
      return new Builder();
    }

    public @Nullable Instant getRunAt() {
      return runAt;
    }

    public @Nullable Instant getExpiresAt() {
      return expiresAt;
    }

    public int getPriority() {
      return priority;
    }

    public int getMaxAttempts() {
      return maxAttempts;
    }

    public List<JobQueueStore.JobReference> getReferences() {
      return references;
    }

    public static final class Builder {
      private final JobOptions options = new JobOptions();

      public Builder setRunAt(@Nullable Instant runAt) {
        options.runAt = runAt;
        return this;
      }

      public Builder setExpiresAt(@Nullable Instant expiresAt) {
        options.expiresAt = expiresAt;
        return this;
      }

      public Builder setPriority(int priority) {
        options.priority = priority;
        return this;
      }

      public Builder setMaxAttempts(int maxAttempts) {
        options.maxAttempts = maxAttempts;
        return this;
      }

      public Builder setReferences(List<JobQueueStore.JobReference> references) {
        Objects.requireNonNull(references, "references");
        // List.copyOf makes an unmodifiable snapshot and throws on null elements. Later edits to
        // the caller's list therefore do not reach the options.
        options.references = List.copyOf(references);
        return this;
      }

      /**
       * Each call rebuilds an unmodifiable list with the new reference appended. The stored list
       * can then never be changed through getReferences.
       */
      public Builder addReference(JobQueueStore.JobReference reference) {
        Objects.requireNonNull(reference, "reference");
        if (options.references.isEmpty()) {
          options.references = List.of(reference);
        } else {
          List<JobQueueStore.JobReference> updated = new ArrayList<>(options.references);
          updated.add(reference);
          options.references = List.copyOf(updated);
        }
        return this;
      }

      /**
       * maxAttempts must be at least 1, and priority must fall in the inclusive range -1000 to
       * 1000. expiresAt may equal runAt but not precede it, and that check runs only when both are
       * set.
       */
      public JobOptions build() {
        if (options.maxAttempts <= 0) {
          throw new IllegalArgumentException("maxAttempts must be positive");
        }
        if (options.priority < -1000 || options.priority > 1000) {
          throw new IllegalArgumentException("priority out of range");
        }
        if (options.expiresAt != null
            && options.runAt != null
            && options.expiresAt.isBefore(options.runAt)) {
          throw new IllegalArgumentException("expiresAt must be after runAt");
        }
        return options;
      }
    }
  }

  /**
   * A JobRequest pairs one payload with its own options, so each request in a batch passed to
   * submitRequests can be scheduled differently. A null payload is rejected on construction.
   */
  public static final class JobRequest {
    private final Object payload;
    private final JobOptions options;

    private JobRequest(Object payload, JobOptions options) {
      this.payload = Objects.requireNonNull(payload, "payload");
      this.options = Objects.requireNonNull(options, "options");
    }

    public Object getPayload() {
      return payload;
    }

    public JobOptions getOptions() {
      return options;
    }

    public static JobRequest of(Object payload, JobOptions options) {
      return new JobRequest(payload, options);
    }
  }
}
