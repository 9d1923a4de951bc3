/*
 * Runs a document-ingestion job over a list of memory ids. For each memory it loads the record and
 * its space on a connection from the retrying runner, detects the MIME type with Tika, builds a
 * text splitter, resolves every embedder the space lists, and then tries the configured extractors
 * in order until one yields chunks. Those chunks are saved, embedded by each embedder as dense or
 * sparse vectors, and stored as pointers; requested PDF page images are rendered and saved, and
 * the memory is marked completed. Failures travel as Result2 and ServiceError values, become
 * DocumentProcessingException in processMemory, and are handled once per memory in processJob,
 * which marks the memory and rethrows. Progress text and heartbeats go to the JobExecution handle
 * throughout.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.doc.chunk.ChunkerFactory;
import com.lanvivio.doc.chunk.TextSplitter;
import com.lanvivio.doc.chunk.WholeTextSplitter;
import com.lanvivio.doc.pdf.PageRenderResult;
import com.lanvivio.doc.pdf.PdfPageProcessor;
import com.lanvivio.doc.pdf.PdfPipelineRuntime;
import com.lanvivio.doc.pdf.PdfSource;
import com.lanvivio.doc.pdf.RenderedPage;
import com.lanvivio.jobs.JobExecution;
import com.lanvivio.jobs.JobQueueStore;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.ChunkingStrategy;
import com.lanvivio.store.DenseChunkPointers;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.EmbedderStore;
import com.lanvivio.store.Hit;
import com.lanvivio.store.MemoryChunk2;
import com.lanvivio.store.MemoryChunkStore;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.store.MemoryStore;
import com.lanvivio.store.PageImage;
import com.lanvivio.store.PageImageStore;
import com.lanvivio.store.ResourceRecord;
import com.lanvivio.store.ConflictMode;
import com.lanvivio.store.SparseChunkStore;
import com.lanvivio.store.SpaceRecord;
import com.lanvivio.store.SpaceStore;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.RetryingConnectionRunner;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.tokens.EmbeddingTaskType;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.google.common.base.Stopwatch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;
import org.tinylog.ThreadContext;

/**
 * Coordinates document processing by loading memories, invoking extractors,
 * and persisting chunks, embeddings, and PDF page-image companions.
 */
public class DocumentProcessor {
  /**
   * Shared by all instances and used only to parse the JSON printed from protobuf metadata;
   * Jackson's ObjectMapper may be reused across threads for reads like this.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Extractors tried in list order for each memory. The first result that is not UNIMPLEMENTED
   * decides the outcome, so list order sets priority.
   */
  private final List<ContentExtractor> jobs;
  private final DataSource dataSource;
  private final Tika tika;
  private final EmbedderFactory embedderFactory;
  /**
   * Length handed to truncate on each dense vector before it is stored; sparseDimensions plays the
   * same role for sparse vectors.
   */
  private final int denseDimensions;
  private final int sparseDimensions;
  /**
   * Opens connections from dataSource and runs the per-memory callback. markMemoryFailed bypasses
   * it and opens its own connection directly.
   */
  private final RetryingConnectionRunner connectionExecutor;
  /**
   * Null disables PDF rendering. In that case extractPageImages records requested page images as
   * FAILED instead of throwing.
   */
  private final @Nullable PdfPipelineRuntime pageImagePipeline;
  /**
   * Attempt count used by the shorter constructors. Any value below 1 is raised to 1 in the
   * private constructor.
   */
  public static final int DEFAULT_MAX_ATTEMPTS = 3;

  public static final Duration DEFAULT_BACKOFF = Duration.ofMillis(500);

  private static final String PDF_MIME_TYPE = "application/pdf";
  private static final String PNG_MIME_TYPE = "image/png";
  private static final String PNG_FORMAT = "png";

  /**
   * Builds a processor with default attempts and backoff and no page-image pipeline. The cast on
   * null selects the overload taking a PdfPipelineRuntime, because two nine-argument constructors
   * would otherwise both accept a bare null.
   */
  public DocumentProcessor(List<ContentExtractor> jobs,
                           DataSource dataSource,
                           Tika tika,
                           EmbedderFactory embedderFactory,
                           int denseDimensions,
                           int sparseDimensions) {
    this(
        jobs,
        dataSource,
        tika,
        embedderFactory,
        denseDimensions,
        sparseDimensions,
        DEFAULT_MAX_ATTEMPTS,
        DEFAULT_BACKOFF,
        (PdfPipelineRuntime) null);
  }

  /**
   * Same as the six-argument form, but the caller chooses attempts and backoff. A null backoff
   * makes the private constructor throw NullPointerException.
   */
  public DocumentProcessor(List<ContentExtractor> jobs,
                           DataSource dataSource,
                           Tika tika,
                           EmbedderFactory embedderFactory,
                           int denseDimensions,
                           int sparseDimensions,
                           int maxAttempts,
                           Duration backoff) {
    this(
        jobs,
        dataSource,
        tika,
        embedderFactory,
        denseDimensions,
        sparseDimensions,
        maxAttempts,
        backoff,
        (PdfPipelineRuntime) null);
  }

  /**
   * A null config leaves page images disabled. Otherwise a runtime is built with a new fair
   * semaphore whose permit count equals getMaxRenderParallelism, for example 4 permits for a
   * parallelism of 4. The semaphore belongs to this processor alone.
   */
  public DocumentProcessor(List<ContentExtractor> jobs,
                           DataSource dataSource,
                           Tika tika,
                           EmbedderFactory embedderFactory,
                           int denseDimensions,
                           int sparseDimensions,
                           int maxAttempts,
                           Duration backoff,
                           PdfPageProcessor.@Nullable RenderConfig pageImagePipelineConfig) {
    this(
        jobs,
        dataSource,
        tika,
        embedderFactory,
        denseDimensions,
        sparseDimensions,
        maxAttempts,
        backoff,
        pageImagePipelineConfig == null
            ? null
            : PdfPipelineRuntime.createWithoutMetrics(
            pageImagePipelineConfig,
            new Semaphore(pageImagePipelineConfig.getMaxRenderParallelism(), true)),
        true);
  }

  /**
   * Takes a caller-supplied semaphore so that several processors can draw on one pool of render
   * permits. Unlike the previous form, both config and semaphore are required, and a null fails at
   * once with NullPointerException.
   */
  public DocumentProcessor(List<ContentExtractor> jobs,
                           DataSource dataSource,
                           Tika tika,
                           EmbedderFactory embedderFactory,
                           int denseDimensions,
                           int sparseDimensions,
                           int maxAttempts,
                           Duration backoff,
                           PdfPageProcessor.RenderConfig pageImagePipelineConfig,
                           Semaphore pageRenderPermits) {
    this(
        jobs,
        dataSource,
        tika,
        embedderFactory,
        denseDimensions,
        sparseDimensions,
        maxAttempts,
        backoff,
        PdfPipelineRuntime.createWithoutMetrics(
            Objects.requireNonNull(pageImagePipelineConfig, "pageImagePipelineConfig"),
            Objects.requireNonNull(pageRenderPermits, "pageRenderPermits")),
        true);
  }

  /**
   * Accepts a prebuilt runtime, or null to disable page images. This is the overload that the
   * (PdfPipelineRuntime) null casts select.
   */
  public DocumentProcessor(List<ContentExtractor> jobs,
                           DataSource dataSource,
                           Tika tika,
                           EmbedderFactory embedderFactory,
                           int denseDimensions,
                           int sparseDimensions,
                           int maxAttempts,
                           Duration backoff,
                           @Nullable PdfPipelineRuntime pageImagePipeline) {
    this(
        jobs,
        dataSource,
        tika,
        embedderFactory,
        denseDimensions,
        sparseDimensions,
        maxAttempts,
        backoff,
        pageImagePipeline,
        true);
  }

  /**
   * Every public constructor ends here. The trailing boolean only gives this signature a shape
   * distinct from the public nine-argument constructor; callers pass true, and false is rejected.
   */
  private DocumentProcessor(List<ContentExtractor> jobs,
                            DataSource dataSource,
                            Tika tika,
                            EmbedderFactory embedderFactory,
                            int denseDimensions,
                            int sparseDimensions,
                            int maxAttempts,
                            Duration backoff,
                            @Nullable PdfPipelineRuntime pageImagePipeline,
                            boolean normalized) {
    if (!normalized) {
      throw new IllegalArgumentException("normalized constructor marker must be true");
    }
    this.jobs = jobs;
    this.dataSource = dataSource;
    this.tika = tika;
    this.embedderFactory = embedderFactory;
    this.denseDimensions = denseDimensions;
    this.sparseDimensions = sparseDimensions;
    this.pageImagePipeline = pageImagePipeline;
    // The method reference defers opening a connection until the runner asks for one. Example: a
    // maxAttempts of 0 or -2 becomes 1, so the callback is still attempted once.
    this.connectionExecutor = new RetryingConnectionRunner(
        dataSource::getConnection,
        Math.max(1, maxAttempts),
        Objects.requireNonNull(backoff));
  }

  /**
   * Executes the full document-processing workflow for one job payload.
   *
   * @param payload job payload containing memories to process
   * @param handle worker-owned job execution handle
   * @throws DocumentProcessingException when processing fails permanently or must be retried
   */
  public void processJob(DocumentProcessorJobPayload payload, JobExecution handle)
      throws DocumentProcessingException {
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(handle, "handle");
    List<UUID> memoryIds = payload.memoryIds();
    boolean shouldExtractPageImages = payload.shouldExtractPageImages();
    int total = memoryIds.size();
    String startMessage = "Starting document processing job for " + total + " memories";
    Logger.debug(startMessage);
    handle.reportProgress(startMessage);
    // The zero-of-total ITEMS report is sent before any work, so observers see the size of the job
    // even if the first memory fails.
    handle.reportProgress(0L, (long) total, JobQueueStore.ProgressUnit.ITEMS, startMessage);

    // Memories are processed in order, and the loop stops at the first failure because every catch
    // branch rethrows. Example: with ids A, B, C and B failing, A is completed, B is handled by
    // markMemoryFailed, and C is not attempted in this run.
    for (int i = 0; i < memoryIds.size(); i++) {
      final UUID memoryId = memoryIds.get(i);
      final int idx = i;
      // memoryId is put into the logging context so every log line written while processing
      // carries it. The finally block removes it before the next memory.
      ThreadContext.put("memoryId", memoryId.toString());
      try {
        // Each memory gets its own run through the retrying runner, with the handle's heartbeat
        // passed in as a callback. processMemory's returned status is discarded because failures
        // arrive as exceptions.
        withConnection(conn -> processMemory(conn, memoryId, idx, total, shouldExtractPageImages, handle), handle);
        // Progress counts are one-based: after the memory at index 0 of a 5-memory job the report
        // reads 1/5.
        long completed = idx + 1L;
        String progressMessage = "Completed memory " + completed + "/" + total + ": " + memoryId;
        handle.reportProgress(progressMessage);
        handle.reportProgress(completed, (long) total, JobQueueStore.ProgressUnit.ITEMS, progressMessage);
      } catch (DocumentProcessingException e) {
        ServiceError status = e.getStatus();
        // A vanished memory is logged quietly at debug. Only loadMemory produces NOT_FOUND; a
        // missing space or embedder uses dependencyNotFound and takes the louder branch below.
        if (status != null && status.getCode() == ErrorCode.NOT_FOUND) {
          Logger.debug("Memory {} no longer exists; skipping processing with status: {}",
              memoryId, status);
        } else {
          ServiceError logStatus = status != null ? status : ServiceError.internal("Unknown document processing failure");
          // Errors flagged as expected are logged at info without a stack trace, and all others at
          // error with it.
          ThrowableLogSink sink = chooseThrowableLogSink(logStatus);
          sink.log(e, "Failed to process memory {}: {}", memoryId, logStatus);
        }
        // The status row is written only when the exception is not permanent, because the last
        // argument decides whether markMemoryFailed updates anything. For a NOT_FOUND memory, the
        // lookup inside markMemoryFailed finds no row, so nothing is written either way.
        markMemoryFailed(memoryId, status != null ? status : ServiceError.internal("Unknown document processing failure"), !e.isPermanent());
        throw e;
      } catch (SQLTransientException e) {
        ServiceError serviceError = ServiceError.unavailable("Transient database connection error: " + e.getMessage());
        Logger.warn(e, "Transient connection issue while processing memory {}. Attempts exhausted.", memoryId);
        markMemoryFailed(memoryId, serviceError, false);
        throw new DocumentProcessingException(serviceError, true, e);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before any further work, so code higher on the stack can
        // still see that the thread was interrupted.
        Thread.currentThread().interrupt();
        ServiceError serviceError = ServiceError.internal("Interrupted while processing memory", e);
        Logger.error(e, "Processing interrupted for memory {}", memoryId);
        markMemoryFailed(memoryId, serviceError, true);
        throw new DocumentProcessingException(serviceError, false, e);
      } catch (Exception e) {
        ServiceError serviceError = ServiceError.internal("Unexpected error: " + e.getMessage(), e);
        Logger.error(e, "Failed to process memory {}: {}", memoryId, serviceError);
        markMemoryFailed(memoryId, serviceError, true);
        throw new DocumentProcessingException(serviceError, false, e);
      } finally {
        ThreadContext.remove("memoryId");
      }
    }
  }

  /**
   * Processes one memory inside an already-open database connection.
   *
   * @param conn open database connection
   * @param memoryId memory to process
   * @param zeroBasedIndex zero-based memory index within the job
   * @param totalMemories total memory count in the job
   * @param shouldExtractPageImages whether PDF page images should be rendered
   * @param handle worker-owned job execution handle
   * @return status describing this memory's processing result
   * @throws Exception when processing fails
   */
  private ServiceError processMemory(
      Connection conn,
      UUID memoryId,
      int zeroBasedIndex,
      int totalMemories,
      boolean shouldExtractPageImages,
      JobExecution handle) throws Exception {
    // Loading also rejects null or empty content, so every later step can rely on non-empty
    // original bytes.
    Result2<MemoryRecord> memoryResult = loadMemory(conn, memoryId);
    if (!memoryResult.isSuccess()) {
      ServiceError loadError = memoryResult.getError();
      if (loadError.getCode() == ErrorCode.NOT_FOUND) {
        Logger.info("Memory {} not found; skipping processing (job index {} of {})",
            memoryId, zeroBasedIndex + 1, totalMemories);
      }
      // Every load failure, NOT_FOUND included, leaves as an exception; processJob uses the error
      // code to decide how loudly to log it.
      throw new DocumentProcessingException(loadError);
    }
    MemoryRecord memory = memoryResult.getValue();

    String processingMessage =
        "Processing memory " + (zeroBasedIndex + 1) + "/" + totalMemories + ": " + memoryId;
    Logger.debug(processingMessage);
    handle.reportProgress(processingMessage);
    // Heartbeats follow each step that may take time, so a long-running memory keeps signalling
    // through the handle.
    handle.heartbeatIfDue();

    Result2<SpaceRecord> spaceResult = loadSpace(conn, memory.getSpaceId(), memoryId);
    if (!spaceResult.isSuccess()) {
      throw new DocumentProcessingException(spaceResult.getError());
    }
    SpaceRecord space = spaceResult.getValue();
    // Metadata is converted once and attached to every vector pointer. A conversion failure throws
    // here, before the try block, so no page-image fallback is attempted for it.
    JsonNode memoryMetadata = structToJson(memory.metadata());
    // The memory's own chunking config is tried before the space's. The whole-text splitter is
    // used when neither one yields a splitter.
    TextSplitter splitter = createSplitter(
        WholeTextSplitter.getInstance(),
        memory.getChunkingConfig(),
        space.getChunkingConfig());

    // This check sits before the try block, so a space with no embedders fails without the
    // page-image fallback.
    if (space.getEmbedders().isEmpty()) {
      ServiceError error = ServiceError.invalidArgument("Space has no embedders configured");
      throw new DocumentProcessingException(error);
    }

    // Detection looks only at the bytes. The declared content type is logged here for comparison
    // and is used again only by isPdf.
    String detectedMimeType = detectMimeType(memory.getOriginalContent());
    Logger.debug(
        "MIME type for memory {}: Detected {} User-supplied {}",
        memoryId,
        detectedMimeType,
        memory.getContentType());

    // Becomes true once one extractor's chunks and all vectors are stored. The catch block reads
    // it to avoid a page-image attempt after the main content is already saved.
    boolean generalContentPersisted = false;
    try {
      // Every embedder is resolved and its client built before any extraction, so a missing or
      // broken embedder fails the memory before any chunks are written. Both arrays share their
      // indexes with space.getEmbedders().
      EmbedderConfig[] embedders = new EmbedderConfig[space.getEmbedders().size()];
      Embedder2[] embedderClients = new Embedder2[space.getEmbedders().size()];
      for (int i = 0; i < space.getEmbedders().size(); i++) {
        Result2<EmbedderConfig> embedderResult = loadEmbedder(
            conn, space.getEmbedders().get(i).getEmbedderId(), memoryId);
        if (!embedderResult.isSuccess()) {
          throw new DocumentProcessingException(embedderResult.getError());
        }
        embedders[i] = embedderResult.getValue();

        Result2<Embedder2> clientResult = createInferenceClient(embedders[i], memoryId);
        if (!clientResult.isSuccess()) {
          throw new DocumentProcessingException(clientResult.getError());
        }
        embedderClients[i] = clientResult.getValue();
      }

      boolean anySuccess = false;
      long extractMs = 0L;
      long embedMs = 0L;

      // Extractors are tried in turn. An UNIMPLEMENTED result moves on to the next one, any other
      // failure aborts, and the first success runs the rest of the pipeline and then breaks out of
      // the loop.
      for (ContentExtractor p : jobs) {
        String extractingMessage = "Extracting content from " + memory.getId();
        Logger.debug(extractingMessage);
        handle.reportProgress(extractingMessage);
        handle.heartbeatIfDue();
        Stopwatch extractSw = Stopwatch.createStarted();
        // extractContent already persists the chunks, so they are stored before embedding starts
        // and stay stored if an embedder later fails.
        Result2<List<MemoryChunk2>> extractResult = extractContent(conn, memory, splitter, detectedMimeType, p);
        if (!extractResult.isSuccess()) {
          if (extractResult.getError().getCode() == ErrorCode.UNIMPLEMENTED) {
            continue;
          }
          throw new DocumentProcessingException(extractResult.getError());
        }
        anySuccess = true;
        List<MemoryChunk2> chunks = extractResult.getValue();
        extractMs = extractSw.stop().elapsed(TimeUnit.MILLISECONDS);
        String extractionCompletion =
            "Content extraction completed for " + memory.getId() + " in " + extractMs +
                " ms, generated " + chunks.size() + " chunks";
        handle.reportProgress(extractionCompletion);
        handle.heartbeatIfDue();

        String embeddingStart =
            "Computing embeddings for " + chunks.size() + " chunks using " + embedders.length + " embedders";
        Logger.debug(embeddingStart);
        handle.reportProgress(embeddingStart);
        handle.heartbeatIfDue();
        Stopwatch embedSw = Stopwatch.createStarted();
        // Every chunk is embedded by every embedder in the space's order. Example: 12 chunks and 2
        // embedders give 24 vectors, stored as dense or sparse pointers according to each
        // embedder's distribution type.
        for (int i = 0; i < embedders.length; i++) {
          EmbedderConfig embedderConfig = embedders[i];
          Embedder2 client = embedderClients[i];
          if (embedderConfig == null || client == null) {
            handle.reportProgress("Skipping unavailable embedder for memory " + memoryId + " (index " + i + ")");
            handle.heartbeatIfDue();
            continue;
          }
          ServiceError embedStatus =
              switch (embedderConfig.getDistributionType()) {
                case DENSE -> embedDense(conn, chunks, client, embedderConfig.getId(), memory.getSpaceId(),
                    memoryId, memoryMetadata, handle);
                case SPARSE -> embedSparse(conn, chunks, client, embedderConfig.getId(), memory.getSpaceId(),
                    memoryId, memoryMetadata, handle);
              };
          if (!embedStatus.isOk()) {
            throw new DocumentProcessingException(embedStatus);
          }
          handle.heartbeatIfDue();
        }
        embedMs = embedSw.stop().elapsed(TimeUnit.MILLISECONDS);
        // Set before page images and the completion update, so a failure in those later steps
        // skips the fallback in the catch block.
        generalContentPersisted = true;

        // Page images run only after the main content succeeds. A non-OK status fails the memory,
        // but rendering failures themselves come back as OK from extractPageImages.
        ServiceError pageImageStatus =
            extractPageImages(conn, memory, detectedMimeType, shouldExtractPageImages, handle);
        if (!pageImageStatus.isOk()) {
          throw new DocumentProcessingException(pageImageStatus);
        }
        // The memory becomes COMPLETED only after its chunks, every embedder's vectors and any
        // requested page images are stored.
        Result2<Integer> completionResult = markMemoryCompleted(conn, memory);
        if (!completionResult.isSuccess()) {
          throw new DocumentProcessingException(completionResult.getError());
        }
        Logger.info(
            "Processed memory {}: chunks={}, embedders={}, extract_ms={}, embed_ms={}",
            memoryId,
            chunks.size(),
            embedders.length,
            extractMs,
            embedMs);
        break;
      }

      // Reached when every extractor answered UNIMPLEMENTED, or when the extractor list is empty.
      if (!anySuccess) {
        ServiceError error = ServiceError.unimplemented("No content extractor available for this content type");
        Logger.warn("No content extractor could handle memory {} with MIME type: {}",
            memoryId, detectedMimeType);
        throw new DocumentProcessingException(error);
      }

      return ServiceError.ok();
    } catch (DocumentProcessingException primaryFailure) {
      // When the main content failed before being stored, page images were requested and the
      // content is a PDF, the images are still rendered. If that fallback fails, the exception
      // thrown is built from the page-image status and the original failure. If it succeeds, the
      // original failure is rethrown unchanged, so the memory is still treated as failed.
      if (!generalContentPersisted && shouldExtractPageImages && isPdf(memory, detectedMimeType)) {
        Logger.info(
            "Attempting requested page-image extraction for memory {} after processing failure: {}",
            memory.getId(),
            primaryFailure.getStatus());
        ServiceError pageImageStatus =
            extractPageImages(conn, memory, detectedMimeType, true, handle);
        if (!pageImageStatus.isOk()) {
          throw new DocumentProcessingException(pageImageStatus, primaryFailure);
        }
      }
      throw primaryFailure;
    }
  }

  /**
   * Executes a database callback with retry and transient failure handling.
   *
   * @param callback callback to execute
   * @param handle worker-owned job execution handle used for heartbeats
   * @param <T> callback result type
   * @return callback result
   * @throws Exception when the callback or connection handling fails
   */
  private <T> T withConnection(RetryingConnectionRunner.ConnectionCallback<T> callback, @Nullable JobExecution handle)
      throws Exception {
    // With a null handle, the runner receives no heartbeat callback.
    return connectionExecutor.execute(callback, handle != null ? handle::heartbeatIfDue : null);
  }

  /**
   * Marks a memory as failed after processing cannot complete.
   *
   * @param memoryId memory identifier
   * @param error terminal service error
   * @param failed whether the memory status should be updated to failed
   */
  private void markMemoryFailed(UUID memoryId, ServiceError error, boolean failed) {
    // Opens its own connection from the data source rather than going through the retrying runner,
    // so it gets a single attempt. Any SQLException is logged and swallowed, which leaves the
    // caller's exception as the one that is thrown.
    try (Connection conn = dataSource.getConnection()) {
      Result2<Optional<MemoryRecord>> memoryResult = MemoryStore.findById(conn, memoryId);
      // A lookup failure or a missing memory ends the method silently. When failed is false,
      // nothing happens beyond this lookup.
      if (memoryResult.isSuccess() && memoryResult.getValue().isPresent()) {
        MemoryRecord memory = memoryResult.getValue().get();
        if (failed) {
          LogSink sink = chooseLogSink(error);
          sink.log("Marking memory {} as FAILED due to status {}", memoryId, error);
          // The memory's last updater id is reused as the updater for the FAILED transition.
          Result2<Integer> updateResult = MemoryStore.updateStatus(
              conn,
              memoryId,
              MemoryRecord.ProcessingStatus.FAILED,
              memory.getTimestamps().getUpdatedById());
          if (!updateResult.isSuccess()) {
            Logger.error("Failed to update memory status to FAILED for memory {}: {}",
                memoryId, updateResult.getError());
          }
        }
      }
    } catch (SQLException e) {
      Logger.error(e, "Failed to update memory status after error for memory: " + memoryId);
    }
  }

  /**
   * Creates the text splitter from the first available chunking strategy proto.
   *
   * @param defaultSplitter fallback splitter
   * @param configs candidate chunking strategies in priority order
   * @return configured splitter or the fallback
   */
  private TextSplitter createSplitter(WholeTextSplitter defaultSplitter,
      @Nullable ChunkingStrategy @Nullable ... configs) {
    // A null varargs array falls back to the default at once. Example: (memory null, space valid)
    // returns the space's splitter; (memory invalid, space valid) logs a warning for the memory
    // config and then returns the space's splitter; if both fail, the whole-text splitter is
    // returned.
    if (configs == null) {
      return defaultSplitter;
    }
    for (ChunkingStrategy config : configs) {
      if (config == null) {
        continue;
      }
      Result2<TextSplitter> splitterResult = ChunkerFactory.create(config.toProto());
      if (splitterResult.isSuccess()) {
        return splitterResult.getValue();
      }
      Logger.warn("Failed to create text splitter: {}", splitterResult.getError());
    }
    return defaultSplitter;
  }

  /**
   * Tika receives the bytes with empty Metadata, so no file name or declared type influences
   * detection. Null content and any detection exception both yield application/octet-stream, which
   * isPdf does not treat as a PDF.
   */
  private String detectMimeType(byte @Nullable [] content) {
    if (content == null) {
      return "application/octet-stream";
    }
    try (InputStream is = new ByteArrayInputStream(content)) {
      Metadata metadata = new Metadata();
      return tika.detect(is, metadata);
    } catch (Exception e) {
      Logger.warn(e, "Failed to detect MIME type");
      return "application/octet-stream";
    }
  }

  private Result2<Integer> insertChunks(Connection conn, List<MemoryChunk2> chunks) {
    return MemoryChunkStore.saveAll(conn, chunks);
  }

  /**
   * Maps the store's outcomes to Result2: a store error passes through, an absent row becomes
   * NOT_FOUND, and null or zero-length content becomes INVALID_ARGUMENT. processJob logs NOT_FOUND
   * only at debug.
   */
  private Result2<MemoryRecord> loadMemory(Connection conn, UUID memoryId) {
    Result2<Optional<MemoryRecord>> memoryResult = MemoryStore.findById(conn, memoryId);
    if (!memoryResult.isSuccess()) {
      Logger.error("Failed to load memory {}: {}", memoryId, memoryResult.getError());
      return Result2.failure(memoryResult.getError());
    }
    Optional<MemoryRecord> memoryOpt = memoryResult.getValue();
    if (memoryOpt.isEmpty()) {
      return Result2.failure(ServiceError.notFound("Memory not found"));
    }
    MemoryRecord memory = memoryOpt.get();
    if (memory.getOriginalContent() == null || memory.getOriginalContent().length == 0) {
      Logger.warn("Memory has no content: {}", memoryId);
      return Result2.failure(ServiceError.invalidArgument("No content"));
    }
    return Result2.success(memory);
  }

  /**
   * A missing space is reported as dependencyNotFound, not notFound, so processJob logs it as a
   * real failure and may mark the memory.
   */
  private Result2<SpaceRecord> loadSpace(Connection conn, UUID spaceId, UUID memoryId) {
    Result2<Optional<SpaceRecord>> spaceResult = SpaceStore.findById(conn, spaceId);
    if (!spaceResult.isSuccess()) {
      Logger.error("Failed to load space {} for memory {}: {}", spaceId, memoryId, spaceResult.getError());
      return Result2.failure(spaceResult.getError());
    }
    Optional<SpaceRecord> spaceOpt = spaceResult.getValue();
    if (spaceOpt.isEmpty()) {
      Logger.error("Space not found: {} for memory {}", spaceId, memoryId);
      return Result2.failure(ServiceError.dependencyNotFound("Space not found"));
    }
    SpaceRecord space = spaceOpt.get();
    Logger.debug("Loaded space {} for memory {}", space.getId(), memoryId);
    return Result2.success(space);
  }

  /**
   * A space entry with a null embedder id is a failed precondition rather than a lookup miss. A
   * missing embedder row is dependencyNotFound, as with spaces.
   */
  private Result2<EmbedderConfig> loadEmbedder(Connection conn, @Nullable UUID embedderId, UUID memoryId) {
    if (embedderId == null) {
      Logger.error("Space has no embedder configured for memory {}", memoryId);
      return Result2.failure(ServiceError.failedPrecondition("Space has no embedder configured"));
    }
    Result2<Optional<EmbedderConfig>> embedderResult = EmbedderStore.findById(conn, embedderId);
    if (!embedderResult.isSuccess()) {
      Logger.error("Failed to load embedder {} for memory {}: {}", embedderId, memoryId, embedderResult.getError());
      return Result2.failure(embedderResult.getError());
    }
    Optional<EmbedderConfig> embedderOpt = embedderResult.getValue();
    if (embedderOpt.isEmpty()) {
      Logger.error("Embedder not found: {} for memory {}", embedderId, memoryId);
      return Result2.failure(ServiceError.dependencyNotFound("Embedder not found"));
    }
    EmbedderConfig embedder = embedderOpt.get();
    Logger.debug("Loaded embedder {} for memory {}", embedder.getDisplayName(), memoryId);
    return Result2.success(embedder);
  }

  /**
   * Delegates to the factory; this wrapper only adds logging for both outcomes.
   */
  private Result2<Embedder2> createInferenceClient(EmbedderConfig embedder, UUID memoryId) {
    Result2<Embedder2> clientResult = embedderFactory.getEmbedderForSpec(embedder);
    if (!clientResult.isSuccess()) {
      Logger.error("Failed to create inference client for embedder {} and memory {}: {}",
          embedder.getId(), memoryId, clientResult.getError());
      return Result2.failure(clientResult.getError());
    }
    Embedder2 client = clientResult.getValue();
    Logger.debug("Created inference client for memory {}", memoryId);
    return Result2.success(client);
  }

  /**
   * Separates "cannot handle" from "failed". An unsuccessful ProcessResult becomes UNIMPLEMENTED
   * so that processMemory tries the next extractor. If any status in the list is not OK, the first
   * element of the status list is returned as the failure.
   */
  private Result2<List<MemoryChunk2>> extractContent(
      Connection conn,
      MemoryRecord memory,
      TextSplitter splitter,
      String detectedMimeType,
      ContentExtractor p) {
    ContentExtractor.ProcessResult processResult = p.process(
        memory,
        splitter,
        detectedMimeType,
        memory.getTimestamps().getCreatedById());
    if (!processResult.success()) {
      return Result2.failure(ServiceError.unimplemented("Extractor cannot handle this content type"));
    }
    if (processResult.statuses().stream().anyMatch(s -> s.getCode() != ErrorCode.OK)) {
      Logger.warn("Extraction had errors for memory {}: {}", memory.getId(), processResult.statuses());
      return Result2.failure(processResult.statuses().getFirst());
    }
    List<MemoryChunk2> chunks = processResult.chunks();
    // An extractor that succeeds with zero chunks is a failed precondition, not UNIMPLEMENTED, so
    // the loop stops instead of trying the next extractor.
    if (chunks.isEmpty()) {
      Logger.warn("No chunks extracted for memory {}", memory.getId());
      return Result2.failure(ServiceError.failedPrecondition("No content chunks extracted"));
    }
    // Chunks are written here, before any embedding. The same list is returned, so its chunk ids
    // are the ones the pointer records reference.
    Result2<Integer> persistResult = insertChunks(conn, chunks);
    if (!persistResult.isSuccess()) {
      Logger.error("Failed to persist chunks for memory {}: {}", memory.getId(), persistResult.getError());
      return Result2.failure(persistResult.getError());
    }
    Logger.info("Successfully persisted {} chunks for memory {}", persistResult.getValue(), memory.getId());
    return Result2.success(chunks);
  }

  private ServiceError embedDense(
      Connection conn,
      List<MemoryChunk2> chunks,
      Embedder2 embeddingClient,
      UUID embedderId,
      UUID spaceId,
      UUID memoryId,
      @Nullable JsonNode memoryMetadata,
      JobExecution handle) {
    // Texts keep the chunks' order, so vector i belongs to chunk i. An empty list returns OK
    // without calling the embedder.
    List<String> texts = chunks.stream().map(MemoryChunk2::getText).toList();
    if (texts.isEmpty()) {
      return ServiceError.ok();
    }
    // Forwards each batch report to the handle as progress text plus a heartbeat; the batch and
    // durationMs values are not used.
    Embedder2.ProgressCallback progressCallback = (batch, completed, total, durationMs) -> {
      handle.reportProgress("Dense embedding progress for memory " + memoryId + ": " + completed + "/" + total);
      handle.heartbeatIfDue();
    };
    Result2<List<DenseFloat32Vector>> embedResult =
        embeddingClient.embed(EmbeddingTaskType.INDEXING, progressCallback, texts);
    if (!embedResult.isSuccess()) {
      ServiceError embedderError = embedResult.getError();
      // Expected embedder errors are logged at info and others at error. The error is returned
      // unchanged for processMemory to throw.
      LogSink sink = chooseLogSink(embedderError);
      sink.log("Failed to compute embeddings for memory {}: {}", memoryId, embedderError);
      return embedderError;
    }
    List<DenseFloat32Vector> vectors = embedResult.getValue();
    // A count mismatch stops before anything is written. Example: with 3 chunks and 2 vectors, no
    // pointers are inserted and an internal error is returned.
    if (vectors.size() != chunks.size()) {
      Logger.error("Embedding count mismatch for memory {}: expected {}, got {}",
          memoryId, chunks.size(), vectors.size());
      return ServiceError.internal("Embedding count mismatch");
    }

    List<ResourceRecord> pointerRecords = new ArrayList<>();
    for (int i = 0; i < chunks.size(); i++) {
      MemoryChunk2 chunk = chunks.get(i);
      DenseFloat32Vector vector = vectors.get(i);
      // Each pointer gets a new id and links the embedder, the space and the chunk. It carries the
      // vector passed through truncate with the configured dense length, the memory's metadata and
      // the chunk's own audit info.
      pointerRecords.add(new ResourceRecord(
          IdGenerator.newId(),
          embedderId,
          spaceId,
          chunk.getId(),
          vector.truncate(denseDimensions),
          memoryMetadata,
          chunk.getAudit()));
    }

    // All pointers are written in one batch call. On failure the error is returned and the chunks'
    // vector status is left unchanged.
    Result2<Integer> insertResult = DenseChunkPointers.insertBatch(conn, pointerRecords);
    if (!insertResult.isSuccess()) {
      Logger.error("Failed to batch save dense chunk pointers for memory {}: {}",
          memoryId, insertResult.getError());
      return insertResult.getError();
    }
    int chunkCount = chunks.size();
    if (chunkCount > 0) {
      // The batch status update takes a single updater id, so the first chunk's id is used for all
      // chunks; differing ids are only logged.
      UUID updatedById = chunks.getFirst().getAudit().getUpdatedById();
      boolean hasMismatch = chunks.stream()
          .map(c -> c.getAudit().getUpdatedById())
          .anyMatch(id -> !java.util.Objects.equals(id, updatedById));
      if (hasMismatch) {
        Logger.warn("Detected inconsistent updatedById values across {} chunks; using {} for batch update",
            chunkCount, updatedById);
      }
      Stopwatch statusSw = Stopwatch.createStarted();
      // A failure or a partial count here is only logged, and the method still returns OK, so the
      // memory can complete even when some chunk statuses were not updated. Example: 10 chunks
      // with 9 rows affected gives a warning and a success.
      Result2<Integer> statusUpdate = MemoryChunkStore.updateVectorStatusAll(
          conn,
          chunks.stream().map(MemoryChunk2::getId).toList(),
          MemoryRecord.ProcessingStatus.COMPLETED,
          updatedById);
      long durationMs = statusSw.stop().elapsed(TimeUnit.MILLISECONDS);
      if (!statusUpdate.isSuccess()) {
        Logger.error("Failed to batch update vector status for {} chunks in {} ms: {}",
            chunkCount, durationMs, statusUpdate.getError());
      } else {
        int affected = statusUpdate.getValue();
        if (affected != chunkCount) {
          Logger.warn("Batch vector status update affected {} of {} chunks in {} ms",
              affected, chunkCount, durationMs);
        } else {
          Logger.debug("Batch vector status update succeeded for {} of {} chunks in {} ms",
              affected, chunkCount, durationMs);
        }
      }
    }

    Logger.debug("Successfully computed and saved {} embeddings for memory {}", vectors.size(), memoryId);
    handle.reportProgress("Dense embeddings saved for memory " + memoryId + " (" + vectors.size() + " vectors)");
    handle.heartbeatIfDue();
    return ServiceError.ok();
  }

  /**
   * Mirrors embedDense for sparse vectors: same ordering, empty-input and count checks. Truncation
   * here uses sparseDimensions, pointers are Hit records written through upsertAll, and embedder
   * failures always log at error level rather than through chooseLogSink.
   */
  private ServiceError embedSparse(
      Connection conn,
      List<MemoryChunk2> chunks,
      Embedder2 embeddingClient,
      UUID embedderId,
      UUID spaceId,
      UUID memoryId,
      @Nullable JsonNode memoryMetadata,
      JobExecution handle) {
    List<String> texts = chunks.stream().map(MemoryChunk2::getText).toList();
    if (texts.isEmpty()) {
      return ServiceError.ok();
    }
    Embedder2.ProgressCallback progressCallback = (batch, completed, total, durationMs) -> {
      handle.reportProgress("Sparse embedding progress for memory " + memoryId + ": " + completed + "/" + total);
      handle.heartbeatIfDue();
    };
    Result2<List<SparseFloat32Vector>> embedResult =
        embeddingClient.embedSparse(EmbeddingTaskType.INDEXING, progressCallback, texts);
    // An embedder error is returned as-is, so processMemory throws it and the remaining embedders
    // are not run.
    if (!embedResult.isSuccess()) {
      Logger.error("Failed to compute embeddings for memory {}: {}", memoryId, embedResult.getError());
      return embedResult.getError();
    }
    List<SparseFloat32Vector> vectors = embedResult.getValue();
    if (vectors.size() != chunks.size()) {
      Logger.error("Embedding count mismatch for memory {}: expected {}, got {}",
          memoryId, chunks.size(), vectors.size());
      return ServiceError.internal("Embedding count mismatch");
    }

    List<Hit> pointerRecords = new ArrayList<>();
    for (int i = 0; i < chunks.size(); i++) {
      MemoryChunk2 chunk = chunks.get(i);
      SparseFloat32Vector vector = vectors.get(i);
      pointerRecords.add(new Hit(
          IdGenerator.newId(),
          embedderId,
          spaceId,
          chunk.getId(),
          vector.truncate(sparseDimensions),
          memoryMetadata,
          chunk.getAudit()));
    }

    // All sparse pointers are written in one call; a failure leaves the chunks' vector status
    // unchanged.
    Result2<Integer> insertResult = SparseChunkStore.upsertAll(conn, pointerRecords);
    if (!insertResult.isSuccess()) {
      Logger.error("Failed to batch save sparse chunk pointers for memory {}: {}",
          memoryId, insertResult.getError());
      return insertResult.getError();
    }
    int chunkCount = chunks.size();
    if (chunkCount > 0) {
      // As in the dense path, the first chunk's updater id stands in for the whole batch.
      UUID updatedById = chunks.getFirst().getAudit().getUpdatedById();
      boolean hasMismatch = chunks.stream()
          .map(c -> c.getAudit().getUpdatedById())
          .anyMatch(id -> !java.util.Objects.equals(id, updatedById));
      if (hasMismatch) {
        Logger.warn("Detected inconsistent updatedById values across {} chunks; using {} for batch update",
            chunkCount, updatedById);
      }
      Stopwatch statusSw = Stopwatch.createStarted();
      Result2<Integer> statusUpdate = MemoryChunkStore.updateVectorStatusAll(
          conn,
          chunks.stream().map(MemoryChunk2::getId).toList(),
          MemoryRecord.ProcessingStatus.COMPLETED,
          updatedById);
      long durationMs = statusSw.stop().elapsed(TimeUnit.MILLISECONDS);
      if (!statusUpdate.isSuccess()) {
        Logger.error("Failed to batch update vector status for {} chunks in {} ms: {}",
            chunkCount, durationMs, statusUpdate.getError());
      } else {
        int affected = statusUpdate.getValue();
        if (affected != chunkCount) {
          Logger.warn("Batch vector status update affected {} of {} chunks in {} ms",
              affected, chunkCount, durationMs);
        } else {
          Logger.debug("Batch vector status update succeeded for {} of {} chunks in {} ms",
              affected, chunkCount, durationMs);
        }
      }
    }

    Logger.debug("Successfully computed and saved {} embeddings for memory {}", vectors.size(), memoryId);
    handle.reportProgress("Sparse embeddings saved for memory " + memoryId + " (" + vectors.size() + " vectors)");
    handle.heartbeatIfDue();
    return ServiceError.ok();
  }

  /**
   * Prints the protobuf Struct as JSON text with JsonFormat, parses it back into a Jackson tree
   * and passes that tree through JsonNumberNormalizer. Null metadata yields null, which is stored
   * on pointers as-is. Either conversion error becomes an internal DocumentProcessingException.
   */
  private @Nullable JsonNode structToJson(com.google.protobuf.@Nullable Struct struct) throws DocumentProcessingException {
    if (struct == null) {
      return null;
    }
    try {
      String json = com.google.protobuf.util.JsonFormat.printer().print(struct);
      return JsonNumberNormalizer.normalize(objectMapper.readTree(json));
    } catch (com.google.protobuf.InvalidProtocolBufferException | JsonProcessingException e) {
      Logger.error(e, "Failed to convert metadata struct to JSON");
      throw new DocumentProcessingException(ServiceError.internal("Failed to convert metadata to JSON", e));
    }
  }

  /**
   * Returns a non-OK status only when writing page-image state fails. Content and rendering
   * problems are recorded as a FAILED page-image state and still return OK. When rendering is
   * attempted, the state moves to PROCESSING and then to COMPLETED or FAILED, each written through
   * updatePageImageStatus.
   */
  private ServiceError extractPageImages(
      Connection conn,
      MemoryRecord memory,
      String detectedMimeType,
      boolean requested,
      JobExecution handle) {
    // When images are not requested, nothing is written, so any existing page-image state is left
    // as it is.
    if (!requested) {
      return ServiceError.ok();
    }
    UUID memoryId = memory.getId();
    UUID updatedById = memory.getTimestamps().getUpdatedById();
    handle.reportProgress("Starting page-image extraction for memory " + memoryId);
    handle.heartbeatIfDue();

    // Non-PDF content is recorded as COMPLETED with no images rather than as failed, because there
    // is nothing to render.
    if (!isPdf(memory, detectedMimeType)) {
      Logger.debug(
          "Skipping page-image extraction for memory {} because content is not PDF (detected={}, declared={})",
          memoryId,
          detectedMimeType,
          memory.getContentType());
      return updatePageImageStatus(conn, memoryId, List.of(), MemoryRecord.ProcessingStatus.COMPLETED, updatedById);
    }

    PdfPipelineRuntime pipeline = pageImagePipeline;
    if (pipeline == null) {
      Logger.warn("Page-image extraction requested for memory {} but no PDF pipeline config was provided", memoryId);
      return updatePageImageStatus(conn, memoryId, List.of(), MemoryRecord.ProcessingStatus.FAILED, updatedById);
    }
    byte[] pdfBytes = memory.getOriginalContent();
    if (pdfBytes == null || pdfBytes.length == 0) {
      Logger.warn("Page-image extraction requested for memory {} but original content is empty", memoryId);
      return updatePageImageStatus(conn, memoryId, List.of(), MemoryRecord.ProcessingStatus.FAILED, updatedById);
    }

    // PROCESSING is written before rendering; if that write fails, rendering is not attempted.
    ServiceError processingStatus = updatePageImageStatus(conn, memoryId, List.of(), MemoryRecord.ProcessingStatus.PROCESSING, updatedById);
    if (!processingStatus.isOk()) {
      return processingStatus;
    }

    Stopwatch renderSw = Stopwatch.createStarted();
    Result2<List<PageRenderResult<byte[]>>> renderResult = renderPdfPages(pdfBytes, memoryId);
    long renderMs = renderSw.stop().elapsed(TimeUnit.MILLISECONDS);
    // A render failure records FAILED but returns OK, so processMemory does not fail the memory
    // over it.
    if (renderResult.isFailure()) {
      Logger.warn("Page-image rendering failed for memory {}: {}", memoryId, renderResult.getError());
      ServiceError failedStatus = updatePageImageStatus(conn, memoryId, List.of(), MemoryRecord.ProcessingStatus.FAILED, updatedById);
      if (!failedStatus.isOk()) {
        return failedStatus;
      }
      return ServiceError.ok();
    }
    // Every stored image is tagged with the pipeline's configured DPI and one shared audit
    // timestamp taken here.
    int dpi = pipeline.getConfig().getDpi();
    Instant now = Instant.now();
    AuditInfo audit = new AuditInfo(
        now,
        now,
        memory.getTimestamps().getCreatedById(),
        updatedById);

    List<PageImage> pageImages = new ArrayList<>();
    List<ServiceError> pageFailures = new ArrayList<>();
    // Successful pages are kept even when others fail. Example: with 10 pages and 2 failures, 8
    // images are saved and the state is FAILED.
    for (PageRenderResult<byte[]> pageResult : renderResult.getValue()) {
      if (pageResult.result().isSuccess()) {
        pageImages.add(new PageImage(
            IdGenerator.newId(),
            memoryId,
            pageResult.pageIndex(),
            dpi,
            PNG_MIME_TYPE,
            pageResult.result().getValue(),
            audit));
      } else {
        pageFailures.add(pageResult.result().getError());
      }
    }
    // A single failed page makes the whole state FAILED, even when most pages rendered.
    MemoryRecord.ProcessingStatus finalStatus = pageFailures.isEmpty()
        ? MemoryRecord.ProcessingStatus.COMPLETED
        : MemoryRecord.ProcessingStatus.FAILED;

    ServiceError persistStatus =
        updatePageImageStatus(conn, memoryId, pageImages, finalStatus, updatedById);
    if (!persistStatus.isOk()) {
      return persistStatus;
    }
    if (pageFailures.isEmpty()) {
      Logger.info("Extracted {} page images for memory {} in {} ms", pageImages.size(), memoryId, renderMs);
    } else {
      Logger.warn(
          "Page-image extraction for memory {} completed with {} successful pages and {} failures ({} ms)",
          memoryId,
          pageImages.size(),
          pageFailures.size(),
          renderMs);
    }
    handle.reportProgress(
        "Page-image extraction completed for memory " + memoryId + " with status " + finalStatus
            + " (" + pageImages.size() + " rendered pages)");
    handle.heartbeatIfDue();

    return ServiceError.ok();
  }

  /**
   * Content counts as PDF if either the detected type or the declared type matches, compared
   * case-insensitively. So a file declared application/pdf but detected as octet-stream still
   * counts.
   */
  private boolean isPdf(MemoryRecord memory, String detectedMimeType) {
    return PDF_MIME_TYPE.equalsIgnoreCase(detectedMimeType)
        || PDF_MIME_TYPE.equalsIgnoreCase(memory.getContentType());
  }

  /**
   * Repeats the empty-bytes and pipeline checks so that it does not rely on its caller;
   * extractPageImages has already made both checks before calling it.
   */
  private Result2<List<PageRenderResult<byte[]>>> renderPdfPages(byte[] pdfBytes, UUID memoryId) {
    if (pdfBytes == null || pdfBytes.length == 0) {
      return Result2.failure(ServiceError.invalidArgument("No PDF content available for rendering"));
    }

    PdfPipelineRuntime pipeline = pageImagePipeline;
    if (pipeline == null) {
      return Result2.failure(ServiceError.failedPrecondition("PDF page-image pipeline is not configured"));
    }

    // The completion callback runs inside the pipeline, so its result is passed out through an
    // AtomicReference that the lambda can set. The reference stays null if the callback never
    // runs.
    AtomicReference<List<PageRenderResult<byte[]>>> renderedPages = new AtomicReference<>();
    try (PdfSource source = PdfSource.ofBytes(pdfBytes, memoryId.toString())) {
      // A new pipeline is created on each call with a virtual-thread factory. encodePng converts
      // each rendered page to PNG bytes, and the callback stores a List.copyOf snapshot of the
      // per-page results.
      ServiceError pipelineStatus = pipeline.<byte[]>createPipeline(Thread.ofVirtual().factory())
          .run(source, this::encodePng, (pdfDocument, rendered) -> renderedPages.set(List.copyOf(rendered)));
      if (!pipelineStatus.isOk()) {
        return Result2.failure(pipelineStatus);
      }
    } catch (RuntimeException exception) {
      return Result2.failure(
          ServiceError.internal("Failed to render PDF page images for memory " + memoryId, exception));
    }

    List<PageRenderResult<byte[]>> pages = renderedPages.get();
    if (pages == null) {
      return Result2.failure(
          ServiceError.internal("PDF pipeline completed without page results for memory " + memoryId));
    }
    return Result2.success(pages);
  }

  /**
   * ImageIO.write returns false when no writer accepts the image as PNG. That case is reported as
   * a failure instead of returning empty bytes.
   */
  private Result2<byte[]> encodePng(RenderedPage page) {
    BufferedImage image = page.getImage();
    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (!ImageIO.write(image, PNG_FORMAT, output)) {
        return Result2.failure(
            ServiceError.internal("Unsupported image format: " + PNG_FORMAT));
      }
      return Result2.success(output.toByteArray());
    } catch (IOException exception) {
      return Result2.failure(
          ServiceError.internal(
              "Failed to encode rendered page image for "
                  + page.source().getLabel()
                  + " page "
                  + page.getPageIndex(),
              exception));
    }
  }

  /**
   * Writes the memory's page-image rows and state in one store call with UPSERT conflict handling.
   * Status-only transitions pass an empty list.
   */
  private ServiceError updatePageImageStatus(
      Connection conn,
      UUID memoryId,
      List<PageImage> pageImages,
      MemoryRecord.ProcessingStatus status,
      UUID updatedById) {
    Result2<Integer> syncResult = PageImageStore.syncMemoryState(
        conn,
        memoryId,
        pageImages,
        ConflictMode.UPSERT,
        status,
        updatedById);
    if (syncResult.isFailure()) {
      Logger.error("Failed to update page-image state for memory {} to {}: {}",
          memoryId, status, syncResult.getError());
      return syncResult.getError();
    }
    return ServiceError.ok();
  }

  /**
   * Reuses the memory's last updater id for the COMPLETED transition, as markMemoryFailed does for
   * FAILED.
   */
  private Result2<Integer> markMemoryCompleted(Connection conn, MemoryRecord memory) {
    return MemoryStore.updateStatus(
        conn,
        memory.getId(),
        MemoryRecord.ProcessingStatus.COMPLETED,
        memory.getTimestamps().getUpdatedById());
  }

  /**
   * Expected errors go to info; all others, including null, go to error.
   */
  private static LogSink chooseLogSink(@Nullable ServiceError error) {
    if (error != null && error.isExpected()) {
      return Logger::info;
    }
    return Logger::error;
  }

  /**
   * The info variant drops the throwable, so expected failures are logged without a stack trace.
   * The error variant passes the throwable on to Logger.error.
   */
  private static ThrowableLogSink chooseThrowableLogSink(@Nullable ServiceError error) {
    if (error != null && error.isExpected()) {
      return (t, message, args) -> Logger.info(message, (Object[]) args);
    }
    return Logger::error;
  }

  /**
   * Callback variant used to log without attaching a throwable.
   */
  @FunctionalInterface
  private interface LogSink {
    /**
     * Logs a message with optional arguments.
     *
     * @param message log message template
     * @param args message arguments
     */
    void log(String message, Object... args);
  }

  /**
   * Callback variant used to log with a throwable.
   */
  @FunctionalInterface
  private interface ThrowableLogSink {
    /**
     * Logs a message with a throwable and arguments.
     *
     * @param throwable failure cause
     * @param message log message template
     * @param args message arguments
     */
    void log(Throwable throwable, String message, Object @Nullable ... args);
  }
}
