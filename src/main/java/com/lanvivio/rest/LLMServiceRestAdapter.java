/*
 * Exposes create, get, list, update and delete of LLM configurations over HTTP by turning Javalin
 * requests into calls on a blocking gRPC stub and turning the protobuf replies back into JSON
 * DTOs. Every handler runs in the same order: read the path, query or body, build a protobuf
 * request (through LLMRequestBuilder or the hex-to-UUID conversion), call the stub with the
 * caller's API key attached through an interceptor inside GrpcErrorHandler.executeGrpcCall, then
 * map the reply with ProtoMapper and write the status. Bad input answers 400 before any gRPC call
 * is made. The stub is the only state shared between requests, and no handler changes it.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.CreateLLMRequest;
import com.lanvivio.rest.dto.CreateLLMResponse;
import com.lanvivio.rest.dto.LanviVioStatus;
import com.lanvivio.rest.dto.LLMProviderType;
import com.lanvivio.rest.dto.LLMResponse;
import com.lanvivio.rest.dto.ListLLMsRequest;
import com.lanvivio.rest.dto.ListLLMsResponse;
import com.lanvivio.rest.dto.UpdateLLMRequest;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.common.base.Strings;

import lanvivio.v1.LLMServiceGrpc;
import lanvivio.v1.Llm;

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
 * REST adapter for LLM service operations.
 * Delegates validation to {@link LLMRequestBuilder} and focuses solely on HTTP concerns.
 */
public class LLMServiceRestAdapter implements RestAdapter {

    /**
     * Blocking stub shared by all handlers and so by concurrent requests. Handlers never call it
     * directly; they call withInterceptors first, which in gRPC returns a new stub carrying that
     * request's interceptor and leaves this field as it was, so one caller's API key cannot leak
     * into another's call.
     */
    private final LLMServiceGrpc.LLMServiceBlockingStub llmService;

    /**
     * Stores the stub as given; nothing here checks for null, so a null stub only fails when the
     * first handler calls withInterceptors on it.
     */
    public LLMServiceRestAdapter(final LLMServiceGrpc.LLMServiceBlockingStub llmService) {
        this.llmService = llmService;
    }

    @Override
    public void registerRoutes() {
    }

    /**
     * Handles POST /v1/llms: parses the JSON body into a CreateLLMRequest, validates and converts
     * it with LLMRequestBuilder.fromCreateDto, sends it to the gRPC createLLM call, and answers
     * 201 with the created LLM, any status messages from the reply, and a Location header built
     * from the new id. A parse error or validation error stops the handler with 400 before the
     * gRPC call; a null call result stops it with no further writes.
     */
    @OpenApi(
            path = "/v1/llms",
            methods = HttpMethod.POST,
            summary = "Create a new LLM",
            description = """
                    Creates a new LLM configuration for text generation services. \
                    LLMs represent connections to different language model API services (like OpenAI, vLLM, etc.) \
                    and include all the necessary configuration to use them for text generation. \
                    \
                    DUPLICATE DETECTION: Returns HTTP 409 Conflict (ALREADY_EXISTS) if another LLM exists with identical \
                    {ownerId, providerType, endpointUrl, apiPath, modelIdentifier, credentialsFingerprint} after URL \
                    canonicalization. Uniqueness is enforced per-owner. Credentials are hashed (SHA-256) for uniqueness \
                    while remaining encrypted. The apiPath field defaults to '/chat/completions' if omitted. \
                    \
                    Requires CREATE_LLM_OWN permission (or CREATE_LLM_ANY for admin users).""",
            operationId = "createLLM",
            tags = "LLMs",
            requestBody = @OpenApiRequestBody(
                    description = "LLM configuration details",
                    required = true,
                    content = @OpenApiContent(
                            from = CreateLLMRequest.class,
                            exampleObjects = {
                                    @OpenApiExampleProperty(name = "displayName", value = "GPT-4 Turbo"),
                                    @OpenApiExampleProperty(name = "description", value = "OpenAI's GPT-4 Turbo model for chat completions"),
                                    @OpenApiExampleProperty(name = "providerType", value = "OPENAI"),
                                    @OpenApiExampleProperty(name = "endpointUrl", value = "https://api.openai.com/v1"),
                                    @OpenApiExampleProperty(name = "apiPath", value = "/chat/completions"),
                                    @OpenApiExampleProperty(name = "modelIdentifier", value = "gpt-4-turbo-preview"),
                                    @OpenApiExampleProperty(name = "supportedModalities", objects = {
                                            @OpenApiExampleProperty(value = "TEXT")
                                    }),
                                    @OpenApiExampleProperty(name = "credentials", objects = {
                                            @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                                            @OpenApiExampleProperty(name = "apiKey", objects = {
                                                    @OpenApiExampleProperty(name = "inlineSecret", value = "sk-your-api-key-here")
                                            })
                                    }),
                                    @OpenApiExampleProperty(name = "capabilities", objects = {
                                            @OpenApiExampleProperty(name = "supportsChat", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsCompletion", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsFunctionCalling", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsSystemMessages", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsStreaming", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsSamplingParameters", value = "true")
                                    }),
                                    @OpenApiExampleProperty(name = "defaultSamplingParams", objects = {
                                            @OpenApiExampleProperty(name = "maxTokens", value = "2048"),
                                            @OpenApiExampleProperty(name = "temperature", value = "0.7"),
                                            @OpenApiExampleProperty(name = "topP", value = "0.9")
                                    }),
                                    @OpenApiExampleProperty(name = "maxContextLength", value = "32768"),
                                    @OpenApiExampleProperty(name = "labels", objects = {
                                            @OpenApiExampleProperty(name = "environment", value = "production"),
                                            @OpenApiExampleProperty(name = "team", value = "ai")
                                    })
                            }
                    )
            ),
            responses = {
                    @OpenApiResponse(
                            status = "201",
                            description = "Successfully created LLM with status information",
                            content = @OpenApiContent(from = CreateLLMResponse.class),
                            headers = @OpenApiParam(
                                    name = "Location",
                                    description = "URL of the created LLM resource",
                                    type = String.class,
                                    example = "/v1/llms/550e8400-e29b-41d4-a716-446655440000"
                            )
                    ),
                    @OpenApiResponse(status = "400", description = "Invalid request - missing required fields or invalid format"),
                    @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
                    @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create LLMs"),
                    @OpenApiResponse(status = "409", description = "Conflict - LLM already exists with identical ownerId, providerType, endpointUrl, apiPath, modelIdentifier, and credentialsFingerprint")
            },
            security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleCreateLLM(final Context ctx) {
        // Only the fact of the request is logged, never the body, which can hold credentials.
        Logger.info("REST CreateLLM request.");

        final CreateLLMRequest requestDto;
        // Any exception from deserialization is caught, not only JSON syntax errors, so a type
        // mismatch in a field also ends here; its message is echoed into the 400 text.
        try {
            requestDto = ctx.bodyAsClass(CreateLLMRequest.class);
        } catch (Exception parseException) {
            setError(ctx, 400, "Invalid JSON request body: " + parseException.getMessage());
            return;
        }

        final Llm.CreateLLMRequest grpcRequest;
        try {
            // Validation is left entirely to the builder; this adapter adds no field checks of its
            // own.
            grpcRequest = LLMRequestBuilder.fromCreateDto(requestDto);
        } catch (ValidationException validationException) {
            // Validation failures answer with the exception's own JSON rather than through
            // setError, so clients see a different body shape for validation errors than for parse
            // errors.
            ctx.status(400).json(validationException.toJson());
            return;
        }

        // The lambda defers the call so executeGrpcCall can run it and deal with a failure;
        // attachApiKey(ctx) is evaluated inside the lambda, once per request, so the interceptor
        // carries this request's key.
        final Llm.CreateLLMResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                llmService.withInterceptors(attachApiKey(ctx)).createLLM(grpcRequest), "create LLM");
        // Null means the call did not produce a reply; the handler returns at once and adds
        // nothing to ctx, leaving whatever response executeGrpcCall set.
        if (grpcResponse == null) {
            return;
        }

        // The LLM in the reply, not the request DTO, is what is sent back, so any defaults the
        // service filled in (such as an omitted apiPath) show up in the response.
        final LLMResponse llmResponse = ProtoMapper.llmFromProto(grpcResponse.getLlm());
        
        // Map statuses to REST DTOs
        final List<LanviVioStatus> statusList;
        // Each protobuf status becomes a pair of its code's enum name and its message; for example
        // a code whose enum constant is ALREADY_EXISTS is sent as the string "ALREADY_EXISTS". An
        // empty status list yields List.of(), so the response always carries a non-null, possibly
        // empty list.
        if (!grpcResponse.getStatusesList().isEmpty()) {
            statusList = grpcResponse.getStatusesList().stream()
                    .map(status -> new LanviVioStatus(status.getCode().name(), status.getMessage()))
                    .toList();
        } else {
            statusList = List.of();
        }
        
        final CreateLLMResponse response = new CreateLLMResponse(llmResponse, statusList);

        // The id comes from the stored LLM in the reply, not from the request, and is converted
        // from its raw bytes to the dashed UUID text that the get, update and delete routes take
        // in their path.
        final String llmId = IdGenerator.bytesToUuid(grpcResponse.getLlm().getLlmId().toByteArray());
        // Status, header and body are written in one chain, so the Location path and the llm in
        // the body always refer to the same id.
        ctx.status(201)
           .header("Location", "/v1/llms/" + llmId)
           .json(response);
    }

    /**
     * Handles GET /v1/llms/{id}: converts the hex path id to UUID bytes, fetches the LLM through
     * the gRPC getLLM call, and writes it as JSON with the default 200 status. A malformed id
     * answers 400 without contacting the service; a null call result ends the handler with no
     * further writes.
     */
    @OpenApi(
            path = "/v1/llms/{id}",
            methods = HttpMethod.GET,
            summary = "Get an LLM by ID",
            description = """
                    Retrieves the details of a specific LLM configuration by its unique identifier. \
                    Requires READ_LLM_OWN permission for LLMs you own (or READ_LLM_ANY for admin users to view any user's LLMs). \
                    This is a read-only operation with no side effects.""",
            operationId = "getLLM",
            tags = "LLMs",
            pathParams = @OpenApiParam(
                    name = "id",
                    description = "The unique identifier of the LLM to retrieve",
                    required = true,
                    type = String.class,
                    example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "Successfully retrieved LLM",
                            content = @OpenApiContent(from = LLMResponse.class)
                    ),
                    @OpenApiResponse(status = "400", description = "Invalid request - LLM ID in invalid format"),
                    @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
                    @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to view this LLM"),
                    @OpenApiResponse(status = "404", description = "Not found - LLM with the specified ID does not exist")
            },
            security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleGetLLM(final Context ctx) {
        final String hexLlmId = ctx.pathParam("id");
        // The raw path value is logged before it is checked, so malformed ids also appear in the
        // log.
        Logger.info("REST GetLLM request for ID: {}", hexLlmId);

        // The conversion returns a result object instead of throwing; only its failure flag is
        // checked, and getValue is read only after that check has passed.
        final var idBytes = convertHexToUuidBytes(hexLlmId);
        if (idBytes.isFailure()) {
            // The same fixed message is used for every kind of bad id, whatever the conversion
            // reported.
            setError(ctx, 400, "Invalid LLM ID format");
            return;
        }

        final Llm.GetLLMRequest grpcRequest = Llm.GetLLMRequest.newBuilder()
                .setLlmId(idBytes.getValue())
                .build();

        final Llm.LLM grpcLLM = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                llmService.withInterceptors(attachApiKey(ctx)).getLLM(grpcRequest), "get LLM");
        if (grpcLLM == null) {
            return;
        }

        final LLMResponse response = ProtoMapper.llmFromProto(grpcLLM);
        // No explicit status is set, so Javalin's default 200 applies.
        ctx.json(response);
    }

    /**
     * Handles GET /v1/llms: gathers label filters from query parameters named label.<key>, reads
     * the optional owner id and provider type, builds a ListLLMsRequest, validates and converts it
     * with LLMRequestBuilder.fromListDto, and writes the returned LLMs as JSON. An unknown
     * provider type or a validation failure answers 400 before the gRPC call. The reply is mapped
     * item by item with no paging fields read here.
     */
    @OpenApi(
            path = "/v1/llms",
            methods = HttpMethod.GET,
            summary = "List LLMs",
            description = """
                    Retrieves a list of LLM configurations accessible to the caller, with optional filtering. \
                    \
                    LABEL FILTERS: Supply dynamic query parameters in the form label.<key>=<value> (for example, \
                    label.environment=production). \
                    \
                    PERMISSION-BASED FILTERING: With LIST_LLM_OWN permission, you can only see your own LLMs (ownerId filter \
                    is ignored if set to another user). With LIST_LLM_ANY permission, you can see all LLMs or filter by any ownerId. \
                    \
                    This is a read-only operation with no side effects.""",
            operationId = "listLLMs",
            tags = "LLMs",
            queryParams = {
                    @OpenApiParam(
                            name = "ownerId",
                            description = "Filter LLMs by owner ID. With LIST_LLM_ANY permission, omitting this shows all accessible LLMs; providing it filters by that owner. With LIST_LLM_OWN permission, only your own LLMs are shown regardless of this parameter.",
                            required = false,
                            type = String.class,
                            example = "550e8400-e29b-41d4-a716-446655440000"
                    ),
                    @OpenApiParam(
                            name = "providerType",
                            description = "Filter LLMs by provider type. Allowed values match the LLMProviderType schema.",
                            required = false,
                            type = LLMProviderType.class,
                            example = "OPENAI"
                    )
            },
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "Successfully retrieved LLMs",
                            content = @OpenApiContent(from = ListLLMsResponse.class)
                    ),
                    @OpenApiResponse(status = "400", description = "Invalid request - invalid filter parameters or pagination token"),
                    @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
                    @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to list LLMs")
            },
            security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleListLLMs(final Context ctx) {
        Logger.info("REST ListLLMs request.");

        final Map<String, String> labels = new HashMap<>();
        // Every query parameter is scanned, not only the documented ones, so any name beginning
        // with "label." becomes a filter.
        ctx.queryParamMap().forEach((key, values) -> {
            if (key.startsWith("label.") && !values.isEmpty()) {
                // The prefix is six characters, so "label.environment=production" gives the key
                // "environment" and value "production"; a parameter named just "label." gives an
                // empty key, which is still added.
                final String labelKey = key.substring("label.".length());
                // Only the first value of a repeated parameter is kept: label.team=a&label.team=b
                // filters on team=a alone. A null first value adds no entry for that key.
                final String firstValue = values.getFirst();
                if (firstValue != null) {
                    labels.put(labelKey, firstValue);
                }
            }
        });

        // Both the camelCase and snake_case spellings are passed to getQueryParam, so clients may
        // use either form of the name.
        final String ownerId = getQueryParam(ctx, "ownerId", "owner_id");
        final String providerTypeStr = getQueryParam(ctx, "providerType", "provider_type");
        
        LLMProviderType parsedProviderType = null;
        // An empty providerType, as in "providerType=", is treated like an absent one and applies
        // no filter.
        if (!Strings.isNullOrEmpty(providerTypeStr)) {
            try {
                // Upper-casing with Locale.ROOT makes the match case-insensitive without locale
                // rules, such as the Turkish dotless i, changing letters; lower-case input
                // therefore matches the upper-case enum constant, while any name that is not a
                // constant makes valueOf throw.
                parsedProviderType = LLMProviderType.valueOf(providerTypeStr.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Logger.warn("Invalid providerType parameter: {}", providerTypeStr);
                // The rejected raw value is echoed back in the error text and the handler stops
                // before any request object is built.
                setError(ctx, 400, "Invalid providerType: " + providerTypeStr);
                return;
            }
        }

        // A missing ownerId or providerType stays null in the DTO, and labels may be an empty map;
        // turning these into filters is left to fromListDto.
        final ListLLMsRequest requestDto = new ListLLMsRequest(ownerId, parsedProviderType, labels);

        final Llm.ListLLMsRequest grpcRequest;
        try {
            grpcRequest = LLMRequestBuilder.fromListDto(requestDto);
        } catch (ValidationException validationException) {
            ctx.status(400).json(validationException.toJson());
            return;
        }

        final Llm.ListLLMsResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                llmService.withInterceptors(attachApiKey(ctx)).listLLMs(grpcRequest), "list LLMs");
        if (grpcResponse == null) {
            return;
        }

        // Each LLM in the reply is mapped independently, keeping the order the service returned;
        // an empty reply gives an empty list, not an error.
        final List<LLMResponse> llmResponses = grpcResponse.getLlmsList().stream()
                .map(ProtoMapper::llmFromProto)
                .collect(Collectors.toList());

        final ListLLMsResponse response = new ListLLMsResponse(llmResponses);
        ctx.json(response);
    }

    /**
     * Handles PUT /v1/llms/{id}: parses the JSON body into an UpdateLLMRequest, passes it with the
     * raw hex id to LLMRequestBuilder.fromUpdateDto, sends the result to the gRPC updateLLM call,
     * and writes the updated LLM as JSON with status 200. Parse and validation failures answer 400
     * before the call; a null call result ends the handler with no further writes.
     */
    @OpenApi(
            path = "/v1/llms/{id}",
            methods = HttpMethod.PUT,
            summary = "Update an LLM",
            description = """
                    Updates an existing LLM configuration including display information, endpoint configuration, \
                    model parameters, credentials, and labels. All fields are optional - only specified fields \
                    will be updated. IMPORTANT: providerType is IMMUTABLE after creation and cannot be changed. \
                    Requires UPDATE_LLM_OWN permission for LLMs you own (or UPDATE_LLM_ANY for admin users).""",
            operationId = "updateLLM",
            tags = "LLMs",
            pathParams = @OpenApiParam(
                    name = "id",
                    description = "The unique identifier of the LLM to update",
                    required = true,
                    type = String.class,
                    example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            requestBody = @OpenApiRequestBody(
                    description = "LLM update details",
                    required = true,
                    content = @OpenApiContent(
                            from = UpdateLLMRequest.class,
                            exampleObjects = {
                                    @OpenApiExampleProperty(name = "displayName", value = "Updated GPT-4 Turbo"),
                                    @OpenApiExampleProperty(name = "description", value = "Updated OpenAI GPT-4 Turbo with enhanced configuration for production use"),
                                    @OpenApiExampleProperty(name = "endpointUrl", value = "https://api.openai.com/v1"),
                                    @OpenApiExampleProperty(name = "apiPath", value = "/chat/completions"),
                                    @OpenApiExampleProperty(name = "modelIdentifier", value = "gpt-4-turbo-preview"),
                                    @OpenApiExampleProperty(name = "supportedModalities", objects = {
                                            @OpenApiExampleProperty(value = "TEXT")
                                    }),
                                    @OpenApiExampleProperty(name = "credentials", objects = {
                                            @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                                            @OpenApiExampleProperty(name = "apiKey", objects = {
                                                    @OpenApiExampleProperty(name = "inlineSecret", value = "sk-updated-api-key-here")
                                            })
                                    }),
                                    @OpenApiExampleProperty(name = "capabilities", objects = {
                                            @OpenApiExampleProperty(name = "supportsChat", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsCompletion", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsFunctionCalling", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsSystemMessages", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsStreaming", value = "true"),
                                            @OpenApiExampleProperty(name = "supportsSamplingParameters", value = "true")
                                    }),
                                    @OpenApiExampleProperty(name = "version", value = "2.0.1"),
                                    @OpenApiExampleProperty(name = "monitoringEndpoint", value = "https://monitoring.company.com/llms/status"),
                                    @OpenApiExampleProperty(name = "replaceLabels", objects = {
                                            @OpenApiExampleProperty(name = "environment", value = "production"),
                                            @OpenApiExampleProperty(name = "team", value = "ml-platform"),
                                            @OpenApiExampleProperty(name = "cost-center", value = "ai-infrastructure")
                                    })
                            }
                    )
            ),
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "Successfully updated LLM",
                            content = @OpenApiContent(from = LLMResponse.class)
                    ),
                    @OpenApiResponse(status = "400", description = "Invalid request - ID format or update parameters invalid"),
                    @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
                    @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to update this LLM"),
                    @OpenApiResponse(status = "409", description = "Conflict - the update would violate a uniqueness constraint"),
                    @OpenApiResponse(status = "404", description = "Not found - LLM with the specified ID does not exist")
            },
            security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleUpdateLLM(final Context ctx) {
        final String hexLlmId = ctx.pathParam("id");
        Logger.info("REST UpdateLLM request for ID: {}", hexLlmId);

        final UpdateLLMRequest requestDto;
        try {
            // The body is parsed before the id is looked at, so a request with both a malformed
            // body and a bad id reports the JSON error first.
            requestDto = ctx.bodyAsClass(UpdateLLMRequest.class);
        } catch (Exception parseException) {
            setError(ctx, 400, "Invalid JSON request body: " + parseException.getMessage());
            return;
        }

        final Llm.UpdateLLMRequest grpcRequest;
        try {
            // Unlike get and delete, the hex id is not converted here; it goes as text to the
            // builder together with the DTO, so any id error reaches the client as a
            // ValidationException body rather than the fixed "Invalid LLM ID format" message.
            grpcRequest = LLMRequestBuilder.fromUpdateDto(requestDto, hexLlmId);
        } catch (ValidationException validationException) {
            ctx.status(400).json(validationException.toJson());
            return;
        }

        final Llm.LLM grpcLLM = GrpcErrorHandler.executeGrpcCall(ctx, () ->
                llmService.withInterceptors(attachApiKey(ctx)).updateLLM(grpcRequest), "update LLM");
        if (grpcLLM == null) {
            return;
        }

        // The response is built from the LLM the service returns, so it reflects the stored state
        // after the update, not just the fields sent.
        final LLMResponse response = ProtoMapper.llmFromProto(grpcLLM);
        ctx.json(response);
    }

    /**
     * Handles DELETE /v1/llms/{id}: converts the hex path id to UUID bytes, calls the gRPC
     * deleteLLM, and answers 204 with no body. A malformed id answers 400 without contacting the
     * service; a null call result ends the handler with no further writes.
     */
    @OpenApi(
            path = "/v1/llms/{id}",
            methods = HttpMethod.DELETE,
            summary = "Delete an LLM",
            description = """
                    Permanently deletes an LLM configuration. This operation cannot be undone and removes the LLM \
                    record and securely deletes stored credentials. IMPORTANT: This does NOT invalidate or delete any \
                    previously generated content using this LLM - existing generations remain accessible. \
                    Requires DELETE_LLM_OWN permission for LLMs you own (or DELETE_LLM_ANY for admin users).""",
            operationId = "deleteLLM",
            tags = "LLMs",
            pathParams = @OpenApiParam(
                    name = "id",
                    description = "The unique identifier of the LLM to delete",
                    required = true,
                    type = String.class,
                    example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            responses = {
                    @OpenApiResponse(status = "204", description = "LLM successfully deleted"),
                    @OpenApiResponse(status = "400", description = "Invalid request - LLM ID in invalid format"),
                    @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
                    @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete this LLM"),
                    @OpenApiResponse(status = "404", description = "Not found - LLM with the specified ID does not exist")
            },
            security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleDeleteLLM(final Context ctx) {
        final String hexLlmId = ctx.pathParam("id");
        Logger.info("REST DeleteLLM request for ID: {}", hexLlmId);

        final var idBytes = convertHexToUuidBytes(hexLlmId);
        if (idBytes.isFailure()) {
            setError(ctx, 400, "Invalid LLM ID format");
            return;
        }

        final Llm.DeleteLLMRequest grpcRequest = Llm.DeleteLLMRequest.newBuilder()
                .setLlmId(idBytes.getValue())
                .build();

        // The delete reply is discarded, so the lambda returns a fixed non-null marker; without it
        // the result would always be null and the check below could not tell success from a failed
        // call.
        final var result = GrpcErrorHandler.executeGrpcCall(ctx, () -> {
            llmService.withInterceptors(attachApiKey(ctx)).deleteLLM(grpcRequest);
            return "success";
        }, "delete LLM");
        if (result == null) {
            return;
        }

        // Only the status is set and no body is written, as 204 requires.
        ctx.status(204);
    }
}
