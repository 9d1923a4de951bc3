/*
 * Translates HTTP requests on /v1/spaces into calls on a blocking SpaceService gRPC stub, and
 * turns the replies back into JSON. Every handler keeps the same order. It reads path, query or
 * body input, turns it into a gRPC request through SpaceRequestBuilder, runs the call through
 * GrpcErrorHandler.executeGrpcCall with an API-key interceptor, and only then writes a success
 * status and body. Each early failure writes a 400 and returns before any service call. A null
 * result from executeGrpcCall stops the handler without writing anything more. The stub field is
 * the only state shared across requests, and no handler ever changes it.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.rest.dto.CreateSpaceRequest;
import com.lanvivio.rest.dto.ListSpacesRequest;
import com.lanvivio.rest.dto.Space;
import com.lanvivio.rest.dto.UpdateSpaceRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;

import lanvivio.v1.SpaceOuterClass;
import lanvivio.v1.SpaceServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

/**
 * REST adapter for SpaceService operations: create, get, list, update and delete of spaces. Each
 * handler builds the gRPC request with {@link SpaceRequestBuilder}, calls the service with the
 * caller's API key and maps the reply with {@link ProtoMapper#spaceFromProto}.
 */
public class SpaceServiceRestAdapter implements RestAdapter {

  /**
   * Shared by all handlers and by concurrent requests. Each call derives a per-request stub with
   * withInterceptors, which in gRPC returns a new stub, so one caller's API key is never attached
   * to this field.
   */
  private final SpaceServiceGrpc.SpaceServiceBlockingStub spaceService;

  /**
   * The stub is taken as given with no null check, so a null stub shows up only when a handler
   * first uses it.
   */
  public SpaceServiceRestAdapter(SpaceServiceGrpc.SpaceServiceBlockingStub spaceService) {
    this.spaceService = spaceService;
  }

  /**
   * Registers no routes itself.
   */
  @Override
  public void registerRoutes() {}

  @OpenApi(
      path = "/v1/spaces",
      methods = HttpMethod.POST,
      summary = "Create a space",
      description = "Creates a space owned by the caller (or by ownerId with CREATE_SPACE_ANY).",
      operationId = "createSpace",
      tags = {"Spaces"},
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = CreateSpaceRequest.class)),
      responses = {
          @OpenApiResponse(status = "201", description = "Created space with Location header", content = @OpenApiContent(from = Space.class)),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "409", description = "Conflict - space already exists")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleCreateSpace(Context ctx) {
    Logger.info("REST CreateSpace request");
    CreateSpaceRequest dto;
    try {
      // Any exception from body binding, whether malformed JSON or a mismatched field type,
      // becomes a 400 whose message carries the exception text, and the handler stops there.
      dto = ctx.bodyAsClass(CreateSpaceRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    SpaceOuterClass.CreateSpaceRequest grpcReq;
    try {
      // Building the request comes before any contact with the service. A ValidationException is
      // answered with the exception's own JSON through toJson() rather than through setError.
      grpcReq = SpaceRequestBuilder.fromCreateDto(dto);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    // The lambda defers the call so that executeGrpcCall runs it. attachApiKey(ctx) is evaluated
    // inside it, so the interceptor carries the key of this request only.
    var space = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> spaceService.withInterceptors(attachApiKey(ctx)).createSpace(grpcReq),
        "create space");
    if (space == null) {
      return; // Error already handled
    }
    // The Location header uses the ID returned by the service, not the one in the request body, so
    // it also covers an ID the client left out. For example, a returned ID formatted as X gives
    // Location /v1/spaces/X.
    String spaceId = IdGenerator.formatUuid(space.getSpaceId());
    ctx.status(201).header("Location", "/v1/spaces/" + spaceId).json(ProtoMapper.spaceFromProto(space));
  }

  @OpenApi(
      path = "/v1/spaces/{spaceId}",
      methods = HttpMethod.GET,
      summary = "Get a space by ID",
      operationId = "getSpace",
      tags = {"Spaces"},
      pathParams = @OpenApiParam(name = "spaceId", description = "ID of the space", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      responses = {
          @OpenApiResponse(status = "200", description = "The space", content = @OpenApiContent(from = Space.class)),
          @OpenApiResponse(status = "400", description = "Invalid space ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such space")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleGetSpace(Context ctx) {
    // The raw path value is logged before any validation, so malformed IDs appear in the log
    // exactly as sent.
    String spaceId = ctx.pathParam("spaceId");
    Logger.info("REST GetSpace request for ID: {}", spaceId);
    SpaceOuterClass.GetSpaceRequest grpcReq;
    try {
      // A ValidationException from the builder ends in a 400 before the gRPC call is made.
      grpcReq = SpaceRequestBuilder.fromGetDto(spaceId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var space = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> spaceService.withInterceptors(attachApiKey(ctx)).getSpace(grpcReq),
        "get space");
    if (space == null) {
      return; // Error already handled
    }
    // No status is set, so the response keeps Javalin's default of 200.
    ctx.json(ProtoMapper.spaceFromProto(space));
  }

  @OpenApi(
      path = "/v1/spaces",
      methods = HttpMethod.GET,
      summary = "List spaces",
      description = "Lists the spaces the caller may read, one page at a time. Label filters are "
          + "given as label.<key>=<value>.",
      operationId = "listSpaces",
      tags = {"Spaces"},
      queryParams = {
          @OpenApiParam(name = "ownerId", description = "Only spaces of this owner", type = String.class),
          @OpenApiParam(name = "nameFilter", description = "Only spaces whose name matches", type = String.class),
          @OpenApiParam(name = "maxResults", description = "Page size", type = Integer.class),
          @OpenApiParam(name = "nextToken", description = "Token of the page to return", type = String.class),
          @OpenApiParam(name = "sortBy", description = "Field to sort by", type = String.class),
          @OpenApiParam(name = "sortOrder", description = "ASCENDING or DESCENDING", type = String.class)
      },
      responses = {
          @OpenApiResponse(status = "200", description = "The spaces and the next page token"),
          @OpenApiResponse(status = "400", description = "Invalid filter parameters"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleListSpaces(Context ctx) {
    Logger.info("REST ListSpaces request");
    // Every query key that starts with label. becomes a label selector with the prefix stripped.
    // For example, ?label.env=prod&label.tier=gold gives {env=prod, tier=gold}. A repeated key
    // keeps only its first value, and the isEmpty guard keeps getFirst from throwing on a key with
    // no values.
    Map<String, String> labels = new HashMap<>();
    ctx.queryParamMap().forEach((key, values) -> {
      if (key.startsWith("label.") && !values.isEmpty()) {
        labels.put(key.substring("label.".length()), values.getFirst());
      }
    });

    String maxResultsStr = getQueryParam(ctx, "maxResults", "max_results");
    String sortOrderStr = getQueryParam(ctx, "sortOrder", "sort_order");
    Integer maxResults = null;
    ListSpacesRequest.SortOrder sortOrder = null;
    // A null or empty string leaves the value null, meaning not set. NumberFormatException is a
    // subclass of IllegalArgumentException, so one catch covers both parses: maxResults=ten and
    // sortOrder=sideways each give 400. No range check happens here, so maxResults=-5 passes
    // through to the builder.
    try {
      if (!Strings.isNullOrEmpty(maxResultsStr)) {
        maxResults = Integer.parseInt(maxResultsStr);
      }
      if (!Strings.isNullOrEmpty(sortOrderStr)) {
        // Upper-casing with Locale.ROOT turns descending into DESCENDING and avoids
        // locale-specific case rules such as the Turkish dotted i. Only the enum constant names
        // are accepted.
        sortOrder = ListSpacesRequest.SortOrder.valueOf(sortOrderStr.toUpperCase(Locale.ROOT));
      }
    } catch (IllegalArgumentException e) {
      setError(ctx, 400, "Invalid maxResults or sortOrder: " + e.getMessage());
      return;
    }

    // The remaining filters go in as raw strings, each looked up by passing both its camelCase and
    // snake_case name to getQueryParam. ownerId, nameFilter, nextToken and sortBy get no checks in
    // this method.
    ListSpacesRequest dto = new ListSpacesRequest(
        getQueryParam(ctx, "ownerId", "owner_id"), labels,
        getQueryParam(ctx, "nameFilter", "name_filter"), maxResults,
        getQueryParam(ctx, "nextToken", "next_token"),
        getQueryParam(ctx, "sortBy", "sort_by"), sortOrder);
    SpaceOuterClass.ListSpacesRequest grpcReq;
    try {
      grpcReq = SpaceRequestBuilder.fromListDto(dto);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> spaceService.withInterceptors(attachApiKey(ctx)).listSpaces(grpcReq),
        "list spaces");
    if (grpcResponse == null) {
      return; // Error already handled
    }
    // Each proto space is mapped one by one. Stream.toList() yields an unmodifiable list, and an
    // empty page serializes as spaces: [].
    List<Space> spaces = grpcResponse.getSpacesList().stream().map(ProtoMapper::spaceFromProto).toList();
    // LinkedHashMap keeps spaces ahead of nextToken in the JSON output. nextToken is added only
    // when the reply has one, so clients see no nextToken key at all rather than an empty value.
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("spaces", spaces);
    if (grpcResponse.hasNextToken()) {
      response.put("nextToken", grpcResponse.getNextToken());
    }
    ctx.json(response);
  }

  @OpenApi(
      path = "/v1/spaces/{spaceId}",
      methods = HttpMethod.PUT,
      summary = "Update a space",
      description = "Updates name, publicRead and labels of a space. replaceLabels and mergeLabels are mutually exclusive.",
      operationId = "updateSpace",
      tags = {"Spaces"},
      pathParams = @OpenApiParam(name = "spaceId", description = "ID of the space", required = true, type = String.class),
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = UpdateSpaceRequest.class)),
      responses = {
          @OpenApiResponse(status = "200", description = "The updated space", content = @OpenApiContent(from = Space.class)),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such space")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleUpdateSpace(Context ctx) {
    String spaceId = ctx.pathParam("spaceId");
    Logger.info("REST UpdateSpace request for ID: {}", spaceId);
    UpdateSpaceRequest dto;
    try {
      // The body is parsed before the builder sees the path ID, so a malformed body is reported as
      // a 400 even when the ID is also bad.
      dto = ctx.bodyAsClass(UpdateSpaceRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    SpaceOuterClass.UpdateSpaceRequest grpcReq;
    try {
      // The path ID is handed to the builder alongside the parsed body, and both are validated
      // together.
      grpcReq = SpaceRequestBuilder.fromUpdateDto(dto, spaceId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var space = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> spaceService.withInterceptors(attachApiKey(ctx)).updateSpace(grpcReq),
        "update space");
    if (space == null) {
      return; // Error already handled
    }
    ctx.json(ProtoMapper.spaceFromProto(space));
  }

  @OpenApi(
      path = "/v1/spaces/{spaceId}",
      methods = HttpMethod.DELETE,
      summary = "Delete a space",
      operationId = "deleteSpace",
      tags = {"Spaces"},
      pathParams = @OpenApiParam(name = "spaceId", description = "ID of the space", required = true, type = String.class),
      responses = {
          @OpenApiResponse(status = "204", description = "Space deleted"),
          @OpenApiResponse(status = "400", description = "Invalid space ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such space")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleDeleteSpace(Context ctx) {
    String spaceId = ctx.pathParam("spaceId");
    Logger.info("REST DeleteSpace request for ID: {}", spaceId);
    SpaceOuterClass.DeleteSpaceRequest grpcReq;
    try {
      grpcReq = SpaceRequestBuilder.fromDeleteDto(spaceId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    // deleteSpace's reply is discarded. The lambda returns true only so that success can be told
    // apart from the null that marks a handled error, which is why the result is a boxed Boolean.
    Boolean deleted = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> {
          spaceService.withInterceptors(attachApiKey(ctx)).deleteSpace(grpcReq);
          return true;
        },
        "delete space");
    if (deleted == null) {
      return; // Error already handled
    }
    // 204 is set and no body is written.
    ctx.status(204);
  }
}
