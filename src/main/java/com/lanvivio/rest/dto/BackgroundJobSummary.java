/*
 * Describes, for API documentation and JSON output, the latest background job run tied to a
 * resource: its identity, type, status, attempt counts, timing, lease holder and last error. The
 * five nullable fields carry Jackson's NON_NULL rule, so a job with no lease or error simply omits
 * those keys from the JSON instead of writing nulls, while the five required fields are always
 * written.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiAllowedValues;
import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Timestamps are epoch milliseconds, so the examples read as a timeline: the lease expiry
 * 1714713660000 is 60000 ms (one minute) after runAt 1714713600000, and updatedAt 1714713615000
 * falls 15000 ms after runAt. attempts counts started tries against the maxAttempts ceiling, as in
 * the example of 1 of 5. status is a plain String, so the listed allowed values constrain only the
 * published schema and not the Java record.
 */
@OpenApiDescription("Summary of the most recent background job execution for a resource")
@OpenApiName("BackgroundJobSummary")
@OpenApiByFields(Visibility.PUBLIC)
public record BackgroundJobSummary(
        @OpenApiDescription("Database identifier of the background job")
        @OpenApiExample("42")
        @OpenApiRequired
        long jobId,
        @OpenApiDescription("Logical job type dispatched by the background job framework")
        @OpenApiExample("document_processor")
        @OpenApiRequired
        String jobType,
        @OpenApiDescription("Current status of the background job")
        @OpenApiExample("BACKGROUND_JOB_RUNNING")
        @OpenApiAllowedValues({
                "BACKGROUND_JOB_PENDING",
                "BACKGROUND_JOB_RUNNING",
                "BACKGROUND_JOB_SUCCEEDED",
                "BACKGROUND_JOB_FAILED",
                "BACKGROUND_JOB_CANCELED"
        })
        @OpenApiRequired
        String status,
        @OpenApiDescription("Number of attempts started so far")
        @OpenApiExample("1")
        @OpenApiRequired
        int attempts,
        @OpenApiDescription("Maximum number of attempts allowed for this job")
        @OpenApiExample("5")
        @OpenApiRequired
        int maxAttempts,
        @OpenApiDescription("Timestamp when the job becomes eligible to run (milliseconds since epoch)")
        @OpenApiExample("1714713600000")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Long runAt,
        @OpenApiDescription("Lease expiration timestamp if the job is currently running (milliseconds since epoch)")
        @OpenApiExample("1714713660000")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Long leaseUntil,
        @OpenApiDescription("Identifier of the worker currently holding the lease, if any")
        @OpenApiExample("worker-1")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable String lockedBy,
        @OpenApiDescription("Most recent short error message if the job failed")
        @OpenApiExample("Transient network failure")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable String lastError,
        @OpenApiDescription("Timestamp when the job row was last updated (milliseconds since epoch)")
        @OpenApiExample("1714713615000")
        @OpenApiNullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @Nullable Long updatedAt
) {
}
