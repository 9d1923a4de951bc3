package com.lanvivio;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.convert.PageTokens;
import com.lanvivio.doc.DocumentProcessorJobPayload;
import com.lanvivio.grpc.UuidParser;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.jobs.JobQueueStore.JobAttempt;
import com.lanvivio.jobs.JobQueueStore.JobHistory;
import com.lanvivio.jobs.JobQueueStore.JobStatus;
import com.lanvivio.jobs.JobQueueStore.JobSummary;
import com.lanvivio.jobs.JobQueueStore.ProgressMetric;
import com.lanvivio.jobs.JobQueueStore.ProgressUnit;
import com.lanvivio.jobs.JobSubmitter;
import com.lanvivio.jobs.JobType;
import com.lanvivio.llm.LlmClientFactory;
import com.lanvivio.rerank.RerankerFactory;
import com.lanvivio.retrieval.candidates.CandidateFinder;
import com.lanvivio.retrieval.embedding.QueryEmbedder;
import com.lanvivio.retrieval.filterparse.FilterParseException;
import com.lanvivio.retrieval.filterparse.FilterParsing;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.FilterValidator;
import com.lanvivio.retrieval.fusion.ResultMerger;
import com.lanvivio.retrieval.hits.SearchHit;
import com.lanvivio.retrieval.hits.SpaceFilter;
import com.lanvivio.retrieval.hits.VectorStore;
import com.lanvivio.retrieval.postprocess.DelegatingClassLoader;
import com.lanvivio.retrieval.postprocess.InMemoryJarClassLoader;
import com.lanvivio.retrieval.postprocess.PostProcessor;
import com.lanvivio.retrieval.postprocess.PostProcessorContext;
import com.lanvivio.retrieval.postprocess.PostProcessorRegistry;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ChunkingStrategy;
import com.lanvivio.store.ConflictMode;
import com.lanvivio.store.ExtensionRepository;
import com.lanvivio.store.HnswScanOptions;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryChunkStore;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.store.MemoryStore;
import com.lanvivio.store.PageImage;
import com.lanvivio.store.PageImageStore;
import com.lanvivio.store.SpaceRecord;
import com.lanvivio.store.SpaceStore;
import com.lanvivio.store.UuidPair;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.google.rpc.Code;
import com.zaxxer.hikari.HikariDataSource;

import lanvivio.v1.BackgroundJob;
import lanvivio.v1.Common;
import lanvivio.v1.Common.SortOrder;
import lanvivio.v1.MemoryOuterClass.BatchCreateMemoryRequest;
import lanvivio.v1.MemoryOuterClass.BatchCreateMemoryResponse;
import lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryRequest;
import lanvivio.v1.MemoryOuterClass.BatchDeleteMemoryResponse;
import lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentRequest;
import lanvivio.v1.MemoryOuterClass.BatchGetMemoryPageImageContentResponse;
import lanvivio.v1.MemoryOuterClass.BatchGetMemoryRequest;
import lanvivio.v1.MemoryOuterClass.BatchGetMemoryResponse;
import lanvivio.v1.MemoryOuterClass.CreateMemoryRequest;
import lanvivio.v1.MemoryOuterClass.DeleteMemoryRequest;
import lanvivio.v1.MemoryOuterClass.DeleteMemorySelector;
import lanvivio.v1.MemoryOuterClass.DeleteResult;
import lanvivio.v1.MemoryOuterClass.FilteredDeleteMemorySelector;
import lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentRequest;
import lanvivio.v1.MemoryOuterClass.GetMemoryPageImageContentResponse;
import lanvivio.v1.MemoryOuterClass.GetMemoryRequest;
import lanvivio.v1.MemoryOuterClass.ListMemoriesNextPageToken;
import lanvivio.v1.MemoryOuterClass.ListMemoriesRequest;
import lanvivio.v1.MemoryOuterClass.ListMemoriesResponse;
import lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesNextPageToken;
import lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesRequest;
import lanvivio.v1.MemoryOuterClass.ListMemoryPageImagesResponse;
import lanvivio.v1.MemoryOuterClass.Memory;
import lanvivio.v1.MemoryOuterClass.MemoryOrStatus;
import lanvivio.v1.MemoryOuterClass.MemoryPageImageContentOrStatus;
import lanvivio.v1.MemoryOuterClass.ProcessingStatus;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest;
import lanvivio.v1.MemoryServiceGrpc;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import io.pebbletemplates.pebble.PebbleEngine;

import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Keeps no per-request state in fields. Handlers take connections from the context's data source
 * inside try-with-resources blocks, so a connection is closed when the handler leaves its block,
 * including on the early returns that follow onError.
 */
public class MemoryServiceImpl extends MemoryServiceGrpc.MemoryServiceImplBase {
    /**
     * Shared dependencies for all handlers. Its submitter is checked for null before jobs are
     * enqueued in createMemory and batchCreateMemory, so a context without one still saves
     * memories but submits no document-processor jobs.
     */
    private final ServiceContext services;
    /**
     * Taken from the context once and required non-null in the constructor, so getMemory,
     * listMemories and batchGetMemory can call it without a null check whenever processing history
     * is requested.
     */
    private final JobQueueStore jobs;

    /**
     * Page-size rules for listMemories: an absent max_results means 50, zero or a negative value
     * is rejected, and anything else is clamped into [MIN_MAX_RESULTS, MAX_RESULTS]. For example 7
     * stays 7 and 800 becomes 500.
     */
    private static final int DEFAULT_MAX_RESULTS = 50;
    private static final int MIN_MAX_RESULTS = 1;
    private static final int MAX_RESULTS = 500;
    /**
     * The same size rules for listMemoryPageImages, kept as separate constants so the two list
     * calls can be tuned apart; absent gives 50 and 1000 becomes 500.
     */
    private static final int DEFAULT_PAGE_IMAGE_RESULTS = 50;
    private static final int MIN_PAGE_IMAGE_RESULTS = 1;
    private static final int MAX_PAGE_IMAGE_RESULTS = 500;
    /**
     * Entity type written into each job reference at creation and passed again when loading
     * processing history, so the two uses must stay equal or history lookups by memory id find
     * nothing.
     */
    private static final String MEMORY_ENTITY_TYPE = "memory";

    /**
     * Only the job store is checked here; a missing jobs dependency fails construction with a
     * NullPointerException instead of failing the first request that asks for history.
     */
    public MemoryServiceImpl(ServiceContext context) {
        this.services = context;
        this.jobs = Objects.requireNonNull(context.jobs(), "jobs");
    }

    /**
     * Validates the request, checks that the caller may write into the target space, saves one
     * PENDING memory record and answers with it. Only after the response is completed does it
     * submit a document-processor job for the new memory. Validation failures return before any
     * connection is opened.
     */
    @Override
    public void createMemory(CreateMemoryRequest request, StreamObserver<Memory> responseObserver) {
        Logger.info("Creating memory in space: {}", IdGenerator.shortId(request.getSpaceId()));

        // A null user means the call reached this handler without an authenticated identity, so
        // nothing else is checked and UNAUTHENTICATED is returned.
        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        // CREATE_MEMORY_ANY lets the caller write into any space; CREATE_MEMORY_OWN only into
        // spaces the caller owns, which is decided after the space is loaded. Holding neither
        // fails early without touching the database.
        boolean canCreateAny = currentUser.hasPermission(Permission.CREATE_MEMORY_ANY);
        boolean canCreateOwn = currentUser.hasPermission(Permission.CREATE_MEMORY_OWN);
        if (!canCreateAny && !canCreateOwn) {
            Logger.info("User lacks necessary permissions to create memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // An empty id is checked before parsing so the client gets "Space ID is required" instead
        // of the generic format error.
        if (request.getSpaceId().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Space ID is required")
                            .asRuntimeException()
            );
            return;
        }

        var spaceIdResult = IdGenerator.parseId(request.getSpaceId());
        if (spaceIdResult.isError()) {
            Logger.info("Invalid space ID format: {}", spaceIdResult.error());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Invalid space ID format")
                            .asRuntimeException()
            );
            return;
        }
        UUID spaceId = spaceIdResult.value();

        // Empty original content is rejected; no upper size limit is enforced here.
        if (request.getOriginalContent().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Original content is required and must not be empty")
                            .asRuntimeException()
            );
            return;
        }

        // Protobuf string getters return an empty string rather than null, so this rejects a
        // missing or empty content type.
        if (Strings.isNullOrEmpty(request.getContentType())) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Content type is required")
                            .asRuntimeException()
            );
            return;
        }

        // When the field is absent, null is handed to the parser. On failure this handler returns
        // without calling the observer itself; the helper, which was given the observer, is
        // responsible for the error response.
        var memoryIdResult = UuidParser.parseUuidOrFail(
                request.hasMemoryId() ? request.getMemoryId() : null,
                responseObserver,
                "memory_id"
        );
        if (memoryIdResult.isError()) {
            return;
        }
        // Conflict mode depends on where the id came from: a generated id is saved with
        // FAIL_ON_CONFLICT, which surfaces as ALREADY_EXISTS below, while a client-supplied id is
        // saved with UPSERT.
        var parsedMemoryId = memoryIdResult.value();
        UUID memoryId = parsedMemoryId.uuid();
        ConflictMode conflictMode = parsedMemoryId.generated()
                ? ConflictMode.FAIL_ON_CONFLICT
                : ConflictMode.UPSERT;

        // The connection covers the lookups and the save only; the job submission after the try
        // block runs once it is closed and the client has been answered.
        try (var baseConnection = services.dataSource().getConnection()) {
            // The space is loaded even for CREATE_MEMORY_ANY callers, so a nonexistent space is
            // reported as NOT_FOUND before any save is attempted.
            var spaceResult = SpaceStore.findById(baseConnection, spaceId);
            if (spaceResult.isError()) {
                Logger.error("Error loading space: {}", spaceResult.error());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading space")
                                .asRuntimeException()
                );
                return;
            }

            var spaceOpt = spaceResult.value();
            if (spaceOpt.isEmpty()) {
                Logger.info("Space not found: {}", spaceId);
                responseObserver.onError(
                        Status.NOT_FOUND
                                .withDescription("Space not found")
                                .asRuntimeException()
                );
                return;
            }

            var space = spaceOpt.get();
            // OWN-only callers must own the space, while an ANY caller passes whoever the owner
            // is. Example: a caller with only CREATE_MEMORY_OWN writing into a space owned by
            // someone else gets PERMISSION_DENIED here.
            if (!space.getOwnerId().equals(currentUser.getId()) && !canCreateAny) {
                Logger.info("User is not the space owner and lacks CREATE_MEMORY_ANY permission");
                responseObserver.onError(
                        Status.PERMISSION_DENIED
                                .withDescription("Permission denied: you can only create memories in your own spaces")
                                .asRuntimeException()
                );
                return;
            }

            // A client-supplied id that already names a memory in another space may only be
            // reused when the caller owns that space too.
            if (!parsedMemoryId.generated() && !canCreateAny) {
                // The third argument is the same flag that streamChunkResults fills from
                // fetch_memory_content, so this lookup leaves content out; only the space id of an
                // existing record is needed.
                var existingResult = MemoryStore.findById(baseConnection, memoryId, false);
                if (existingResult.isError()) {
                    Logger.error("Error loading memory: {}", existingResult.error());
                    responseObserver.onError(
                            Status.INTERNAL
                                    .withDescription("Error loading memory")
                                    .asRuntimeException()
                    );
                    return;
                }
                var existingOpt = existingResult.value();
                // An existing record in the same space is not examined further, since the owner
                // check above already covers that space; only a record in a different space needs
                // its own owner check.
                if (existingOpt.isPresent() && !existingOpt.get().getSpaceId().equals(spaceId)) {
                    // Without a cache, loadParentSpace reports a missing parent space as an error,
                    // so a store failure and a vanished space are both treated as denial here
                    // rather than as INTERNAL or NOT_FOUND.
                    var existingSpace = loadParentSpace(baseConnection, existingOpt.get().getSpaceId(), null);
                    if (existingSpace.isError() || !existingSpace.value().getOwnerId().equals(currentUser.getId())) {
                        Logger.info("Memory ID belongs to a space the user does not own: {}", memoryId);
                        responseObserver.onError(
                                Status.PERMISSION_DENIED
                                        .withDescription("Permission denied: you can only create memories in your own spaces")
                                        .asRuntimeException()
                        );
                        return;
                    }
                }
            }

            // One instant and one user fill both timestamps and both actor fields of the audit
            // data.
            Instant now = Instant.now();
            UUID ownerId = currentUser.getId();

            // Absent metadata stays null rather than becoming an empty Struct.
            Struct metadata = request.hasMetadata() ? request.getMetadata() : null;
            byte[] originalContent = request.getOriginalContent().toByteArray();
            // An empty reference is stored as null, so the record does not hold an empty string
            // for it.
            String originalContentRef = request.getOriginalContentRef().isEmpty() ? null : request.getOriginalContentRef();

            // Without a chunking config the record carries no strategy of its own.
            ChunkingStrategy chunkingStrategy = null;
            if (request.hasChunkingConfig()) {
                chunkingStrategy = ChunkingStrategy.fromProto(request.getChunkingConfig());
            }

            AuditInfo audit = new AuditInfo(now, now, ownerId, ownerId);
            // A created record starts as PENDING; the job submitted after the response references
            // this record's id.
            MemoryRecord memoryRecord = new MemoryRecord(
                    memoryId,
                    spaceId,
                    originalContent,
                     null,
                     null,
                    originalContentRef,
                    request.getContentType(),
                    metadata,
                    chunkingStrategy,
                    MemoryRecord.ProcessingStatus.PENDING,
                    audit
            );

            var saveResult = MemoryStore.save(baseConnection, memoryRecord, conflictMode);
            if (saveResult.isError()) {
                var error = saveResult.error();
                // ALREADY_EXISTS from the store is passed to the client with the id in the
                // message; any other store error is logged and hidden behind a generic INTERNAL
                // description.
                if (error.getCode() == ErrorCode.ALREADY_EXISTS) {
                    Logger.info("Memory ID already exists: {}", memoryId);
                    responseObserver.onError(
                            Status.ALREADY_EXISTS
                                    .withDescription("Memory with ID " + memoryId + " already exists")
                                    .asRuntimeException()
                    );
                    return;
                }
                Logger.error("Error saving memory: {}", error);
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error saving memory")
                                .asRuntimeException()
                );
                return;
            }

            // The reply is built from the record constructed above rather than reloaded, with the
            // content flag false as in toMemoryProto, so the uploaded bytes are not echoed back.
            responseObserver.onNext(memoryRecord.toProto(false));
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error creating memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
            return;
        }

        // By this point the client already has its success response, so enqueueing below cannot
        // change the outcome of the call; without a submitter the memory is left PENDING with no
        // job.
        if (services.submitter() == null) {
            return;
        }

        // An absent extract_page_images flag counts as false.
        boolean extractPageImages = request.hasExtractPageImages() && request.getExtractPageImages();
        // The reference ties the job to this memory under MEMORY_ENTITY_TYPE, which is what
        // loadProcessingHistory later looks up by memory id.
        var options = JobSubmitter.JobOptions.builder()
                .setReferences(List.of(new JobQueueStore.JobReference(MEMORY_ENTITY_TYPE, memoryId)))
                .build();
        var submit = services.submitter().submit(
                JobType.DOCUMENT_PROCESSOR,
                DocumentProcessorJobPayload.ofSingle(memoryId, extractPageImages),
                options
        );
        // An enqueue failure is only logged; the saved memory is not rolled back and the client is
        // not told.
        if (!submit.isOk()) {
            Logger.error("Failed to enqueue document processor job for memory {}: {}", memoryId, submit.error());
        }
    }

    /**
     * Loads one memory and applies the read rules: any memory with READ_MEMORY_ANY, otherwise only
     * memories whose space the caller owns or that is public-read. It can also attach the
     * processing history of the memory's jobs.
     */
    @Override
    public void getMemory(GetMemoryRequest request, StreamObserver<Memory> responseObserver) {
        Logger.info("Getting memory: {}", IdGenerator.shortId(request.getMemoryId()));

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        // Unlike create, the OWN path here also covers spaces marked public-read, so an OWN-only
        // caller can read other users' public memories.
        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        if (request.getMemoryId().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Memory ID is required")
                            .asRuntimeException()
            );
            return;
        }

        var memoryIdResult = IdGenerator.parseId(request.getMemoryId());
        if (memoryIdResult.isError()) {
            Logger.info("Invalid memory ID format: {}", memoryIdResult.error());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Invalid memory ID format")
                            .asRuntimeException()
            );
            return;
        }
        UUID memoryId = memoryIdResult.value();

        try (var baseConnection = services.dataSource().getConnection()) {
            // The memory is loaded before the access check, so an unknown id is NOT_FOUND for any
            // caller, including one who could not read it.
            var memoryResult = MemoryStore.findById(baseConnection, memoryId);
            if (memoryResult.isError()) {
                Logger.error("Error loading memory: {}", memoryResult.error());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading memory")
                                .asRuntimeException()
                );
                return;
            }

            var memoryOpt = memoryResult.value();
            if (memoryOpt.isEmpty()) {
                Logger.info("Memory not found: {}", memoryId);
                responseObserver.onError(
                        Status.NOT_FOUND
                                .withDescription("Memory not found")
                                .asRuntimeException()
                );
                return;
            }

            var memory = memoryOpt.get();
            // A READ_MEMORY_ANY caller skips the space lookup entirely, which also means a memory
            // whose parent space is missing is still returned to such a caller.
            if (!canReadAny) {
                var spaceResult = SpaceStore.findById(baseConnection, memory.getSpaceId());
                if (spaceResult.isError()) {
                    Logger.error("Error loading space: {}", spaceResult.error());
                    responseObserver.onError(
                            Status.INTERNAL
                                    .withDescription("Error loading space")
                                    .asRuntimeException()
                    );
                    return;
                }
                var spaceOpt = spaceResult.value();
                if (spaceOpt.isEmpty()) {
                    Logger.info("Parent space not found: {}", memory.getSpaceId());
                    responseObserver.onError(
                            Status.NOT_FOUND
                                    .withDescription("Parent space not found")
                                    .asRuntimeException()
                    );
                    return;
                }
                var space = spaceOpt.get();
                // Either ownership or a public-read space is enough; failing both gives
                // PERMISSION_DENIED.
                if (!space.getOwnerId().equals(currentUser.getId()) && !space.isPublicRead()) {
                    Logger.info("User is not the space owner and space is not public");
                    responseObserver.onError(
                            Status.PERMISSION_DENIED
                                    .withDescription("Permission denied: you can only access memories in your own spaces or public spaces")
                                    .asRuntimeException()
                    );
                    return;
                }
            }

            boolean includeContent = request.getIncludeContent();
            boolean includeProcessingHistory = request.getIncludeProcessingHistory();
            BackgroundJob.ProcessingHistory history = null;
            // History is loaded only on request, in one call keyed by memory id under
            // MEMORY_ENTITY_TYPE.
            if (includeProcessingHistory) {
                var historyResult = jobs.loadProcessingHistory(
                        baseConnection,
                        MEMORY_ENTITY_TYPE,
                        List.of(memory.getId())
                );
                if (historyResult.isError()) {
                    Logger.error("Failed to load processing history for memory {}: {}", memory.getId(), historyResult.error());
                    responseObserver.onError(
                            Status.INTERNAL
                                    .withDescription("Error loading processing history")
                                    .asRuntimeException()
                    );
                    return;
                }
                // The map has no entry when no job references this memory; toProcessingHistory
                // turns the resulting null into no history on the proto.
                var jobHistory = historyResult.value().get(memory.getId());
                history = toProcessingHistory(jobHistory);
            }
            // include_content is handed straight to toProto, which decides from it whether the
            // stored content goes into the reply.
            responseObserver.onNext(memory.toProto(includeContent, history));
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error getting memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Lists page-image renditions of one memory, optionally narrowed by page range, dpi and
     * content type, one page of results at a time. Filters and the offset are resolved from the
     * request and the page token before the connection is opened. loadMemoryForRead then applies
     * the read rules and PageImageStore returns the page.
     */
    @Override
    public void listMemoryPageImages(
            ListMemoryPageImagesRequest request,
            StreamObserver<ListMemoryPageImagesResponse> responseObserver
    ) {
        Logger.info("Listing page-image renditions for memory: {}", IdGenerator.shortId(request.getMemoryId()));

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        if (request.getMemoryId().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Memory ID is required")
                            .asRuntimeException()
            );
            return;
        }

        var memoryIdResult = IdGenerator.parseId(request.getMemoryId());
        if (memoryIdResult.isError()) {
            Logger.info("Invalid memory ID format: {}", memoryIdResult.error());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Invalid memory ID format")
                            .asRuntimeException()
            );
            return;
        }
        UUID memoryId = memoryIdResult.value();

        // Boxed values keep "not given" (null) apart from a real 0, which matters when the token
        // comparison below decides whether the request set a filter.
        Integer startPageIndex = request.hasStartPageIndex() ? request.getStartPageIndex() : null;
        Integer endPageIndex = request.hasEndPageIndex() ? request.getEndPageIndex() : null;
        Integer dpi = request.hasDpi() ? request.getDpi() : null;
        // Content types are trimmed and lower-cased so " Image/PNG " and "image/png" name the same
        // filter.
        String contentType = normalizeContentType(request.hasContentType() ? request.getContentType() : null);

        // Example: absent gives 50, 0 or -3 fails with INVALID_ARGUMENT, 120 stays 120 and 900
        // becomes 500.
        int requestedMax = request.hasMaxResults()
                ? request.getMaxResults()
                : DEFAULT_PAGE_IMAGE_RESULTS;
        if (requestedMax <= 0) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("max_results must be a positive integer")
                            .asRuntimeException()
            );
            return;
        }
        int maxResults = Math.min(Math.max(requestedMax, MIN_PAGE_IMAGE_RESULTS), MAX_PAGE_IMAGE_RESULTS);

        // Offset into the filtered result; the first page starts at 0 and later pages take it from
        // the token.
        int start = 0;
        // A blank token is treated the same as no token.
        if (request.hasNextToken() && !request.getNextToken().isBlank()) {
            // Tokens carrying another user's id are rejected, and a token that cannot be decoded
            // fails the same way.
            var tokenResult = parseListPageImagesPageToken(request.getNextToken(), currentUser);
            if (tokenResult.isError()) {
                Logger.warn("Invalid pagination token for ListMemoryPageImages: {}", tokenResult.error());
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Invalid pagination token")
                                .asRuntimeException()
                );
                return;
            }
            var token = tokenResult.value();
            // An empty memory id in the token skips this comparison; tokens from
            // buildListPageImagesPageToken carry the request's memory id bytes.
            if (!token.getMemoryId().isEmpty() && !token.getMemoryId().equals(request.getMemoryId())) {
                Logger.warn("Pagination token memoryId mismatch for ListMemoryPageImages request");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException()
                );
                return;
            }
            // The four filter checks share one rule. When the token carries a value, the request
            // may omit it and inherit the token's value, or repeat it exactly; when the token
            // lacks it, the request must lack it too. Example: page one with dpi=150 yields a
            // token holding 150; a second call without dpi uses 150, and one with dpi=300 is
            // rejected.
            if (token.hasStartPageIndex()) {
                if (startPageIndex != null && !startPageIndex.equals(token.getStartPageIndex())) {
                    Logger.warn("Pagination token startPageIndex mismatch for ListMemoryPageImages request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                // Adopting the token's value keeps later pages on the same filter even when the
                // client sends only the token.
                startPageIndex = token.getStartPageIndex();
            } else if (startPageIndex != null) {
                Logger.warn("Pagination token missing startPageIndex for filtered ListMemoryPageImages request");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException()
                );
                return;
            }
            if (token.hasEndPageIndex()) {
                if (endPageIndex != null && !endPageIndex.equals(token.getEndPageIndex())) {
                    Logger.warn("Pagination token endPageIndex mismatch for ListMemoryPageImages request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                endPageIndex = token.getEndPageIndex();
            } else if (endPageIndex != null) {
                Logger.warn("Pagination token missing endPageIndex for filtered ListMemoryPageImages request");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException()
                );
                return;
            }
            if (token.hasDpi()) {
                if (dpi != null && !dpi.equals(token.getDpi())) {
                    Logger.warn("Pagination token dpi mismatch for ListMemoryPageImages request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                dpi = token.getDpi();
            } else if (dpi != null) {
                Logger.warn("Pagination token missing dpi for filtered ListMemoryPageImages request");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException()
                );
                return;
            }
            // The token's content type is normalized again before comparison and adoption, and the
            // comparison ignores case.
            if (token.hasContentType()) {
                String tokenContentType = normalizeContentType(token.getContentType());
                if (contentType != null && !contentType.equalsIgnoreCase(tokenContentType)) {
                    Logger.warn("Pagination token contentType mismatch for ListMemoryPageImages request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                contentType = tokenContentType;
            } else if (contentType != null) {
                Logger.warn("Pagination token missing contentType for filtered ListMemoryPageImages request");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Pagination token does not match request")
                                .asRuntimeException()
                );
                return;
            }
            // The offset itself comes only from the token; a negative offset is rejected as an
            // invalid token.
            start = token.getStart();
            if (start < 0) {
                Logger.warn("Pagination token start offset is invalid for ListMemoryPageImages");
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("Invalid pagination token")
                                .asRuntimeException()
                );
                return;
            }
        }

        try (var baseConnection = services.dataSource().getConnection()) {
            // The error from loadMemoryForRead, whether not found, denied or a store failure, is
            // turned into the gRPC status by ServiceError.toGrpcStatus.
            var memoryResult = loadMemoryForRead(baseConnection, memoryId, currentUser, canReadAny);
            if (memoryResult.isError()) {
                responseObserver.onError(memoryResult.error().toGrpcStatus().asRuntimeException());
                return;
            }

            // The memory id comes from the loaded record, and the filters passed are the effective
            // ones after merging with the token.
            var pageResult = PageImageStore.listPage(
                    baseConnection,
                    memoryResult.value().getId(),
                    startPageIndex,
                    endPageIndex,
                    dpi,
                    contentType,
                    start,
                    maxResults,
                    false
            );
            if (pageResult.isError()) {
                var error = pageResult.error();
                // The store can reject filter values with INVALID_ARGUMENT, whose message is
                // passed to the client, with a fixed fallback when it is empty; other store errors
                // become INTERNAL.
                if (error.getCode() == ErrorCode.INVALID_ARGUMENT) {
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription(Strings.isNullOrEmpty(error.getMessage())
                                            ? "Invalid request filters"
                                            : error.getMessage())
                                    .asRuntimeException()
                    );
                    return;
                }
                Logger.error("Error loading memory page images: {}", error);
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading memory page images")
                                .asRuntimeException()
                );
                return;
            }

            var page = pageResult.value();
            var response = ListMemoryPageImagesResponse.newBuilder();
            for (var pageImage : page.pageImages()) {
                response.addPageImages(pageImage.toPageImageProto());
            }
            // The next token records the effective filters, including ones inherited from the
            // previous token, so a client can keep paging by sending the token alone. When hasMore
            // reports false, no token is set.
            if (page.hasMore(start, maxResults)) {
                int nextStart = page.nextOffset(start, maxResults);
                response.setNextToken(PageTokens.encodeToken(
                        buildListPageImagesPageToken(
                                request.getMemoryId(),
                                startPageIndex,
                                endPageIndex,
                                dpi,
                                contentType,
                                currentUser.getId(),
                                nextStart
                        )
                ));
            }

            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error listing memory page images");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Returns the bytes of one page-image rendition chosen by memory id, page index and optional
     * dpi and content type, after the same read checks as getMemory.
     */
    @Override
    public void getMemoryPageImageContent(
            GetMemoryPageImageContentRequest request,
            StreamObserver<GetMemoryPageImageContentResponse> responseObserver
    ) {
        Logger.info(
                "Getting page-image content for memory: {}, page_index={}, dpi={}, content_type={}",
                IdGenerator.shortId(request.getMemoryId()),
                request.getPageIndex(),
                request.hasDpi() ? request.getDpi() : null,
                request.hasContentType() ? request.getContentType() : null
        );

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // The request is parsed and its filter validated before a connection is opened; a bad
        // request is reported with the status derived from the ServiceError.
        var targetResult = parsePageImageTarget(request);
        if (targetResult.isError()) {
            responseObserver.onError(targetResult.error().toGrpcStatus().asRuntimeException());
            return;
        }
        var target = targetResult.value();

        try (var baseConnection = services.dataSource().getConnection()) {
            // No memory cache is passed because a single request loads one memory once.
            var renditionResult = loadPageImageRendition(baseConnection, target, currentUser, canReadAny, null);
            if (renditionResult.isError()) {
                // Client-side errors keep their own status; store failures are logged and reported
                // as INTERNAL by sendPageImageError.
                sendPageImageError(renditionResult.error(), responseObserver);
                return;
            }
            responseObserver.onNext(renditionResult.value().toContentResponseProto());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error getting memory page-image content");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Runs the getMemoryPageImageContent logic for a list of requests over one connection and
     * returns one result or status per request, in request order. Client errors stay per item,
     * while the first server-side failure aborts the whole call.
     */
    @Override
    public void batchGetMemoryPageImageContent(
            BatchGetMemoryPageImageContentRequest request,
            StreamObserver<BatchGetMemoryPageImageContentResponse> responseObserver
    ) {
        Logger.info("Batch getting memory page-image content for {} requests", request.getRequestsCount());

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // An empty batch answers with an empty response without opening a connection.
        if (request.getRequestsCount() == 0) {
            responseObserver.onNext(BatchGetMemoryPageImageContentResponse.newBuilder().build());
            responseObserver.onCompleted();
            return;
        }

        try (var baseConnection = services.dataSource().getConnection()) {
            // Caches the read result per memory id for this call, failures included, so several
            // pages of one memory cost one memory lookup and one access check. Example: three
            // requests for memory M load M once; if the caller cannot read M, all three get the
            // same PERMISSION_DENIED.
            Map<UUID, Result2<MemoryRecord>> memoryCache = new HashMap<>();
            var response = BatchGetMemoryPageImageContentResponse.newBuilder();

            for (int i = 0; i < request.getRequestsCount(); i++) {
                GetMemoryPageImageContentRequest itemRequest = request.getRequests(i);
                var targetResult = parsePageImageTarget(itemRequest);
                if (targetResult.isError()) {
                    // A malformed item becomes an error status at its position and the loop goes
                    // on, so positions stay aligned with the requests.
                    response.addResults(toPageImageErrorStatus(targetResult.error(), "Invalid page-image request"));
                    continue;
                }

                var renditionResult = loadPageImageRendition(
                        baseConnection,
                        targetResult.value(),
                        currentUser,
                        canReadAny,
                        memoryCache
                );
                if (renditionResult.isError()) {
                    // A non-client error discards the results gathered so far and ends the call
                    // with INTERNAL, instead of being reported per item.
                    if (!renditionResult.error().isClientError()) {
                        Logger.error("Error loading page-image content in batch: {}", renditionResult.error());
                        responseObserver.onError(
                                Status.INTERNAL
                                        .withDescription("Error loading page-image content")
                                        .asRuntimeException()
                        );
                        return;
                    }
                    // Client errors fall back to a fixed message when the ServiceError has none.
                    response.addResults(toPageImageErrorStatus(renditionResult.error(), "Error loading page-image content"));
                } else {
                    response.addResults(
                            MemoryPageImageContentOrStatus.newBuilder()
                                    .setPageImageContent(renditionResult.value().toContentResponseProto())
                                    .build()
                    );
                }
            }

            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error batch getting memory page-image content");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Lists the memories of one space a page at a time, with optional status filter, filter
     * expression, sort field and order, optional content and optional processing history.
     * Parameters from the request are merged with those stored in the page token and the filter
     * text is parsed into an expression. MemoryStore then returns the page, and a new token is
     * built from the effective parameters when more results remain.
     */
    @Override
    public void listMemories(ListMemoriesRequest request, StreamObserver<ListMemoriesResponse> responseObserver) {
        Logger.info("Listing memories in space: {}", IdGenerator.shortId(request.getSpaceId()));

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        // Listing uses its own LIST permissions, separate from the READ ones checked by getMemory.
        boolean canListAny = currentUser.hasPermission(Permission.LIST_MEMORY_ANY);
        boolean canListOwn = currentUser.hasPermission(Permission.LIST_MEMORY_OWN);
        if (!canListAny && !canListOwn) {
            Logger.info("User lacks necessary permissions to list memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        if (request.getSpaceId().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Space ID is required")
                            .asRuntimeException()
            );
            return;
        }

        var spaceIdResult = IdGenerator.parseId(request.getSpaceId());
        if (spaceIdResult.isError()) {
            Logger.info("Invalid space ID format: {}", spaceIdResult.error());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Invalid space ID format")
                            .asRuntimeException()
            );
            return;
        }
        UUID spaceId = spaceIdResult.value();

        try (var baseConnection = services.dataSource().getConnection()) {
            var spaceResult = SpaceStore.findById(baseConnection, spaceId);
            if (spaceResult.isError()) {
                Logger.error("Error loading space: {}", spaceResult.error());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading space")
                                .asRuntimeException()
                );
                return;
            }

            var spaceOpt = spaceResult.value();
            if (spaceOpt.isEmpty()) {
                Logger.info("Space not found: {}", spaceId);
                responseObserver.onError(
                        Status.NOT_FOUND
                                .withDescription("Space not found")
                                .asRuntimeException()
                );
                return;
            }

            SpaceRecord space = spaceOpt.get();
            // Any one of LIST_MEMORY_ANY, space ownership or a public-read space allows listing.
            if (!canListAny && !space.getOwnerId().equals(currentUser.getId()) && !space.isPublicRead()) {
                Logger.info("User is not the space owner and space is not public");
                responseObserver.onError(
                        Status.PERMISSION_DENIED
                                .withDescription("Permission denied: you can only list memories in your own spaces or public spaces")
                                .asRuntimeException()
                );
                return;
            }

            boolean includeContent = request.getIncludeContent();
            boolean includeProcessingHistory = request.getIncludeProcessingHistory();
            // Unspecified and unrecognized status values count as no filter.
            ProcessingStatus statusFilter = validateStatusFilter(request.hasStatusFilter()? request.getStatusFilter() : null);
            // Whitespace-only filter text counts as no filter, and surrounding spaces are dropped
            // so token comparisons see the same text.
            String filterText = normalizeFilterText(request.hasFilter()? request.getFilter() : null);
            String sortByField = request.hasSortBy()? request.getSortBy() : null;
            SortOrder sortOrder = request.hasSortOrder() ? request.getSortOrder() : null;
            // Example: absent gives 50, 0 fails and 600 becomes 500.
            int requestedMax = request.hasMaxResults() ? request.getMaxResults() : DEFAULT_MAX_RESULTS;
            if (requestedMax <= 0) {
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription("max_results must be a positive integer")
                                .asRuntimeException()
                );
                return;
            }
            int maxResults = Math.min(Math.max(requestedMax, MIN_MAX_RESULTS), MAX_RESULTS);
            int start = 0;

            if (request.hasNextToken() && !request.getNextToken().isBlank()) {
                // Tokens built for another user, or that cannot be decoded, are rejected here as
                // invalid.
                var tokenResult = parseListMemoriesPageToken(request.getNextToken(), currentUser);
                if (tokenResult.isError()) {
                    Logger.warn("Invalid pagination token for ListMemories: {}", tokenResult.error());
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Invalid pagination token")
                                    .asRuntimeException()
                    );
                    return;
                }
                var token = tokenResult.value();
                // An empty space id in the token skips the comparison.
                if (!token.getSpaceId().isEmpty() && !token.getSpaceId().equals(request.getSpaceId())) {
                    Logger.warn("Pagination token spaceId mismatch for ListMemories request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                // Tokens built here always carry both include flags, and the request must send the
                // same values again, since they are not inherited. Example: after a first call
                // with include_content=true, the next call must set it again, because an unset
                // bool reads as false and would mismatch.
                if (token.hasIncludeContent() && token.getIncludeContent() != includeContent) {
                    Logger.warn("Pagination token includeContent mismatch for ListMemories request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                if (token.hasIncludeProcessingHistory()
                        && token.getIncludeProcessingHistory() != includeProcessingHistory) {
                    Logger.warn("Pagination token includeProcessingHistory mismatch for ListMemories request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                // The token's status is validated the same way as the request's, so an unspecified
                // status stored in a token counts as absent.
                ProcessingStatus tokenStatus = validateStatusFilter(token.hasStatusFilter()
                        ? token.getStatusFilter()
                        : null);
                // Same rule as the page-image filters: a token status is inherited when the
                // request omits it and must match when the request sets it, and a request status
                // with no token status is rejected.
                if (tokenStatus != null) {
                    if (statusFilter != null && statusFilter != tokenStatus) {
                        Logger.warn("Pagination token statusFilter mismatch for ListMemories request");
                        responseObserver.onError(
                                Status.INVALID_ARGUMENT
                                        .withDescription("Pagination token does not match request")
                                        .asRuntimeException()
                        );
                        return;
                    }
                    statusFilter = tokenStatus;
                } else if (statusFilter != null) {
                    Logger.warn("Pagination token missing statusFilter for status-filtered ListMemories request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                // Filter text is compared exactly after trimming, so case differences count as a
                // mismatch.
                if (token.hasFilter()) {
                    String tokenFilter = normalizeFilterText(token.getFilter());
                    if (filterText != null && !filterText.equals(tokenFilter)) {
                        Logger.warn("Pagination token filter mismatch for ListMemories request");
                        responseObserver.onError(
                                Status.INVALID_ARGUMENT
                                        .withDescription("Pagination token does not match request")
                                        .asRuntimeException()
                        );
                        return;
                    }
                    filterText = tokenFilter;
                } else if (filterText != null) {
                    Logger.warn("Pagination token missing filter for filtered ListMemories request");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Pagination token does not match request")
                                    .asRuntimeException()
                    );
                    return;
                }
                // Sort field checks are looser. A request sort_by must match the token's ignoring
                // case, but a request sort_by is accepted when the token has none, and the
                // request's value is then kept.
                if (token.hasSortBy()) {
                    if (request.hasSortBy() && !token.getSortBy().equalsIgnoreCase(sortByField)) {
                        Logger.warn("Pagination token sortBy mismatch for ListMemories request");
                        responseObserver.onError(
                                Status.INVALID_ARGUMENT
                                        .withDescription("Pagination token does not match request")
                                        .asRuntimeException()
                        );
                        return;
                    }
                    sortByField = token.getSortBy();
                }
                // Sort order follows the same looser rule as the sort field.
                if (token.hasSortOrder()) {
                    if (request.hasSortOrder() && request.getSortOrder() != token.getSortOrder()) {
                        Logger.warn("Pagination token sortOrder mismatch for ListMemories request");
                        responseObserver.onError(
                                Status.INVALID_ARGUMENT
                                        .withDescription("Pagination token does not match request")
                                        .asRuntimeException()
                        );
                        return;
                    }
                    sortOrder = token.getSortOrder();
                }
                // The offset comes only from the token and a negative one is rejected.
                start = token.getStart();
                if (start < 0) {
                    Logger.warn("Pagination token start offset is invalid for ListMemories");
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription("Invalid pagination token")
                                    .asRuntimeException()
                    );
                    return;
                }
            }

            // Defaulting happens after the token merge, so an unset order means descending on
            // every page, and the token built below records DESCENDING explicitly.
            if (sortOrder == null || sortOrder == SortOrder.SORT_ORDER_UNSPECIFIED) {
                sortOrder = SortOrder.DESCENDING;
            }
            boolean ascending = sortOrder == SortOrder.ASCENDING;
            // An empty sort field becomes null, so the store receives null instead of an empty
            // name.
            if (Strings.isNullOrEmpty(sortByField)) {
                sortByField = null;
            }

            // Parsing happens after merging, so the expression used is the effective one, possibly
            // taken from the token. A parse or validation failure gives INVALID_ARGUMENT with the
            // parser's message.
            var filterResult = parseFilterExpression(filterText);
            if (filterResult.isError()) {
                Logger.info("Invalid list filter expression: {}", filterResult.error().getMessage());
                responseObserver.onError(
                        Status.INVALID_ARGUMENT
                                .withDescription(filterResult.error().getMessage())
                                .asRuntimeException()
                );
                return;
            }

            // The proto status is converted to the store's enum only when a filter is set.
            MemoryRecord.ProcessingStatus storeStatusFilter = null;
            if (statusFilter != null) {
                storeStatusFilter = MemoryRecord.ProcessingStatus.fromProto(statusFilter);
            }
            var listResult = MemoryStore.listPage(
                    baseConnection,
                    spaceId,
                    storeStatusFilter,
                    filterResult.value().orElse(null),
                    sortByField,
                    ascending,
                    start,
                    maxResults,
                    includeContent
            );
            if (listResult.isError()) {
                var error = listResult.error();
                // The store can still report INVALID_ARGUMENT for a filter that parsed here; its
                // message is passed on, with a fixed fallback when empty.
                if (error.getCode() == ErrorCode.INVALID_ARGUMENT) {
                    Logger.info("Invalid list filter expression: {}", error.getMessage());
                    responseObserver.onError(
                            Status.INVALID_ARGUMENT
                                    .withDescription(Strings.isNullOrEmpty(error.getMessage())
                                            ? "Invalid filter expression"
                                            : error.getMessage())
                                    .asRuntimeException()
                    );
                    return;
                }
                Logger.error("Error loading memories: {}", error);
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading memories")
                                .asRuntimeException()
                );
                return;
            }

            var page = listResult.value();
            var records = page.items();
            // An empty map makes every history lookup below return null, so memories carry no
            // history when it was not requested or the page is empty.
            Map<UUID, BackgroundJob.ProcessingHistory> historyMap = Map.of();
            if (includeProcessingHistory && !records.isEmpty()) {
                // Duplicate ids are removed before the history query.
                List<UUID> memoryIds = records.stream()
                        .map(MemoryRecord::getId)
                        .distinct()
                        .toList();
                var historyResult = jobs.loadProcessingHistory(
                        baseConnection,
                        MEMORY_ENTITY_TYPE,
                        memoryIds
                );
                if (historyResult.isError()) {
                    Logger.error("Failed to load processing history for ListMemories: {}", historyResult.error());
                    responseObserver.onError(
                            Status.INTERNAL
                                    .withDescription("Error loading processing history")
                                    .asRuntimeException()
                    );
                    return;
                }
                Map<UUID, BackgroundJob.ProcessingHistory> map = new HashMap<>();
                // Entries whose history has no job summary convert to null and are left out of the
                // map.
                historyResult.value().forEach((id, history) -> {
                    BackgroundJob.ProcessingHistory proto = toProcessingHistory(history);
                    if (proto != null) {
                        map.put(id, proto);
                    }
                });
                historyMap = map;
            }
            var response = ListMemoriesResponse.newBuilder();
            for (var memory : records) {
                response.addMemories(memory.toProto(includeContent, historyMap.get(memory.getId())));
            }
            // The next token stores the effective parameters, including values inherited from the
            // previous token and the defaulted sort order, with the offset computed by the page.
            if (page.hasMore(start, maxResults)) {
                int nextStart = page.nextOffset(start, maxResults);
                response.setNextToken(PageTokens.encodeToken(
                        buildListMemoriesPageToken(
                                request.getSpaceId(),
                                statusFilter,
                                filterText,
                                sortByField,
                                sortOrder,
                                currentUser.getId(),
                                nextStart,
                                includeContent,
                                includeProcessingHistory
                        )
                ));
            }

            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error listing memories");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Decodes the token string into a ListMemoriesNextPageToken and checks that it was issued to
     * the caller. A token without a requestor id passes the check. An unparsable id is a bad
     * request and a different id is a permission failure, both of which listMemories reports as an
     * invalid token.
     */
    private Result2<ListMemoriesNextPageToken> parseListMemoriesPageToken(String nextToken, User requestor) {
        var tokenResult = PageTokens.decodeToken(
                nextToken,
                ListMemoriesNextPageToken.parser(),
                ListMemoriesNextPageToken.getDefaultInstance()
        );
        if (tokenResult.isError()) {
            return tokenResult;
        }
        ListMemoriesNextPageToken token = tokenResult.value();
        if (!token.getRequestorId().isEmpty()) {
            var requestorResult = IdGenerator.parseId(token.getRequestorId());
            if (requestorResult.isError()) {
                return Result2.failure(ServiceError.badRequest("Invalid requestor ID in token"));
            }
            if (!requestorResult.value().equals(requestor.getId())) {
                Logger.warn("ListMemories pagination token user mismatch: {} vs {}",
                        requestorResult.value(), requestor.getId());
                return Result2.failure(ServiceError.permissionDenied("Invalid pagination token"));
            }
        }
        return Result2.success(token);
    }

    /**
     * Returns an empty Optional for null or empty text, otherwise the parsed expression after
     * FilterValidator has checked it. Any RuntimeException from parsing or validation is caught
     * too, so a validator failure becomes a bad request instead of reaching the handler's generic
     * INTERNAL path.
     */
    private Result2<Optional<Expression>> parseFilterExpression(@Nullable String filterText) {
        if (Strings.isNullOrEmpty(filterText)) {
            return Result2.success(Optional.empty());
        }
        try {
            var ast = FilterParsing.parse(filterText);
            return Result2.success(Optional.of(FilterValidator.validate(ast)));
        } catch (FilterParseException | RuntimeException e) {
            return Result2.failure(ServiceError.badRequest("Invalid filter expression: " + e.getMessage()));
        }
    }

    /**
     * Maps null and the two placeholder enum values to null, so callers can treat null as "no
     * status filter".
     */
    private @Nullable ProcessingStatus validateStatusFilter(@Nullable ProcessingStatus status) {
        if (status == null || status == ProcessingStatus.UNRECOGNIZED
                || status == ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED) {
            return null;
        }
        return status;
    }

    /**
     * Example: "  abc  " becomes "abc", while "" or "   " becomes null.
     */
    private @Nullable String normalizeFilterText(@Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Builds the next-page token for listMemories. The space id, requestor id, offset and both
     * include flags are always written; status, filter, sort field and sort order only when set,
     * so on decode their has-methods tell whether the original request used them.
     */
    private ListMemoriesNextPageToken buildListMemoriesPageToken(
            ByteString spaceId,
            @Nullable ProcessingStatus statusFilter,
            @Nullable String filterText,
            @Nullable String sortByField,
            @Nullable SortOrder sortOrder,
            UUID requestorId,
            int start,
            boolean includeContent,
            boolean includeProcessingHistory
    ) {
        var token = ListMemoriesNextPageToken.newBuilder()
                .setSpaceId(spaceId)
                .setRequestorId(IdGenerator.toByteString(requestorId))
                .setStart(start)
                .setIncludeContent(includeContent)
                .setIncludeProcessingHistory(includeProcessingHistory);
        // UNRECOGNIZED is skipped because protobuf refuses to set that value on a builder; callers
        // pass statuses already run through validateStatusFilter.
        if (statusFilter != null && statusFilter != ProcessingStatus.UNRECOGNIZED) {
            token.setStatusFilter(statusFilter);
        }
        if (!Strings.isNullOrEmpty(filterText)) {
            token.setFilter(filterText);
        }
        if (!Strings.isNullOrEmpty(sortByField)) {
            token.setSortBy(sortByField);
        }
        if (sortOrder != null && sortOrder != SortOrder.SORT_ORDER_UNSPECIFIED) {
            token.setSortOrder(sortOrder);
        }
        return token.build();
    }

    /**
     * Same decoding and requestor check as parseListMemoriesPageToken, for the page-image token
     * type.
     */
    private Result2<ListMemoryPageImagesNextPageToken> parseListPageImagesPageToken(
            String nextToken,
            User requestor
    ) {
        var tokenResult = PageTokens.decodeToken(
                nextToken,
                ListMemoryPageImagesNextPageToken.parser(),
                ListMemoryPageImagesNextPageToken.getDefaultInstance()
        );
        if (tokenResult.isError()) {
            return tokenResult;
        }
        ListMemoryPageImagesNextPageToken token = tokenResult.value();
        if (!token.getRequestorId().isEmpty()) {
            var requestorResult = IdGenerator.parseId(token.getRequestorId());
            if (requestorResult.isError()) {
                return Result2.failure(ServiceError.badRequest("Invalid requestor ID in token"));
            }
            if (!requestorResult.value().equals(requestor.getId())) {
                Logger.warn(
                        "ListMemoryPageImages pagination token user mismatch: {} vs {}",
                        requestorResult.value(),
                        requestor.getId()
                );
                return Result2.failure(ServiceError.permissionDenied("Invalid pagination token"));
            }
        }
        return Result2.success(token);
    }

    /**
     * Builds the page-image token. The memory id, requestor id and offset are always written and
     * each filter only when it is set, which lets the next call tell inherited filters from absent
     * ones.
     */
    private ListMemoryPageImagesNextPageToken buildListPageImagesPageToken(
            ByteString memoryId,
            @Nullable Integer startPageIndex,
            @Nullable Integer endPageIndex,
            @Nullable Integer dpi,
            @Nullable String contentType,
            UUID requestorId,
            int start
    ) {
        var token = ListMemoryPageImagesNextPageToken.newBuilder()
                .setMemoryId(memoryId)
                .setRequestorId(IdGenerator.toByteString(requestorId))
                .setStart(start);
        if (startPageIndex != null) {
            token.setStartPageIndex(startPageIndex);
        }
        if (endPageIndex != null) {
            token.setEndPageIndex(endPageIndex);
        }
        if (dpi != null) {
            token.setDpi(dpi);
        }
        if (!Strings.isNullOrEmpty(contentType)) {
            token.setContentType(contentType);
        }
        return token.build();
    }

    /**
     * Returns null for null, empty or whitespace-only input, otherwise the trimmed value in lower
     * case using Locale.ROOT, so the result does not depend on the server's default locale.
     */
    private @Nullable String normalizeContentType(@Nullable String contentType) {
        if (Strings.isNullOrEmpty(contentType)) {
            return null;
        }
        String normalized = contentType.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Checks for memory_id and page_index and the memory id format, then has
     * PageImageStore.validatePageFilter check and normalize the page index, dpi and content type.
     * The target keeps the validated values, not the raw request fields.
     */
    private Result2<PageImageTarget> parsePageImageTarget(GetMemoryPageImageContentRequest request) {
        if (!request.hasMemoryId()) {
            return Result2.failure(ServiceError.badRequest("memory_id is required"));
        }
        // memory_id presence is checked first so a missing field and a malformed one get different
        // messages.
        var memoryIdResult = IdGenerator.parseId(request.getMemoryId());
        if (memoryIdResult.isError()) {
            return Result2.failure(ServiceError.badRequest("Invalid memory ID format"));
        }
        // Presence is tested rather than value, so page 0 is accepted while an unset page index is
        // not.
        if (!request.hasPageIndex()) {
            return Result2.failure(ServiceError.badRequest("page_index is required"));
        }

        Integer dpi = request.hasDpi() ? request.getDpi() : null;
        String contentType = request.hasContentType() ? request.getContentType() : null;
        // The store validates the page index, dpi and content type together and returns the values
        // to search with.
        var filterResult = PageImageStore.validatePageFilter(request.getPageIndex(), dpi, contentType);
        if (filterResult.isError()) {
            return Result2.failure(filterResult.error());
        }
        var pageFilter = filterResult.value();
        return Result2.success(
                new PageImageTarget(
                        memoryIdResult.value(),
                        pageFilter.pageIndex(),
                        pageFilter.dpi(),
                        pageFilter.contentType()
                )
        );
    }

    /**
     * Resolves the memory through the read rules and then looks up the single rendition matching
     * the target. With a cache, the memory result is computed once per memory id and reused,
     * failures included. A missing rendition is a NOT_FOUND ServiceError.
     */
    private Result2<PageImage> loadPageImageRendition(
            Connection conn,
            PageImageTarget target,
            User requestor,
            boolean canReadAny,
            @Nullable Map<UUID, Result2<MemoryRecord>> memoryCache
    ) {
        // computeIfAbsent stores whatever loadMemoryForRead returns, success or failure, under the
        // memory id for the rest of the batch.
        Result2<MemoryRecord> memoryResult = memoryCache == null
                ? loadMemoryForRead(conn, target.memoryId(), requestor, canReadAny)
                : memoryCache.computeIfAbsent(
                target.memoryId(),
                memoryId -> loadMemoryForRead(conn, memoryId, requestor, canReadAny)
        );
        if (memoryResult.isError()) {
            return Result2.failure(memoryResult.error());
        }

        var renditionResult = PageImageStore.findByMemoryPage(
                conn,
                memoryResult.value().getId(),
                target.pageIndex(),
                target.dpi(),
                target.contentType(),
                true
        );
        if (renditionResult.isError()) {
            return Result2.failure(renditionResult.error());
        }

        var rendition = renditionResult.value();
        // An empty result means no rendition matched that page, dpi and content type.
        if (rendition.isEmpty()) {
            return Result2.failure(ServiceError.notFound("Page-image rendition not found"));
        }
        return Result2.success(rendition.get());
    }

    /**
     * Splits errors by isClientError. Client errors keep their own gRPC status and message;
     * anything else is logged and reported with a fixed INTERNAL description, so store details are
     * not sent to the client.
     */
    private void sendPageImageError(
            ServiceError error,
            StreamObserver<GetMemoryPageImageContentResponse> responseObserver
    ) {
        if (error.isClientError()) {
            responseObserver.onError(error.toGrpcStatus().asRuntimeException());
            return;
        }
        Logger.error("Error loading memory page-image content: {}", error);
        responseObserver.onError(
                Status.INTERNAL
                        .withDescription("Error loading memory page-image content")
                        .asRuntimeException()
        );
    }

    /**
     * Loads the memory and applies checkMemoryReadAccess without a space cache. A missing memory
     * becomes NOT_FOUND before any access decision is made.
     */
    private Result2<MemoryRecord> loadMemoryForRead(
            Connection conn,
            UUID memoryId,
            User requestor,
            boolean canReadAny
    ) {
        // false leaves content out, since callers of this method use only the record's id.
        var memoryResult = MemoryStore.findById(conn, memoryId, false);
        if (memoryResult.isError()) {
            return Result2.failure(memoryResult.error());
        }
        var memoryOpt = memoryResult.value();
        if (memoryOpt.isEmpty()) {
            return Result2.failure(ServiceError.notFound("Memory not found"));
        }

        return checkMemoryReadAccess(conn, memoryOpt.get(), requestor, canReadAny, null);
    }

    /**
     * Returns the memory unchanged when access is allowed. Otherwise the parent space must be
     * owned by the requestor or be public-read. A failed or missing space load is returned as its
     * error, so for callers without READ_MEMORY_ANY a memory with no parent space is unreadable.
     */
    private Result2<MemoryRecord> checkMemoryReadAccess(
            Connection conn,
            MemoryRecord memory,
            User requestor,
            boolean canReadAny,
            @Nullable Map<UUID, Result2<SpaceRecord>> spaceCache
    ) {
        // With READ_MEMORY_ANY no space is loaded, so a missing parent space does not block the
        // read.
        if (canReadAny) {
            return Result2.success(memory);
        }

        var spaceResult = loadParentSpace(conn, memory.getSpaceId(), spaceCache);
        if (spaceResult.isError()) {
            return Result2.failure(spaceResult.error());
        }
        var space = spaceResult.value();
        if (!space.getOwnerId().equals(requestor.getId()) && !space.isPublicRead()) {
            return Result2.failure(
                    ServiceError.permissionDenied(
                            "Permission denied: you can only access memories in your own spaces or public spaces"
                    )
            );
        }
        return Result2.success(memory);
    }

    /**
     * Loads a space and turns "not found" into a NOT_FOUND ServiceError. With a cache, both
     * successes and failures are stored, so later memories in the same space reuse the first
     * outcome within the call, even a store failure.
     */
    private Result2<SpaceRecord> loadParentSpace(
            Connection conn,
            UUID spaceId,
            @Nullable Map<UUID, Result2<SpaceRecord>> spaceCache
    ) {
        // A cached entry, success or failure, is returned without querying the store.
        if (spaceCache != null) {
            var cached = spaceCache.get(spaceId);
            if (cached != null) {
                return cached;
            }
        }
        var spaceResult = SpaceStore.findById(conn, spaceId);
        Result2<SpaceRecord> result;
        if (spaceResult.isError()) {
            result = Result2.failure(spaceResult.error());
        } else if (spaceResult.value().isEmpty()) {
            result = Result2.failure(ServiceError.notFound("Parent space not found"));
        } else {
            result = Result2.success(spaceResult.value().get());
        }
        if (spaceCache != null) {
            spaceCache.put(spaceId, result);
        }
        return result;
    }

    /**
     * Validated selector for one rendition; dpi and content type stay null when the request left
     * them unset.
     */
    private record PageImageTarget(
            UUID memoryId,
            int pageIndex,
            @Nullable Integer dpi,
            @Nullable String contentType
    ) {
    }

    /**
     * Wraps a status code and message as the error arm of a per-item page-image result.
     */
    private MemoryPageImageContentOrStatus toPageImageStatus(Code code, String message) {
        return MemoryPageImageContentOrStatus.newBuilder()
                .setStatus(
                        com.google.rpc.Status.newBuilder()
                                .setCode(code.getNumber())
                                .setMessage(message)
                                .build()
                )
                .build();
    }

    /**
     * Uses the error's own message unless it is empty, and maps its code with toGrpcCode.
     */
    private MemoryPageImageContentOrStatus toPageImageErrorStatus(
            ServiceError error,
            String fallbackMessage
    ) {
        String message = Strings.isNullOrEmpty(error.getMessage()) ? fallbackMessage : error.getMessage();
        return toPageImageStatus(toGrpcCode(error.getCode()), message);
    }

    /**
     * Error arm of a per-item memory result, used by batchGetMemory.
     */
    private MemoryOrStatus toMemoryStatus(Code code, String message) {
        return MemoryOrStatus.newBuilder()
                .setStatus(
                        com.google.rpc.Status.newBuilder()
                                .setCode(code.getNumber())
                                .setMessage(message)
                                .build()
                )
                .build();
    }

    /**
     * Same fallback rule as toPageImageErrorStatus, for memory results.
     */
    private MemoryOrStatus toMemoryErrorStatus(ServiceError error, String fallbackMessage) {
        String message = Strings.isNullOrEmpty(error.getMessage()) ? fallbackMessage : error.getMessage();
        return toMemoryStatus(toGrpcCode(error.getCode()), message);
    }

    /**
     * Converts loaded job history to its proto form. A null history or a missing summary yields
     * null, which callers treat as no history, and attempts are copied in the order the store
     * returned them.
     */
    private BackgroundJob.@Nullable ProcessingHistory toProcessingHistory(@Nullable JobHistory history) {
        if (history == null || history.summary() == null) {
            return null;
        }
        var builder = BackgroundJob.ProcessingHistory.newBuilder()
                .setLatestJob(toJobSummary(history.summary()));
        // Null attempts are skipped; toJobAttempt returns null only for a null input.
        for (JobAttempt attempt : history.attempts()) {
            var attemptProto = toJobAttempt(attempt);
            if (attemptProto != null) {
                builder.addAttempts(attemptProto);
            }
        }
        return builder.build();
    }

    /**
     * Required fields are set directly and optional ones only when present, since protobuf setters
     * throw on null, and empty strings are left unset.
     */
    private BackgroundJob.BackgroundJobSummary toJobSummary(JobSummary summary) {
        var builder = BackgroundJob.BackgroundJobSummary.newBuilder()
                .setJobId(summary.jobId())
                .setJobType(summary.jobType())
                .setStatus(toJobStatus(summary.status()))
                .setAttempts(summary.attempts())
                .setMaxAttempts(summary.maxAttempts());
        if (summary.runAt() != null) {
            builder.setRunAt(TimestampConverter.toTimestamp(summary.runAt()));
        }
        if (summary.leaseUntil() != null) {
            builder.setLeaseUntil(TimestampConverter.toTimestamp(summary.leaseUntil()));
        }
        if (!Strings.isNullOrEmpty(summary.lockedBy())) {
            builder.setLockedBy(summary.lockedBy());
        }
        if (!Strings.isNullOrEmpty(summary.lastError())) {
            builder.setLastError(summary.lastError());
        }
        if (summary.updatedAt() != null) {
            builder.setUpdatedAt(TimestampConverter.toTimestamp(summary.updatedAt()));
        }
        return builder.build();
    }

    /**
     * Same pattern for one attempt: times, the ok flag, the total and the texts are set only when
     * present, and the progress unit is turned into a name first.
     */
    private BackgroundJob.@Nullable BackgroundJobAttempt toJobAttempt(@Nullable JobAttempt attempt) {
        if (attempt == null) {
            return null;
        }
        var builder = BackgroundJob.BackgroundJobAttempt.newBuilder()
                .setAttemptId(attempt.id())
                .setJobId(attempt.jobId())
                .setProgressCurrent(attempt.progressCurrent());
        if (attempt.startedAt() != null) {
            builder.setStartedAt(TimestampConverter.toTimestamp(attempt.startedAt()));
        }
        if (attempt.finishedAt() != null) {
            builder.setFinishedAt(TimestampConverter.toTimestamp(attempt.finishedAt()));
        }
        if (attempt.ok() != null) {
            builder.setOk(attempt.ok());
        }
        if (!Strings.isNullOrEmpty(attempt.workerId())) {
            builder.setWorkerId(attempt.workerId());
        }
        if (!Strings.isNullOrEmpty(attempt.statusMessage())) {
            builder.setStatusMessage(attempt.statusMessage());
        }
        if (attempt.progressTotal() != null) {
            builder.setProgressTotal(attempt.progressTotal());
        }
        // An empty name means no unit, or a custom unit without a label, and the field is then
        // left unset.
        String progressUnit = toJobTypeName(attempt.progressUnit());
        if (!progressUnit.isEmpty()) {
            builder.setProgressUnit(progressUnit);
        }
        if (attempt.progressUpdatedAt() != null) {
            builder.setProgressUpdatedAt(TimestampConverter.toTimestamp(attempt.progressUpdatedAt()));
        }
        if (!Strings.isNullOrEmpty(attempt.errorMessage())) {
            builder.setErrorMessage(attempt.errorMessage());
        }
        if (!Strings.isNullOrEmpty(attempt.errorStacktrace())) {
            builder.setErrorStacktrace(attempt.errorStacktrace());
        }
        return builder.build();
    }

    /**
     * Null and UNKNOWN both map to the unspecified value. The switch expression must name every
     * constant, so adding one to JobStatus requires a case here.
     */
    private BackgroundJob.BackgroundJobStatus toJobStatus(JobStatus status) {
        if (status == null) {
            return BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED;
        }
        return switch (status) {
            case PENDING -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_PENDING;
            case RUNNING -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_RUNNING;
            case SUCCEEDED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_SUCCEEDED;
            case FAILED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_FAILED;
            case CANCELED -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_CANCELED;
            case UNKNOWN -> BackgroundJob.BackgroundJobStatus.BACKGROUND_JOB_STATUS_UNSPECIFIED;
        };
    }

    /**
     * Returns the text for a progress unit: the label for CUSTOM (empty when it has none), the
     * enum constant's name otherwise, and empty for a null metric or unit.
     */
    private String toJobTypeName(@Nullable ProgressMetric spec) {
        if (spec == null || spec.unit() == null) {
            return "";
        }
        if (spec.unit() == ProgressUnit.CUSTOM) {
            return spec.label() == null ? "" : spec.label();
        }
        return spec.unit().name();
    }

    /**
     * Deletes one memory by id. DELETE_MEMORY_ANY deletes anywhere, while DELETE_MEMORY_OWN
     * requires owning the parent space; a public-read space does not help here, unlike reads.
     */
    @Override
    public void deleteMemory(DeleteMemoryRequest request, StreamObserver<Empty> responseObserver) {
        Logger.info("Deleting memory: {}", IdGenerator.shortId(request.getMemoryId()));

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canDeleteAny = currentUser.hasPermission(Permission.DELETE_MEMORY_ANY);
        boolean canDeleteOwn = currentUser.hasPermission(Permission.DELETE_MEMORY_OWN);
        if (!canDeleteAny && !canDeleteOwn) {
            Logger.info("User lacks necessary permissions to delete memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // Empty bytes get a specific message before the general format check.
        if (request.getMemoryId().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Memory ID is required")
                            .asRuntimeException()
            );
            return;
        }

        var memoryIdResult = IdGenerator.parseId(request.getMemoryId());
        if (memoryIdResult.isError()) {
            Logger.info("Invalid memory ID format: {}", memoryIdResult.error());
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Invalid memory ID format")
                            .asRuntimeException()
            );
            return;
        }
        UUID memoryId = memoryIdResult.value();

        try (var baseConnection = services.dataSource().getConnection()) {
            // The memory is loaded first so an unknown id is NOT_FOUND and its parent space is
            // known for the ownership check.
            var memoryResult = MemoryStore.findById(baseConnection, memoryId);
            if (memoryResult.isError()) {
                Logger.error("Error loading memory: {}", memoryResult.error());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error loading memory")
                                .asRuntimeException()
                );
                return;
            }

            var memoryOpt = memoryResult.value();
            if (memoryOpt.isEmpty()) {
                Logger.info("Memory not found: {}", memoryId);
                responseObserver.onError(
                        Status.NOT_FOUND
                                .withDescription("Memory not found")
                                .asRuntimeException()
                );
                return;
            }

            var memory = memoryOpt.get();
            // Without DELETE_MEMORY_ANY the parent space must be loaded and owned by the caller,
            // so a missing parent space blocks OWN-only callers from deleting the memory.
            if (!canDeleteAny) {
                var spaceResult = SpaceStore.findById(baseConnection, memory.getSpaceId());
                if (spaceResult.isError()) {
                    Logger.error("Error loading space: {}", spaceResult.error());
                    responseObserver.onError(
                            Status.INTERNAL
                                    .withDescription("Error loading space")
                                    .asRuntimeException()
                    );
                    return;
                }
                var spaceOpt = spaceResult.value();
                if (spaceOpt.isEmpty()) {
                    Logger.info("Parent space not found: {}", memory.getSpaceId());
                    responseObserver.onError(
                            Status.NOT_FOUND
                                    .withDescription("Parent space not found")
                                    .asRuntimeException()
                    );
                    return;
                }
                var space = spaceOpt.get();
                // Only ownership counts; public-read does not grant deletion.
                if (!space.getOwnerId().equals(currentUser.getId())) {
                    Logger.info("User is not the space owner and lacks DELETE_MEMORY_ANY permission");
                    responseObserver.onError(
                            Status.PERMISSION_DENIED
                                    .withDescription("Permission denied: you can only delete memories in your own spaces")
                                    .asRuntimeException()
                    );
                    return;
                }
            }

            // Deletion goes by id alone once the checks pass; the returned count is checked next.
            var deleteResult = MemoryStore.deleteById(baseConnection, memoryId);
            if (deleteResult.isError()) {
                Logger.error("Error deleting memory: {}", deleteResult.error());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("Error deleting memory")
                                .asRuntimeException()
                );
                return;
            }
            // A zero count after a successful lookup is logged as a warning but still answered
            // with success.
            if (deleteResult.value() == 0) {
                Logger.warn("Memory exists but no rows were deleted: {}", memoryId);
            }

            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error deleting memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Validates each create request on its own, saves all valid records in one saveAll call with
     * FAIL_ON_CONFLICT, and answers with one memory or status per request in request order. Jobs
     * for the created memories are submitted in one submitRequests call before the response is
     * sent.
     */
    @Override
    public void batchCreateMemory(BatchCreateMemoryRequest request, StreamObserver<BatchCreateMemoryResponse> responseObserver) {
        Logger.info("Batch creating {} memories", request.getRequestsCount());

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canCreateAny = currentUser.hasPermission(Permission.CREATE_MEMORY_ANY);
        boolean canCreateOwn = currentUser.hasPermission(Permission.CREATE_MEMORY_OWN);
        if (!canCreateAny && !canCreateOwn) {
            Logger.info("User lacks necessary permissions to create memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // An empty batch answers with an empty response without opening a connection.
        if (request.getRequestsCount() == 0) {
            responseObserver.onNext(BatchCreateMemoryResponse.newBuilder().build());
            responseObserver.onCompleted();
            return;
        }

        try (var baseConnection = services.dataSource().getConnection()) {
            // Holds only spaces that were found; a space that failed to load is not cached, so
            // each request naming it queries again.
            var spaceCache = new HashMap<UUID, SpaceRecord>();
            // Records that passed validation, in request order, handed to saveAll together.
            var validMemories = new ArrayList<MemoryRecord>();
            // Maps a request position to the record's position in validMemories, so save conflicts
            // and errors, which are reported by save position, reach the right result slot.
            // Example: requests 0 and 2 valid and 1 invalid give {0→0, 2→1}.
            var indexMap = new HashMap<Integer, Integer>();

            // One slot per request; invalid requests are filled during validation and valid ones
            // after the save.
            MemoryOrStatus[] results = new MemoryOrStatus[request.getRequestsCount()];

            // All records in the batch share one timestamp and one actor.
            Instant now = Instant.now();
            UUID actorId = currentUser.getId();

            for (int i = 0; i < request.getRequestsCount(); i++) {
                CreateMemoryRequest req = request.getRequests(i);

                try {
                    // Per-item validation follows createMemory's order, but each failure is stored
                    // in the item's slot and the loop continues instead of ending the call.
                    if (req.getSpaceId().isEmpty()) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Space ID is required")
                                        .build())
                                .build();
                        continue;
                    }

                    var spaceIdResult = IdGenerator.parseId(req.getSpaceId());
                    if (spaceIdResult.isError()) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Invalid space ID format")
                                        .build())
                                .build();
                        continue;
                    }
                    UUID spaceId = spaceIdResult.value();

                    if (req.getOriginalContent().isEmpty()) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Original content is required and must not be empty")
                                        .build())
                                .build();
                        continue;
                    }

                    if (Strings.isNullOrEmpty(req.getContentType())) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Content type is required")
                                        .build())
                                .build();
                        continue;
                    }

                    // Spaces are loaded once per distinct space id that was found.
                    SpaceRecord spaceRecord = spaceCache.get(spaceId);
                    if (spaceRecord == null) {
                        var spaceResult = SpaceStore.findById(baseConnection, spaceId);
                        // A store error and a missing space both become NOT_FOUND for this item.
                        if (spaceResult.isError() || spaceResult.value().isEmpty()) {
                            results[i] = MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.NOT_FOUND_VALUE)
                                            .setMessage("Space not found")
                                            .build())
                                    .build();
                            continue;
                        }
                        spaceRecord = spaceResult.value().get();
                        spaceCache.put(spaceId, spaceRecord);
                    }

                    // Ownership is checked per item from the cached space, so one batch can
                    // succeed in owned spaces and be denied in others.
                    if (!canCreateAny && !spaceRecord.getOwnerId().equals(actorId)) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.PERMISSION_DENIED_VALUE)
                                        .setMessage("Permission denied: you can only create memories in your own spaces")
                                        .build())
                                .build();
                        continue;
                    }

                    // An absent id is passed as empty bytes to parseUuid. Unlike createMemory, a
                    // supplied id does not switch the save to UPSERT; all records of the batch are
                    // saved with FAIL_ON_CONFLICT.
                    var memoryIdResult = UuidParser.parseUuid(req.hasMemoryId() ? req.getMemoryId() : ByteString.EMPTY);
                    if (memoryIdResult.isError()) {
                        results[i] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                        .setMessage("Invalid memory_id format: must be exactly 16 bytes")
                                        .build())
                                .build();
                        continue;
                    }
                    UUID memoryId = memoryIdResult.value().uuid();

                    // Content is copied out of the request bytes for the record.
                    byte[] originalContent = req.getOriginalContent().toByteArray();
                    String originalContentRef = req.getOriginalContentRef().isEmpty() ? null : req.getOriginalContentRef();

                    Struct metadata = req.hasMetadata() ? req.getMetadata() : null;

                    ChunkingStrategy chunkingStrategy = null;
                    if (req.hasChunkingConfig()) {
                        chunkingStrategy = ChunkingStrategy.fromProto(req.getChunkingConfig());
                    }

                    AuditInfo audit = new AuditInfo(now, now, actorId, actorId);
                    MemoryRecord memoryRecord = new MemoryRecord(
                            memoryId,
                            spaceId,
                            originalContent,
                            null,
                            null,
                            originalContentRef,
                            req.getContentType(),
                            metadata,
                            chunkingStrategy,
                            MemoryRecord.ProcessingStatus.PENDING,
                            audit
                    );
                    validMemories.add(memoryRecord);
                    // The request index is recorded only after the record is added, so the mapped
                    // position points at it.
                    indexMap.put(i, validMemories.size() - 1);

                } catch (Exception e) {
                    Logger.error(e, "Error processing batch create memory request");
                    results[i] = MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                    .setMessage("Internal error processing request")
                                    .build())
                            .build();
                }
            }

            if (!validMemories.isEmpty()) {
                // A whole-call failure marks every validated item INTERNAL, while items rejected
                // during validation keep their own statuses.
                var saveAllResult = MemoryStore.saveAll(baseConnection, validMemories, ConflictMode.FAIL_ON_CONFLICT);
                if (saveAllResult.isError()) {
                    Logger.error("Error in batch save: {}", saveAllResult.error());
                    // Iterating over indexMap touches only validated items; slots filled during
                    // validation are left alone.
                    for (var entry : indexMap.entrySet()) {
                        int originalIndex = entry.getKey();
                        results[originalIndex] = MemoryOrStatus.newBuilder()
                                .setStatus(com.google.rpc.Status.newBuilder()
                                        .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                        .setMessage("Error saving memory")
                                        .build())
                                .build();
                    }
                } else {
                    var saved = saveAllResult.value();
                    for (var entry : indexMap.entrySet()) {
                        int originalIndex = entry.getKey();
                        int saveIndex = entry.getValue();
                        MemoryRecord memory = validMemories.get(saveIndex);
                        // conflicts() holds save positions, which is why the save index rather
                        // than the request index is checked. Example: with {0→0, 2→1} and
                        // conflicts {1}, request 2 gets ALREADY_EXISTS.
                        if (saved.conflicts().contains(saveIndex)) {
                            results[originalIndex] = MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.ALREADY_EXISTS_VALUE)
                                            .setMessage("Memory with ID " + memory.getId() + " already exists")
                                            .build())
                                    .build();
                            continue;
                        }
                        // Successful items echo the built record without content.
                        results[originalIndex] = MemoryOrStatus.newBuilder()
                                .setMemory(memory.toProto(false))
                                .build();
                    }
                }
            }

            BatchCreateMemoryResponse response = BatchCreateMemoryResponse.newBuilder()
                    .addAllResults(Arrays.asList(results))
                    .build();

            // Jobs are collected only for slots holding a memory. Results and requests share
            // positions, so the extract_page_images flag is read from the request at the same
            // index.
            if (services.submitter() != null) {
                var jobRequests = new ArrayList<JobSubmitter.JobRequest>();
                for (int i = 0; i < results.length; i++) {
                    if (!results[i].hasMemory()) {
                        continue;
                    }
                    // The id is read back from the serialized record; a malformed id here is
                    // skipped with a warning instead of failing the batch.
                    var memoryIdResult = IdGenerator.parseId(results[i].getMemory().getMemoryId());
                    if (memoryIdResult.isError()) {
                        Logger.warn(
                                "Skipping job enqueue for batch result index {} due to invalid memory ID bytes: {}",
                                i,
                                memoryIdResult.error()
                        );
                        continue;
                    }
                    UUID memoryId = memoryIdResult.value();
                    boolean extractPageImages = request.getRequests(i).hasExtractPageImages()
                            && request.getRequests(i).getExtractPageImages();
                    var jobOptions = JobSubmitter.JobOptions.builder()
                            .setReferences(List.of(new JobQueueStore.JobReference(MEMORY_ENTITY_TYPE, memoryId)))
                            .build();
                    jobRequests.add(
                            JobSubmitter.JobRequest.of(
                                    DocumentProcessorJobPayload.ofSingle(memoryId, extractPageImages),
                                    jobOptions
                            )
                    );
                }
                if (!jobRequests.isEmpty()) {
                    // One submitRequests call enqueues all jobs; a failure is only logged and the
                    // created memories stay saved.
                    var submitResult = services.submitter().submitRequests(JobType.DOCUMENT_PROCESSOR, jobRequests);
                    if (!submitResult.isOk()) {
                        Logger.error("Failed to enqueue {} document processor jobs: {}",
                                jobRequests.size(), submitResult.error());
                    }
                }
            }

            // The response goes out after the enqueue attempt, unlike createMemory, which answers
            // first.
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch create memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Fetches many memories by id and returns one memory or status per requested id, in request
     * order. Ids are de-duplicated before one findByIds query, and read access is checked per
     * memory with spaces cached for the call. At the end, repeated ids copy the result of their
     * first occurrence.
     */
    @Override
    public void batchGetMemory(BatchGetMemoryRequest request, StreamObserver<BatchGetMemoryResponse> responseObserver) {
        Logger.info("Batch getting {} memories", request.getMemoryIdsCount());

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to read memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // An empty id list answers with an empty response without opening a connection.
        if (request.getMemoryIdsCount() == 0) {
            responseObserver.onNext(BatchGetMemoryResponse.newBuilder().build());
            responseObserver.onCompleted();
            return;
        }

        boolean includeContent = request.getIncludeContent();
        boolean includeProcessingHistory = request.getIncludeProcessingHistory();

        // Errors after this point are mostly recorded per id; only a history failure or an
        // unexpected exception ends the whole call.
        try (var baseConnection = services.dataSource().getConnection()) {
            // This maps each parsed id to its first request position.
            var memoryIdsForQuery = new HashMap<UUID, Integer>();
            // This maps each repeated position to the first position of the same id.
            var duplicateOf = new HashMap<Integer, Integer>();
            // Unique valid ids in first-seen order, which become the single findByIds query.
            var idList = new ArrayList<UUID>();
            MemoryOrStatus[] results = new MemoryOrStatus[request.getMemoryIdsCount()];

            for (int i = 0; i < request.getMemoryIdsCount(); i++) {
                ByteString memoryIdBytes = request.getMemoryIds(i);
                var memoryIdResult = IdGenerator.parseId(memoryIdBytes);
                // An unparsable id gets its own status and takes no part in de-duplication.
                if (memoryIdResult.isError()) {
                    results[i] = MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INVALID_ARGUMENT_VALUE)
                                    .setMessage("Invalid memory ID format")
                                    .build())
                            .build();
                    continue;
                }
                UUID memoryId = memoryIdResult.value();
                // putIfAbsent returns the earlier position for a repeated id. Example: ids [A, B,
                // A] give memoryIdsForQuery {A→0, B→1}, duplicateOf {2→0} and idList [A, B], and
                // position 2 is filled from position 0 at the end.
                Integer firstIndex = memoryIdsForQuery.putIfAbsent(memoryId, i);
                if (firstIndex != null) {
                    duplicateOf.put(i, firstIndex);
                    continue;
                }
                idList.add(memoryId);
            }

            if (!idList.isEmpty()) {
                // The result maps id to record; ids the store does not return are treated as not
                // found below.
                var memoriesResult = MemoryStore.findByIds(baseConnection, idList);
                if (memoriesResult.isError()) {
                    Logger.error("Error in batch get memories: {}", memoriesResult.error());
                    // A query failure fills every first-occurrence slot with INTERNAL; repeated
                    // ids pick that up in the final loop, and invalid ids keep their
                    // INVALID_ARGUMENT.
                    for (var memoryId : memoryIdsForQuery.keySet()) {
                        int originalIndex = memoryIdsForQuery.get(memoryId);
                        if (results[originalIndex] == null) {
                            results[originalIndex] = MemoryOrStatus.newBuilder()
                                    .setStatus(com.google.rpc.Status.newBuilder()
                                            .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                            .setMessage("Error loading memories")
                                            .build())
                                    .build();
                        }
                    }
                } else {
                    var memoriesMap = memoriesResult.value();
                    Map<UUID, BackgroundJob.ProcessingHistory> historyMap = Map.of();
                    // History is requested for memories that were found, before the access checks;
                    // the history of a memory that then fails the access check is not added to any
                    // result.
                    if (includeProcessingHistory && !memoriesMap.isEmpty()) {
                        var historyResult = jobs.loadProcessingHistory(
                                baseConnection,
                                MEMORY_ENTITY_TYPE,
                                memoriesMap.keySet()
                        );
                        // Unlike store misses, a history failure aborts the whole call with
                        // INTERNAL.
                        if (historyResult.isError()) {
                            Logger.error("Failed to load processing history for BatchGetMemory: {}", historyResult.error());
                            responseObserver.onError(
                                    Status.INTERNAL
                                            .withDescription("Error loading processing history")
                                            .asRuntimeException()
                            );
                            return;
                        }
                        var mapped = new java.util.HashMap<UUID, BackgroundJob.ProcessingHistory>();
                        historyResult.value().forEach((id, history) -> {
                            BackgroundJob.ProcessingHistory proto = toProcessingHistory(history);
                            if (proto != null) {
                                mapped.put(id, proto);
                            }
                        });
                        historyMap = mapped;
                    }
                    // When READ_MEMORY_ANY is absent, space results are shared across memories for
                    // this call, so many memories in one space cost one space lookup.
                    var spaceCache = new HashMap<UUID, Result2<SpaceRecord>>();
                    var accessCache = new HashMap<UUID, Result2<MemoryRecord>>();

                    for (var memoryId : memoryIdsForQuery.keySet()) {
                        int originalIndex = memoryIdsForQuery.get(memoryId);
                        if (results[originalIndex] != null) {
                            continue;
                        }

                        // A valid id the store did not return is NOT_FOUND, reported before any
                        // access check.
                        MemoryRecord memory = memoriesMap.get(memoryId);
                        if (memory == null) {
                            results[originalIndex] = toMemoryStatus(Code.NOT_FOUND, "Memory not found");
                            continue;
                        }

                        var accessResult = accessCache.get(memoryId);
                        if (accessResult == null) {
                            // Access is checked only for found memories, and the record returned
                            // by the check is what gets serialized.
                            accessResult = checkMemoryReadAccess(baseConnection, memory, currentUser, canReadAny, spaceCache);
                            accessCache.put(memoryId, accessResult);
                        }
                        if (accessResult.isError()) {
                            // The fallback text is used only when the ServiceError has no message.
                            results[originalIndex] = toMemoryErrorStatus(accessResult.error(), "Error loading memory");
                            continue;
                        }

                        results[originalIndex] = MemoryOrStatus.newBuilder()
                                .setMemory(accessResult.value().toProto(
                                        includeContent,
                                        historyMap.get(memoryId)
                                ))
                                .build();
                    }
                }
            }

            // A repeated id takes the result of its first position. Any slot still empty gets
            // INTERNAL, so the response always has one result per requested id, in request order.
            for (int i = 0; i < results.length; i++) {
                // Example: with [A, B, A], position 2 receives the same MemoryOrStatus object as
                // position 0, whether that holds a memory or an error.
                if (results[i] == null && duplicateOf.containsKey(i)) {
                    results[i] = results[duplicateOf.get(i)];
                }
                if (results[i] == null) {
                    results[i] = MemoryOrStatus.newBuilder()
                            .setStatus(com.google.rpc.Status.newBuilder()
                                    .setCode(com.google.rpc.Code.INTERNAL_VALUE)
                                    .setMessage("Internal error processing request")
                                    .build())
                            .build();
                }
            }

            responseObserver.onNext(BatchGetMemoryResponse.newBuilder()
                    .addAllResults(Arrays.asList(results))
                    .build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch get memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Runs a list of delete selectors, each either a memory id or a space with a status and/or
     * filter, and returns one DeleteResult per selector in request order plus a total. All id
     * selectors are handled together first, in one batched delete; filter selectors then run one
     * by one in request order. Id deletions therefore happen before any filtered deletion,
     * whatever their positions.
     */
    @Override
    public void batchDeleteMemory(BatchDeleteMemoryRequest request, StreamObserver<BatchDeleteMemoryResponse> responseObserver) {
        Logger.info("Batch deleting {} memory selectors", request.getRequestsCount());

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        boolean canDeleteAny = currentUser.hasPermission(Permission.DELETE_MEMORY_ANY);
        boolean canDeleteOwn = currentUser.hasPermission(Permission.DELETE_MEMORY_OWN);
        if (!canDeleteAny && !canDeleteOwn) {
            Logger.info("User lacks necessary permissions to delete memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // An empty request answers with a zero total without opening a connection.
        if (request.getRequestsCount() == 0) {
            responseObserver.onNext(BatchDeleteMemoryResponse.newBuilder()
                    .setTotalDeleted(0)
                    .build());
            responseObserver.onCompleted();
            return;
        }

        try (var baseConnection = services.dataSource().getConnection()) {
            var response = BatchDeleteMemoryResponse.newBuilder();
            long totalDeleted = 0L;

            // Only MEMORY_ID selectors are gathered here, keeping their request positions.
            var idSelectors = new ArrayList<IndexedMemoryId>();
            for (int i = 0; i < request.getRequestsCount(); i++) {
                DeleteMemorySelector selector = request.getRequests(i);
                // Filter selectors are skipped here and handled later in the ordered loop.
                if (selector.getSelectorCase() == DeleteMemorySelector.SelectorCase.MEMORY_ID) {
                    idSelectors.add(new IndexedMemoryId(i, selector.getMemoryId()));
                }
            }

            Map<Integer, DeleteResult> resultsByIndex = new HashMap<>();
            // Results come back keyed by request position so the ordered loop below can place
            // them.
            if (!idSelectors.isEmpty()) {
                List<DeleteResult> idResults = deleteMemoriesByIds(
                        idSelectors,
                        baseConnection,
                        currentUser,
                        canDeleteAny
                );
                for (DeleteResult result : idResults) {
                    resultsByIndex.put(result.getRequestIndex(), result);
                }
            }

            for (int i = 0; i < request.getRequestsCount(); i++) {
                DeleteMemorySelector selector = request.getRequests(i);
                // The switch expression must cover every selector case, so a new case in the proto
                // requires an arm here.
                DeleteResult result = switch (selector.getSelectorCase()) {
                    case MEMORY_ID -> {
                        // A missing result for an id selector is reported as INTERNAL rather than
                        // leaving a gap.
                        DeleteResult byId = resultsByIndex.get(i);
                        yield byId == null
                                ? deleteErrorResult(i, Code.INTERNAL, "Internal error deleting memory")
                                : byId;
                    }
                    // Each filter selector loads and checks its own space; space results are not
                    // shared between selectors.
                    case FILTER_SELECTOR -> deleteByFilter(
                            i,
                            selector.getFilterSelector(),
                            baseConnection,
                            currentUser,
                            canDeleteAny
                    );
                    // A selector with neither case set is an invalid argument at its own position.
                    case SELECTOR_NOT_SET -> deleteErrorResult(
                            i,
                            Code.INVALID_ARGUMENT,
                            "Delete selector is required"
                    );
                };
                response.addResults(result);
                // Only successful selectors add to the total.
                if (!result.hasError()) {
                    totalDeleted += result.getDeletedCount();
                }
            }

            // The total is summed as a long and clamped to int; for example 3,000,000,000 deleted
            // memories would be reported as 2,147,483,647.
            response.setTotalDeleted(totalDeleted > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) totalDeleted);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            Logger.error(e, "Unexpected error in batch delete memory");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Deletes the memories named by id selectors in one store call and returns one DeleteResult
     * per selector, in the order given. It parses ids and groups request positions by id, loads
     * each id's pair in one query, and decides delete access per parent space with a cache. The
     * allowed ids are deleted together and the deleted id set is mapped back to positions.
     */
    private List<DeleteResult> deleteMemoriesByIds(
            List<IndexedMemoryId> selectors,
            Connection baseConnection,
            User currentUser,
            boolean canDeleteAny
    ) {
        // Keyed by request position; each position ends with at most one result, written by
        // whichever step settles it.
        Map<Integer, DeleteResult> resultsByIndex = new HashMap<>();
        // Insertion order keeps ids in first-seen order, and each list holds positions in request
        // order, so the first element of a list is the first selector that named the id.
        Map<UUID, List<Integer>> indexesByMemoryId = new LinkedHashMap<>();

        for (IndexedMemoryId selector : selectors) {
            int index = selector.index();
            ByteString idBytes = selector.memoryId();
            // Empty id bytes get their own message, distinct from the malformed-id case.
            if (idBytes.isEmpty()) {
                resultsByIndex.put(
                        index,
                        deleteErrorResult(index, Code.INVALID_ARGUMENT, "memory_id is required")
                );
                continue;
            }
            // A malformed id fails at its own position even if another position holds a valid id
            // for the same memory.
            var memoryIdResult = IdGenerator.parseId(idBytes);
            if (memoryIdResult.isError()) {
                resultsByIndex.put(
                        index,
                        deleteErrorResult(index, Code.INVALID_ARGUMENT, "Invalid memory ID format")
                );
                continue;
            }
            // Positions naming the same id are grouped so the id is looked up and deleted once.
            indexesByMemoryId
                    .computeIfAbsent(memoryIdResult.value(), memoryId -> new ArrayList<>())
                    .add(index);
        }

        if (!indexesByMemoryId.isEmpty()) {
            // One query for all distinct ids; the returned map lacks ids the store did not find,
            // and a pair's second id is used below as the memory's space id.
            var pairsResult = MemoryStore.findPairs(baseConnection, indexesByMemoryId.keySet());
            // If that query fails, every grouped position is marked INTERNAL and nothing is
            // deleted.
            if (pairsResult.isError()) {
                for (List<Integer> indexes : indexesByMemoryId.values()) {
                    for (int index : indexes) {
                        if (!resultsByIndex.containsKey(index)) {
                            resultsByIndex.put(
                                    index,
                                    deleteErrorResult(index, Code.INTERNAL, "Error loading memory")
                            );
                        }
                    }
                }
            } else {
                Map<UUID, UuidPair> pairsByMemoryId = pairsResult.value();
                // Delete access is decided once per space and reused for every memory in it.
                Map<UUID, AccessDecision> accessBySpaceId = new HashMap<>();
                List<UUID> allowedMemoryIds = new ArrayList<>();

                for (var entry : indexesByMemoryId.entrySet()) {
                    UUID memoryId = entry.getKey();
                    List<Integer> indexes = entry.getValue();
                    UuidPair pair = pairsByMemoryId.get(memoryId);
                    // Unknown ids fail at every position that named them.
                    if (pair == null) {
                        for (int index : indexes) {
                            resultsByIndex.put(
                                    index,
                                    deleteErrorResult(index, Code.NOT_FOUND, "Memory not found")
                            );
                        }
                        continue;
                    }

                    // DELETE_MEMORY_ANY skips the space lookups entirely.
                    if (!canDeleteAny) {
                        UUID spaceId = pair.secondId();
                        AccessDecision access = accessBySpaceId.get(spaceId);
                        if (access == null) {
                            access = checkSpaceDeleteAccess(baseConnection, spaceId, currentUser);
                            accessBySpaceId.put(spaceId, access);
                        }
                        // A denial or a space lookup failure uses the code and message stored in
                        // the decision, at every position naming the id.
                        if (!access.allowed()) {
                            for (int index : indexes) {
                                resultsByIndex.put(
                                        index,
                                        deleteErrorResult(index, access.code(), access.message())
                                );
                            }
                            continue;
                        }
                    }

                    // Allowed ids are collected in first-seen order for one batched delete.
                    allowedMemoryIds.add(memoryId);
                }

                if (!allowedMemoryIds.isEmpty()) {
                    // The store returns the set of ids it deleted, which is compared per id below.
                    var deleteResult = MemoryStore.deleteByIds(baseConnection, allowedMemoryIds);
                    // A delete failure marks allowed positions INTERNAL; positions already settled
                    // keep their results.
                    if (deleteResult.isError()) {
                        for (UUID memoryId : allowedMemoryIds) {
                            List<Integer> indexes = indexesByMemoryId.get(memoryId);
                            if (indexes == null) {
                                continue;
                            }
                            for (int index : indexes) {
                                if (!resultsByIndex.containsKey(index)) {
                                    resultsByIndex.put(
                                            index,
                                            deleteErrorResult(index, Code.INTERNAL, "Error deleting memory")
                                    );
                                }
                            }
                        }
                    } else {
                        var deletedIds = deleteResult.value();
                        for (UUID memoryId : allowedMemoryIds) {
                            List<Integer> indexes = indexesByMemoryId.get(memoryId);
                            if (indexes == null || indexes.isEmpty()) {
                                continue;
                            }
                            if (deletedIds.contains(memoryId)) {
                                // Only the first selector naming an id gets the deletion; repeats report not found.
                                int primaryIndex = indexes.get(0);
                                resultsByIndex.put(
                                        primaryIndex,
                                        DeleteResult.newBuilder()
                                                .setRequestIndex(primaryIndex)
                                                .setDeletedCount(1)
                                                .build()
                                );
                                for (int i = 1; i < indexes.size(); i++) {
                                    int duplicateIndex = indexes.get(i);
                                    resultsByIndex.put(
                                            duplicateIndex,
                                            deleteErrorResult(duplicateIndex, Code.NOT_FOUND, "Memory not found")
                                    );
                                }
                            } else {
                                // An id that was allowed but is absent from the deleted set
                                // reports NOT_FOUND at every position naming it.
                                for (int index : indexes) {
                                    resultsByIndex.put(
                                            index,
                                            deleteErrorResult(index, Code.NOT_FOUND, "Memory not found")
                                    );
                                }
                            }
                        }
                    }
                }
            }
        }

        // Results follow the order of the selectors passed in, and a position with no result falls
        // back to INTERNAL.
        List<DeleteResult> results = new ArrayList<>(selectors.size());
        for (IndexedMemoryId selector : selectors) {
            DeleteResult result = resultsByIndex.get(selector.index());
            if (result == null) {
                result = deleteErrorResult(selector.index(), Code.INTERNAL, "Internal error deleting memory");
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Turns the parent space lookup into a decision carrying the gRPC code and message to report:
     * INTERNAL on a store error, NOT_FOUND for a missing space, PERMISSION_DENIED when the caller
     * is not the owner, and allowed for the owner.
     */
    private AccessDecision checkSpaceDeleteAccess(Connection baseConnection, UUID spaceId, User currentUser) {
        // No cache is kept here; deleteMemoriesByIds stores the decisions per space id.
        var spaceResult = SpaceStore.findById(baseConnection, spaceId);
        if (spaceResult.isError()) {
            return new AccessDecision(false, Code.INTERNAL, "Error loading space");
        }
        if (spaceResult.value().isEmpty()) {
            return new AccessDecision(false, Code.NOT_FOUND, "Parent space not found");
        }
        SpaceRecord space = spaceResult.value().get();
        if (!space.getOwnerId().equals(currentUser.getId())) {
            return new AccessDecision(
                    false,
                    Code.PERMISSION_DENIED,
                    "Permission denied: you can only delete memories in your own spaces"
            );
        }
        return new AccessDecision(true, Code.OK, "");
    }

    /**
     * Asks the store to delete memories of one space matching a status and/or filter expression
     * and reports the returned count. Checks run in order: space id present and well formed, space
     * exists, caller may delete there, at least one criterion given, filter parses. Only then is
     * deleteFiltered called.
     */
    private DeleteResult deleteByFilter(
            int index,
            FilteredDeleteMemorySelector selector,
            Connection baseConnection,
            User currentUser,
            boolean canDeleteAny
    ) {
        // The checks follow the same order as single-memory deletes: presence, format, existence,
        // ownership.
        if (selector.getSpaceId().isEmpty()) {
            return deleteErrorResult(index, Code.INVALID_ARGUMENT, "space_id is required");
        }
        var spaceIdResult = IdGenerator.parseId(selector.getSpaceId());
        if (spaceIdResult.isError()) {
            return deleteErrorResult(index, Code.INVALID_ARGUMENT, "Invalid space ID format");
        }
        UUID spaceId = spaceIdResult.value();

        var spaceResult = SpaceStore.findById(baseConnection, spaceId);
        if (spaceResult.isError()) {
            return deleteErrorResult(index, Code.INTERNAL, "Error loading space");
        }
        if (spaceResult.value().isEmpty()) {
            return deleteErrorResult(index, Code.NOT_FOUND, "Space not found");
        }
        SpaceRecord space = spaceResult.value().get();
        // Ownership or DELETE_MEMORY_ANY is required; public-read does not count.
        if (!canDeleteAny && !space.getOwnerId().equals(currentUser.getId())) {
            return deleteErrorResult(
                    index,
                    Code.PERMISSION_DENIED,
                    "Permission denied: you can only delete memories in your own spaces"
            );
        }

        // Blank filter text counts as absent, and an unspecified status as no status.
        String filterText = normalizeFilterText(selector.hasFilter() ? selector.getFilter() : null);
        ProcessingStatus status = validateStatusFilter(
                selector.hasStatusFilter() ? selector.getStatusFilter() : null
        );
        // A selector with neither criterion is refused, so deleteFiltered is never called with
        // both the status and the expression null.
        if (status == null && filterText == null) {
            return deleteErrorResult(
                    index,
                    Code.INVALID_ARGUMENT,
                    "At least one of status_filter or filter must be provided"
            );
        }

        // When only a status was given, the text is null and the parse yields an empty Optional,
        // which becomes null for the store.
        var filterResult = parseFilterExpression(filterText);
        if (filterResult.isError()) {
            String message = filterResult.error().getMessage();
            return deleteErrorResult(
                    index,
                    Code.INVALID_ARGUMENT,
                    Strings.isNullOrEmpty(message) ? "Invalid filter expression" : message
            );
        }

        // Conversion to the store enum happens only when a status was given.
        MemoryRecord.ProcessingStatus storeStatus = null;
        if (status != null) {
            storeStatus = MemoryRecord.ProcessingStatus.fromProto(status);
        }
        var deleteResult = MemoryStore.deleteFiltered(
                baseConnection,
                spaceId,
                storeStatus,
                filterResult.value().orElse(null)
        );
        if (deleteResult.isError()) {
            // Store errors keep their code through toGrpcCode, with a fixed fallback message when
            // the store gave none.
            return deleteErrorFromDb(index, deleteResult.error(), "Error deleting memories");
        }

        // The count from the store is copied into the result as is.
        return DeleteResult.newBuilder()
                .setRequestIndex(index)
                .setDeletedCount(deleteResult.value())
                .build();
    }

    /**
     * Error results always carry a zero deleted count, and batchDeleteMemory uses hasError to keep
     * them out of the total.
     */
    private DeleteResult deleteErrorResult(int requestIndex, Code code, String message) {
        return DeleteResult.newBuilder()
                .setRequestIndex(requestIndex)
                .setDeletedCount(0)
                .setError(com.google.rpc.Status.newBuilder()
                        .setCode(code.getNumber())
                        .setMessage(message)
                        .build())
                .build();
    }

    /**
     * Maps a store ServiceError into a DeleteResult error, keeping its message when present.
     */
    private DeleteResult deleteErrorFromDb(int requestIndex, ServiceError error, String fallbackMessage) {
        return deleteErrorResult(
                requestIndex,
                toGrpcCode(error.getCode()),
                Strings.isNullOrEmpty(error.getMessage()) ? fallbackMessage : error.getMessage()
        );
    }

    /**
     * Maps store error codes to gRPC codes one to one; NO_CONTENT, OK and INTERNAL all become
     * INTERNAL, since its callers use it only for errors. The switch expression must name every
     * constant, so a new ErrorCode needs a case here.
     */
    private Code toGrpcCode(ErrorCode code) {
        return switch (code) {
            case INVALID_ARGUMENT -> Code.INVALID_ARGUMENT;
            case NOT_FOUND -> Code.NOT_FOUND;
            case PERMISSION_DENIED -> Code.PERMISSION_DENIED;
            case UNAUTHENTICATED -> Code.UNAUTHENTICATED;
            case ALREADY_EXISTS -> Code.ALREADY_EXISTS;
            case FAILED_PRECONDITION -> Code.FAILED_PRECONDITION;
            case RESOURCE_EXHAUSTED -> Code.RESOURCE_EXHAUSTED;
            case DEADLINE_EXCEEDED -> Code.DEADLINE_EXCEEDED;
            case UNIMPLEMENTED -> Code.UNIMPLEMENTED;
            case UNAVAILABLE -> Code.UNAVAILABLE;
            case ABORTED -> Code.ABORTED;
            case OUT_OF_RANGE -> Code.OUT_OF_RANGE;
            case DATA_LOSS -> Code.DATA_LOSS;
            case CANCELLED -> Code.CANCELLED;
            case UNKNOWN -> Code.UNKNOWN;
            case NO_CONTENT, OK, INTERNAL -> Code.INTERNAL;
        };
    }

    /**
     * A raw id selector together with its position in the batch request, so results can be placed
     * back in order.
     */
    private record IndexedMemoryId(
            int index,
            ByteString memoryId
    ) {}

    /**
     * Result of a delete-access check: whether it is allowed and, when not, the code and message
     * to report.
     */
    private record AccessDecision(
            boolean allowed,
            Code code,
            String message
    ) {}

    /**
     * Streams retrieval results for a query text over one or more spaces. Cheap checks run first:
     * auth, permission, non-blank query, at least one space, consistent fetch flags and HNSW
     * options. Every requested space is then resolved and authorized before runRetrievalPipeline
     * produces the event stream.
     */
    @Override
    public void retrieveMemory(RetrieveMemoryRequest request, StreamObserver<RetrieveMemoryEvent> responseObserver) {
        Logger.info("Retrieving memories for query: {}", request.getMessage());

        User currentUser = AuthContextHolder.current.get();
        if (currentUser == null) {
            Logger.info("No authentication context found");
            responseObserver.onError(
                    Status.UNAUTHENTICATED
                            .withDescription("Authentication required")
                            .asRuntimeException()
            );
            return;
        }

        // READ permissions govern retrieval; per-space ownership or public-read is checked in
        // resolveSearchSpaces.
        boolean canReadAny = currentUser.hasPermission(Permission.READ_MEMORY_ANY);
        boolean canReadOwn = currentUser.hasPermission(Permission.READ_MEMORY_OWN);
        if (!canReadAny && !canReadOwn) {
            Logger.info("User lacks necessary permissions to retrieve memories");
            responseObserver.onError(
                    Status.PERMISSION_DENIED
                            .withDescription("Permission denied")
                            .asRuntimeException()
            );
            return;
        }

        // A query of only whitespace is rejected, though the untrimmed message is what gets
        // embedded.
        if (request.getMessage().trim().isEmpty()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("Query message is required")
                            .asRuntimeException()
            );
            return;
        }

        // Every listed space is searched, so at least one is required.
        if (request.getSpaceIdsCount() == 0) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("At least one space ID is required")
                            .asRuntimeException()
            );
            return;
        }
        // Content is sent only inside memory definitions, which are sent only when fetch_memory
        // holds. So fetch_memory_content=true is rejected only when fetch_memory is explicitly
        // false; an absent fetch_memory counts as true in streamChunkResults.
        if (request.hasFetchMemoryContent()
                && request.getFetchMemoryContent()
                && request.hasFetchMemory()
                && !request.getFetchMemory()) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription("fetch_memory_content=true requires fetch_memory=true")
                            .asRuntimeException()
            );
            return;
        }

        HnswScanOptions hnswOptions;
        try {
            // Invalid HNSW settings surface as IllegalArgumentException from fromProto and become
            // INVALID_ARGUMENT with its message; without settings the defaults are used.
            hnswOptions = request.hasHnsw()
                    ? HnswScanOptions.fromProto(request.getHnsw())
                    : HnswScanOptions.defaults();
        } catch (IllegalArgumentException e) {
            responseObserver.onError(
                    Status.INVALID_ARGUMENT
                            .withDescription(e.getMessage())
                            .asRuntimeException()
            );
            return;
        }

        List<SpaceFilter> spaceFilters;
        try {
            // Resolution is all or nothing: the first invalid, missing, unreadable or badly
            // filtered space ends the call with the StatusRuntimeException it threw.
            spaceFilters = resolveSearchSpaces(request, currentUser, canReadAny);
        } catch (StatusRuntimeException e) {
            responseObserver.onError(e);
            return;
        }

        try {
            // Anything escaping the pipeline's own handling is reported as INTERNAL.
            runRetrievalPipeline(request, responseObserver, currentUser, spaceFilters, hnswOptions);
        } catch (Exception e) {
            Logger.error(e, "Unexpected error starting memory retrieval");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Internal server error")
                            .asRuntimeException()
            );
        }
    }

    /**
     * Runs the retrieval stages in order: collect the embedders of the spaces, embed the query
     * with each in parallel, search the vector store per embedder in parallel, fuse the hits,
     * stream chunk and memory events, then optionally run a named post-processor. Partial failures
     * in embedding, searching and chunk loading are sent as status events while the stream
     * continues. Having no embedders or no vectors ends it with an error, as do interruptions and
     * unexpected exceptions.
     */
    private void runRetrievalPipeline(
            RetrieveMemoryRequest request,
            StreamObserver<RetrieveMemoryEvent> responseObserver,
            User currentUser,
            List<SpaceFilter> spaces,
            HnswScanOptions hnswOptions
    ) {
        // sender writes to the client directly, so status events reach the client even while the
        // first stage is buffered; activeSender and activeObserver are the ones that get buffered.
        RetrieveEventSender sender = new RetrieveEventSender(responseObserver);
        // Swapped together below when a post-processor is set, while the original variables are
        // kept for direct output.
        StreamObserver<RetrieveMemoryEvent> activeObserver = responseObserver;
        RetrieveEventSender activeSender = sender;
        // Without a post-processor the flusher does nothing and events go straight out.
        PostProcessorContext.OriginalStageFlusher flusher = PostProcessorContext.OriginalStageFlusher.noop();
        BufferedStreamObserver bufferedObserver = null;

        // With a post-processor the original stage is buffered until the processor decides to flush it.
        boolean hasPostProcessor = request.hasPostProcessor();
        // The same buffered observer serves as the stream for the first stage and as the flusher
        // handed to the post-processor, so flushing replays what the first stage produced.
        if (hasPostProcessor) {
            bufferedObserver = new BufferedStreamObserver(responseObserver);
            activeObserver = bufferedObserver;
            activeSender = new RetrieveEventSender(bufferedObserver);
            flusher = bufferedObserver;
        }

        try {
            if (spaces.isEmpty()) {
                Logger.warn("No accessible spaces found for user: {} after validation", currentUser.getId());
                return;
            }
            // Space ids alone, passed to the merger.
            List<UUID> spaceIds = spaces.stream().map(SpaceFilter::spaceId).toList();

            // Embedder ids are collected across all spaces without duplicates, so an embedder
            // shared by two spaces embeds the query once. Space load problems are sent as status
            // events rather than failing the call.
            List<UUID> embedderIds = collectEmbedderIds(spaces, sender);
            if (embedderIds.isEmpty()) {
                Logger.warn("No embedders configured for accessible spaces");
                responseObserver.onError(
                        Status.FAILED_PRECONDITION
                                .withDescription("No embedders configured for accessible spaces")
                                .asRuntimeException()
                );
                return;
            }

            // Keeps each vector paired with the embedder that produced it, since subtasks can
            // finish in any order.
            record EmbeddingResult(UUID embedderId, Float32Vector vector) {}

            // Keyed by embedder id, which is passed as the first argument to each search and, with
            // the whole map, to the merger.
            Map<UUID, Float32Vector> vectors = new HashMap<>();
            List<StructuredTaskScope.Subtask<EmbeddingResult>> embedTasks;

            // Under allUntil(FAILED) the first failing subtask shuts the scope down and cancels
            // the rest. A cancelled subtask ends in neither SUCCESS nor FAILED, so the loop below
            // neither keeps its vector nor reports a status for it. Each distinct embedder gets
            // one subtask, and all embed the same query text.
            try (var embedScope = StructuredTaskScope.open(StructuredTaskScope.Joiner.<EmbeddingResult>allUntil(
                    task -> task.state() == StructuredTaskScope.Subtask.State.FAILED))) {
                // Each embedder gets its own forked subtask, and the text embedded is the
                // untrimmed request message.
                embedTasks = embedderIds.stream()
                        .map(embId -> embedScope.fork(() -> {
                            var vector = services.queryEmbedder().embed(embId, request.getMessage());
                            return new EmbeddingResult(embId, vector);
                        }))
                        .toList();

                // The states are read only after join, which the StructuredTaskScope API requires
                // before results are taken.
                embedScope.join();

                for (var task : embedTasks) {
                    if (task.state() == StructuredTaskScope.Subtask.State.SUCCESS) {
                        var result = task.get();
                        // Stored vectors are already cut to the configured query vector limits.
                        vectors.put(result.embedderId(),
                                truncateQueryVector(result.vector(), services.queryVectorLimits()));
                    } else if (task.state() == StructuredTaskScope.Subtask.State.FAILED) {
                        // Each failed embedder produces a status event, and the pipeline goes on
                        // with the other vectors.
                        sender.sendStatuses(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                                "Embedding failed: " + task.exception().getMessage());
                    }
                }
            }

            // Without any vector no search can run, so the call ends with INTERNAL.
            if (vectors.isEmpty()) {
                Logger.error("All embedding attempts failed for query: {}", request.getMessage());
                responseObserver.onError(
                        Status.INTERNAL
                                .withDescription("All embedding attempts failed")
                                .asRuntimeException()
                );
                return;
            }

            Logger.info("Starting vector search stage with {} embedders", vectors.size());
            final List<SearchHit> allHits = new ArrayList<>();
            // Wall-clock time across all searches, used only for the log line.
            long vectorLatencyStart = System.currentTimeMillis();
            List<StructuredTaskScope.Subtask<List<SearchHit>>> searchTasks;

            // The same shutdown rule applies to the searches. Each query vector is first cut by
            // truncateQueryVector using the configured query vector limits. The result size falls
            // back to 20 when requested_size is zero or negative; for example, 0 gives 20 and 35
            // stays 35.
            try (var searchScope = StructuredTaskScope.open(StructuredTaskScope.Joiner.<List<SearchHit>>allUntil(
                    task -> task.state() == StructuredTaskScope.Subtask.State.FAILED))) {
                // One search subtask per embedder that produced a vector, each searching all
                // resolved spaces with their filters.
                searchTasks = vectors.entrySet().stream()
                        .map(entry -> {
                            Logger.debug("Forking vector search task for embedder: {}", entry.getKey());
                            return searchScope.fork(
                                    () -> services.vectorStore().search(
                                            entry.getKey(),
                                            truncateQueryVector(entry.getValue(), services.queryVectorLimits()),
                                            spaces,
                                            request.getRequestedSize() > 0 ? request.getRequestedSize() : 20,
                                            hnswOptions
                                    )
                            );
                        })
                        .toList();

                Logger.debug("All {} vector search tasks forked, waiting for completion...", searchTasks.size());
                searchScope.join();
                Logger.debug("All vector search tasks completed");

                // Successful hit lists are concatenated; failures become status events and the
                // remaining hits are still merged.
                for (var task : searchTasks) {
                    if (task.state() == StructuredTaskScope.Subtask.State.SUCCESS) {
                        var hits = task.get();
                        Logger.debug("Vector search task succeeded with {} hits", hits.size());
                        allHits.addAll(hits);
                    } else if (task.state() == StructuredTaskScope.Subtask.State.FAILED) {
                        Logger.warn("Vector search task failed: {}", task.exception().getMessage());
                        sender.sendStatuses(Common.LanviVioStatusCode.VECTOR_SEARCH_FAILED,
                                "Vector search failed: " + task.exception().getMessage());
                    }
                }
            }

            long vectorLatency = System.currentTimeMillis() - vectorLatencyStart;
            Logger.info("Vector search stage completed in {}ms, collected {} total hits", vectorLatency, allHits.size());

            Logger.info("Starting result merging stage");
            // The merger's per-embedder weights come from the candidate finder, derived from the
            // request.
            var embedderWeights = services.candidateFinder().embedderWeights(request);

            // Scores are ordered with smaller meaning more relevant, and the merged list uses the
            // same requested-size fallback as the searches.
            List<SearchHit> mergedHits = services.resultMerger().mergeWithOptimizedFusion(
                    allHits,
                    embedderWeights,
                    vectors,
                    services.vectorStore(),
                    spaceIds,
                    request.getRequestedSize() > 0 ? request.getRequestedSize() : 20,
                    ResultMerger.ScoreOrder.SMALLER_IS_MORE_RELEVANT
            );

            // Goes through activeObserver and activeSender, so with a post-processor these events
            // wait in the buffer.
            LanvivioResultSet resultSet = streamChunkResults(mergedHits, request, activeObserver, activeSender);

            if (hasPostProcessor) {
                var postProcessCfg = request.getPostProcessor();
                String name = postProcessCfg.getName();

                // Each call with a post-processor loads all stored extension jars into fresh
                // in-memory class loaders. A failed extension listing is ignored, and the
                // delegating loader is then built over no extension loaders.
                List<ClassLoader> loaders = new ArrayList<>();
                // A separate connection is used only for reading the extension list and is closed
                // before the processor runs.
                try (var conn = services.dataSource().getConnection()) {
                    var extsResult = ExtensionRepository.listAll(conn);
                    if (extsResult.isOk()) {
                        for (var ext : extsResult.value()) {
                            // Each extension gets its own loader, with this class's loader as
                            // parent.
                            loaders.add(new InMemoryJarClassLoader(ext.getContent(), this.getClass().getClassLoader()));
                        }
                    }
                }
                DelegatingClassLoader delegatingLoader = new DelegatingClassLoader(loaders, this.getClass().getClassLoader());
                PostProcessorRegistry registry = new PostProcessorRegistry(delegatingLoader);
                // The processor is looked up by the configured name through the delegating loader.
                var processorRes = registry.createProcessor(name);
                if (processorRes.isOk()) {
                    PostProcessor processor = (PostProcessor) processorRes.value();
                    try {
                        // The context gets the direct observer and sender, the result set and the
                        // flusher, so the processor can emit its own events and decide whether and
                        // when the buffered first stage is released.
                        PostProcessorContext ctx = new PostProcessorContext(
                                resultSet,
                                request,
                                currentUser,
                                responseObserver,
                                sender,
                                flusher,
                                services.queryEmbedder(),
                                services.llmClientFactory(),
                                services.rerankerFactory(),
                                services.pebble()
                        );
                        // The processor's config is passed as given in the request.
                        processor.process(ctx, postProcessCfg.getConfig());
                    } catch (Exception iae) {
                        // A throwing processor is reported as a CONFIGURATION_ERROR status, and
                        // the stream still completes normally.
                        sender.sendStatuses(Common.LanviVioStatusCode.CONFIGURATION_ERROR,
                                "Post-processor '" + name + "' threw an exception: " + iae.getMessage());
                        Logger.error(iae, "Post-processor '{}' threw an exception", name);
                    } finally {
                        // When the flusher is not yet flushed and sender.isStarted() is false, the
                        // buffered first stage is released here, so the client still receives it
                        // after a processor that did neither.
                        if (!flusher.isFlushed() && !sender.isStarted()) {
                            flusher.flush();
                        }
                    }
                } else {
                    // A processor that cannot be instantiated is reported, and the buffered first
                    // stage is released whatever the sender has sent.
                    sender.sendStatuses(Common.LanviVioStatusCode.CONFIGURATION_ERROR,
                            "Failed to instantiate post-processor '" + name + "': " + processorRes.error().getMessage());
                    Logger.warn("Failed to instantiate processor {}. {}", name, processorRes.error());
                    if (!flusher.isFlushed()) {
                        flusher.flush();
                    }
                }
            }

            // Completion goes to the direct observer, so buffered events that were never flushed
            // are not delivered.
            responseObserver.onCompleted();
        } catch (InterruptedException e) {
            Logger.error("Memory retrieval interrupted", e);
            responseObserver.onError(
                    Status.CANCELLED
                            .withDescription("Memory retrieval interrupted")
                            .asRuntimeException()
            );
        } catch (Exception e) {
            // Other failures end the stream with INTERNAL; events already sent stay with the
            // client.
            Logger.error(e, "Error during memory retrieval");
            responseObserver.onError(
                    Status.INTERNAL
                            .withDescription("Error during memory retrieval")
                            .asRuntimeException()
            );
        }
    }

    // Dense vectors are truncated to denseDimensions, sparse vectors to sparseDimensions.
    private Float32Vector truncateQueryVector(Float32Vector vector, PageRange queryVectorLimits) {
        if (vector instanceof DenseFloat32Vector dense) {
            return dense.truncate(queryVectorLimits.denseDimensions());
        }
        if (vector instanceof SparseFloat32Vector sparse) {
            return sparse.truncate(queryVectorLimits.sparseDimensions());
        }
        // Vectors of any other type are returned untouched.
        return vector;
    }

    /**
     * Turns each requested space key into a SpaceFilter, in request order, after parsing its id,
     * loading it, checking read access (ANY, owner or public-read) and parsing its optional
     * filter. It throws a StatusRuntimeException on the first bad key, so the caller gets one
     * error for the whole request. Repeated keys are not merged.
     */
    private List<SpaceFilter> resolveSearchSpaces(
            RetrieveMemoryRequest request,
            User currentUser,
            boolean canReadAny
    ) {
        var resolved = new ArrayList<SpaceFilter>();
        try (var conn = services.dataSource().getConnection()) {
            // Keys are handled in request order, on one connection.
            for (RetrieveMemoryRequest.SpaceKey spaceKey : request.getSpaceIdsList()) {
                var spaceIdResult = IdGenerator.parseId(spaceKey.getSpaceId());
                if (spaceIdResult.isError()) {
                    throw Status.INVALID_ARGUMENT
                            .withDescription("Invalid space ID format: " + spaceIdResult.error().getMessage())
                            .asRuntimeException();
                }
                UUID spaceId = spaceIdResult.value();
                var spaceResult = SpaceStore.findById(conn, spaceId);
                if (spaceResult.isError()) {
                    // A store failure is reported as UNAVAILABLE with the store's message.
                    throw Status.UNAVAILABLE
                            .withDescription("Failed to load space " + spaceId + ": " + spaceResult.error().getMessage())
                            .asRuntimeException();
                }
                if (spaceResult.value().isEmpty()) {
                    throw Status.NOT_FOUND
                            .withDescription("Space not found: " + spaceId)
                            .asRuntimeException();
                }
                SpaceRecord space = spaceResult.value().get();
                // Any one of READ_MEMORY_ANY, ownership or a public-read space authorizes the key.
                boolean authorized = canReadAny
                        || space.getOwnerId().equals(currentUser.getId())
                        || space.isPublicRead();
                if (!authorized) {
                    throw Status.PERMISSION_DENIED
                            .withDescription("Permission denied for space: " + spaceId)
                            .asRuntimeException();
                }

                var filterExpr = Optional.<Expression>empty();
                // A blank filter means no filter for that space; only FilterParseException is
                // turned into INVALID_ARGUMENT here.
                if (!spaceKey.getFilter().isBlank()) {
                    try {
                        var expr = FilterParsing.parse(spaceKey.getFilter());
                        filterExpr = Optional.of(FilterValidator.validate(expr));
                    } catch (FilterParseException e) {
                        throw Status.INVALID_ARGUMENT
                                .withDescription("Invalid filter for space " + spaceId + ": " + e.getMessage())
                                .asRuntimeException();
                    }
                }

                // The filter, if any, travels with the space id to the vector search.
                resolved.add(new SpaceFilter(spaceId, filterExpr));
            }
        } catch (StatusRuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as failing to open the connection, become UNAVAILABLE.
            throw Status.UNAVAILABLE
                    .withDescription("Database error during space validation: " + e.getMessage())
                    .asRuntimeException();
        }
        return resolved;
    }

    /**
     * Loads each resolved space again and gathers the ids of its configured embedders into a set,
     * so duplicates collapse and the returned order follows HashSet iteration. Spaces that fail to
     * load, or a failed connection, produce EMBEDDER_FAILED status events and contribute no
     * embedders.
     */
    private List<UUID> collectEmbedderIds(
            List<SpaceFilter> spaces,
            RetrieveEventSender sender
    ) {
        var embedderIds = new HashSet<UUID>();
        try (var conn = services.dataSource().getConnection()) {
            for (SpaceFilter spaceFilter : spaces) {
                UUID spaceId = spaceFilter.spaceId();
                // The spaces are loaded again to read their embedder configuration, since
                // SpaceFilter holds only the id and the filter.
                var spaceResult = SpaceStore.findById(conn, spaceId);
                if (spaceResult.isOk() && spaceResult.value().isPresent()) {
                    SpaceRecord space = spaceResult.value().get();
                    for (var embedderConfig : space.getEmbedders()) {
                        embedderIds.add(embedderConfig.getEmbedderId());
                    }
                } else {
                    sender.sendStatuses(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                            "Failed to load embedders for space: " + spaceId);
                }
            }
        } catch (Exception e) {
            // An exception stops collection, and embedders gathered before it are still returned.
            sender.sendStatuses(Common.LanviVioStatusCode.EMBEDDER_FAILED,
                    "Database error loading embedders: " + e.getMessage());
        }
        return new ArrayList<>(embedderIds);
    }

    /**
     * Streams the merged hits as events between a result-set begin and end, loading all hit chunks
     * in one query and each referenced memory once. Each chunk event carries a memory index, and
     * when fetch_memory holds, the memory's definition event is sent before the first chunk that
     * points at it. The returned result set is what the post-processor receives.
     */
    private LanvivioResultSet streamChunkResults(
            List<SearchHit> hits,
            RetrieveMemoryRequest request,
            StreamObserver<RetrieveMemoryEvent> responseObserver,
            RetrieveEventSender sender
    ) {
        // A fresh id ties the begin, chunk and end events of this result set together.
        UUID resultSetId = IdGenerator.newUuid();
        // The begin event is sent before any database work, and the finally block sends the end,
        // so the pair appears even when loading fails.
        sender.sendResultSetBegin(resultSetId, "retrieve", hits.size());

        try (var conn = services.dataSource().getConnection()) {
            // With no hits, only the begin and end events are sent.
            if (hits.isEmpty()) {
                return new LanvivioResultSet(resultSetId);
            }

            List<UUID> chunkIds = hits.stream().map(SearchHit::chunkId).toList();
            // One store call loads the chunks for the whole hit list.
            var chunksResult = MemoryChunkStore.findByIds(conn, chunkIds);
            if (chunksResult.isError()) {
                String errorMsg = "Failed to load chunks from database: " + chunksResult.error().getMessage();
                Logger.error(errorMsg);
                sender.sendStatuses(Common.LanviVioStatusCode.MEMORY_LOAD_FAILED, errorMsg);
                return new LanvivioResultSet(resultSetId);
            }

            List<MemoryChunk2> chunks = chunksResult.value();
            // Collectors.toMap throws IllegalStateException if the same chunk id comes back twice;
            // the outer catch then reports MEMORY_LOAD_FAILED.
            Map<UUID, MemoryChunk2> chunkById = chunks.stream()
                    .collect(Collectors.toMap(MemoryChunk2::chunkId, c -> c));

            // Memory indexes are handed out in the order memories are first seen. Example: hits
            // from memories M1, M2, M1 give M1 index 0 and M2 index 1, and the third chunk reuses
            // 0; with fetch_memory, the definitions of M1 and M2 precede their first chunks.
            Map<UUID, Integer> memoryIndexById = new HashMap<>();
            int nextIndex = 0;
            Map<UUID, Memory> memoryByChunkId = Maps.newHashMap();

            Map<UUID, Memory> memoryById = Maps.newHashMap();

            // fetch_memory is on unless explicitly false; content is fetched only when
            // fetch_memory_content is explicitly true.
            boolean fetchMemory = !request.hasFetchMemory() || request.getFetchMemory();
            boolean fetchMemoryContent = request.hasFetchMemoryContent() && request.getFetchMemoryContent();

            for (SearchHit hit : hits) {
                try {
                    // Lookups go through the map, so hit order is kept whatever order the chunks
                    // came back in.
                    MemoryChunk2 chunk = chunkById.get(hit.chunkId());
                    // A hit whose chunk is not in the database yields a CHUNK_NOT_FOUND status
                    // with the chunk id as an attribute, and no item.
                    if (chunk == null) {
                        Map<String, String> attrs = Map.of("chunk_id", hit.chunkId().toString());
                        sender.sendStatus(Common.LanviVioStatusCode.CHUNK_NOT_FOUND,
                                "Chunk not found in database: " + hit.chunkId(), attrs);
                        continue;
                    }

                    UUID memoryId = chunk.memoryId();
                    // A memory is loaded at most once per call, the first time one of its chunks
                    // appears.
                    if (fetchMemory && !memoryIndexById.containsKey(memoryId)) {
                        // A memory that fails to load or is missing is reported by status; its
                        // chunks are still sent with an index but no definition to resolve it.
                        var memoryResult = MemoryStore.findById(conn, memoryId, fetchMemoryContent);
                        if (memoryResult.isError()) {
                            String memoryErrorMsg = "Failed to load memory " + memoryId + ": " + memoryResult.error().getMessage();
                            sender.sendStatuses(Common.LanviVioStatusCode.MEMORY_LOAD_FAILED, memoryErrorMsg);
                            Logger.warn("Failed to load memory {}: {}", memoryId, memoryResult.error().getMessage());
                        } else if (memoryResult.value().isPresent()) {
                            MemoryRecord memory = memoryResult.value().get();
                            // The definition is built without processing history and with content
                            // only when it was requested.
                            var memoryProto = toMemoryProto(memory, fetchMemoryContent);
                            responseObserver.onNext(RetrieveMemoryEvent.newBuilder()
                                    .setMemoryDefinition(memoryProto)
                                    .build());
                            // The index is taken at the moment the definition is sent, so indexes
                            // match the order of definition events.
                            memoryIndexById.put(memoryId, nextIndex++);
                            memoryById.put(memoryId, memoryProto);
                        } else {
                            sender.sendStatuses(Common.LanviVioStatusCode.NOT_FOUND,
                                    "Memory not found: " + memoryId);
                            Logger.warn("Memory not found: {}", memoryId);
                        }
                    }

                    if (memoryById.containsKey(chunk.memoryId())) {
                        // Only chunks whose memory definition was built are mapped, and this map
                        // is what the result set exposes to the post-processor.
                        memoryByChunkId.put(chunk.chunkId(), memoryById.get(chunk.memoryId()));
                    }

                    // Indexes are assigned even when no definition is sent, and storing the index
                    // also stops later chunks of the same memory from trying the load again.
                    Integer referencedMemoryIndex = memoryIndexById.get(memoryId);
                    if (referencedMemoryIndex == null) {
                        referencedMemoryIndex = nextIndex++;
                        memoryIndexById.put(memoryId, referencedMemoryIndex);
                    }

                    var chunkProto = chunk.toProto();

                    // Each item carries the result set id, the chunk, the memory index and the
                    // score from the merged hit.
                    responseObserver.onNext(RetrieveMemoryEvent.newBuilder()
                            .setRetrievedItem(
                                    RetrievedItem.newBuilder()
                                            .setChunk(RetrievedItem.ChunkReference.newBuilder()
                                                    .setResultSetId(IdGenerator.toByteString(resultSetId))
                                                    .setChunk(chunkProto)
                                                    .setMemoryIndex(referencedMemoryIndex)
                                                    .setRelevanceScore(hit.score())
                                                    .build())
                                            .build())
                            .build());

                } catch (Exception e) {
                    sender.sendStatuses(Common.LanviVioStatusCode.MEMORY_LOAD_FAILED,
                            "Failed to stream chunk " + hit.chunkId() + ": " + e.getMessage());
                    Logger.error(e, "Error streaming chunk result for chunk: {}", hit.chunkId());
                }
            }

            // The result set receives all merged hits, including ones whose chunk was missing,
            // together with the loaded chunks and the memory protos by chunk id.
            return new LanvivioResultSet(resultSetId, hits, memoryByChunkId, chunks);

        } catch (Exception e) {
            sender.sendStatuses(Common.LanviVioStatusCode.MEMORY_LOAD_FAILED,
                    "Database error during chunk streaming: " + e.getMessage());
            Logger.error(e, "Database error during chunk streaming");
            return new LanvivioResultSet(resultSetId);
        } finally {
            // Runs on every return path, including the early ones, so each begin event has an end
            // event.
            sender.sendResultSetEnd(resultSetId);
        }
    }

    /**
     * Builds the memory proto without processing history; static, so it does not depend on the
     * service's fields.
     */
    static Memory toMemoryProto(MemoryRecord memory, boolean includeContent) {
        return memory.toProto(includeContent, null);
    }

    // Holds events back until flush() is called, then passes everything straight through.
    private static final class BufferedStreamObserver
            implements StreamObserver<RetrieveMemoryEvent>, PostProcessorContext.OriginalStageFlusher {

        /**
         * The real observer, which receives events once flushing has started, and errors and
         * completion at any time.
         */
        private final StreamObserver<RetrieveMemoryEvent> delegate;
        /**
         * Events held before the flush, guarded by its own monitor.
         */
        private final List<RetrieveMemoryEvent> buffer = new ArrayList<>();
        /**
         * Set once, by the first flush; after that onNext bypasses the buffer.
         */
        private final AtomicBoolean flushed = new AtomicBoolean(false);

        BufferedStreamObserver(StreamObserver<RetrieveMemoryEvent> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onNext(RetrieveMemoryEvent value) {
            // The flag is read first without locking for the common path after the flush, then
            // again under the lock, because a flush may start between the first check and taking
            // the lock. Without the second check an event could be appended after the flush copied
            // the buffer and never be sent.
            if (flushed.get()) {
                delegate.onNext(value);
                return;
            }
            synchronized (buffer) {
                if (flushed.get()) {
                    delegate.onNext(value);
                } else {
                    buffer.add(value);
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // Errors are not buffered, so an error passes on immediately while buffered events
            // stay unsent.
            delegate.onError(t);
        }

        @Override
        public void onCompleted() {
            // Completion is passed on immediately as well.
            delegate.onCompleted();
        }

        @Override
        public void flush() {
            // compareAndSet lets only the first caller replay the buffer; later calls do nothing.
            if (flushed.compareAndSet(false, true)) {
                List<RetrieveMemoryEvent> snapshot;
                synchronized (buffer) {
                    // The buffer is copied and cleared under the lock and replayed outside it, so
                    // the lock is not held while the delegate sends.
                    snapshot = new ArrayList<>(buffer);
                    buffer.clear();
                }
                for (RetrieveMemoryEvent event : snapshot) {
                    delegate.onNext(event);
                }
            }
        }

        @Override
        public boolean isFlushed() {
            return flushed.get();
        }
    }

    /**
     * Carried in ServiceContext as queryVectorLimits and read by truncateQueryVector for each
     * embedding result and again for each search.
     */
    public record PageRange(
            int denseDimensions,
            int sparseDimensions
    ) {
        public int sparseDimensions() {
            return sparseDimensions;
        }
    }

    /**
     * Dependencies shared by all handlers. The service constructor requires jobs, and submitter
     * may be null, which turns off job submission after creates; the other components are used
     * without null checks by the handlers that need them.
     */
    public record ServiceContext(
            HikariDataSource dataSource,
            PebbleEngine pebble,
            JobSubmitter submitter,
            JobQueueStore jobs,
            CandidateFinder candidateFinder,
            QueryEmbedder queryEmbedder,
            VectorStore vectorStore,
            ResultMerger resultMerger,
            LlmClientFactory llmClientFactory,
            RerankerFactory rerankerFactory,
            PageRange queryVectorLimits
    ) {
        public HikariDataSource dataSource() {
            return dataSource;
        }

        public PebbleEngine pebble() {
            return pebble;
        }

        /**
         * May return null; createMemory and batchCreateMemory check it before submitting jobs.
         */
        public JobSubmitter submitter() {
            return submitter;
        }

        public JobQueueStore jobs() {
            return jobs;
        }

        public CandidateFinder candidateFinder() {
            return candidateFinder;
        }

        public QueryEmbedder queryEmbedder() {
            return queryEmbedder;
        }

        public VectorStore vectorStore() {
            return vectorStore;
        }

        public ResultMerger resultMerger() {
            return resultMerger;
        }

        public LlmClientFactory llmClientFactory() {
            return llmClientFactory;
        }

        public RerankerFactory rerankerFactory() {
            return rerankerFactory;
        }
    }
}
