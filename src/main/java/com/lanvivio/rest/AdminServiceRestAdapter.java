/*
 * Translates REST calls on the admin endpoints into blocking gRPC calls on AdminService and maps
 * the protobuf replies into JSON DTOs. Each handler reads an optional JSON body, where a blank
 * body becomes a DTO with every field null. It copies only the non-null fields into a protobuf
 * builder, so omitted fields keep their proto defaults. It then runs the call through
 * GrpcErrorHandler.executeGrpcCall on the stub wrapped with attachApiKey(context) interceptors and
 * writes the reply with context.json. The purge handler checks olderThan and statuses itself and
 * answers 400 before any gRPC call is made.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.AdminDrainRequest;
import com.lanvivio.rest.dto.AdminDrainResponse;
import com.lanvivio.rest.dto.AdminPurgeJobsRequest;
import com.lanvivio.rest.dto.AdminPurgeJobsResponse;
import com.lanvivio.rest.dto.AdminReloadLicenseResponse;
import com.google.protobuf.Timestamp;

import lanvivio.v1.Admin;
import lanvivio.v1.AdminServiceGrpc;
import lanvivio.v1.BackgroundJob;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * REST adapter for the {@code lanvivio.v1.AdminService} service.
 */
public class AdminServiceRestAdapter implements RestAdapter {

  /**
   * The single stub is shared by all handlers; withInterceptors returns a new wrapped stub for
   * each request, so per-request interceptors never accumulate on this field.
   */
  private final AdminServiceGrpc.AdminServiceBlockingStub adminService;

  public AdminServiceRestAdapter(AdminServiceGrpc.AdminServiceBlockingStub adminService) {
    this.adminService = adminService;
  }

  @Override
  public void registerRoutes() {
    // Endpoints are documented via @OpenApi below.
  }

  @OpenApi(
      path = "/v1/admin/license:reload",
      methods = HttpMethod.POST,
      summary = "Reload the active license from disk",
      description = "Triggers the server to reload its license file from the configured "
          + "directory and returns metadata about the currently active license.",
      operationId = "reloadLicense",
      tags = {"Administration"},
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "License reload attempt processed",
              content = @OpenApiContent(from = AdminReloadLicenseResponse.class)),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - missing permissions")
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleReloadLicense(Context context) {
    Logger.info("REST ReloadLicense request received");
    // Reload takes no parameters, so the default empty request is sent.
    Admin.ReloadLicenseResponse response = GrpcErrorHandler.executeGrpcCall(context,
        () -> adminService.withInterceptors(attachApiKey(context))
            .reloadLicense(Admin.ReloadLicenseRequest.getDefaultInstance()),
        "reload license");
    // A null result means executeGrpcCall produced no response, so the handler stops without
    // writing a JSON body of its own.
    if (response == null) {
      return;
    }

    // When the server reports no active license, metadata stays null and is passed to the DTO as
    // null.
    AdminReloadLicenseResponse.ActiveLicenseMetadata metadata = response.hasActiveLicense()
        ? toDto(response.getActiveLicense())
        : null;
    // Status is sent as the enum constant's name() string rather than its numeric value.
    AdminReloadLicenseResponse dto = new AdminReloadLicenseResponse(
        response.getStatus().name(),
        response.getMessage(),
        metadata);
    context.json(dto);
  }

  @OpenApi(
      path = "/v1/admin:drain",
      methods = HttpMethod.POST,
      summary = "Request the server to enter drain mode",
      description = "Initiates drain mode and optionally waits for the server to quiesce.",
      operationId = "drainServer",
      tags = {"Administration"},
      requestBody = @OpenApiRequestBody(
          content = @OpenApiContent(from = AdminDrainRequest.class)),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Drain request acknowledged",
              content = @OpenApiContent(from = AdminDrainResponse.class)),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - missing permissions")
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handleDrain(Context context) {
    Logger.info("REST Drain request received");
    // A request with no body therefore yields a drain request made up entirely of proto defaults.
    AdminDrainRequest dto = parseDrainRequest(context);
    Admin.DrainRequest.Builder builder = Admin.DrainRequest.newBuilder();
    // Each null check keeps unset DTO fields off the builder, because unboxing a null wrapper or
    // passing null to a protobuf setter would throw.
    if (dto.timeoutSec() != null) {
      builder.setTimeoutSec(dto.timeoutSec());
    }
    if (dto.reason() != null) {
      builder.setReason(dto.reason());
    }
    if (dto.waitForQuiesce() != null) {
      builder.setWaitForQuiesce(dto.waitForQuiesce());
    }

    // The lambda captures the builder and builds the request only when executeGrpcCall invokes it.
    Admin.DrainResponse response = GrpcErrorHandler.executeGrpcCall(context,
        () -> adminService.withInterceptors(attachApiKey(context)).drain(builder.build()),
        "drain server");
    if (response == null) {
      return;
    }

    AdminDrainResponse payload = new AdminDrainResponse(
        response.getState().name(),
        response.getQuiesced(),
        response.getMessage());
    context.json(payload);
  }

  @OpenApi(
      path = "/v1/admin/background-jobs:purge",
      methods = HttpMethod.POST,
      summary = "Purge completed background jobs",
      description = "Deletes terminal background jobs older than a retention cutoff.",
      operationId = "purgeBackgroundJobs",
      tags = {"Administration"},
      requestBody = @OpenApiRequestBody(
          content = @OpenApiContent(from = AdminPurgeJobsRequest.class)),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Purge completed",
              content = @OpenApiContent(from = AdminPurgeJobsResponse.class)),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request payload"),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - missing permissions")
      },
      security = @OpenApiSecurity(name = "ApiKeyAuth", scopes = {})
  )
  public void handlePurgeBackgroundJobs(Context context) {
    Logger.info("REST PurgeBackgroundJobs request received");
    AdminPurgeJobsRequest dto = parsePurgeRequest(context);
    Admin.PurgeBackgroundJobsRequest.Builder builder = Admin.PurgeBackgroundJobsRequest.newBuilder();

    // Without olderThan, the Timestamp field stays unset and the server applies its own cutoff.
    if (dto.olderThan() != null) {
      Instant instant;
      try {
        // Instant.parse accepts only an ISO-8601 instant with a zone designator such as a trailing
        // Z, so a local date-time without one is rejected with 400.
        instant = Instant.parse(dto.olderThan());
      } catch (DateTimeParseException e) {
        writeBadRequest(context, "olderThan must be an ISO-8601 timestamp");
        return;
      }
      // Instant nanos are always 0 to 999,999,999, so they map straight onto Timestamp nanos.
      builder.setOlderThan(Timestamp.newBuilder()
          .setSeconds(instant.getEpochSecond())
          .setNanos(instant.getNano())
          .build());
    }

    List<String> statuses = dto.statuses();
    if (statuses != null) {
      // The first unrecognized status stops the request with 400, and statuses already added are
      // discarded along with the unsent builder.
      for (String value : statuses) {
        BackgroundJob.BackgroundJobStatus parsed = parseBackgroundJobStatus(value);
        if (parsed == null) {
          writeBadRequest(context, "Unrecognized background job status: " + value);
          return;
        }
        builder.addStatuses(parsed);
      }
    }

    if (dto.dryRun() != null) {
      builder.setDryRun(dto.dryRun());
    }
    if (dto.limit() != null) {
      builder.setLimit(dto.limit());
    }

    Admin.PurgeBackgroundJobsResponse response = GrpcErrorHandler.executeGrpcCall(context,
        () -> adminService.withInterceptors(attachApiKey(context)).purgeBackgroundJobs(builder.build()),
        "purge background jobs");
    if (response == null) {
      return;
    }

    // dryRun is taken from the server's response, not echoed from the request.
    AdminPurgeJobsResponse payload = new AdminPurgeJobsResponse(
        response.getJobsPurged(),
        response.getAttemptsPurged(),
        response.getReferencesPurged(),
        response.getDryRun());
    context.json(payload);
  }

  private static AdminReloadLicenseResponse.ActiveLicenseMetadata toDto(Admin.LicenseMetadata metadata) {
    // Rebuilds an Instant from the protobuf seconds and nanos; an unset modifiedAt gives the epoch
    // start.
    Instant modifiedAt = Instant.ofEpochSecond(
        metadata.getModifiedAt().getSeconds(),
        metadata.getModifiedAt().getNanos());
    return new AdminReloadLicenseResponse.ActiveLicenseMetadata(
        metadata.getFilename(),
        metadata.getSha256(),
        metadata.getSizeBytes(),
        modifiedAt);
  }

  private static AdminDrainRequest parseDrainRequest(Context context) {
    // isBlank treats an empty or whitespace-only body as absent, so clients may POST with no body
    // at all.
    if (context.body().isBlank()) {
      return new AdminDrainRequest(null, null, null);
    }
    return context.bodyAsClass(AdminDrainRequest.class);
  }

  private static AdminPurgeJobsRequest parsePurgeRequest(Context context) {
    if (context.body().isBlank()) {
      return new AdminPurgeJobsRequest(null, null, null, null);
    }
    return context.bodyAsClass(AdminPurgeJobsRequest.class);
  }

  /**
   * Normalizes the input by trimming it, upper-casing it and adding the BACKGROUND_JOB_ prefix
   * when missing; for example, " failed " becomes BACKGROUND_JOB_FAILED, and that value resolves
   * only if such a constant exists. Null, blank and unknown values all return null, which the
   * caller reports as 400.
   */
  private static BackgroundJob.@Nullable BackgroundJobStatus parseBackgroundJobStatus(@Nullable String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    if (trimmed.isEmpty()) {
      return null;
    }
    // Locale.ROOT keeps the upper-casing independent of the server's default locale, where rules
    // such as the Turkish dotted i would break matching.
    String candidate = trimmed.toUpperCase(Locale.ROOT);
    if (!candidate.startsWith("BACKGROUND_JOB_")) {
      candidate = "BACKGROUND_JOB_" + candidate;
    }
    try {
      return BackgroundJob.BackgroundJobStatus.valueOf(candidate);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Sets status 400 and writes a JSON map with the message under error, the status code, and the
   * current epoch milliseconds under timestamp.
   */
  private static void writeBadRequest(Context context, String message) {
    Map<String, Object> body = Map.of(
        "error", message,
        "status", 400,
        "timestamp", System.currentTimeMillis());
    context.status(400).json(body);
  }
}
