/*
 * Exposes reranker create, get, list, update and delete as HTTP handlers that forward each request
 * to a blocking gRPC reranker service. Each handler follows the same order: read the path, query
 * or JSON body, turn it into a gRPC request through RerankerRequestBuilder, call the stub through
 * GrpcErrorHandler, then map the returned proto to a REST DTO with ProtoMapper. Any failure before
 * the gRPC call ends the handler with a 400. A null result from GrpcErrorHandler means an error
 * response is already written, so the handler just returns. The only state is the one stub field,
 * which all requests share.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.rest.dto.CreateRerankerRequest;
import com.lanvivio.rest.dto.ListRerankersResponse;
import com.lanvivio.rest.dto.ProviderType;
import com.lanvivio.rest.dto.RerankerResponse;
import com.lanvivio.rest.dto.UpdateRerankerRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;

import lanvivio.v1.RerankerOuterClass;
import lanvivio.v1.RerankerServiceGrpc;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * REST adapter for RerankerService operations.
 *
 * <p>This adapter bridges the gap between the REST API and gRPC,
 * converting HTTP requests to gRPC calls and transforming responses back to REST format.</p>
 *
 * <p>It handles:
 * <ul>
 *   <li>Passing the caller's API key on to the gRPC calls</li>
 *   <li>Request/response body parsing and serialization</li>
 *   <li>Proper error mapping from gRPC to REST</li>
 *   <li>OpenAPI documentation annotations</li>
 * </ul>
 * </p>
 */
public class RerankerServiceRestAdapter implements RestAdapter {

  /**
   * Shared by every request. Each call builds a per-request stub with withInterceptors, which in
   * gRPC returns a new stub, so one caller's API key never stays on this field.
   */
  private final RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService;

  /**
   * Creates a new RerankerServiceRestAdapter with the given gRPC stub.
   *
   * @param rerankerService gRPC service stub
   */
  public RerankerServiceRestAdapter(RerankerServiceGrpc.RerankerServiceBlockingStub rerankerService) {
    // Stored as given with no null check, so a null stub only fails later, on the first request
    // that makes a gRPC call.
    this.rerankerService = rerankerService;
  }

  /**
   * Registers no routes itself.
   */
  @Override
  public void registerRoutes() {}

  /**
   * The create handler parses the JSON body, validates and converts it, and calls createReranker
   * with the caller's key. On success it replies 201 with the mapped reranker and a Location
   * header built from the server-assigned ID.
   */
  @OpenApi(
      path = "/v1/rerankers",
      methods = HttpMethod.POST,
      summary = "Create a new reranker",
      description = "Creates a new reranker configuration for ranking search results. "
          + "Rerankers represent connections to different reranking API services (like TEI, OpenAI, etc.) "
          + "and include all the necessary configuration to use them for result ranking. "
          + "DUPLICATE DETECTION: Returns HTTP 409 Conflict (ALREADY_EXISTS) if another reranker exists with identical "
          + "{ownerId, providerType, endpointUrl, apiPath, modelIdentifier, credentialsFingerprint} "
          + "after URL canonicalization. Uniqueness is enforced per-owner, allowing different users to have "
          + "identical configurations. Credentials are hashed (SHA-256) for uniqueness while remaining encrypted. "
          + "DEFAULTS: apiPath defaults to '/v2/rerank' for Cohere and '/rerank' for other providers if omitted; "
          + "supportedModalities defaults to [TEXT] if omitted. "
          + "Requires CREATE_RERANKER_OWN permission "
          + "(or CREATE_RERANKER_ANY for admin users). "
          + "This operation is NOT idempotent - each request creates a new reranker record.",
      operationId = "createReranker",
      tags = {"Rerankers"},
      requestBody = @OpenApiRequestBody(
          description = "Reranker configuration details",
          required = true,
          content = @OpenApiContent(
              from = CreateRerankerRequest.class,
              exampleObjects = {
                  @OpenApiExampleProperty(name = "displayName", value = "BGE Cross-Encoder Reranker"),
                  @OpenApiExampleProperty(name = "description", value = "BAAI BGE reranker for cross-encoder semantic ranking"),
                  @OpenApiExampleProperty(name = "providerType", value = "TEI"),
                  @OpenApiExampleProperty(name = "endpointUrl", value = "http://reranker-host.example:8010"),
                  @OpenApiExampleProperty(name = "apiPath", value = "/rerank"),
                  @OpenApiExampleProperty(name = "modelIdentifier", value = "BAAI/bge-reranker-base"),
                  @OpenApiExampleProperty(name = "supportedModalities", objects = {
                      @OpenApiExampleProperty(value = "TEXT")
                  }),
                  @OpenApiExampleProperty(name = "credentials", objects = {
                      @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                      @OpenApiExampleProperty(name = "apiKey", objects = {
                          @OpenApiExampleProperty(name = "inlineSecret", value = "sk-demo-api-key")
                      })
                  }),
                  @OpenApiExampleProperty(name = "labels", objects = {
                      @OpenApiExampleProperty(name = "environment", value = "production"),
                      @OpenApiExampleProperty(name = "team", value = "search")
                  })
              }
          )
      ),
      responses = {
          @OpenApiResponse(
              status = "201",
              description = "Successfully created reranker with Location header",
              content = @OpenApiContent(from = RerankerResponse.class),
              headers = @OpenApiParam(name = "Location", description = "URL of the created reranker resource", example = "/v1/rerankers/550e8400-e29b-41d4-a716-446655440000")
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - missing required fields or invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to create rerankers"
          ),
          @OpenApiResponse(
              status = "409",
              description = "Conflict - reranker already exists with identical ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint"
          )
      },
      security = {
          @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      }
  )
  public void handleCreateReranker(Context ctx) {
    // Only the operation name is logged. The body can carry inline credentials and is not written
    // to the log.
    Logger.info("REST CreateReranker request");

    CreateRerankerRequest dto;
    // Any exception thrown while binding the body becomes a 400 through setError with the parser's
    // message, so malformed JSON never reaches validation or the gRPC call.
    try {
      dto = ctx.bodyAsClass(CreateRerankerRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    lanvivio.v1.RerankerOuterClass.CreateRerankerRequest grpcReq;
    // Validation failures use the exception's own JSON form, not setError. Clients can therefore
    // get two different 400 body shapes from this handler: one for bad JSON and one for invalid
    // fields.
    try {
      grpcReq = RerankerRequestBuilder.fromCreateDto(dto);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }

    // The call is wrapped in a lambda so GrpcErrorHandler runs it and handles any gRPC failure.
    // The string is the operation label it is given for that failure.
    var reranker = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> rerankerService
            .withInterceptors(attachApiKey(ctx))
            .createReranker(grpcReq),
        "create reranker");

    if (reranker == null) {
      return; // Error already handled
    }

    // The ID is read from the returned proto, not from the request, because the server assigns it.
    // It is formatted as a UUID string so the header reads like
    // /v1/rerankers/550e8400-e29b-41d4-a716-446655440000.
    String rerankerId = IdGenerator.formatUuid(reranker.getRerankerId());
    RerankerResponse response = ProtoMapper.rerankerFromProto(reranker);
    // The 201 status, the Location header and the JSON body are set in one chain on the same
    // context.
    ctx.status(201).header("Location", "/v1/rerankers/" + rerankerId).json(response);
  }

  @OpenApi(
      path = "/v1/rerankers/{id}",
      methods = HttpMethod.GET,
      summary = "Get a reranker by ID",
      description = "Retrieves the details of a specific reranker configuration by its unique identifier. "
          + "Response payloads include stored credentials, matching gRPC response semantics. "
          + "Requires READ_RERANKER_OWN permission for rerankers you own (or READ_RERANKER_ANY for admin users). "
          + "This is a read-only operation with no side effects and is safe to retry.",
      operationId = "getReranker",
      tags = {"Rerankers"},
      pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the reranker to retrieve", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully retrieved reranker",
              content = @OpenApiContent(from = RerankerResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - reranker ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to view this reranker"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - reranker with the specified ID does not exist"
          )
      },
      security = {
          @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      }
  )
  public void handleGetReranker(Context ctx) {
    // The raw path segment is passed on unchecked here. Format checking happens in fromGetDto, and
    // any ValidationException it throws becomes a 400 below.
    String rerankerId = ctx.pathParam("id");
    Logger.info("REST GetReranker request for ID: {}", rerankerId);

    lanvivio.v1.RerankerOuterClass.GetRerankerRequest grpcReq;
    try {
      grpcReq = RerankerRequestBuilder.fromGetDto(rerankerId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }

    // Like the other handlers, this attaches the caller's API key per call. Permission checks such
    // as READ_RERANKER_OWN are left to the gRPC side.
    var reranker = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> rerankerService
            .withInterceptors(attachApiKey(ctx))
            .getReranker(grpcReq),
        "get reranker");

    if (reranker == null) {
      return; // Error already handled
    }

    // No status is set, so the framework default applies and the mapped reranker goes out with
    // 200.
    ctx.json(ProtoMapper.rerankerFromProto(reranker));
  }

  @OpenApi(
      path = "/v1/rerankers",
      methods = HttpMethod.GET,
      summary = "List rerankers",
      description = "Retrieves a list of reranker configurations accessible to the caller, with optional filtering. "
          + "IMPORTANT: Pagination is NOT supported - all matching results are returned. "
          + "Results are ordered by created_at descending. Responses include stored credentials, "
          + "matching gRPC response semantics. "
          + "LABEL FILTERS: Supply dynamic query parameters in the form label.<key>=<value> "
          + "(for example, label.environment=production). "
          + "PERMISSION-BASED FILTERING: With LIST_RERANKER_OWN permission, only your own rerankers are shown. "
          + "With LIST_RERANKER_ANY permission, you can see all rerankers or filter by any ownerId. "
          + "Specifying ownerId without LIST_RERANKER_ANY permission returns PERMISSION_DENIED.",
      operationId = "listRerankers",
      tags = {"Rerankers"},
      queryParams = {
          @OpenApiParam(name = "ownerId", description = "Filter rerankers by owner ID. With LIST_RERANKER_ANY permission, omitting this shows all accessible rerankers; providing it filters by that owner. With LIST_RERANKER_OWN permission, only your own rerankers are shown regardless of this parameter (PERMISSION_DENIED if set to another user).", required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
          @OpenApiParam(name = "providerType", description = "Filter rerankers by provider type. Allowed values match the ProviderType schema.", required = false, type = ProviderType.class, example = "TEI")
      },
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully retrieved rerankers",
              content = @OpenApiContent(from = ListRerankersResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - invalid filter parameters or pagination token"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to list rerankers"
          )
      },
      security = {
          @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      }
  )
  public void handleListRerankers(Context ctx) {
    Logger.info("REST ListRerankers request");

    // Extract label filters from query params
    Map<String, String> labels = new HashMap<>();
    // Collects every query parameter whose name starts with the case-sensitive prefix "label."
    // into a label filter. For example, ?label.environment=production&label.team=search gives
    // {environment=production, team=search}. Other parameters such as ownerId are skipped here.
    ctx.queryParamMap().forEach((key, values) -> {
      if (key.startsWith("label.") && !values.isEmpty()) {
        // The prefix is stripped as it stands. A bare "label.=x" parameter therefore gives an
        // empty-string key, which is passed on to the builder.
        String labelKey = key.substring("label.".length());
        // When a label key repeats, as in label.env=a&label.env=b, only the first value (a) is
        // used and the rest are dropped.
        String first = values.getFirst();
        // A null first value is skipped, so no null value ever enters the label map.
        if (first != null)
          labels.put(labelKey, first);
      }
    });

    // Accepts both the camelCase and snake_case spelling of each filter, so ?owner_id=... and
    // ?ownerId=... reach the same field.
    String ownerId = getQueryParam(ctx, "ownerId", "owner_id");
    String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");

    // A null providerType means no provider filter, and it covers both an absent and an empty
    // parameter.
    ProviderType providerType = null;
    if (!Strings.isNullOrEmpty(providerTypeStr)) {
      try {
        // The value is upper-cased before the enum lookup, so "tei" becomes "TEI" and matches
        // ProviderType.TEI. Locale.ROOT keeps the casing independent of the server's default
        // locale, where some locales change how "i" upper-cases.
        providerType = ProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        // Any string that names no enum constant, such as "foo", becomes a 400 that echoes the raw
        // value, before the builder or the gRPC call runs.
        setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
        return;
      }
    }

    RerankerOuterClass.ListRerankersRequest grpcReq;
    try {
      // ownerId is passed as received, including null when absent. Whether a non-admin may set it
      // is decided by the gRPC side, not here.
      grpcReq = RerankerRequestBuilder.fromListDto(ownerId, providerType, labels);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }

    // One call returns all matching rerankers, since the request carries no page token or size.
    var grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> rerankerService
            .withInterceptors(attachApiKey(ctx))
            .listRerankers(grpcReq),
        "list rerankers");

    // A null response means GrpcErrorHandler has already written the error, so nothing else may be
    // set on the context.
    if (grpcResponse == null) {
      return; // Error already handled
    }

    // Convert gRPC response to REST response
    List<RerankerResponse> rerankers = grpcResponse.getRerankersList().stream()
        .map(ProtoMapper::rerankerFromProto)
        .collect(Collectors.toList());
    // Each proto is mapped one by one with the gRPC list order kept. An empty result still replies
    // 200 with an empty list wrapped in ListRerankersResponse.
    ctx.json(new ListRerankersResponse(rerankers));
  }

  @OpenApi(
      path = "/v1/rerankers/{id}",
      methods = HttpMethod.PUT,
      summary = "Update a reranker",
      description = "Updates an existing reranker configuration including display information, "
          + "endpoint configuration, model parameters, credentials, and labels. All fields are optional - "
          + "only specified fields will be updated. IMMUTABLE FIELDS: providerType and ownerId cannot be changed "
          + "after creation. SUPPORTED_MODALITIES UPDATE: If the array contains ≥1 elements, it replaces "
          + "the stored set; if empty or omitted, no change occurs. Returns ALREADY_EXISTS if update would "
          + "create duplicate with same {ownerId, providerType, endpointUrl, apiPath, modelIdentifier, credentialsFingerprint} "
          + "after URL canonicalization (HTTP 409 Conflict / ALREADY_EXISTS). "
          + "Requires UPDATE_RERANKER_OWN permission for rerankers you own (or UPDATE_RERANKER_ANY for admin users). "
          + "This operation is idempotent.",
      operationId = "updateReranker",
      tags = {"Rerankers"},
      pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the reranker to update", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      requestBody = @OpenApiRequestBody(
          description = "Updated reranker configuration details",
          required = true,
          content = @OpenApiContent(
              from = UpdateRerankerRequest.class,
              exampleObjects = {
                  @OpenApiExampleProperty(name = "displayName", value = "Updated Production BGE Reranker"),
                  @OpenApiExampleProperty(name = "description", value = "Updated BAAI BGE cross-encoder reranker with enhanced configuration for production use"),
                  @OpenApiExampleProperty(name = "endpointUrl", value = "http://reranker-host.example:8010"),
                  @OpenApiExampleProperty(name = "apiPath", value = "/rerank"),
                  @OpenApiExampleProperty(name = "modelIdentifier", value = "BAAI/bge-reranker-large"),
                  @OpenApiExampleProperty(name = "supportedModalities", objects = {
                      @OpenApiExampleProperty(value = "TEXT")
                  }),
                  @OpenApiExampleProperty(name = "credentials", objects = {
                      @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                      @OpenApiExampleProperty(name = "apiKey", objects = {
                          @OpenApiExampleProperty(name = "inlineSecret", value = "updated-api-key-here")
                      })
                  }),
                  @OpenApiExampleProperty(name = "version", value = "2.1.0"),
                  @OpenApiExampleProperty(name = "monitoringEndpoint", value = "https://monitoring.company.com/rerankers/status"),
                  @OpenApiExampleProperty(name = "replaceLabels", objects = {
                      @OpenApiExampleProperty(name = "environment", value = "production"),
                      @OpenApiExampleProperty(name = "team", value = "search-platform"),
                      @OpenApiExampleProperty(name = "cost-center", value = "ml-infrastructure")
                  })
              }
          )
      ),
      responses = {
          @OpenApiResponse(
              status = "200",
              description = "Successfully updated reranker",
              content = @OpenApiContent(from = RerankerResponse.class)
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - invalid fields or label strategy conflict"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to update this reranker"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - reranker with the specified ID does not exist"
          ),
          @OpenApiResponse(
              status = "409",
              description = "Conflict - update would create duplicate with same ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint after URL canonicalization"
          )
      },
      security = {
          @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      }
  )
  public void handleUpdateReranker(Context ctx) {
    // The path ID and the parsed body go together into fromUpdateDto. That makes the path, not the
    // body, the source of the reranker being updated.
    String rerankerId = ctx.pathParam("id");
    Logger.info("REST UpdateReranker request for ID: {}", rerankerId);

    UpdateRerankerRequest dto;
    try {
      // Same binding rule as create: any exception here ends in a 400 through setError, and the
      // builder is never reached.
      dto = ctx.bodyAsClass(UpdateRerankerRequest.class);
    } catch (Exception e) {
      setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
      return;
    }

    lanvivio.v1.RerankerOuterClass.UpdateRerankerRequest grpcReq;
    try {
      // The builder decides which fields the update request carries, and any ValidationException
      // it throws becomes a 400 in the exception's own JSON form.
      grpcReq = RerankerRequestBuilder.fromUpdateDto(dto, rerankerId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }

    var reranker = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> rerankerService
            .withInterceptors(attachApiKey(ctx))
            .updateReranker(grpcReq),
        "update reranker");

    if (reranker == null) {
      return; // Error already handled
    }

    // Replies with the reranker the server returns after the update, with the default 200 status.
    ctx.json(ProtoMapper.rerankerFromProto(reranker));
  }

  @OpenApi(
      path = "/v1/rerankers/{id}",
      methods = HttpMethod.DELETE,
      summary = "Delete a reranker",
      description = "Permanently deletes a reranker configuration. This operation cannot be undone "
          + "and immediately removes the reranker record from the database. "
          + "SIDE EFFECTS: Invalidates any cached references to this reranker; "
          + "does not affect historical usage data or audit logs. "
          + "Requires DELETE_RERANKER_OWN permission for rerankers you own "
          + "(or DELETE_RERANKER_ANY for admin users). "
          + "This operation is safe to retry - may return NOT_FOUND if already deleted.",
      operationId = "deleteReranker",
      tags = {"Rerankers"},
      pathParams = @OpenApiParam(name = "id", description = "The unique identifier of the reranker to delete", required = true, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
      responses = {
          @OpenApiResponse(
              status = "204",
              description = "Reranker successfully deleted"
          ),
          @OpenApiResponse(
              status = "400",
              description = "Invalid request - reranker ID in invalid format"
          ),
          @OpenApiResponse(
              status = "401",
              description = "Unauthorized - invalid or missing API key"
          ),
          @OpenApiResponse(
              status = "403",
              description = "Forbidden - insufficient permissions to delete this reranker"
          ),
          @OpenApiResponse(
              status = "404",
              description = "Not found - reranker with the specified ID does not exist"
          )
      },
      security = {
          @OpenApiSecurity(name = "ApiKeyAuth", scopes = {}),
      }
  )
  public void handleDeleteReranker(Context ctx) {
    // The ID is logged as received, before any format check.
    String rerankerId = ctx.pathParam("id");
    Logger.info("REST DeleteReranker request for ID: {}", rerankerId);

    // The ID is first checked with convertHexToUuidBytes, and only the result's validity is used
    // here. An ID that fails this check gets a plain setError 400 and never reaches the builder.
    var result = convertHexToUuidBytes(rerankerId);
    if (result.isInvalid()) {
      setError(ctx, 400, "Invalid reranker ID format");
      return;
    }

    lanvivio.v1.RerankerOuterClass.DeleteRerankerRequest grpcReq;
    try {
      // After the format check, the ID goes through the builder too, so a ValidationException can
      // still produce a 400 in the builder's JSON error form.
      grpcReq = RerankerRequestBuilder.fromDeleteDto(rerankerId);
    } catch (ValidationException e) {
      ctx.status(400).json(e.toJson());
      return;
    }

    // deleteReranker's response is not needed, so the lambda returns true. That gives
    // GrpcErrorHandler a non-null value to pass back on success, while its null result still
    // signals that an error response was written.
    Boolean deleted = GrpcErrorHandler.executeGrpcCall(ctx,
        () -> {
          rerankerService
              .withInterceptors(attachApiKey(ctx))
              .deleteReranker(grpcReq);
          return true;
        },
        "delete reranker");

    // A null here means the error response is already in place, so the handler stops without
    // touching the status.
    if (deleted == null || !deleted) {
      return; // Error already handled
    }

    // Success replies 204 and sets no body. A retry after a successful delete goes through the
    // same gRPC path and gets whatever error GrpcErrorHandler writes for it.
    ctx.status(204);
  }
}
