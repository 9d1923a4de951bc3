/*
 * Serves the HTTP endpoints for API keys by turning each request into a call on the ApiKeyService
 * blocking stub and each reply into JSON. Every handler keeps the same order: parse the JSON body,
 * validate it into a gRPC request with ApiKeyRequestBuilder, call the stub with the caller's
 * headers attached through attachApiKey, then write the status and body. A failing step writes its
 * own 400 or lets GrpcErrorHandler answer, then returns, so later steps only run on input that
 * passed the earlier ones. The stub is the only state, and all requests share it.
 */
package com.lanvivio.rest;

import com.lanvivio.rest.dto.CreateApiKeyRequest;
import com.lanvivio.rest.dto.UpdateApiKeyRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.util.Timestamps;

import lanvivio.v1.ApiKeyServiceGrpc;
import lanvivio.v1.Apikey;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.tinylog.Logger;

/**
 * REST adapter for ApiKeyService operations: create, update (e.g. set INACTIVE) and delete of the
 * caller's API keys. Request bodies go through {@link ApiKeyRequestBuilder}. The raw key is only
 * in the create response.
 */
public class ApiKeyServiceRestAdapter implements RestAdapter {

  /**
   * Set once in the constructor and never replaced. Each call derives a per-request stub from it
   * with withInterceptors, so one request's credentials never leak into another's.
   */
  private final ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService;

  public ApiKeyServiceRestAdapter(ApiKeyServiceGrpc.ApiKeyServiceBlockingStub apiKeyService) {
    this.apiKeyService = apiKeyService;
  }

  /**
   * Registers no routes itself.
   */
  @Override
  public void registerRoutes() {}

  @OpenApi(
      path = "/v1/apikeys",
      methods = HttpMethod.POST,
      summary = "Create an API key",
      description = "Creates an API key for the caller's user. The raw key (rawApiKey) is returned only once.",
      operationId = "createApiKey",
      tags = {"API Keys"},
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = CreateApiKeyRequest.class)),
      responses = {
          @OpenApiResponse(status = "201", description = "Created key: apiKey metadata and rawApiKey, with Location header"),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "409", description = "Conflict - API key ID already exists")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleCreateApiKey(Context ctx) {
    Logger.info("REST CreateApiKey request");
    CreateApiKeyRequest dto;
    try {
      // Every exception from body binding lands here, so a wrong field type and a JSON syntax
      // error both give the same 400, with the exception message appended to the text.
      dto = ctx.bodyAsClass(CreateApiKeyRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    Apikey.CreateApiKeyRequest grpcReq;
    try {
      grpcReq = ApiKeyRequestBuilder.fromCreateDto(dto);
    } catch (ValidationException e) {
      // Validation errors use the exception's own JSON body rather than the setError shape.
      // Clients therefore see two 400 shapes: one for an unparsable body and one for failed field
      // checks.
      ctx.status(400).json(e.toJson());
      return;
    }
    // withInterceptors runs inside the lambda, so the metadata is built from this request's
    // headers. Only the call itself goes through GrpcErrorHandler.
    var created = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> apiKeyService.withInterceptors(attachApiKey(ctx)).createApiKey(grpcReq),
        "create apikey");
    if (created == null) {
      return; // Error already handled
    }
    // The reply carries the id as raw bytes. It is rendered as UUID text so it can form the
    // Location path, /v1/apikeys/ followed by that text.
    String apiKeyId = IdGenerator.formatUuid(created.getApiKeyMetadata().getApiKeyId());
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("apiKey", apiKeyToMap(created.getApiKeyMetadata()));
    // The raw key is put in only this response. apiKeyToMap never includes it, so the update reply
    // carries just keyPrefix.
    response.put("rawApiKey", created.getRawApiKey());
    ctx.status(201).header("Location", "/v1/apikeys/" + apiKeyId).json(response);
  }

  @OpenApi(
      path = "/v1/apikeys/{id}",
      methods = HttpMethod.PUT,
      summary = "Update an API key",
      description = "Sets the status (ACTIVE/INACTIVE) or the labels of an API key. An INACTIVE key is refused.",
      operationId = "updateApiKey",
      tags = {"API Keys"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the API key", required = true, type = String.class),
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = UpdateApiKeyRequest.class)),
      responses = {
          @OpenApiResponse(status = "200", description = "The updated API key metadata"),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such API key")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleUpdateApiKey(Context ctx) {
    // The handler does not parse the path id. Any check of it is left to
    // ApiKeyRequestBuilder.fromUpdateDto together with the body.
    String apiKeyId = ctx.pathParam("id");
    Logger.info("REST UpdateApiKey request for ID: {}", apiKeyId);
    UpdateApiKeyRequest dto;
    try {
      dto = ctx.bodyAsClass(UpdateApiKeyRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    Apikey.UpdateApiKeyRequest grpcReq;
    try {
      grpcReq = ApiKeyRequestBuilder.fromUpdateDto(dto, apiKeyId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var apiKey = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> apiKeyService.withInterceptors(attachApiKey(ctx)).updateApiKey(grpcReq),
        "update apikey");
    if (apiKey == null) {
      return; // Error already handled
    }
    // The status stays at Javalin's default 200, and the body is only the updated metadata.
    ctx.json(apiKeyToMap(apiKey));
  }

  @OpenApi(
      path = "/v1/apikeys/{id}",
      methods = HttpMethod.DELETE,
      summary = "Delete an API key",
      description = "Deletes an API key; it is refused from then on.",
      operationId = "deleteApiKey",
      tags = {"API Keys"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the API key", required = true, type = String.class),
      responses = {
          @OpenApiResponse(status = "204", description = "API key deleted"),
          @OpenApiResponse(status = "400", description = "Invalid API key ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such API key")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleDeleteApiKey(Context ctx) {
    String apiKeyId = ctx.pathParam("id");
    Logger.info("REST DeleteApiKey request for ID: {}", apiKeyId);
    Apikey.DeleteApiKeyRequest grpcReq;
    try {
      // Delete has no body, so the builder only turns the path id into a request. Its
      // ValidationException is this route's 400 for a bad id.
      grpcReq = ApiKeyRequestBuilder.fromDeleteDto(apiKeyId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    // The stub's delete reply is discarded and the lambda returns true. A non-null result then
    // marks success, while null still marks a failure that has already been answered.
    Boolean deleted = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> {
          apiKeyService.withInterceptors(attachApiKey(ctx)).deleteApiKey(grpcReq);
          return true;
        },
        "delete apikey");
    if (deleted == null) {
      return; // Error already handled
    }
    // The response is 204 with no body; nothing from the delete reply is sent back.
    ctx.status(204);
  }

  /** The key's metadata with camelCase fields, IDs as UUID text and times as epoch millis. */
  private static Map<String, Object> apiKeyToMap(Apikey.ApiKey p) {
    // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are put
    // here.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("apiKeyId", IdGenerator.formatUuid(p.getApiKeyId()));
    map.put("userId", IdGenerator.formatUuid(p.getUserId()));
    map.put("keyPrefix", p.getKeyPrefix());
    map.put("status", p.getStatus().name());
    map.put("labels", p.getLabelsMap());
    // Optional timestamps are tested with has... first, so an absent expiry or last-use time
    // becomes JSON null rather than 0.
    map.put("expiresAt", p.hasExpiresAt() ? Timestamps.toMillis(p.getExpiresAt()) : null);
    map.put("lastUsedAt", p.hasLastUsedAt() ? Timestamps.toMillis(p.getLastUsedAt()) : null);
    // createdAt and updatedAt are converted without a presence check, so an unset value would come
    // out as 0 millis, the protobuf default timestamp.
    map.put("createdAt", Timestamps.toMillis(p.getCreatedAt()));
    map.put("updatedAt", Timestamps.toMillis(p.getUpdatedAt()));
    return map;
  }
}
