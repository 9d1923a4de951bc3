/*
 * Groups a memory's latest background job summary with the attempt records captured for that job.
 * Both components are nullable, and Jackson's NON_NULL inclusion drops a null one from the JSON,
 * so clients see the key absent instead of null.
 */
package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Background job execution history associated with a memory")
@OpenApiName("ProcessingHistory")
@OpenApiByFields(Visibility.PUBLIC)
public record ProcessingHistory(
        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @OpenApiNullable
        @OpenApiDescription("Summary of the most recent background job")
        BackgroundJobSummary latestJob,

        @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @OpenApiNullable
        @OpenApiDescription("Attempt-level telemetry captured for the latest job")
        List<BackgroundJobAttempt> attempts
) {
}
