/*
 * Exposes embedder configurations over HTTP by forwarding each request to the EmbedderService
 * blocking stub and mapping replies to EmbedderResponse with ProtoMapper. Create and update parse
 * a JSON body and then validate it through EmbedderRequestBuilder. Get and delete parse the path
 * id themselves with convertHexToUuidBytes. List builds a ListEmbeddersRequest from query
 * parameters before the builder sees it. Every route attaches the caller's headers through
 * attachApiKey and stops at the first failing step, after writing a 400 or letting
 * GrpcErrorHandler answer. The stub field is the only state, and all requests share it.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.rest.dto.CreateEmbedderRequest;
import com.lanvivio.rest.dto.EmbedderResponse;
import com.lanvivio.rest.dto.ListEmbeddersRequest;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.UpdateEmbedderRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;

import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.EmbedderServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

/**
 * REST adapter for EmbedderService operations: create, get, list, update and delete of embedders.
 * Request bodies go through {@link EmbedderRequestBuilder}; replies are mapped with
 * {@link ProtoMapper#embedderFromProto}.
 */
public class EmbedderServiceRestAdapter implements RestAdapter {

  /**
   * Final and set once. Each call derives a new stub with withInterceptors, so concurrent requests
   * never see each other's credentials.
   */
  private final EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService;

  public EmbedderServiceRestAdapter(EmbedderServiceGrpc.EmbedderServiceBlockingStub embedderService) {
    this.embedderService = embedderService;
  }

  /**
   * Registers no routes itself.
   */
  @Override
  public void registerRoutes() {}

  @OpenApi(
      path = "/v1/embedders",
      methods = HttpMethod.POST,
      summary = "Create an embedder",
      description = "Creates an embedder configuration (a connection to an embedding API) owned by the caller.",
      operationId = "createEmbedder",
      tags = {"Embedders"},
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = CreateEmbedderRequest.class)),
      responses = {
          @OpenApiResponse(status = "201", description = "Created embedder with Location header", content = @OpenApiContent(from = EmbedderResponse.class)),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "409", description = "Conflict - embedder already exists")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleCreateEmbedder(Context ctx) {
    Logger.info("REST CreateEmbedder request");
    CreateEmbedderRequest dto;
    try {
      // Catches every exception from body binding, so a wrong field type and a syntax error both
      // produce the same 400, carrying the exception message.
      dto = ctx.bodyAsClass(CreateEmbedderRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    EmbedderOuterClass.CreateEmbedderRequest grpcReq;
    try {
      grpcReq = EmbedderRequestBuilder.fromDto(dto);
    } catch (ValidationException e) {
      // ValidationException supplies its own JSON body, so this 400 differs in shape from the
      // setError body written for an unparsable request.
      ctx.status(400).json(e.toJson());
      return;
    }
    var embedder = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> embedderService.withInterceptors(attachApiKey(ctx)).createEmbedder(grpcReq),
        "create embedder");
    if (embedder == null) {
      return; // Error already handled
    }
    // The reply's byte id is formatted back to UUID text so the Location header can name the new
    // embedder's path.
    String embedderId = IdGenerator.formatUuid(embedder.getEmbedderId());
    ctx.status(201).header("Location", "/v1/embedders/" + embedderId).json(ProtoMapper.embedderFromProto(embedder));
  }

  @OpenApi(
      path = "/v1/embedders/{id}",
      methods = HttpMethod.GET,
      summary = "Get an embedder by ID",
      operationId = "getEmbedder",
      tags = {"Embedders"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the embedder", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      responses = {
          @OpenApiResponse(status = "200", description = "The embedder", content = @OpenApiContent(from = EmbedderResponse.class)),
          @OpenApiResponse(status = "400", description = "Invalid embedder ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such embedder")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleGetEmbedder(Context ctx) {
    String embedderId = ctx.pathParam("id");
    Logger.info("REST GetEmbedder request for ID: {}", embedderId);
    // The id is parsed before any gRPC call, so a malformed id costs no round trip. On failure the
    // parse error itself is dropped and a fixed message is sent instead.
    var id = convertHexToUuidBytes(embedderId);
    if (id.isInvalid()) {
      setError(ctx, 400, "Invalid embedder ID format");
      return;
    }
    // The parsed 16 bytes go straight into the request; no DTO or builder is involved on this
    // route.
    var grpcReq = EmbedderOuterClass.GetEmbedderRequest.newBuilder().setEmbedderId(id.getValue()).build();
    var embedder = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> embedderService.withInterceptors(attachApiKey(ctx)).getEmbedder(grpcReq),
        "get embedder");
    if (embedder == null) {
      return; // Error already handled
    }
    ctx.json(ProtoMapper.embedderFromProto(embedder));
  }

  @OpenApi(
      path = "/v1/embedders",
      methods = HttpMethod.GET,
      summary = "List embedders",
      description = "Lists the embedders the caller may see. Label filters are given as label.<key>=<value>.",
      operationId = "listEmbedders",
      tags = {"Embedders"},
      queryParams = {
          @OpenApiParam(name = "ownerId", description = "Only embedders of this owner", type = String.class),
          @OpenApiParam(name = "providerType", description = "Only embedders of this provider type", type = ProviderType.class)
      },
      responses = {
          @OpenApiResponse(status = "200", description = "The embedders"),
          @OpenApiResponse(status = "400", description = "Invalid filter parameters"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleListEmbedders(Context ctx) {
    Logger.info("REST ListEmbedders request");
    Map<String, String> labels = new HashMap<>();
    // Collects label filters from every query key that starts with label. For example,
    // ?label.env=prod&label.tier=a gives {env=prod, tier=a}. When a key repeats, only its first
    // value is kept.
    ctx.queryParamMap().forEach((key, values) -> {
      if (key.startsWith("label.") && !values.isEmpty()) {
        labels.put(key.substring("label.".length()), values.getFirst());
      }
    });
    // Accepts providerType or provider_type; when both are present, the camelCase one wins.
    String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");
    ProviderType providerType = null;
    // A missing or empty value leaves providerType null, which means the DTO carries no provider
    // filter.
    if (!Strings.isNullOrEmpty(providerTypeStr)) {
      try {
        // Uppercasing with Locale.ROOT makes the match case-insensitive against the enum constant
        // names and avoids locale rules such as Turkish dotted and dotless i. An unknown name
        // throws IllegalArgumentException, which becomes a 400.
        providerType = ProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
        return;
      }
    }
    // ownerId is passed on as raw text, under either spelling. Any check of its format is left to
    // fromListDto, whose ValidationException becomes the 400 below.
    ListEmbeddersRequest dto = new ListEmbeddersRequest(getQueryParam(ctx, "ownerId", "owner_id"), providerType, labels);
    EmbedderOuterClass.ListEmbeddersRequest grpcReq;
    try {
      grpcReq = EmbedderRequestBuilder.fromListDto(dto);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> embedderService.withInterceptors(attachApiKey(ctx)).listEmbedders(grpcReq),
        "list embedders");
    if (grpcResponse == null) {
      return; // Error already handled
    }
    // Every element of the reply is mapped. An empty reply produces an empty embedders array, not
    // an error.
    List<EmbedderResponse> embedders = grpcResponse.getEmbeddersList().stream().map(ProtoMapper::embedderFromProto).toList();
    // The list is wrapped in an object under the embedders key rather than sent as a bare JSON
    // array.
    ctx.json(Map.of("embedders", embedders));
  }

  @OpenApi(
      path = "/v1/embedders/{id}",
      methods = HttpMethod.PUT,
      summary = "Update an embedder",
      description = "Updates the given fields of an embedder. replaceLabels and mergeLabels are mutually exclusive.",
      operationId = "updateEmbedder",
      tags = {"Embedders"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the embedder", required = true, type = String.class),
      requestBody = @OpenApiRequestBody(required = true, content = @OpenApiContent(from = UpdateEmbedderRequest.class)),
      responses = {
          @OpenApiResponse(status = "200", description = "The updated embedder", content = @OpenApiContent(from = EmbedderResponse.class)),
          @OpenApiResponse(status = "400", description = "Invalid request"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such embedder")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleUpdateEmbedder(Context ctx) {
    String embedderId = ctx.pathParam("id");
    Logger.info("REST UpdateEmbedder request for ID: {}", embedderId);
    UpdateEmbedderRequest dto;
    try {
      dto = ctx.bodyAsClass(UpdateEmbedderRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }
    EmbedderOuterClass.UpdateEmbedderRequest grpcReq;
    try {
      // The builder combines the path id with the body. Unlike get and delete, this handler does
      // not parse the id itself.
      grpcReq = EmbedderRequestBuilder.fromUpdateDto(dto, embedderId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }
    var embedder = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> embedderService.withInterceptors(attachApiKey(ctx)).updateEmbedder(grpcReq),
        "update embedder");
    if (embedder == null) {
      return; // Error already handled
    }
    // The status stays at the default 200, and the body is the mapped embedder.
    ctx.json(ProtoMapper.embedderFromProto(embedder));
  }

  @OpenApi(
      path = "/v1/embedders/{id}",
      methods = HttpMethod.DELETE,
      summary = "Delete an embedder",
      operationId = "deleteEmbedder",
      tags = {"Embedders"},
      pathParams = @OpenApiParam(name = "id", description = "ID of the embedder", required = true, type = String.class),
      responses = {
          @OpenApiResponse(status = "204", description = "Embedder deleted"),
          @OpenApiResponse(status = "400", description = "Invalid embedder ID"),
          @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
          @OpenApiResponse(status = "404", description = "Not found - no such embedder")
      },
      security = {@OpenApiSecurity(name = "ApiKeyAuth", scopes = {})}
  )
  public void handleDeleteEmbedder(Context ctx) {
    String embedderId = ctx.pathParam("id");
    Logger.info("REST DeleteEmbedder request for ID: {}", embedderId);
    // This uses the same up-front id parse as get, so a bad id is a 400 without calling the
    // service.
    var id = convertHexToUuidBytes(embedderId);
    if (id.isInvalid()) {
      setError(ctx, 400, "Invalid embedder ID format");
      return;
    }
    var grpcReq = EmbedderOuterClass.DeleteEmbedderRequest.newBuilder().setEmbedderId(id.getValue()).build();
    // The delete reply is ignored and the lambda returns true, so success can be told apart from
    // the null that signals an already written failure.
    Boolean deleted = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> {
          embedderService.withInterceptors(attachApiKey(ctx)).deleteEmbedder(grpcReq);
          return true;
        },
        "delete embedder");
    if (deleted == null) {
      return; // Error already handled
    }
    // The response is 204 with an empty body.
    ctx.status(204);
  }
}
