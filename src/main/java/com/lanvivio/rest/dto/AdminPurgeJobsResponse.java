/*
 * Reports the counts from a background job purge (jobs, attempts and references removed) and
 * whether the run was a dry run.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;

/**
 * In dry-run mode, jobsPurged holds the count that would be removed rather than rows actually
 * deleted.
 */
public record AdminPurgeJobsResponse(
    @OpenApiDescription(
            "Number of background job rows removed, or that would be removed during dry-run.")
        long jobsPurged,
    @OpenApiDescription("Number of background job attempt rows removed.")
        long attemptsPurged,
    @OpenApiDescription("Number of background job reference rows removed.")
        long referencesPurged,
    @OpenApiDescription("Whether the purge executed in dry-run mode.")
        boolean dryRun) {}
