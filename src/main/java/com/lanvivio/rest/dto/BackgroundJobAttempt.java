package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * Detailed attempt-level execution telemetry for a background job.
 */
@OpenApiDescription("Telemetry captured for a single execution attempt of a background job")
@OpenApiName("BackgroundJobAttempt")
@OpenApiByFields(Visibility.PUBLIC)
public record BackgroundJobAttempt(
    @OpenApiDescription("Identifier of the attempt")
    @OpenApiExample("101")
    long attemptId,
    @OpenApiDescription("Identifier of the job that owns this attempt")
    @OpenApiExample("42")
    long jobId,
    @OpenApiDescription("Attempt start timestamp (milliseconds since epoch)")
    @OpenApiExample("1714713605000")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long startedAt,
    @OpenApiDescription("Attempt completion timestamp (milliseconds since epoch)")
    @OpenApiExample("1714713612000")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long finishedAt,
    @OpenApiDescription("Indicates whether the attempt succeeded (null if still running)")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Boolean ok,
    @OpenApiDescription("Identifier of the worker processing the attempt")
    @OpenApiExample("worker-1")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String workerId,
    @OpenApiDescription("Latest status message reported by the worker")
    @OpenApiExample("Uploading chunk 3/10")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String statusMessage,
    @OpenApiDescription("Current progress counter value")
    @OpenApiExample("3")
    long progressCurrent,
    @OpenApiDescription("Total progress target when known")
    @OpenApiExample("10")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long progressTotal,
    @OpenApiDescription("Unit label associated with the progress counters")
    @OpenApiExample("chunks")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String progressUnit,
    @OpenApiDescription("Timestamp when progress was last updated (milliseconds since epoch)")
    @OpenApiExample("1714713609000")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long progressUpdatedAt,
    @OpenApiDescription("Short error message recorded when the attempt failed")
    @OpenApiExample("S3 upload timed out")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String errorMessage,
    @OpenApiDescription("Stack trace captured when the attempt failed, if available")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String errorStacktrace
) {

}
