/*
 * Serves the memory API over HTTP by turning Javalin requests into calls on a gRPC memory service
 * and turning the replies back into JSON or binary bodies. Most public handlers follow one path:
 * read path, query or body input; validate and convert it with builder helpers that throw
 * ValidationException (answered as 400); run the call through GrpcErrorHandler with an API-key
 * interceptor attached; then map the protos with ProtoMapper. The multipart create handlers first
 * pair a JSON request part with uploaded file parts, then build requests that carry the binary
 * content. Retrieval uses a second, asynchronous stub on the same channel and streams each event
 * to the client as SSE or NDJSON, while the request thread waits on a latch until the stream ends.
 */
package com.lanvivio.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.result.Result2;
import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.rest.dto.BatchCreateMemoryRequest;
import com.lanvivio.rest.dto.BatchDeleteMemoryRequest;
import com.lanvivio.rest.dto.BatchGetMemoryRequest;
import com.lanvivio.rest.dto.BatchMemoryResponse;
import com.lanvivio.rest.dto.CreateMemoryRequest;
import com.lanvivio.rest.dto.JsonBatchCreateMemoryRequest;
import com.lanvivio.rest.dto.JsonMemoryCreationRequest;
import com.lanvivio.rest.dto.ListMemoriesResponse;
import com.lanvivio.rest.dto.ListMemoryPageImagesResponse;
import com.lanvivio.rest.dto.MemoryResponse;
import com.lanvivio.rest.dto.RetrieveMemoryEvent;
import com.lanvivio.rest.dto.RetrieveMemoryRequest;
import com.lanvivio.rest.http.BinaryContentResponder;
import com.lanvivio.rest.http.StreamContentNegotiation;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Value;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryServiceGrpc;

import io.grpc.stub.StreamObserver;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiContentProperty;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * REST adapter for MemoryService endpoints.
 */
public class MemoryServiceRestAdapter implements RestAdapter {

    /**
     * Blocking stub used for every unary call. Each handler wraps it per request with
     * withInterceptors, which returns a new stub, so this shared instance is never changed and can
     * be used from many request threads at once.
     */
    private final MemoryServiceGrpc.MemoryServiceBlockingStub memoryService;
    /**
     * Asynchronous stub used only for the server-streaming retrieve call, whose events arrive
     * through a StreamObserver instead of a return value.
     */
    private final MemoryServiceGrpc.MemoryServiceStub memoryServiceAsync;
    /**
     * Shared Jackson mapper with default settings, separate from the mapper Javalin is configured
     * with. It pretty-prints the misrouted-retrieve hint and serializes every streamed retrieve
     * event, so Javalin's JSON settings do not apply to those bodies.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Form field that holds the JSON for a single multipart create. The same constant feeds the
     * OpenAPI annotation, so the documented part name and the one parsed here stay identical.
     */
    private static final String MULTIPART_REQUEST_FIELD = "request";
    /**
     * Form field that holds the JSON list, or the batch object, for a multipart batch create. It
     * is also used in the OpenAPI annotation.
     */
    private static final String MULTIPART_REQUESTS_FIELD = "requests";

    /**
     * Builds the async stub from the blocking stub's channel, so both reach the same server.
     * newStub starts from the bare channel, so call options already set on the passed stub, such
     * as a deadline, are not carried over to the async stub.
     */
    public MemoryServiceRestAdapter(MemoryServiceGrpc.MemoryServiceBlockingStub memoryService) {
        this.memoryService = memoryService;
        this.memoryServiceAsync = MemoryServiceGrpc.newStub(memoryService.getChannel());
    }

    @Override
    public void registerRoutes() {
        // OpenAPI annotations are used only for documentation and do not register routes.
    }

    /**
     * Handle create memory request.
     */
    @OpenApi(
        path = "/v1/memories",
        methods = HttpMethod.POST,
        summary = "Create a new memory",
        description = "Creates a new memory in a specified space and starts asynchronous processing. " +
                      "The memory begins in PENDING status while a background job performs chunking and " +
                      "embedding generation. IDEMPOTENCY: If memoryId is omitted, the server generates a new " +
                      "UUID and retries are not idempotent. If the client supplies a stable memoryId, the " +
                      "operation behaves as create-if-absent: the first request creates the memory and " +
                      "subsequent retries return HTTP 409 Conflict (ALREADY_EXISTS) rather than creating " +
                      "duplicates. Returns INVALID_ARGUMENT if space_id, original_content, or content_type " +
                      "is missing or invalid. Returns NOT_FOUND if the specified space does not exist. " +
                      "Requires CREATE_MEMORY_OWN permission for spaces you own (or CREATE_MEMORY_ANY for " +
                      "admin users to create in any space). " +
                      "Side effects include creating the memory record and enqueuing a background processing job.",
        operationId = "createMemory",
        tags = {"Memories"},
        security = @OpenApiSecurity(name = "ApiKeyAuth"),
        requestBody = @OpenApiRequestBody(
            description = "Memory creation details. For application/json requests, provide exactly one " +
                          "of originalContent or originalContentB64. For multipart/form-data, provide " +
                          "a JSON request part plus a file part.",
            required = true,
            content = {
                @OpenApiContent(
                    from = JsonMemoryCreationRequest.class,
                    exampleObjects = {
                        @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
                        @OpenApiExampleProperty(name = "originalContent", value = "This is the content to be stored and processed as a memory."),
                        @OpenApiExampleProperty(name = "contentType", value = "text/plain"),
                        @OpenApiExampleProperty(name = "metadata", objects = {
                            @OpenApiExampleProperty(name = "source", value = "document"),
                            @OpenApiExampleProperty(name = "author", value = "John Doe"),
                            @OpenApiExampleProperty(name = "tags", objects = {
                                @OpenApiExampleProperty(value = "important"),
                                @OpenApiExampleProperty(value = "research")
                            })
                        }),
                        @OpenApiExampleProperty(name = "chunkingConfig", objects = {
                            @OpenApiExampleProperty(name = "recursive", objects = {
                                @OpenApiExampleProperty(name = "chunkSize", value = "500"),
                                @OpenApiExampleProperty(name = "chunkOverlap", value = "50"),
                                @OpenApiExampleProperty(name = "separators", objects = {
                                    @OpenApiExampleProperty(value = "\\n\\n"),
                                    @OpenApiExampleProperty(value = "\\n"),
                                    @OpenApiExampleProperty(value = ".")
                                }),
                                @OpenApiExampleProperty(name = "keepStrategy", value = "KEEP_END"),
                                @OpenApiExampleProperty(name = "separatorIsRegex", value = "false"),
                                @OpenApiExampleProperty(name = "lengthMeasurement", value = "CHARACTER_COUNT")
                            })
                        })
                    }
                ),
                @OpenApiContent(
                    mimeType = "multipart/form-data",
                    properties = {
                        @OpenApiContentProperty(name = MULTIPART_REQUEST_FIELD, from = CreateMemoryRequest.class),
                        @OpenApiContentProperty(name = "file", type = "string", format = "binary")
                    }
                )
            }
        ),
        responses = {
            @OpenApiResponse(
                status = "201",
                description = "Successfully created memory",
                content = @OpenApiContent(from = MemoryResponse.class),
                headers = @OpenApiParam(name = "Location", type = String.class, description = "URI of the created memory resource", example = "/v1/memories/550e8400-e29b-41d4-a716-446655440000")
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - missing required fields or invalid format"),
            @OpenApiResponse(status = "409", description = "Conflict - a memory with the same client-specified memoryId already exists"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create memories")
        }
    )
    public void handleCreateMemory(Context ctx) {
        // Chooses the parser by content type. Multipart bodies go to handleCreateMemoryMultipart
        // and other bodies are read as JSON. Both branches end with the same createMemory call and
        // the same 201 reply with a Location header.
        Logger.info("REST CreateMemory request.");

        // Checked before the body is read, because reading a multipart body as JSON would fail.
        // The multipart branch owns the whole response and returns here.
        if (ctx.isMultipartFormData()) {
            handleCreateMemoryMultipart(ctx);
            return;
        }

        CreateMemoryRequest request;
        try {
            // Every deserialization failure, such as malformed JSON or a wrong field type, becomes
            // a 400 whose message includes the parser's own text.
            request = ctx.bodyAsClass(CreateMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        CreateMemoryRequest finalRequest = request;
        MemoryOuterClass.CreateMemoryRequest grpcRequest;
        try {
            // MemoryRequestBuilder.fromDto both checks and converts the DTO. Its
            // ValidationException carries per-field errors, and toJson renders them as the 400
            // body, so the client sees every field problem in one reply.
            grpcRequest = MemoryRequestBuilder.fromDto(finalRequest);
        } catch (ValidationException e) {
            Logger.info("Invalid CreateMemory request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        // Call gRPC service (pass grpcRequest directly since it's already proto)
        MemoryOuterClass.Memory grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).createMemory(grpcRequest),
            "create memory");

        if (grpcResponse == null) return; // Error already handled

        // Convert proto to REST DTO and return 201 with Location header
        String memoryIdHex = IdGenerator.toUuidString(grpcResponse.getMemoryId().toByteArray());
        // The id bytes in the reply are turned into UUID text, which is used both for the Location
        // header and as the {id} form the GET, content and DELETE routes parse back with
        // convertHexToUuidBytes.
        ctx.status(201)
           .header("Location", "/v1/memories/" + memoryIdHex)
           .json(ProtoMapper.memoryFromProto(grpcResponse));
    }

    /**
     * Handles a multipart create in stages: parse the JSON request part, choose exactly one
     * uploaded file while collecting every selection error, read the file into memory, build a
     * request that carries the binary content, and call createMemory. Each stage ends the request
     * with an error response if it fails.
     */
    private void handleCreateMemoryMultipart(Context ctx) {
        // The JSON request part is required. A missing or blank part is rejected before any file
        // is inspected.
        String requestJson = ctx.formParam(MULTIPART_REQUEST_FIELD);
        if (requestJson == null || requestJson.trim().isEmpty()) {
            setError(ctx, 400, "Missing multipart field: " + MULTIPART_REQUEST_FIELD);
            return;
        }

        CreateMemoryRequest request;
        try {
            // Parse JSON using Javalin's mapper.
            request = (CreateMemoryRequest) ctx.jsonMapper().fromJsonString(requestJson, CreateMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request part: " + e.getMessage());
            return;
        }

        // Errors are collected instead of returned one by one, so a single 400 can report both a
        // missing file and a bad fileField.
        ValidationErrors errors = new ValidationErrors();
        List<UploadedFile> uploadedFiles = ctx.uploadedFiles();
        // An upload with no files is recorded as an error but does not stop the checks. The
        // selection block below is skipped because the list is empty.
        if (uploadedFiles.isEmpty()) {
            errors.add("file", "File part is required");
        }

        UploadedFile file = null;
        // A blank or whitespace-only fileField counts as absent. For example, "  " becomes null,
        // so the request falls into the unnamed-file rules.
        String fileField = normalizeFileField(request.fileField());

        if (!uploadedFiles.isEmpty()) {
            // Selection rules, traced. If fileField is "doc" and the only part is doc, that file
            // is used. If the parts are doc and extra, doc is matched but an error is still added.
            // With no fileField and one part under any name, that part is used. With no fileField
            // and two parts, the request is rejected.
            if (fileField != null) {
                List<UploadedFile> matchingFiles = ctx.uploadedFiles(fileField);
                if (matchingFiles.isEmpty()) {
                    errors.add("request.fileField", "No file part named '" + fileField + "'");
                } else if (matchingFiles.size() > 1) {
                    errors.add("request.fileField", "Multiple files provided for '" + fileField + "'");
                } else {
                    file = matchingFiles.getFirst();
                }

                // A named match is not enough: any further file part is rejected, because a single
                // create takes exactly one file.
                if (uploadedFiles.size() > 1) {
                    errors.add("file", "Only one file part is allowed for single memory creation");
                }
            } else if (uploadedFiles.size() == 1) {
                file = uploadedFiles.getFirst();
            } else {
                errors.add("request.fileField", "fileField is required when multiple files are uploaded");
            }
        }

        try {
            // throwIfPresent throws only when errors were added. Its exception is sent back in the
            // same JSON error form that the builder failures use.
            errors.throwIfPresent();
        } catch (ValidationException e) {
            Logger.info("Invalid CreateMemory multipart request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        if (file == null) {
            // Should not happen after validation but keep a defensive fallback.
            setError(ctx, 500, "Missing file part");
            return;
        }

        byte[] fileBytes;
        try {
            // The whole upload is read into a byte array, so its full size is held in memory. A
            // read failure is reported as 500 because the client's input already passed
            // validation.
            fileBytes = readUploadedFile(file);
        } catch (IOException e) {
            setError(ctx, 500, "Failed to read uploaded file: " + e.getMessage());
            return;
        }

        // A blank client filename becomes null so the builder treats it as missing. The MIME hint
        // is the part's own Content-Type and may be absent.
        String filename = normalizeFilename(file.filename());
        String mimeTypeHint = file.contentType();

        MemoryOuterClass.CreateMemoryRequest grpcRequest;
        try {
            // fromDtoWithBinary combines the JSON fields with the uploaded bytes, the MIME hint
            // and the filename. Its validation failures, such as content given in both JSON and
            // file, are answered as 400 like those in the JSON path.
            grpcRequest = MemoryRequestBuilder.fromDtoWithBinary(request, fileBytes, mimeTypeHint, filename);
        } catch (ValidationException e) {
            Logger.info("Invalid CreateMemory request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        // Same call and reply handling as the JSON branch, so both request forms produce identical
        // 201 responses.
        MemoryOuterClass.Memory grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).createMemory(grpcRequest),
            "create memory");

        if (grpcResponse == null) return; // Error already handled

        String memoryIdHex = IdGenerator.toUuidString(grpcResponse.getMemoryId().toByteArray());
        ctx.status(201)
           .header("Location", "/v1/memories/" + memoryIdHex)
           .json(ProtoMapper.memoryFromProto(grpcResponse));
    }

    /**
     * Handle get memory request.
     */
    @OpenApi(
        path = "/v1/memories/{id}",
        methods = HttpMethod.GET,
        summary = "Get a memory by ID",
        description = "Retrieves a single memory by its ID. PERMISSION CLARIFICATION: With READ_MEMORY_OWN " +
                      "permission, access is granted if you own the parent space OR if the parent space is " +
                      "public (public_read=true). With READ_MEMORY_ANY permission, you can access any memory " +
                      "regardless of ownership. This is a read-only operation with no side effects and is safe " +
                      "to retry. Returns NOT_FOUND if the memory or its parent space does not exist.",
        operationId = "getMemory",
        tags = {"Memories"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the memory to retrieve",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        queryParams = {
            @OpenApiParam(
                name = "includeContent",
                description = "Whether to include the original content in the response (defaults to false). " +
                              "The snake_case alias include_content is also accepted.",
                required = false,
                type = Boolean.class,
                defaultValue = "false",
                example = "false"
            ),
            @OpenApiParam(
                name = "includeProcessingHistory",
                description = "Whether to include background job processing history in the response " +
                              "(defaults to false). The snake_case alias include_processing_history is also accepted.",
                required = false,
                type = Boolean.class,
                defaultValue = "false",
                example = "false"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully retrieved memory",
                content = @OpenApiContent(from = MemoryResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - memory ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to view this memory"),
            @OpenApiResponse(status = "404", description = "Not found - memory with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleGetMemory(Context ctx) {
        // Reads one memory. It parses the path id, gives a targeted hint when the id is the word
        // retrieve, reads two optional flags, and returns the mapped memory as JSON.
        String memoryId = ctx.pathParam("id");
        Logger.info("REST GetMemory request for ID: {}", memoryId);

        // Convert hex string to UUID bytes for gRPC
        Result2<ByteString> idResult = convertHexToUuidBytes(memoryId);
        if (idResult.isInvalid()) {
            // Helpful error message for common mistake of using /memories/retrieve instead of /memories:retrieve
            if ("retrieve".equals(memoryId)) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("error", "Incorrect endpoint - did you mean to use /v1/memories:retrieve?");
                error.put("hint", "Note the colon (:) instead of slash (/) in the URL");

                Map<String, String> examples = new LinkedHashMap<>();
                examples.put("GET", "GET /v1/memories:retrieve?message=your+query&spaceIds=uuid");
                examples.put("POST", "POST /v1/memories:retrieve with JSON body");
                error.put("examples", examples);

                ctx.status(400);
                try {
                    // Pretty-printed with the shared mapper, so the hint is easy to read in a
                    // terminal. If serialization throws, ctx.json sends the same map in compact
                    // form, and the 400 status set above still applies.
                    ctx.result(objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(error));
                    ctx.contentType("application/json");
                } catch (Exception e) {
                    // Fallback to regular JSON if pretty print fails
                    ctx.json(error);
                }
                return;
            }
            // Any other id that cannot be parsed gets a plain 400. The service is not called.
            setError(ctx, 400, "Invalid memory ID format");
            return;
        }

        // Parse optional query parameters (support both camelCase and snake_case); absent means false
        boolean includeContent = Boolean.parseBoolean(
            getQueryParam(ctx, "includeContent", "include_content"));
        // Boolean.parseBoolean returns true only for "true" in any letter case. Values such as "1"
        // or "yes", and a missing parameter, all read as false instead of causing an error.
        boolean includeProcessingHistory = Boolean.parseBoolean(
            getQueryParam(ctx, "includeProcessingHistory", "include_processing_history"));

        // Build gRPC request
        MemoryOuterClass.GetMemoryRequest grpcRequest = MemoryOuterClass.GetMemoryRequest.newBuilder()
            .setMemoryId(idResult.getValue())
            .setIncludeContent(includeContent)
            .setIncludeProcessingHistory(includeProcessingHistory)
            .build();

        // Call gRPC service
        MemoryOuterClass.Memory grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).getMemory(grpcRequest),
            "get memory");

        // A null result means GrpcErrorHandler has already written the error status and body, so
        // nothing more is sent.
        if (grpcResponse == null) return; // Error already handled

        // Convert proto to REST DTO and return as JSON
        ctx.json(ProtoMapper.memoryFromProto(grpcResponse));
    }

    /**
     * Download inline memory content as a binary stream.
     */
    @OpenApi(
        path = "/v1/memories/{id}/content",
        methods = HttpMethod.GET,
        summary = "Download memory content",
        description = "Streams the original binary payload for a memory. The response uses " +
                      "the memory's stored content type when available. " +
                      "Returns 404 when the memory does not have inline content; clients can check " +
                      "originalContentRef from the metadata endpoint to locate external content.",
        operationId = "getMemoryContent",
        tags = {"Memories"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the memory to download",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Memory content streamed successfully",
                content = @OpenApiContent(mimeType = "application/octet-stream")
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - memory ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to view this memory"),
            @OpenApiResponse(status = "404", description = "Not found - memory has no inline content or does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleGetMemoryContent(Context ctx) {
        // Serves the stored bytes of a memory. It fetches the memory with content included, then
        // streams the inline bytes, answers 404 with the external reference when the content is
        // stored elsewhere, or answers 404 when there is no content at all.
        String memoryId = ctx.pathParam("id");
        Logger.info("REST GetMemoryContent request for ID: {}", memoryId);

        Result2<ByteString> idResult = convertHexToUuidBytes(memoryId);
        // The id is checked here so that a malformed id gets a 400 without a service call.
        if (idResult.isInvalid()) {
            setError(ctx, 400, "Invalid memory ID format");
            return;
        }

        // Content is always requested because it is the response body. Processing history is not
        // needed for a download, so it is turned off.
        MemoryOuterClass.GetMemoryRequest grpcRequest = MemoryOuterClass.GetMemoryRequest.newBuilder()
            .setMemoryId(idResult.getValue())
            .setIncludeContent(true)
            .setIncludeProcessingHistory(false)
            .build();

        MemoryOuterClass.Memory memory = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).getMemory(grpcRequest),
            "get memory content");

        // A null memory means GrpcErrorHandler has already answered, for example with 404 or 403.
        if (memory == null) return;

        // Inline bytes are used only when the field is set and non-empty. A zero-length inline
        // value falls through to the external-reference check instead of producing an empty 200.
        if (memory.hasOriginalContent() && !memory.getOriginalContent().isEmpty()) {
            ByteString content = memory.getOriginalContent();
            // The download name comes from a string "filename" entry in the memory metadata.
            // Without one, no Content-Disposition value is passed.
            String filename = extractFilenameFromMetadata(memory);
            // extractFilenameFromMetadata has already removed double quotes and line breaks, so
            // the name stays inside the quoted filename parameter on one header line.
            String contentDisposition = filename == null
                ? null
                : "attachment; filename=\"" + filename + "\"";
            // Uses the stored digest if there is one, otherwise hashes the inline bytes. If the
            // digest provider is unavailable the result is null, and the response is sent without
            // a digest.
            byte[] hash = resolveOriginalContentSha256(memory, content);
            ByteString sha256 = hash == null ? null : ByteString.copyFrom(hash);
            // The declared length is passed only when the proto field is set, so
            // BinaryContentResponder can tell an absent length from zero. The last argument is a
            // label it can use in its messages.
            BinaryContentResponder.ResponseSpec spec = new BinaryContentResponder.ResponseSpec(
                content,
                memory.getContentType(),
                memory.hasOriginalContentLength() ? memory.getOriginalContentLength() : null,
                sha256,
                contentDisposition,
                "Memory " + memoryId
            );
            // write returns false after it has reported a problem through setError. Returning here
            // keeps that error response as the final one.
            if (!BinaryContentResponder.write(ctx, spec, this::setError)) {
                return;
            }
        } else if (memory.hasOriginalContentRef() && !memory.getOriginalContentRef().isBlank()) {
            // Content kept outside the memory record cannot be streamed from here. The 404 message
            // includes the reference so the client can fetch it directly. A blank reference is
            // treated as no reference.
            setError(ctx, 404,
                "Memory content stored externally. Retrieve it from originalContentRef: "
                    + memory.getOriginalContentRef());
        } else {
            // Reached when there is neither non-empty inline content nor a non-blank reference.
            setError(ctx, 404, "Memory has no inline content to download");
        }
    }

    /**
     * List page-image metadata for a memory.
     */
    @OpenApi(
        path = "/v1/memories/{id}/pages",
        methods = HttpMethod.GET,
        summary = "List memory page images",
        description = "Lists extracted page-image metadata for a memory with optional filters and pagination.",
        operationId = "listMemoryPageImages",
        tags = {"Memories"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "Memory UUID",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        queryParams = {
            @OpenApiParam(
                name = "startPageIndex",
                description = "Optional lower bound for returned page indices, inclusive. The snake_case alias start_page_index is also accepted.",
                required = false,
                type = Integer.class,
                example = "0"
            ),
            @OpenApiParam(
                name = "endPageIndex",
                description = "Optional upper bound for returned page indices, inclusive. The snake_case alias end_page_index is also accepted.",
                required = false,
                type = Integer.class,
                example = "10"
            ),
            @OpenApiParam(
                name = "dpi",
                description = "Optional rendition filter for page-image DPI.",
                required = false,
                type = Integer.class,
                example = "150"
            ),
            @OpenApiParam(
                name = "contentType",
                description = "Optional rendition filter for page-image MIME type, such as image/png. The snake_case alias content_type is also accepted.",
                required = false,
                type = String.class,
                example = "image/png"
            ),
            @OpenApiParam(
                name = "maxResults",
                description = "Maximum number of results per page. The snake_case alias max_results is also accepted.",
                required = false,
                type = Integer.class,
                example = "50"
            ),
            @OpenApiParam(
                name = "nextToken",
                description = "Opaque pagination token for the next page. The snake_case alias next_token is also accepted. Do not parse or construct it.",
                required = false,
                type = String.class,
                example = "eyJzdGFydCI6NTAsIm1lbW9yeUlkIjoiLi4uIn0"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Page-image metadata retrieved successfully",
                content = @OpenApiContent(from = ListMemoryPageImagesResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized"),
            @OpenApiResponse(status = "403", description = "Forbidden"),
            @OpenApiResponse(status = "404", description = "Memory not found")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleListMemoryPageImages(Context ctx) {
        // Lists page-image metadata for a memory. Optional integer and string filters are copied
        // onto the request builder only when present, and one page of results is returned with an
        // optional continuation token.
        String memoryId = ctx.pathParam("id");
        Logger.info("REST ListMemoryPageImages request for ID: {}", memoryId);

        Result2<ByteString> idResult = convertHexToUuidBytes(memoryId);
        if (idResult.isInvalid()) {
            setError(ctx, 400, "Invalid memory ID format");
            return;
        }

        MemoryOuterClass.ListMemoryPageImagesRequest.Builder grpcRequestBuilder =
            MemoryOuterClass.ListMemoryPageImagesRequest.newBuilder()
                .setMemoryId(idResult.getValue());

        // The pattern for each optional number: a missing or blank value is skipped, and text that
        // is not an integer gets a 400 naming the parameter. No range checks are made here, so
        // negative indices are passed to the service unchanged.
        String startPageIndex = getQueryParam(ctx, "startPageIndex", "start_page_index");
        if (startPageIndex != null && !startPageIndex.trim().isEmpty()) {
            try {
                grpcRequestBuilder.setStartPageIndex(Integer.parseInt(startPageIndex.trim()));
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid startPageIndex format. Must be an integer");
                return;
            }
        }

        String endPageIndex = getQueryParam(ctx, "endPageIndex", "end_page_index");
        if (endPageIndex != null && !endPageIndex.trim().isEmpty()) {
            try {
                grpcRequestBuilder.setEndPageIndex(Integer.parseInt(endPageIndex.trim()));
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid endPageIndex format. Must be an integer");
                return;
            }
        }

        // dpi has no snake_case form, so the same name is passed for both lookups.
        String dpi = getQueryParam(ctx, "dpi", "dpi");
        if (dpi != null && !dpi.trim().isEmpty()) {
            try {
                grpcRequestBuilder.setDpi(Integer.parseInt(dpi.trim()));
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid dpi format. Must be an integer");
                return;
            }
        }

        // The MIME filter is only trimmed. Whether it is a valid type is left to the service.
        String contentType = getQueryParam(ctx, "contentType", "content_type");
        if (contentType != null && !contentType.trim().isEmpty()) {
            grpcRequestBuilder.setContentType(contentType.trim());
        }

        // Only parse failures are rejected here. Zero or negative counts reach the service as they
        // are, unlike the space listing, which rejects them locally.
        String maxResults = getQueryParam(ctx, "maxResults", "max_results");
        if (maxResults != null && !maxResults.trim().isEmpty()) {
            try {
                grpcRequestBuilder.setMaxResults(Integer.parseInt(maxResults.trim()));
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid maxResults format. Must be a positive integer");
                return;
            }
        }

        // The token is passed on unchanged apart from trimming. The token is opaque and is not
        // decoded here.
        String nextToken = getQueryParam(ctx, "nextToken", "next_token");
        if (nextToken != null && !nextToken.trim().isEmpty()) {
            grpcRequestBuilder.setNextToken(nextToken.trim());
        }

        // The builder is completed inside the lambda at call time, after all the setters above
        // have run.
        MemoryOuterClass.ListMemoryPageImagesResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).listMemoryPageImages(grpcRequestBuilder.build()),
            "list memory page images");

        if (grpcResponse == null) return;

        // Each proto page image is mapped on its own. toList returns an unmodifiable list in the
        // service's order.
        List pageImages = grpcResponse.getPageImagesList().stream()
            .map(ProtoMapper::memoryPageImageFromProto)
            .toList();

        // hasNextToken separates an absent token from an empty one. An absent token becomes null,
        // which marks the last page.
        String responseNextToken = grpcResponse.hasNextToken() ? grpcResponse.getNextToken() : null;
        ctx.json(new ListMemoryPageImagesResponse(pageImages, responseNextToken));
    }

    /**
     * Download one page-image rendition's inline bytes.
     */
    @OpenApi(
        path = "/v1/memories/{id}/pages/{pageIndex}/image",
        methods = HttpMethod.GET,
        summary = "Download memory page image content",
        description = "Downloads inline bytes for one page image. The page index is required. " +
                      "The optional dpi and content type query parameters act as rendition filters; " +
                      "if omitted, the server returns the unique rendition for that page or rejects " +
                      "ambiguous matches.",
        operationId = "getMemoryPageImageContent",
        tags = {"Memories"},
        pathParams = {
            @OpenApiParam(
                name = "id",
                description = "Memory UUID",
                required = true,
                type = String.class,
                example = "550e8400-e29b-41d4-a716-446655440000"
            ),
            @OpenApiParam(
                name = "pageIndex",
                description = "0-based page index",
                required = true,
                type = Integer.class,
                example = "0"
            )
        },
        queryParams = {
            @OpenApiParam(
                name = "dpi",
                description = "Optional rendition filter. If omitted, the unique page-image rendition " +
                              "for the page is returned; if multiple renditions exist, specify dpi " +
                              "and/or contentType.",
                required = false,
                type = Integer.class,
                example = "150"
            ),
            @OpenApiParam(
                name = "contentType",
                description = "Optional rendition filter. MIME type of the desired page image, such as image/png. The snake_case alias content_type is also accepted.",
                required = false,
                type = String.class,
                example = "image/png"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Page-image content streamed successfully",
                content = @OpenApiContent(mimeType = "application/octet-stream")
            ),
            @OpenApiResponse(status = "400", description = "Invalid request parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized"),
            @OpenApiResponse(status = "403", description = "Forbidden"),
            @OpenApiResponse(status = "404", description = "Memory or rendition not found")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleGetMemoryPageImageContent(Context ctx) {
        // Downloads one page-image rendition. It parses the memory id and the page index from the
        // path, adds the optional rendition filters, and streams the returned bytes.
        String memoryId = ctx.pathParam("id");
        String pageIndexValue = ctx.pathParam("pageIndex");
        Logger.info("REST GetMemoryPageImageContent request for ID: {}, pageIndex: {}", memoryId, pageIndexValue);

        Result2<ByteString> idResult = convertHexToUuidBytes(memoryId);
        if (idResult.isInvalid()) {
            setError(ctx, 400, "Invalid memory ID format");
            return;
        }

        int pageIndex;
        try {
            // The page index is parsed after trimming, so " 3 " is accepted. Negative numbers pass
            // this check and are left to the service to judge.
            pageIndex = Integer.parseInt(pageIndexValue.trim());
        } catch (NumberFormatException e) {
            setError(ctx, 400, "Invalid pageIndex format. Must be an integer");
            return;
        }

        MemoryOuterClass.GetMemoryPageImageContentRequest.Builder grpcRequestBuilder =
            MemoryOuterClass.GetMemoryPageImageContentRequest.newBuilder()
                .setMemoryId(idResult.getValue())
                .setPageIndex(pageIndex);

        // Unlike the listing endpoint, a dpi that is present but empty, as in ?dpi=, is parsed
        // anyway and fails with a 400.
        String dpi = getQueryParam(ctx, "dpi", "dpi");
        if (dpi != null) {
            try {
                grpcRequestBuilder.setDpi(Integer.parseInt(dpi.trim()));
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid dpi format. Must be an integer");
                return;
            }
        }

        // A present contentType is always set, even when it is empty. ?contentType= therefore
        // sends an empty string as the filter instead of leaving the field unset.
        String contentType = getQueryParam(ctx, "contentType", "content_type");
        if (contentType != null) {
            grpcRequestBuilder.setContentType(contentType.trim());
        }

        MemoryOuterClass.GetMemoryPageImageContentResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).getMemoryPageImageContent(grpcRequestBuilder.build()),
            "get memory page image content");

        if (grpcResponse == null) return;

        // Empty image bytes are answered with 404 rather than a zero-length 200, the same rule the
        // memory content download uses.
        if (grpcResponse.getImageContent().isEmpty()) {
            setError(ctx, 404, "Page-image rendition has no inline content");
            return;
        }

        // There is no download filename, so no Content-Disposition value is passed. Length and
        // digest come from the service only when they are set. Unlike memory content, no digest is
        // computed here.
        BinaryContentResponder.ResponseSpec spec = new BinaryContentResponder.ResponseSpec(
            grpcResponse.getImageContent(),
            grpcResponse.getContentType(),
            grpcResponse.hasImageContentLength() ? grpcResponse.getImageContentLength() : null,
            grpcResponse.hasImageContentSha256() ? grpcResponse.getImageContentSha256() : null,
            null,
            "Memory page image " + memoryId + " pageIndex=" + pageIndex
        );
        if (!BinaryContentResponder.write(ctx, spec, this::setError)) {
            return;
        }
    }

    /**
     * Accepts the batch requests part in two shapes. A trimmed value starting with "{" is read as
     * a batch object, and its requests list is used, so {"requests":[...]} works. Anything else is
     * read as a bare JSON array, so [{...},{...}] works too. Parse exceptions go to the caller,
     * which answers 400. A null result is rejected there as an empty batch.
     */
    private static @Nullable List<CreateMemoryRequest> parseMultipartRequests(Context ctx, String requestsJson) {
        String trimmed = requestsJson.trim();
        if (trimmed.startsWith("{")) {
            BatchCreateMemoryRequest batch = (BatchCreateMemoryRequest) ctx.jsonMapper()
                .fromJsonString(trimmed, BatchCreateMemoryRequest.class);
            return batch == null ? null : batch.requests();
        }
        // The TypeReference keeps the generic element type, so each array item becomes a
        // CreateMemoryRequest instead of a plain map.
        Type listType = new TypeReference<List<CreateMemoryRequest>>() {}.getType();
        return ctx.jsonMapper().fromJsonString(trimmed, listType);
    }

    /**
     * Maps null and blank field names to null and trims the rest. For example, " doc " becomes
     * "doc", so a name with stray spaces still matches the part named doc.
     */
    private static @Nullable String normalizeFileField(@Nullable String fileField) {
        if (fileField == null) {
            return null;
        }
        String trimmed = fileField.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Same normalization for the uploaded filename, so an empty or all-space name reaches the
     * builder as absent.
     */
    private static @Nullable String normalizeFilename(@Nullable String filename) {
        if (filename == null) {
            return null;
        }
        String trimmed = filename.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A null file becomes an IOException, so callers handle a missing part and a failed read in
     * one catch. try-with-resources closes the part's stream once the bytes have been read.
     */
    private static byte[] readUploadedFile(@Nullable UploadedFile file) throws IOException {
        if (file == null) {
            throw new IOException("Missing file part");
        }
        try (InputStream input = file.content()) {
            return input.readAllBytes();
        }
    }

    /**
     * Reads a download name from memory metadata. It needs a metadata Struct whose "filename"
     * entry holds a string; numbers, lists and other kinds are ignored. Blank names give null.
     * Carriage returns, line feeds and double quotes are removed and the result is trimmed. For
     * example, "\"report\".pdf" becomes report.pdf, and a name made only of those characters gives
     * null.
     */
    private static @Nullable String extractFilenameFromMetadata(MemoryOuterClass.Memory memory) {
        if (!memory.hasMetadata()) {
            return null;
        }
        // The null default makes a missing key come back as null, which the next check handles
        // together with the non-string case.
        Value filenameValue = memory.getMetadata().getFieldsOrDefault("filename", null);
        if (filenameValue == null || filenameValue.getKindCase() != Value.KindCase.STRING_VALUE) {
            return null;
        }
        String filename = filenameValue.getStringValue();
        if (filename.isBlank()) {
            return null;
        }
        String sanitized = filename.replaceAll("[\\r\\n\"]", "").trim();
        return sanitized.isEmpty() ? null : sanitized;
    }

    /**
     * Returns the stored SHA-256 for memory content when available, otherwise computes one
     * from inline bytes.
     */
    private static byte @Nullable [] resolveOriginalContentSha256(MemoryOuterClass.Memory memory, ByteString content) {
        // A stored, non-empty digest is returned as it is, which avoids hashing the content again
        // on each download.
        if (memory.hasOriginalContentSha256() && !memory.getOriginalContentSha256().isEmpty()) {
            return memory.getOriginalContentSha256().toByteArray();
        }
        try {
            // The digest is requested from the provider named BCFIPS, which must be registered in
            // the JVM. If it is not, NoSuchProviderException is logged and null is returned, so
            // the download still goes ahead without a digest. A new MessageDigest is created on
            // each call, so no digest state is shared between threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BCFIPS");
            // toByteArray makes a full copy of the content, so the bytes are briefly held twice
            // while the digest is computed.
            return digest.digest(content.toByteArray());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Logger.error(e, "BCFIPS SHA-256 digest algorithm unavailable for memory content response");
            return null;
        }
    }

    /**
     * Handle list memories request.
     */
    @OpenApi(
        path = "/v1/spaces/{spaceId}/memories",
        methods = HttpMethod.GET,
        summary = "List memories in a space",
        description = "Lists all memories within a given space. Pagination is supported via maxResults and " +
                      "nextToken (opaque). nextToken is a URL-safe Base64 string without padding; do not parse " +
                      "or construct it. This is a read-only operation with no side effects and is safe to retry. " +
                      "Requires LIST_MEMORY_OWN or LIST_MEMORY_ANY permission. Returns NOT_FOUND if the specified " +
                      "space does not exist.",
        operationId = "listMemories",
        tags = {"Memories"},
        pathParams = @OpenApiParam(
            name = "spaceId",
            description = "The unique identifier of the space containing the memories",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        queryParams = {
            @OpenApiParam(
                name = "includeContent",
                description = "Whether to include the original content in the response (defaults to false). " +
                              "The snake_case alias include_content is also accepted.",
                required = false,
                type = Boolean.class,
                defaultValue = "false",
                example = "false"
            ),
            @OpenApiParam(
                name = "includeProcessingHistory",
                description = "Whether to include background job processing history in the response " +
                              "(defaults to false). The snake_case alias include_processing_history is also accepted.",
                required = false,
                type = Boolean.class,
                defaultValue = "false",
                example = "false"
            ),
            @OpenApiParam(
                name = "statusFilter",
                description = "Filter memories by processing status (PENDING, PROCESSING, COMPLETED, FAILED). " +
                              "The snake_case alias status_filter is also accepted.",
                required = false,
                type = String.class,
                allowedValues = {"PENDING", "PROCESSING", "COMPLETED", "FAILED"},
                example = "COMPLETED"
            ),
            @OpenApiParam(
                name = "filter",
                description = "Optional metadata filter expression for list results",
                required = false,
                type = String.class,
                example = "val('$.source') = 'email'"
            ),
            @OpenApiParam(
                name = "maxResults",
                description = "Maximum number of results per page (defaults to 50, clamped to [1, 500]). " +
                              "The snake_case alias max_results is also accepted.",
                required = false,
                type = Integer.class,
                defaultValue = "50",
                example = "100"
            ),
            @OpenApiParam(
                name = "nextToken",
                description = "Opaque pagination token for the next page. URL-safe Base64 without padding; do not parse or construct it. " +
                              "The snake_case alias next_token is also accepted.",
                required = false,
                type = String.class,
                example = "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9..."
            ),
            @OpenApiParam(
                name = "sortBy",
                description = "Field to sort by (e.g., 'created_at'). The snake_case alias sort_by is also accepted.",
                required = false,
                type = String.class,
                example = "created_at"
            ),
            @OpenApiParam(
                name = "sortOrder",
                description = "Sort direction (ASCENDING or DESCENDING). The snake_case alias sort_order is also accepted.",
                required = false,
                type = String.class,
                example = "DESCENDING"
            )
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully retrieved memories",
                content = @OpenApiContent(from = ListMemoriesResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - space ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to list memories in this space"),
            @OpenApiResponse(status = "404", description = "Not found - space with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleListMemories(Context ctx) {
        // Lists memories in one space. It checks the space id, copies each optional query
        // parameter onto the request builder only when supplied, and returns the mapped page with
        // an optional continuation token.
        String spaceId = ctx.pathParam("spaceId");
        Logger.info("REST ListMemories request for space ID: {}", spaceId);

        // Convert hex string to UUID bytes for gRPC
        Result2<ByteString> idResult = convertHexToUuidBytes(spaceId);
        if (idResult.isInvalid()) {
            setError(ctx, 400, "Invalid space ID format");
            return;
        }

        // Build gRPC request with query parameters (support both camelCase and snake_case)
        MemoryOuterClass.ListMemoriesRequest.Builder grpcRequestBuilder =
            MemoryOuterClass.ListMemoriesRequest.newBuilder()
                .setSpaceId(idResult.getValue());

        // Optional query parameters (support both camelCase and snake_case)
        String includeContentParam = getQueryParam(ctx, "includeContent", "include_content");
        // The flag is set only when the parameter is present. If it is absent, the proto field
        // keeps its default. A present value still goes through parseBoolean, so "yes" sends
        // false.
        if (includeContentParam != null) {
            grpcRequestBuilder.setIncludeContent(Boolean.parseBoolean(includeContentParam));
        }

        String includeProcessingParam = getQueryParam(ctx, "includeProcessingHistory", "include_processing_history");
        if (includeProcessingParam != null) {
            grpcRequestBuilder.setIncludeProcessingHistory(Boolean.parseBoolean(includeProcessingParam));
        }

        // valueOf needs the exact, case-sensitive constant name after trimming. For example,
        // "COMPLETED" is accepted and "completed" gets a 400. Any IllegalArgumentException raised
        // while setting the filter is caught by the same handler.
        String statusFilter = getQueryParam(ctx, "statusFilter", "status_filter");
        if (statusFilter != null && !statusFilter.trim().isEmpty()) {
            try {
                MemoryOuterClass.ProcessingStatus status =
                    MemoryOuterClass.ProcessingStatus.valueOf(statusFilter.trim());
                grpcRequestBuilder.setStatusFilter(status);
            } catch (IllegalArgumentException e) {
                setError(ctx, 400, "Invalid statusFilter value. Valid values are: PENDING, PROCESSING, COMPLETED, FAILED");
                return;
            }
        }

        // The filter expression is passed on as text. Its syntax is checked by the service, not
        // here.
        String filter = getQueryParam(ctx, "filter", "filter");
        if (filter != null && !filter.trim().isEmpty()) {
            grpcRequestBuilder.setFilter(filter.trim());
        }

        String maxResults = getQueryParam(ctx, "maxResults", "max_results");
        // Traced: "100" sets 100; "0" and "-5" get the positive-integer 400; "abc" gets the format
        // 400. There is no upper bound check here, so large values are left to the service.
        if (maxResults != null && !maxResults.trim().isEmpty()) {
            try {
                int maxResultsInt = Integer.parseInt(maxResults.trim());
                if (maxResultsInt <= 0) {
                    setError(ctx, 400, "maxResults must be a positive integer");
                    return;
                }
                grpcRequestBuilder.setMaxResults(maxResultsInt);
            } catch (NumberFormatException e) {
                setError(ctx, 400, "Invalid maxResults format. Must be a positive integer");
                return;
            }
        }

        // An opaque continuation token, passed on after trimming only.
        String nextToken = getQueryParam(ctx, "nextToken", "next_token");
        if (nextToken != null && !nextToken.trim().isEmpty()) {
            grpcRequestBuilder.setNextToken(nextToken.trim());
        }

        // The sort field is free text. Which names are valid is decided by the service.
        String sortBy = getQueryParam(ctx, "sortBy", "sort_by");
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            grpcRequestBuilder.setSortBy(sortBy.trim());
        }

        // Like statusFilter, this is case-sensitive. "DESCENDING" is accepted and "descending"
        // gets a 400.
        String sortOrder = getQueryParam(ctx, "sortOrder", "sort_order");
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            try {
                Common.SortOrder order = Common.SortOrder.valueOf(sortOrder.trim());
                grpcRequestBuilder.setSortOrder(order);
            } catch (IllegalArgumentException e) {
                setError(ctx, 400, "Invalid sortOrder value. Valid values are: ASCENDING, DESCENDING");
                return;
            }
        }

        // Call gRPC service
        MemoryOuterClass.ListMemoriesResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).listMemories(grpcRequestBuilder.build()),
            "list memories");

        if (grpcResponse == null) return; // Error already handled

        // Convert proto to REST DTO and return as JSON
        List memories = grpcResponse.getMemoriesList().stream()
            .map(ProtoMapper::memoryFromProto)
            .toList();

        // Extract nextToken (null if not set)
        String responseNextToken = grpcResponse.hasNextToken() ? grpcResponse.getNextToken() : null;

        // memories keeps the service order. A null nextToken tells the client there are no more
        // pages.
        ctx.json(new ListMemoriesResponse(memories, responseNextToken));
    }

    /**
     * Handle delete memory request.
     */
    @OpenApi(
        path = "/v1/memories/{id}",
        methods = HttpMethod.DELETE,
        summary = "Delete a memory",
        description = "Permanently deletes a memory and its associated chunks. This operation cannot be undone " +
                      "and immediately removes the memory record from the database. " +
                      "IDEMPOTENCY: This operation is safe to retry - may return NOT_FOUND if the memory was " +
                      "already deleted or never existed. Requires DELETE_MEMORY_OWN permission for memories in " +
                      "spaces you own (or DELETE_MEMORY_ANY for admin users to delete any memory). " +
                      "Side effects include permanent removal of the memory record and all associated chunk data.",
        operationId = "deleteMemory",
        tags = {"Memories"},
        pathParams = @OpenApiParam(
            name = "id",
            description = "The unique identifier of the memory to delete",
            required = true,
            type = String.class,
            example = "550e8400-e29b-41d4-a716-446655440000"
        ),
        responses = {
            @OpenApiResponse(status = "204", description = "Memory successfully deleted"),
            @OpenApiResponse(status = "400", description = "Invalid request - memory ID in invalid format"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete this memory"),
            @OpenApiResponse(status = "404", description = "Not found - memory with the specified ID does not exist")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleDeleteMemory(Context ctx) {
        // Deletes one memory by id and answers 204 with an empty body on success. Malformed ids
        // get a 400 before any service call.
        String memoryId = ctx.pathParam("id");
        Logger.info("REST DeleteMemory request for ID: {}", memoryId);

        // Convert hex string to UUID bytes for gRPC
        Result2<ByteString> idResult = convertHexToUuidBytes(memoryId);
        if (idResult.isInvalid()) {
            setError(ctx, 400, "Invalid memory ID format");
            return;
        }

        // Call gRPC service
        MemoryOuterClass.DeleteMemoryRequest grpcRequest = MemoryOuterClass.DeleteMemoryRequest.newBuilder()
            .setMemoryId(idResult.getValue())
            .build();

        // The delete reply is not used. The lambda returns TRUE so that a non-null value means
        // success, because executeGrpcCall uses null to signal a failure it has already answered.
        Boolean result = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> {
                memoryService.withInterceptors(attachApiKey(ctx)).deleteMemory(grpcRequest);
                return Boolean.TRUE;
            },
            "delete memory");

        if (result == null) return; // Error already handled

        // Return 204 No Content on success
        ctx.status(204);
    }

    /**
     * Handle batch create memory request.
     */
    @OpenApi(
        path = "/v1/memories:batchCreate",
        methods = HttpMethod.POST,
        summary = "Create multiple memories in a batch",
        description = "Creates multiple memories in a single operation, with individual success/failure results.",
        operationId = "batchCreateMemory",
        tags = {"Memories"},
        requestBody = @OpenApiRequestBody(
            description = "Batch memory creation details. For application/json requests, each item must " +
                          "provide exactly one of originalContent or originalContentB64. " +
                          "For multipart/form-data, provide a requests part and one file part per request.",
            required = true,
            content = {
                @OpenApiContent(from = JsonBatchCreateMemoryRequest.class),
                @OpenApiContent(
                    mimeType = "multipart/form-data",
                    properties = {
                        @OpenApiContentProperty(name = MULTIPART_REQUESTS_FIELD, from = CreateMemoryRequest.class, isArray = true),
                        @OpenApiContentProperty(name = "file", type = "string", format = "binary")
                    }
                )
            }
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Results of batch memory creation operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(
                status = "207",
                description = "Multi-Status - partial success in batch operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - issues with one or more requests"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to create memories")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleBatchCreateMemory(Context ctx) {
        // Creates several memories. Multipart bodies go to handleBatchCreateMemoryMultipart, and
        // others are parsed as JSON. Both paths send one batchCreateMemory call and return a
        // results list with one entry per service result.
        Logger.info("REST BatchCreateMemory request");

        if (ctx.isMultipartFormData()) {
            handleBatchCreateMemoryMultipart(ctx);
            return;
        }

        BatchCreateMemoryRequest request;
        try {
            // Any failure to read the body as a batch object becomes a 400 that includes the
            // parser's message.
            request = ctx.bodyAsClass(BatchCreateMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        // Convert REST DTO to gRPC request
        BatchCreateMemoryRequest finalRequest = request;
        MemoryOuterClass.BatchCreateMemoryRequest grpcRequest;
        try {
            // The whole batch is checked before any call is made. One invalid item makes the
            // entire request a 400, and nothing is created.
            grpcRequest = MemoryRequestBuilder.fromBatchDto(finalRequest);
        } catch (ValidationException e) {
            Logger.info("Invalid BatchCreateMemory request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        // Call gRPC service
        MemoryOuterClass.BatchCreateMemoryResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).batchCreateMemory(grpcRequest),
            "batch create memory");

        if (grpcResponse == null) return; // Error already handled

        // Convert proto response to REST DTOs with success/error discrimination
        List<Map<String, Object>> results = new ArrayList<>();
        // Each MemoryOrStatus becomes a map with a success flag. A success carries the mapped
        // memory. A failure carries the status code and message from the service. An entry with
        // neither gets code 500. Entries keep the service's order. HashMap leaves JSON key order
        // unspecified.
        for (MemoryOuterClass.MemoryOrStatus result : grpcResponse.getResultsList()) {
            if (result.hasMemory()) {
                // Success case
                Map<String, Object> successResult = new java.util.HashMap<>();
                successResult.put("success", true);
                successResult.put("memory", ProtoMapper.memoryFromProto(result.getMemory()));
                results.add(successResult);
            } else if (result.hasStatus()) {
                // Error case
                Map<String, Object> errorResult = new java.util.HashMap<>();
                errorResult.put("success", false);
                errorResult.put("error", java.util.Map.of(
                    "code", result.getStatus().getCode(),
                    "message", result.getStatus().getMessage()
                ));
                results.add(errorResult);
            } else {
                // Neither set (shouldn't happen)
                Map<String, Object> unknownResult = new java.util.HashMap<>();
                unknownResult.put("success", false);
                unknownResult.put("error", java.util.Map.of(
                    "code", 500,
                    "message", "Unknown result type"
                ));
                results.add(unknownResult);
            }
        }

        // Per-item failures are reported inside results; this handler sets no HTTP status of its
        // own.
        ctx.json(java.util.Map.of("results", results));
    }

    /**
     * Handles a multipart batch create. It parses the requests part, gives each request exactly
     * one file part that no other request uses while collecting all mismatches, then reads every
     * matched file and builds the items, collecting build errors by index. The service is called
     * only when every item has been built.
     */
    private void handleBatchCreateMemoryMultipart(Context ctx) {
        String requestsJson = ctx.formParam(MULTIPART_REQUESTS_FIELD);
        // The requests part is required. Without it, no files are inspected.
        if (requestsJson == null || requestsJson.trim().isEmpty()) {
            setError(ctx, 400, "Missing multipart field: " + MULTIPART_REQUESTS_FIELD);
            return;
        }

        List<CreateMemoryRequest> requests;
        try {
            // Both the array form and the object form are accepted by parseMultipartRequests. Any
            // parsing exception becomes a 400.
            requests = parseMultipartRequests(ctx, requestsJson);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON requests part: " + e.getMessage());
            return;
        }
        // A JSON null or an empty list leaves nothing to create, so it is rejected before the
        // files are examined.
        if (requests == null || requests.isEmpty()) {
            setError(ctx, 400, "Requests array cannot be null or empty");
            return;
        }

        ValidationErrors errors = new ValidationErrors();
        // Uploaded parts grouped by form field name. A field name can map to several files when
        // the client repeats it.
        Map<String, List<UploadedFile>> filesByField = ctx.uploadedFileMap();
        int totalFiles = 0;
        // Counts every uploaded file and flags any field that holds more than one. For example, a
        // with one file and b with two gives a total of 3 and an error for b.
        for (Map.Entry<String, List<UploadedFile>> entry : filesByField.entrySet()) {
            List<UploadedFile> files = entry.getValue();
            totalFiles += files.size();
            if (files.size() > 1) {
                errors.add("files", "Multiple files provided for field '" + entry.getKey() + "'");
            }
        }
        if (totalFiles == 0) {
            errors.add("files", "At least one file part is required");
        }

        // The one exception to naming files. When there is exactly one request and exactly one
        // file, the request may leave out fileField. For example, one request and a single part
        // named upload resolve to upload. Two requests, or two files, require every request to
        // name its field.
        boolean singleRequestCase = requests.size() == 1 && totalFiles == 1;
        String implicitField = singleRequestCase && !filesByField.isEmpty()
            ? filesByField.keySet().iterator().next()
            : null;

        // Matched files are stored at the same index as their request. A slot stays null when its
        // request had an error, and validation below then stops before the slots are read.
        UploadedFile[] matchedFiles = new UploadedFile[requests.size()];
        // Records the field names already taken, so two requests cannot share one uploaded file.
        Set<String> usedFields = new HashSet<>();
        for (int i = 0; i < requests.size(); i++) {
            CreateMemoryRequest request = requests.get(i);
            // A JSON null inside the requests array is reported by index. That slot is skipped.
            if (request == null) {
                errors.add("requests[" + i + "]", "Request cannot be null");
                continue;
            }

            String fileField = normalizeFileField(request.fileField());
            if (fileField == null) {
                // Only the single-request case may take the implicit field. In every other case
                // the missing name is reported and the request is skipped.
                if (singleRequestCase) {
                    fileField = implicitField;
                } else {
                    errors.add("requests[" + i + "].fileField", "fileField is required when multiple files are uploaded");
                    continue;
                }
            }

            // The named field must exist and hold exactly one file. Parts that no request names
            // are not reported and are never read.
            List<UploadedFile> fieldFiles = filesByField.get(fileField);
            if (fieldFiles == null || fieldFiles.isEmpty()) {
                errors.add("requests[" + i + "].fileField", "No file part named '" + fileField + "'");
                continue;
            }
            if (fieldFiles.size() > 1) {
                errors.add("requests[" + i + "].fileField", "Multiple files provided for '" + fileField + "'");
                continue;
            }
            // Set.add returns false for a field that is already taken. If requests 0 and 1 both
            // name doc, request 1 gets the already-used error.
            if (!usedFields.add(fileField)) {
                errors.add("requests[" + i + "].fileField", "File part '" + fileField + "' is already used by another request");
                continue;
            }

            matchedFiles[i] = fieldFiles.get(0);
        }

        try {
            // All matching errors are sent together in one 400 before any file is read.
            errors.throwIfPresent();
        } catch (ValidationException e) {
            Logger.info("Invalid BatchCreateMemory multipart request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        // A second error list is kept so that build errors are reported only after every item has
        // been tried, each prefixed with its request index.
        ValidationErrors buildErrors = new ValidationErrors();
        MemoryOuterClass.BatchCreateMemoryRequest.Builder batchBuilder =
            MemoryOuterClass.BatchCreateMemoryRequest.newBuilder();

        for (int i = 0; i < requests.size(); i++) {
            CreateMemoryRequest request = requests.get(i);
            UploadedFile file = matchedFiles[i];
            // After validation each slot has a file, so a null here is answered as a server error
            // instead of a client error.
            if (file == null) {
                setError(ctx, 500, "Missing file part for request index " + i);
                return;
            }

            byte[] fileBytes;
            try {
                // Files are read one after another, and every file's bytes stay in memory until
                // the batch request has been sent.
                fileBytes = readUploadedFile(file);
            } catch (IOException e) {
                setError(ctx, 500, "Failed to read uploaded file: " + e.getMessage());
                return;
            }

            String filename = normalizeFilename(file.filename());
            String mimeTypeHint = file.contentType();

            // Errors from each item are renamed by position. A field error f on item 2 becomes
            // requests[2].f, so the client can find the failing entry.
            try {
                MemoryOuterClass.CreateMemoryRequest grpcRequest = MemoryRequestBuilder.fromDtoWithBinary(
                    request,
                    fileBytes,
                    mimeTypeHint,
                    filename
                );
                // Items are added in request order. If any item fails, the batch is rejected
                // below, so the service never gets a list with gaps.
                batchBuilder.addRequests(grpcRequest);
            } catch (ValidationException e) {
                for (ValidationException.ValidationError error : e.getErrors()) {
                    buildErrors.add("requests[" + i + "]." + error.field(), error.message());
                }
            }
        }

        try {
            // Items are all or nothing: one build failure cancels the whole batch with a 400.
            buildErrors.throwIfPresent();
        } catch (ValidationException e) {
            ctx.status(400).json(e.toJson());
            return;
        }

        // The batch is built at call time from the items added above.
        MemoryOuterClass.BatchCreateMemoryResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).batchCreateMemory(batchBuilder.build()),
            "batch create memory");

        if (grpcResponse == null) return; // Error already handled

        // Results are mapped the same way as in the JSON batch path, so both request forms give
        // the same response shape.
        List<Map<String, Object>> results = new ArrayList<>();
        for (MemoryOuterClass.MemoryOrStatus result : grpcResponse.getResultsList()) {
            if (result.hasMemory()) {
                Map<String, Object> successResult = new java.util.HashMap<>();
                successResult.put("success", true);
                successResult.put("memory", ProtoMapper.memoryFromProto(result.getMemory()));
                results.add(successResult);
            } else if (result.hasStatus()) {
                Map<String, Object> errorResult = new java.util.HashMap<>();
                errorResult.put("success", false);
                errorResult.put("error", java.util.Map.of(
                    "code", result.getStatus().getCode(),
                    "message", result.getStatus().getMessage()
                ));
                results.add(errorResult);
            } else {
                Map<String, Object> unknownResult = new java.util.HashMap<>();
                unknownResult.put("success", false);
                unknownResult.put("error", java.util.Map.of(
                    "code", 500,
                    "message", "Unknown result type"
                ));
                results.add(unknownResult);
            }
        }

        ctx.json(java.util.Map.of("results", results));
    }

    /**
     * Handle batch get memory request.
     */
    @OpenApi(
        path = "/v1/memories:batchGet",
        methods = HttpMethod.POST,
        summary = "Get multiple memories by ID",
        description = "Retrieves multiple memories in a single operation, with individual success/failure results.",
        operationId = "batchGetMemory",
        tags = {"Memories"},
        requestBody = @OpenApiRequestBody(
            description = "Batch memory retrieval details",
            required = true,
            content = @OpenApiContent(from = BatchGetMemoryRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Results of batch memory retrieval operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(
                status = "207",
                description = "Multi-Status - partial success in batch operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - issues with one or more memory IDs"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to access one or more memories")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleBatchGetMemory(Context ctx) {
        // Fetches several memories by id. The JSON body is converted, one batch call is made, and
        // the results are matched back to the requested ids where the counts allow it.
        Logger.info("REST BatchGetMemory request");

        BatchGetMemoryRequest request;
        try {
            request = ctx.bodyAsClass(BatchGetMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        MemoryOuterClass.BatchGetMemoryRequest grpcRequest;
        try {
            // fromBatchGetDto checks the ids before the call. Any failure makes the whole request
            // a 400.
            grpcRequest = MemoryRequestBuilder.fromBatchGetDto(request);
        } catch (ValidationException e) {
            ctx.status(400).json(e.toJson());
            return;
        }

        // Call gRPC service
        MemoryOuterClass.BatchGetMemoryResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).batchGetMemory(grpcRequest),
            "batch get memory");

        if (grpcResponse == null) return; // Error already handled

        // Convert proto response to REST DTOs with success/error discrimination
        List<Map<String, Object>> results = new ArrayList<>();
        // A missing id list is treated as empty, so the count comparison below cannot fail on
        // null.
        List<String> requestedIds = request.memoryIds() == null ? List.of() : request.memoryIds();
        
        // Equal counts are taken to mean the results are in request order, so each failed entry
        // can name its id. For example, with three ids and three results where result 1 is an
        // error, that entry gets memoryId set to ids[1].
        if (grpcResponse.getResultsCount() == requestedIds.size()) {
            // Response aligned with request - include memoryId on errors
            for (int i = 0; i < requestedIds.size(); i++) {
                MemoryOuterClass.MemoryOrStatus result = grpcResponse.getResults(i);
                if (result.hasMemory()) {
                    // Success case
                    Map<String, Object> successResult = new java.util.HashMap<>();
                    successResult.put("success", true);
                    successResult.put("memory", ProtoMapper.memoryFromProto(result.getMemory()));
                    results.add(successResult);
                } else if (result.hasStatus()) {
                    // Error case - use aligned requestedIds
                    Map<String, Object> errorResult = new java.util.HashMap<>();
                    errorResult.put("success", false);
                    errorResult.put("memoryId", requestedIds.get(i));
                    errorResult.put("error", java.util.Map.of(
                        "code", result.getStatus().getCode(),
                        "message", result.getStatus().getMessage()
                    ));
                    results.add(errorResult);
                } else {
                    // Neither set (shouldn't happen)
                    Map<String, Object> unknownResult = new java.util.HashMap<>();
                    unknownResult.put("success", false);
                    unknownResult.put("memoryId", requestedIds.get(i));
                    unknownResult.put("error", java.util.Map.of(
                        "code", 500,
                        "message", "Unknown result type"
                    ));
                    results.add(unknownResult);
                }
            }
        } else {
            // Misaligned - include results without memoryId correlation
            Logger.warn("Results count {} does not match request count {}",
                grpcResponse.getResultsCount(), requestedIds.size());
            // When the counts differ, ids cannot be matched, so error entries carry no memoryId.
            // Entries with neither a memory nor a status are dropped here, unlike in the matched
            // branch.
            for (MemoryOuterClass.MemoryOrStatus result : grpcResponse.getResultsList()) {
                if (result.hasMemory()) {
                    Map<String, Object> successResult = new java.util.HashMap<>();
                    successResult.put("success", true);
                    successResult.put("memory", ProtoMapper.memoryFromProto(result.getMemory()));
                    results.add(successResult);
                } else if (result.hasStatus()) {
                    Map<String, Object> errorResult = new java.util.HashMap<>();
                    errorResult.put("success", false);
                    errorResult.put("error", java.util.Map.of(
                        "code", result.getStatus().getCode(),
                        "message", result.getStatus().getMessage()
                    ));
                    results.add(errorResult);
                }
            }
        }

        // The results list is returned with no status code change, as in the other batch handlers.
        ctx.json(java.util.Map.of("results", results));
    }

    /**
     * Handle batch delete memory request (supports per-request space and optional filter).
     */
    @OpenApi(
        path = "/v1/memories:batchDelete",
        methods = HttpMethod.POST,
        summary = "Delete memories in batch",
        description = "Deletes memories using selector entries. Each selector can target either a specific " +
                      "memory ID or a filtered subset scoped to a specific space.",
        operationId = "batchDeleteMemory",
        tags = {"Memories"},
        requestBody = @OpenApiRequestBody(
            description = "Batch memory deletion details",
            required = true,
            content = @OpenApiContent(from = BatchDeleteMemoryRequest.class)
        ),
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Results of batch memory deletion operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(
                status = "207",
                description = "Multi-Status - partial success in batch operation",
                content = @OpenApiContent(from = BatchMemoryResponse.class)
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - issues with one or more selectors"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to delete one or more memories")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleBatchDeleteMemory(Context ctx) {
        // Deletes memories by selectors. Each selector targets one id or a filtered set in one
        // space. The result for each selector and the total count are returned.
        Logger.info("REST BatchDeleteMemory request");

        BatchDeleteMemoryRequest request;
        try {
            request = ctx.bodyAsClass(BatchDeleteMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        MemoryOuterClass.BatchDeleteMemoryRequest grpcRequest;
        try {
            // fromBatchDeleteDto checks every selector first. Any invalid selector rejects the
            // whole batch with a 400, and nothing is deleted.
            grpcRequest = MemoryRequestBuilder.fromBatchDeleteDto(request);
        } catch (ValidationException e) {
            ctx.status(400).json(e.toJson());
            return;
        }

        // Call gRPC service
        MemoryOuterClass.BatchDeleteMemoryResponse grpcResponse = GrpcErrorHandler.executeGrpcCall(ctx,
            () -> memoryService.withInterceptors(attachApiKey(ctx)).batchDeleteMemory(grpcRequest),
            "batch delete memory");

        if (grpcResponse == null) return; // Error already handled

        // Convert proto response to JSON
        List<Map<String, Object>> results = new ArrayList<>();
        // Each DeleteResult keeps its requestIndex so the client can match it to a selector
        // position. success is the absence of an error, and deletedCount is included either way.
        for (MemoryOuterClass.DeleteResult result : grpcResponse.getResultsList()) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("requestIndex", result.getRequestIndex());
            resultMap.put("deletedCount", result.getDeletedCount());
            resultMap.put("success", !result.hasError());
            if (result.hasError()) {
                resultMap.put("error", java.util.Map.of(
                    "code", result.getError().getCode(),
                    "message", result.getError().getMessage()
                ));
            }
            results.add(resultMap);
        }

        // totalDeleted comes from the service reply and is not added up from the results here.
        ctx.json(java.util.Map.of(
            "totalDeleted", grpcResponse.getTotalDeleted(),
            "results", results
        ));
    }

    /**
     * Handle retrieve memory request with streaming response (GET endpoint).
     */
    @OpenApi(
        path = "/v1/memories:retrieve",
        methods = HttpMethod.GET,
        summary = "Stream semantic memory retrieval",
        description = "Streams semantic retrieval results based on query and context. " +
                     "Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats. " +
                     "Advanced HNSW tuning options are available on POST /v1/memories:retrieve only.",
        operationId = "retrieveMemory",
        tags = {"Memories"},
        queryParams = {
            @OpenApiParam(name = "message", description = "Primary query/message for semantic search", required = true, type = String.class, example = "How do I implement vector search?"),
            @OpenApiParam(name = "spaceIds", description = "Comma-separated list of space UUIDs to search within. The snake_case alias space_ids is also accepted.", required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000,550e8400-e29b-41d4-a716-446655440001"),
            @OpenApiParam(name = "filter", description = "Optional filter expression applied to every space ID supplied via the query parameter. Use the POST variant if you need distinct filters per space.", required = false, type = String.class, example = "CAST(val('$.effectiveDate') AS DATE) >= CAST('2024-10-01' AS DATE)"),
            @OpenApiParam(name = "requestedSize", description = "Maximum number of memories to retrieve. The snake_case alias requested_size is also accepted.", required = false, type = Integer.class, example = "10"),
            @OpenApiParam(name = "fetchMemory", description = "Whether to fetch memory definitions (defaults to true). The snake_case alias fetch_memory is also accepted.", required = false, type = Boolean.class, defaultValue = "true", example = "true"),
            @OpenApiParam(name = "fetchMemoryContent", description = "Whether to fetch original content for memories (defaults to false). The snake_case alias fetch_memory_content is also accepted.", required = false, type = Boolean.class, defaultValue = "false", example = "false"),
            @OpenApiParam(name = "postProcessorRerankerId", description = "UUID of reranker to use for ChatPostProcessor (enables post-processing). Accepted aliases: ppRerankerId, pp_reranker_id.", required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440000"),
            @OpenApiParam(name = "postProcessorLlmId", description = "UUID of LLM to use for ChatPostProcessor generation. Accepted aliases: ppLlmId, pp_llm_id.", required = false, type = String.class, example = "550e8400-e29b-41d4-a716-446655440001"),
            @OpenApiParam(name = "postProcessorRelevanceThreshold", description = "Minimum relevance score for ChatPostProcessor. If omitted, no relevance threshold is applied. Accepted aliases: ppRelevanceThreshold, pp_relevance_threshold.", required = false, type = Double.class, example = "0.5"),
            @OpenApiParam(name = "postProcessorLlmTemp", description = "LLM temperature for ChatPostProcessor generation (default: 0.3). Accepted aliases: ppLlmTemp, pp_llm_temp.", required = false, type = Double.class, defaultValue = "0.3", example = "0.3"),
            @OpenApiParam(name = "postProcessorMaxResults", description = "Maximum results for ChatPostProcessor (default: 10). Accepted aliases: ppMaxResults, pp_max_results.", required = false, type = Integer.class, defaultValue = "10", example = "10"),
            @OpenApiParam(name = "postProcessorChronologicalResort", description = "Whether ChatPostProcessor should resort by creation time (default: true). Accepted aliases: ppChronologicalResort, pp_chronological_resort.", required = false, type = Boolean.class, defaultValue = "true", example = "true")
        },
        headers = {
            @OpenApiParam(name = "Accept", description = "Response format: 'text/event-stream' for Server-Sent Events or 'application/x-ndjson' for newline-delimited JSON", required = false, type = String.class, example = "application/x-ndjson")
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Streaming memory retrieval results (supports both SSE and NDJSON formats)",
                content = {
                    @OpenApiContent(mimeType = "text/event-stream", from = RetrieveMemoryEvent.class),
                    @OpenApiContent(mimeType = "application/x-ndjson", from = RetrieveMemoryEvent.class)
                }
            ),
            @OpenApiResponse(status = "400", description = "Invalid request - missing or invalid parameters"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to retrieve memories")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleRetrieveMemory(Context ctx) {
        // Streaming retrieval driven by query parameters. All values are collected as raw strings,
        // converted and checked by RetrieveMemoryRequestBuilder, and then handed to the shared
        // stream writer.
        Logger.info("REST RetrieveMemory streaming request");

        MemoryOuterClass.RetrieveMemoryRequest grpcRequest;
        try {
            // QueryParams takes its arguments by position, so this order must match its
            // constructor. message and filter are read only under those exact names. The
            // post-processor settings also accept their pp-prefixed and snake_case aliases.
            RetrieveMemoryRequestBuilder.QueryParams query = new RetrieveMemoryRequestBuilder.QueryParams(
                ctx.queryParam("message"),
                getQueryParam(ctx, "spaceIds", "space_ids"),
                ctx.queryParam("filter"),
                getQueryParam(ctx, "requestedSize", "requested_size"),
                getQueryParam(ctx, "fetchMemory", "fetch_memory"),
                getQueryParam(ctx, "fetchMemoryContent", "fetch_memory_content"),
                // ChatPostProcessor bindings
                getQueryParamWithAliases(ctx, "postProcessorRerankerId", "ppRerankerId", "pp_reranker_id"),
                getQueryParamWithAliases(ctx, "postProcessorLlmId", "ppLlmId", "pp_llm_id"),
                getQueryParamWithAliases(ctx, "postProcessorRelevanceThreshold", "ppRelevanceThreshold", "pp_relevance_threshold"),
                getQueryParamWithAliases(ctx, "postProcessorLlmTemp", "ppLlmTemp", "pp_llm_temp"),
                getQueryParamWithAliases(ctx, "postProcessorMaxResults", "ppMaxResults", "pp_max_results"),
                getQueryParamWithAliases(ctx, "postProcessorChronologicalResort", "ppChronologicalResort", "pp_chronological_resort")
            );
            // Parsing, defaults and range checks for the raw strings all happen in
            // fromQueryParams. A failure there is answered as a 400 before any stream begins.
            grpcRequest = RetrieveMemoryRequestBuilder.fromQueryParams(query);
        } catch (ValidationException e) {
            Logger.info("Invalid RetrieveMemory request: {}", e.getMessage());
            ctx.status(400).json(e.toJson());
            return;
        }

        // From here on, GET and POST follow the same streaming code.
        handleRetrieveMemoryStream(ctx, grpcRequest, ProtoMapper::retrieveMemoryEventFromProto);
    }

    /**
     * Handle retrieve memory request (POST with JSON body).
     * Provides full feature support including context items and embedder weight overrides.
     */
    @OpenApi(
        path = "/v1/memories:retrieve",
        methods = HttpMethod.POST,
        summary = "Advanced semantic memory retrieval with JSON",
        description = "Streams semantic retrieval results with full feature support including " +
                     "context items and embedder weight overrides, per-space filters, " +
                     "and request-level HNSW tuning. " +
                     "Supports SSE (text/event-stream) and NDJSON (application/x-ndjson) formats.",
        operationId = "retrieveMemoryAdvanced",
        tags = {"Memories"},
        requestBody = @OpenApiRequestBody(
            required = true,
            content = @OpenApiContent(from = RetrieveMemoryRequest.class),
            description = "Request body with query, context, and space configurations"
        ),
        headers = {
            @OpenApiParam(name = "Accept", description = "Response format: 'text/event-stream' for Server-Sent Events or 'application/x-ndjson' for newline-delimited JSON", required = false, type = String.class, example = "application/x-ndjson")
        },
        responses = {
            @OpenApiResponse(
                status = "200",
                description = "Successfully started streaming retrieval results",
                content = {
                    @OpenApiContent(mimeType = "text/event-stream", from = RetrieveMemoryEvent.class),
                    @OpenApiContent(mimeType = "application/x-ndjson", from = RetrieveMemoryEvent.class)
                }
            ),
            @OpenApiResponse(status = "400", description = "Bad request - invalid query parameters or request body"),
            @OpenApiResponse(status = "401", description = "Unauthorized - invalid or missing API key"),
            @OpenApiResponse(status = "403", description = "Forbidden - insufficient permissions to retrieve memories")
        },
        security = @OpenApiSecurity(name = "ApiKeyAuth")
    )
    public void handleRetrieveMemoryAdvanced(Context ctx) {
        // JSON-body form of retrieval. It supports the options that query strings cannot express
        // and then uses the same stream writer as the GET form.
        Logger.info("REST RetrieveMemory (POST) streaming request");

        // Parse JSON body
        RetrieveMemoryRequest request;
        try {
            // Body parse failures are answered as a 400 before any streaming headers are written.
            request = ctx.bodyAsClass(RetrieveMemoryRequest.class);
        } catch (Exception e) {
            setError(ctx, 400, "Invalid JSON request body: " + e.getMessage());
            return;
        }

        MemoryOuterClass.RetrieveMemoryRequest grpcRequest;
        try {
            // fromDto checks the whole body. A 400 here is sent as plain JSON because streaming
            // has not started yet.
            grpcRequest = RetrieveMemoryRequestBuilder.fromDto(request);
        } catch (ValidationException e) {
            ctx.status(400).json(e.toJson());
            return;
        }

        // Streaming response handling (shared with GET endpoint)
        handleRetrieveMemoryStream(ctx, grpcRequest, ProtoMapper::retrieveMemoryEventFromProto);
    }

    /**
     * Common streaming response handler for both GET and POST retrieve endpoints.
     */
    private void handleRetrieveMemoryStream(Context ctx,
                                           MemoryOuterClass.RetrieveMemoryRequest grpcRequest,
                                           Function<MemoryOuterClass.RetrieveMemoryEvent, Object> protoConverter) {
        // Detect SSE vs NDJSON from Accept header
        String acceptHeader = ctx.header("Accept");
        // The format is chosen on the request thread, before the async block runs. When
        // clientWantsSse returns false, events are written as NDJSON.
        boolean useSse = StreamContentNegotiation.clientWantsSse(acceptHeader);

        // Use Javalin's async context for streaming
        ctx.async(() -> {
            // The async block keeps the HTTP exchange open, and latch.await keeps this block
            // running until the gRPC stream finishes or fails.
            try {
                // If some earlier step already committed the response, nothing more can be
                // written, so no stream is opened.
                if (ctx.res().isCommitted()) {
                    Logger.warn("Response already committed, skipping streaming");
                    return;
                }

                // Coordination object to wait for stream completion
                CountDownLatch latch = new CountDownLatch(1);

                // Hold error to propagate after stream completes
                AtomicReference<Exception> error = new AtomicReference<>();

                // Track if headers have been written
                AtomicReference<HttpServletResponse> responseRef = new AtomicReference<>();

                // Helper lambda to write headers on first event
                Runnable writeHeaders = () -> {
                    // compareAndSet lets only the first event write the headers. A non-null
                    // responseRef also serves as the "streaming started" flag that later decides
                    // whether an error can still be sent as an HTTP error. Headers are set lazily
                    // so that a failure before the first event can still produce a proper error
                    // status.
                    if (responseRef.compareAndSet(null, ctx.res())) {
                        if (useSse) {
                            ctx.contentType("text/event-stream; charset=utf-8");
                            ctx.header("Cache-Control", "no-cache");
                            ctx.header("Connection", "keep-alive");
                        } else {
                            ctx.contentType("application/x-ndjson; charset=utf-8");
                        }
                        // The status is set together with the content type, before any body bytes
                        // are written.
                        ctx.status(200);
                    }
                };

                // Create observer to handle streaming responses
                StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> observer = new StreamObserver<>() {
                    @Override
                    public void onNext(MemoryOuterClass.RetrieveMemoryEvent protoEvent) {
                        try {
                            // Write headers on first event
                            writeHeaders.run();

                            // writeHeaders has just set responseRef, so this check only guards the
                            // write path.
                            HttpServletResponse response = responseRef.get();
                            if (response == null) return;

                            PrintWriter writer = response.getWriter();

                            // Convert proto to REST DTO
                            Object dto = protoConverter.apply(protoEvent);

                            // Serialize to JSON
                            String json = objectMapper.writeValueAsString(dto);

                            // Stream using selected format
                            if (useSse) {
                                // SSE format: event: item + newline + data: <json> + newline + newline
                                writer.write("event: item\n");
                                // SSE framing: an event line, a data line, then a blank line to
                                // end the event. For example, the event {"a":1} is sent as event:
                                // item, data: {"a":1}, then an empty line. Jackson's compact
                                // output escapes newlines inside strings, so one data line holds
                                // the whole event.
                                writer.write("data: " + json + "\n\n");
                            } else {
                                // NDJSON format: <json> + newline
                                writer.write(json + "\n");
                            }
                            // Flushing after each event sends it to the client right away instead
                            // of waiting for the buffer to fill.
                            writer.flush();

                        } catch (IOException e) {
                            Logger.error(e, "Error writing streaming response");
                            error.set(e);
                            // Calling onError directly records the failure and counts the latch
                            // down, so the waiting thread can finish.
                            onError(e);
                        } catch (Exception e) {
                            Logger.error(e, "Error processing streaming event");
                            error.set(e);
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Called by gRPC or by onNext. A non-Exception Throwable is wrapped so it
                        // fits the shared error holder. The latch starts at one, so extra
                        // countDown calls do nothing.
                        Logger.error(throwable, "gRPC streaming error");
                        if (throwable instanceof Exception) {
                            error.set((Exception) throwable);
                        } else {
                            error.set(new Exception(throwable));
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onCompleted() {
                        // Ends the body normally. SSE clients get a final close event before the
                        // writer is flushed and closed. A stream that sent no events has no writer
                        // to close, so it only logs a warning and leaves the body empty.
                        try {
                            HttpServletResponse response = responseRef.get();
                            if (response != null) {
                                PrintWriter writer = response.getWriter();
                                if (writer != null) {
                                    // Optional: Send final completion marker for SSE
                                    if (useSse) {
                                        // A fixed close event that tells SSE clients the stream
                                        // has ended. NDJSON clients get no marker and see the end
                                        // of the body instead.
                                        writer.write("event: close\n");
                                        writer.write("data: {\"type\":\"completed\"}\n\n");
                                    }
                                    writer.flush();
                                    // Closing the writer ends the response body, so no more events
                                    // can be written after completion.
                                    writer.close();
                                }
                            } else {
                                Logger.warn("HttpServletResponse is unexpectedly null.");
                            }
                        } catch (Exception e) {
                            Logger.error(e, "Error closing streaming response");
                            error.set(e);
                        }
                        // Always release the waiting request thread, even when no event was streamed
                        latch.countDown();
                    }
                };

                // Invoke gRPC service with streaming
                memoryServiceAsync.withInterceptors(attachApiKey(ctx))
                    .retrieveMemory(grpcRequest, observer);

                // Wait for stream to complete
                latch.await();

                // Checked only after the latch is released, so an error from any callback is seen
                // here.
                Exception streamError = error.get();
                if (streamError != null) {
                    // An error can become an HTTP error only if no event has started the stream
                    // and nothing is committed. Otherwise the status has already been sent, and
                    // the failure can only be logged.
                    if (responseRef.get() == null && !ctx.res().isCommitted()) {
                        // No events were streamed yet - safe to send error response
                        GrpcErrorHandler.handleGrpcException(ctx, streamError, "streaming memory retrieval");
                    } else {
                        // Already streaming - response already committed
                        Logger.error(streamError, "Error during streaming (response already committed)");
                    }
                }

            } catch (Exception e) {
                // Catches anything else thrown in the async block, including an
                // InterruptedException from latch.await. It is sent as an error response when that
                // is still possible and logged otherwise.
                if (!ctx.res().isCommitted()) {
                    GrpcErrorHandler.handleGrpcException(ctx, e, "streaming memory retrieval");
                } else {
                    Logger.error(e, "Unexpected error during streaming (response already committed)");
                }
            }
        });
    }

}
