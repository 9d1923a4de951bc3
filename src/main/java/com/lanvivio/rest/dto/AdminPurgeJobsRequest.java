package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Admin operation: purge-jobs. */
public record AdminPurgeJobsRequest(
    @OpenApiDescription(
            "ISO-8601 timestamp cutoff; only terminal jobs older than this instant are eligible.")
        @Nullable String olderThan,
    @OpenApiDescription("Optional terminal background job statuses to target for purging.")
        @Nullable List<String> statuses,
    @OpenApiDescription("If true, report purge counts without deleting any rows.")
        @Nullable Boolean dryRun,
    @OpenApiDescription("Maximum number of jobs to purge in this request.")
        @Nullable Integer limit) {}
