package com.lanvivio.doc.pdf;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.google.common.annotations.VisibleForTesting;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.rendering.ImageType;
import org.jspecify.annotations.Nullable;

/**
 * Streams PDF pages through a render pipeline and a generic page operation.
 *
 * <p>
 * Page indices in this class are 0-based (0..{@code pageCount - 1}). When an
 * explicit {@code startPage}/{@code endPage} is provided, it is inclusive and
 * must be within {@code [0, pageCount - 1]}. Overloads without a page range
 * process the entire document.
 * </p>
 *
 * <p>
 * For each page, the {@code onPageComplete} callback (if given) is invoked when
 * its operation completes. When all pages are processed, {@code onComplete} is
 * invoked once with the results in page order. The returned
 * {@link ServiceError} is the terminal status.
 * </p>
 *
 * <p>
 * Thread usage is scoped to the call: each run forks its workers in task
 * scopes, then joins and closes them before returning.
 * No long-lived executors are kept across calls.
 * </p>
 *
 * @param <R> the operation result type placed into
 *            {@link PageRenderResult#result()}.
 */
public final class PdfPageProcessor<R> {

    /**
     * Render settings read per page (dpi) and used to pick the default renderer; validated by
     * RenderConfig, so every limit is at least 1.
     */
    private final RenderConfig config;
    private final PageRenderer renderer;
    /**
     * May be shared with other processors through a runtime, so it caps concurrent renders across
     * all of them. Each render task holds one permit only for the renderer.renderPage call and
     * always returns it in a finally block.
     */
    private final Semaphore renderPermits;
    private final ThreadFactory threadFactory;
    private final PdfPipelineMetrics telemetry;
    /**
     * Test hook called with the page index after a render succeeds and before the page is queued.
     * If it throws, the page is recorded as an ENQUEUE failure and its image is flushed.
     */
    private final @Nullable IntConsumer onPageRendered;

    /**
     * Creates a new pipeline using the supplied configuration.
     *
     * @param config rendering, concurrency, and buffering options
     * @throws NullPointerException if {@code config} is null
     */
    public PdfPageProcessor(RenderConfig config) {
        // The semaphore is fair, so blocked render tasks get permits in the order they arrived. A
        // null config fails here with a NullPointerException when getMaxRenderParallelism is read,
        // before the delegated null check.
        this(config, new Semaphore(config.getMaxRenderParallelism(), true), Thread.ofVirtual().factory(),
                PdfPipelineMetrics.disabled());
    }

    /**
     * Creates a pipeline that shares render permits and metrics from a shared
     * runtime.
     *
     * @param runtime pipeline runtime with shared render permits and metrics
     * @throws NullPointerException if {@code runtime} is null
     */
    public PdfPageProcessor(PdfPipelineRuntime runtime) {
        this(runtime, Thread.ofVirtual().factory());
    }

    /**
     * Creates a pipeline that shares render permits and metrics from a shared
     * runtime, using a custom thread factory.
     *
     * @param runtime       pipeline runtime with shared render permits and metrics
     * @param threadFactory factory used to spawn per-run worker threads
     * @throws NullPointerException if {@code runtime} or {@code threadFactory} is
     *                              null
     */
    public PdfPageProcessor(PdfPipelineRuntime runtime, ThreadFactory threadFactory) {
        // The runtime is checked before getConfig is called, so a null runtime reports "runtime"
        // rather than a bare dereference failure.
        this(Objects.requireNonNull(runtime, "runtime").getConfig(),
                runtime.getRenderPermits(), threadFactory, runtime.getMetrics());
    }

    /**
     * Creates a pipeline using a custom thread factory.
     *
     * @param config        rendering, concurrency, and buffering options
     * @param threadFactory factory used to spawn per-run worker threads
     * @throws NullPointerException if {@code config} or {@code threadFactory} is
     *                              null
     */
    public PdfPageProcessor(RenderConfig config, ThreadFactory threadFactory) {
        // Same fair, per-processor semaphore as the single-argument constructor. It is not shared
        // with any other processor.
        this(config, new Semaphore(config.getMaxRenderParallelism(), true),
                threadFactory, PdfPipelineMetrics.disabled());
    }

    /**
     * Creates a pipeline using a shared render permit semaphore.
     *
     * @param config        rendering, concurrency, and buffering options
     * @param renderPermits shared semaphore for limiting render concurrency
     * @throws NullPointerException if {@code config} or
     *                              {@code renderPermits} is null
     */
    public PdfPageProcessor(RenderConfig config, Semaphore renderPermits) {
        this(config, renderPermits, Thread.ofVirtual().factory(),
                PdfPipelineMetrics.disabled());
    }

    /**
     * Creates a pipeline using a shared render permit semaphore and custom thread
     * factory.
     *
     * @param config        rendering, concurrency, and buffering options
     * @param renderPermits shared semaphore for limiting render concurrency
     * @param threadFactory factory used to spawn per-run worker threads
     * @throws NullPointerException if {@code config}, {@code renderPermits}, or
     *                              {@code threadFactory} is null
     */
    public PdfPageProcessor(
            RenderConfig config, Semaphore renderPermits, ThreadFactory threadFactory) {
        this(config, renderPermits, threadFactory, PdfPipelineMetrics.disabled());
    }

    /**
     * Creates a pipeline using a shared render permit semaphore, thread factory,
     * and metrics sink.
     *
     * @param config        rendering, concurrency, and buffering options
     * @param renderPermits shared semaphore for limiting render concurrency
     * @param threadFactory factory used to spawn per-run worker threads
     * @param telemetry     telemetry sink for timing and failure metrics
     * @throws NullPointerException if {@code config}, {@code renderPermits}, or
     *                              {@code threadFactory} is null
     */
    public PdfPageProcessor(
            RenderConfig config,
            Semaphore renderPermits,
            ThreadFactory threadFactory,
            PdfPipelineMetrics telemetry) {
        this(config, renderPermits, threadFactory, telemetry, null, null);
    }

    /**
     * All other constructors end here. A null telemetry falls back to disabled metrics instead of
     * failing, and a null renderer is built from the config's engine.
     */
    @VisibleForTesting
    PdfPageProcessor(
            RenderConfig config,
            Semaphore renderPermits,
            ThreadFactory threadFactory,
            PdfPipelineMetrics telemetry,
            @Nullable PageRenderer renderer,
            @Nullable IntConsumer onPageRendered) {
        this.config = Objects.requireNonNull(config, "config");
        this.renderPermits = Objects.requireNonNull(renderPermits, "renderPermits");
        this.threadFactory = Objects.requireNonNull(threadFactory, "threadFactory");
        this.telemetry = Objects.requireNonNullElse(telemetry, PdfPipelineMetrics.disabled());

        // Renderer creation is eager. Engine setup failures therefore surface at construction, not
        // on the first run.
        this.renderer = renderer != null ? renderer : RendererFactory.create(config);
        this.onPageRendered = onPageRendered;
    }

    /**
     * Processes all pages in the document.
     *
     * @param source     PDF source to process
     * @param operation  operation to run on each rendered page
     * @param onComplete callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code source} is null
     */
    public ServiceError run(
            PdfSource source,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {
        Objects.requireNonNull(source, "source");
        // No-op per-page callback. execute requires a non-null one, and this keeps a single code
        // path for every entry point.
        return execute(source, operation, (document, pageResult) -> {
        }, onComplete, OptionalInt.empty(), OptionalInt.empty());
    }

    /**
     * Processes a page range within the document.
     *
     * <p>
     * Page indices are inclusive and must be within
     * {@code [0, pageCount - 1]}.
     * </p>
     *
     * @param source     PDF source to process
     * @param startPage  starting page index (inclusive)
     * @param endPage    ending page index (inclusive)
     * @param operation  operation to run on each rendered page
     * @param onComplete callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code source} is null
     */
    public ServiceError runRange(
            PdfSource source,
            int startPage,
            int endPage,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {
        Objects.requireNonNull(source, "source");
        return execute(
                source, operation, (document, pageResult) -> {
                }, onComplete, OptionalInt.of(startPage), OptionalInt.of(endPage));
    }

    /**
     * Processes all pages in the document and reports each page when its operation
     * completes.
     *
     * <p>
     * Pages are reported in arbitrary order as they complete.
     * </p>
     *
     * @param source         PDF source to process
     * @param operation      operation to run on each rendered page
     * @param onPageComplete callback invoked per page with its result (arbitrary
     *                       order)
     * @param onComplete     callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code source} is null
     */
    public ServiceError runWithPageCallback(
            PdfSource source,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {
        Objects.requireNonNull(source, "source");
        return execute(
                source, operation, onPageComplete, onComplete, OptionalInt.empty(), OptionalInt.empty());
    }

    /**
     * Processes a page range and reports each page when its operation completes.
     *
     * @param source         PDF source to process
     * @param startPage      starting page index (inclusive)
     * @param endPage        ending page index (inclusive)
     * @param operation      operation to run on each rendered page
     * @param onPageComplete callback invoked per page with its result (arbitrary
     *                       order)
     * @param onComplete     callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code source} is null
     */
    public ServiceError runRangeWithPageCallback(
            PdfSource source,
            int startPage,
            int endPage,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {
        Objects.requireNonNull(source, "source");
        return execute(
                source, operation, onPageComplete, onComplete, OptionalInt.of(startPage), OptionalInt.of(endPage));
    }

    /**
     * Convenience entry point that loads a PDF from a file path.
     *
     * @param pdfPath    path to a PDF file
     * @param operation  operation to run on each rendered page
     * @param onComplete callback invoked once with all page results
     * @return terminal status for the document processing
     */
    public ServiceError runFile(
            Path pdfPath,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(pdfPath, "path");
        // The source is closed only after execute returns, so it is still open while onComplete
        // runs.
        try (PdfSource source = PdfSource.of(pdfPath)) {
            return execute(source, operation, (document, pageResult) -> {
            }, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        }
    }

    /**
     * Convenience entry point that loads a PDF from a file path and reports each
     * page when its operation completes.
     *
     * @param pdfPath        path to a PDF file
     * @param operation      operation to run on each rendered page
     * @param onPageComplete callback invoked per page with its result (arbitrary
     *                       order)
     * @param onComplete     callback invoked once with all page results
     * @return terminal status for the document processing
     */
    public ServiceError runFileWithPageCallback(
            Path pdfPath,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(pdfPath, "path");
        try (PdfSource source = PdfSource.of(pdfPath)) {
            return execute(
                    source, operation, onPageComplete, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        }
    }

    /**
     * Convenience entry point for in-memory PDF bytes.
     *
     * @param pdfBytes   PDF bytes
     * @param sourceName name of the source
     * @param operation  operation to run on each rendered page
     * @param onComplete callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code pdfBytes} is null
     */
    public ServiceError runBytes(
            byte[] pdfBytes,
            String sourceName,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(pdfBytes, "bytes");
        try (PdfSource source = PdfSource.ofBytes(pdfBytes, sourceName)) {
            return execute(source, operation, (document, pageResult) -> {
            }, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        }
    }

    /**
     * Convenience entry point for in-memory PDF bytes and per-page callbacks.
     *
     * @param pdfBytes       PDF bytes
     * @param sourceName     name of the source
     * @param operation      operation to run on each rendered page
     * @param onPageComplete callback invoked per page with its result (arbitrary
     *                       order)
     * @param onComplete     callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code pdfBytes} is null
     */
    public ServiceError runBytesWithPageCallback(
            byte[] pdfBytes,
            String sourceName,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(pdfBytes, "bytes");
        try (PdfSource source = PdfSource.ofBytes(pdfBytes, sourceName)) {
            return execute(
                    source, operation, onPageComplete, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        }
    }

    /**
     * Convenience entry point for a PDF input stream.
     *
     * @param inputStream PDF input stream
     * @param sourceName  name of the source
     * @param operation   operation to run on each rendered page
     * @param onComplete  callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code inputStream} is null
     */
    public ServiceError runStream(
            InputStream inputStream,
            String sourceName,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(inputStream, "inputStream");
        long startNanos = System.nanoTime();
        // This catch covers both opening the stream and closing the source afterwards. Either
        // failure is counted as a LOAD failure and returned as an invalid-argument error.
        try (PdfSource source = PdfSource.ofStream(inputStream, sourceName)) {
            return execute(source, operation, (document, pageResult) -> {
            }, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        } catch (IOException e) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.LOAD);
            telemetry.recordDocumentDuration(elapsedSince(startNanos), PdfPipelineMetrics.Outcome.ERROR);
            return ServiceError.invalidArgumentWithCause(
                    "Failed to read PDF input stream", e);
        }
    }

    /**
     * Convenience entry point for a PDF input stream and per-page callbacks.
     *
     * @param inputStream    PDF input stream
     * @param sourceName     name of the source
     * @param operation      operation to run on each rendered page
     * @param onPageComplete callback invoked per page with its result (arbitrary
     *                       order)
     * @param onComplete     callback invoked once with all page results
     * @return terminal status for the document processing
     * @throws NullPointerException if {@code inputStream} is null
     */
    public ServiceError runStreamWithPageCallback(
            InputStream inputStream,
            String sourceName,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        Objects.requireNonNull(inputStream, "inputStream");
        long startNanos = System.nanoTime();
        try (PdfSource source = PdfSource.ofStream(inputStream, sourceName)) {
            return execute(
                    source, operation, onPageComplete, onComplete, OptionalInt.empty(),
                    OptionalInt.empty());
        } catch (IOException e) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.LOAD);
            telemetry.recordDocumentDuration(elapsedSince(startNanos), PdfPipelineMetrics.Outcome.ERROR);
            return ServiceError.invalidArgumentWithCause(
                    "Failed to read PDF input stream", e);
        }
    }

    /**
     * Turns optional bounds into an inclusive range. A missing start means 0 and a missing end
     * means pageCount - 1. Example: pageCount 10 with start 8 and end 12 fails the bounds check,
     * while start 3 and end 5 gives pages 3..5.
     */
    private Result2<PageRange> resolvePageRange(
            int pageCount, OptionalInt startPage, OptionalInt endPage, PdfSource source) {

        // A zero-page document yields an empty range even when an explicit start and end were
        // passed, so the run succeeds with no results instead of failing range validation.
        if (pageCount == 0) {
            return Result2.ok(PageRange.empty());
        }

        int effectiveStart = startPage.orElse(0);
        int effectiveEnd = endPage.orElse(pageCount - 1);

        if (effectiveStart < 0) {
            return Result2.error(
                    ServiceError.invalidArgument(
                            "startPage must be non-negative for " + source.getLabel()));
        }
        if (effectiveEnd < 0) {
            return Result2.error(
                    ServiceError.invalidArgument(
                            "endPage must be non-negative for " + source.getLabel()));
        }
        // Checked before the bounds check. A reversed range reports the ordering error even when
        // both ends are also past the last page.
        if (effectiveStart > effectiveEnd) {
            return Result2.error(
                    ServiceError.invalidArgument(
                            "endPage must be >= startPage for " + source.getLabel()));
        }
        if (effectiveStart >= pageCount || effectiveEnd >= pageCount) {
            return Result2.error(
                    ServiceError.invalidArgument(
                            "Page range is outside document bounds for " + source.getLabel()));
        }

        return Result2.ok(PageRange.of(effectiveStart, effectiveEnd));
    }

    /**
     * Shared body of all run methods. Page results are reported through the callbacks, and the
     * return value is the document status. A load, range, task or interrupt failure returns an
     * error without calling onComplete; otherwise onComplete runs exactly once.
     */
    private ServiceError execute(
            PdfSource source,
            PageProcessor<R> operation,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete,
            OptionalInt startPage,
            OptionalInt endPage) {

        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(onPageComplete, "onPageComplete");
        Objects.requireNonNull(onComplete, "onComplete");

        long startNanos = System.nanoTime();

        int pageCount;
        try {
            // Load failures are classified in three ways. A PipelineException keeps its own
            // status, an IOException becomes invalid-argument, and anything else becomes internal.
            // All three count as LOAD failures.
            pageCount = renderer.getPageCount(source);
        } catch (PipelineException e) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.LOAD);
            return completeWith(startNanos, PdfPipelineMetrics.Outcome.ERROR, e.getStatus());
        } catch (IOException e) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.LOAD);
            return completeWith(
                    startNanos,
                    PdfPipelineMetrics.Outcome.ERROR,
                    ServiceError.invalidArgumentWithCause(
                            "Failed to load PDF with " + renderer.getEngineName()
                                    + ": " + source.getLabel(),
                            e));
        } catch (RuntimeException e) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.LOAD);
            return completeWith(
                    startNanos,
                    PdfPipelineMetrics.Outcome.ERROR,
                    ServiceError.internal(
                            "Failed to load PDF with " + renderer.getEngineName()
                                    + ": " + source.getLabel(),
                            e));
        }

        Result2<PageRange> rangeResult = resolvePageRange(pageCount, startPage, endPage, source);
        if (rangeResult.isError()) {
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.RANGE);
            return completeWith(
                    startNanos, PdfPipelineMetrics.Outcome.ERROR, rangeResult.getError());
        }
        PageRange pageRange = rangeResult.getValue();
        // Empty range: no threads are forked, and onComplete receives an empty list with outcome
        // OK.
        if (pageRange.getPageCount() == 0) {
            return finish(startNanos, source, List.of(), onComplete);
        }

        int pagesToProcess = pageRange.getPageCount();
        // Never start more operation workers than there are pages. Example: a limit of 8 with 3
        // pages gives 3 workers, so only 3 end markers are needed.
        int operationParallelism = Math.min(config.getMaxOperationParallelism(), pagesToProcess);
        // Backpressure lives in this semaphore, not in the queue. The queue is unbounded, so add
        // never blocks, and at most maxBufferedPages rendered images are in flight or queued at a
        // time.
        Semaphore bufferPermits = new Semaphore(config.getMaxBufferedPages());
        BlockingQueue<QueuedPage> bufferQueue = new LinkedBlockingQueue<>();
        // One slot per page in the range, indexed by pageIndex - start. It is written from render
        // and worker threads and read only after both scopes have joined.
        AtomicReferenceArray<PageRenderResult<R>> results = new AtomicReferenceArray<>(pagesToProcess);

        // Operation workers must be forked before any render task. Render tasks block on
        // bufferPermits, and only workers release those. Without running workers, a range larger
        // than maxBufferedPages would stall forever.
        try (var operationScope = StructuredTaskScope.open(StructuredTaskScope.Joiner.<Object>awaitAllSuccessfulOrThrow(),
                cf -> cf.withName("pdf-page-operation").withThreadFactory(threadFactory))) {

            for (int i = 0; i < operationParallelism; i++) {
                operationScope.fork(
                        () -> {
                            runOperationWorker(
                                    source,
                                    operation,
                                    bufferQueue,
                                    bufferPermits,
                                    results,
                                    pageRange.getStart(),
                                    onPageComplete);
                            return null;
                        });
            }

            // One render task per page, all forked at once. The buffer and render semaphores, not
            // the fork loop, limit how many actually render. The joiner cancels the remaining tasks
            // if one throws.
            try (var renderScope = StructuredTaskScope.open(StructuredTaskScope.Joiner.<Object>awaitAllSuccessfulOrThrow(),
                    cf -> cf.withName("pdf-page-render").withThreadFactory(threadFactory))) {
                for (int pageIndex = pageRange.getStart(); pageIndex <= pageRange.getEnd(); pageIndex++) {
                    int renderIndex = pageIndex;
                    renderScope.fork(
                            () -> {
                                renderPage(
                                        source,
                                        renderIndex,
                                        pageCount,
                                        bufferQueue,
                                        bufferPermits,
                                        results,
                                        pageRange.getStart(),
                                        onPageComplete);
                                return null;
                            });
                }
                // After this join every render task has either queued its page or stored an error
                // result. The end markers added next therefore sit behind every real page in the
                // FIFO queue.
                renderScope.join();
            }

            // One end marker per operation worker so each one stops.
            for (int i = 0; i < operationParallelism; i++) {
                // Each worker returns on the first marker it takes. Exactly operationParallelism
                // markers are added so that every worker ends and operationScope.join can return.
                bufferQueue.add(QueuedPage.endMarker());
            }

            operationScope.join();
        } catch (StructuredTaskScope.FailedException e) {
            // Unwraps the task's own exception. It falls back to the wrapper when no cause is set.
            // Results already collected are discarded, and onComplete is not called.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.INTERNAL);
            return completeWith(
                    startNanos,
                    PdfPipelineMetrics.Outcome.ERROR,
                    ServiceError.internal(
                            "Task failed while processing PDF: " + source.getLabel(), cause));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before reporting the interruption as an
            // error.
            Thread.currentThread().interrupt();
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.INTERRUPT);
            return completeWith(
                    startNanos,
                    PdfPipelineMetrics.Outcome.ERROR,
                    ServiceError.internal("Interrupted while processing PDF: " + source.getLabel(), e));
        }

        List<PageRenderResult<R>> orderedResults = new ArrayList<>(pagesToProcess);
        for (int pageIndex = pageRange.getStart(); pageIndex <= pageRange.getEnd(); pageIndex++) {
            // Example: for range 5..9, page 7 is read from slot 2.
            PageRenderResult<R> pageResult = results.get(pageIndex - pageRange.getStart());
            // A slot stays null when nothing stored a result for that page, for example when a
            // worker returned on interrupt with pages still queued. A placeholder error with zero
            // timings keeps the output one entry per page, in page order.
            if (pageResult == null) {
                telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.INTERNAL);
                pageResult = new PageRenderResult<>(
                        pageIndex,
                        Result2.error(
                                ServiceError.internal("Missing page result for " + source.getLabel() + " page " + pageIndex)),
                        0L,
                        0L,
                        0L);
                recordPageMetrics(pageResult);
            }
            orderedResults.add(pageResult);
        }

        return finish(startNanos, source, orderedResults, onComplete);
    }

    /**
     * Runs on a render thread for one page. It leaves a result in the page's slot on every failure
     * path, and on success it hands the page to an operation worker. Nothing thrown by the
     * renderer escapes except Errors, which fail the render scope.
     */
    private void renderPage(
            PdfSource source,
            int pageIndex,
            int pageCount,
            BlockingQueue<QueuedPage> bufferQueue,
            Semaphore bufferPermits,
            AtomicReferenceArray<PageRenderResult<R>> results,
            int startPage,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete) {

        long startNanos = System.nanoTime();
        long renderStart = startNanos;
        long queueEntryNanos = startNanos;
        boolean bufferAcquired = false;
        boolean enqueued = false;
        boolean permitHeld = false;
        BufferedImage image = null;

        try {
            // The buffer permit is taken before the render permit. A task waiting for buffer space
            // then never blocks a render permit, which may be shared with other processors.
            bufferPermits.acquire();
            bufferAcquired = true;
            acquireRenderPermit();
            permitHeld = true;
            // The queue wait reported for the page covers the time spent waiting for both permits,
            // from task start until rendering may begin.
            queueEntryNanos = System.nanoTime();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.INTERRUPT);
            storeResult(
                    source,
                    results,
                    startPage,
                    new PageRenderResult<>(
                            pageIndex,
                            Result2.error(
                                    ServiceError.internal(
                                            "Interrupted while waiting to render page "
                                                    + pageIndex
                                                    + " for "
                                                    + source.getLabel(),
                                            e)),
                            elapsedSince(startNanos),
                            0L,
                            0L),
                    onPageComplete);
            // The render permit is never held on this path. Interruption can only happen before or
            // during its acquire, so only the buffer permit may need returning.
            if (bufferAcquired) {
                bufferPermits.release();
            }
            return;
        }

        long queueWaitNanos = elapsedBetween(startNanos, queueEntryNanos);
        try {
            renderStart = System.nanoTime();
            image = renderer.renderPage(source, pageIndex, pageCount);
            long renderNanos = elapsedSince(renderStart);
            RenderedPage renderedPage = new RenderedPage(
                    source,
                    pageIndex,
                    pageCount,
                    config.getDpi(),
                    image);

            try {
                if (onPageRendered != null) {
                    onPageRendered.accept(pageIndex);
                }
                // Ownership of the image and the buffer permit passes to the operation worker once
                // add succeeds. The finally block below keys off enqueued to avoid releasing or
                // flushing twice.
                bufferQueue.add(new QueuedPage(renderedPage, queueWaitNanos, renderNanos));
                enqueued = true;
            } catch (RuntimeException e) {
                telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.ENQUEUE);
                storeResult(
                        source,
                        results,
                        startPage,
                        new PageRenderResult<>(
                                pageIndex,
                                Result2.error(
                                        ServiceError.internal(
                                                "Failed to enqueue page "
                                                        + pageIndex
                                                        + " for "
                                                        + source.getLabel(),
                                                e)),
                                queueWaitNanos,
                                renderNanos,
                                0L),
                        onPageComplete);
            }
        } catch (PipelineException e) {
            long renderNanos = elapsedSince(renderStart);
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.RENDER);
            storeResult(
                    source,
                    results,
                    startPage,
                    new PageRenderResult<>(
                            pageIndex, Result2.error(e.getStatus()), queueWaitNanos, renderNanos, 0L),
                    onPageComplete);
        } catch (IOException e) {
            long renderNanos = elapsedSince(renderStart);
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.RENDER);
            storeResult(
                    source,
                    results,
                    startPage,
                    new PageRenderResult<>(
                            pageIndex,
                            Result2.error(
                                    ServiceError.internal(
                                            "Failed to render page "
                                                    + pageIndex
                                                    + " for "
                                                    + source.getLabel()
                                                    + " using "
                                                    + renderer.getEngineName(),
                                            e)),
                            queueWaitNanos,
                            renderNanos,
                            0L),
                    onPageComplete);
        } catch (RuntimeException e) {
            long renderNanos = elapsedSince(renderStart);
            telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.RENDER);
            storeResult(
                    source,
                    results,
                    startPage,
                    new PageRenderResult<>(
                            pageIndex,
                            Result2.error(
                                    ServiceError.internal(
                                            "Failed to render page "
                                                    + pageIndex
                                                    + " for "
                                                    + source.getLabel()
                                                    + " using "
                                                    + renderer.getEngineName(),
                                            e)),
                            queueWaitNanos,
                            renderNanos,
                            0L),
                    onPageComplete);
        } finally {
            // Frees image memory for pages that never reached a worker. Pages that did reach one
            // are flushed by that worker after its operation.
            if (image != null && !enqueued) {
                image.flush();
            }
            // Released after the render finishes or fails, and never held while the page waits in
            // the queue.
            if (permitHeld) {
                renderPermits.release();
            }
            // Once enqueued, the operation worker releases the buffer permit.
            if (bufferAcquired && !enqueued) {
                bufferPermits.release();
            }
        }
    }

    private void acquireRenderPermit() throws InterruptedException {
        renderPermits.acquire();
    }

    /**
     * Consumes queued pages until it takes an end marker or is interrupted. Every page it takes
     * gets a result, because operation exceptions and null returns both become error results. On
     * interrupt it returns without draining, and pages left in the queue keep their buffer
     * permits.
     */
    private void runOperationWorker(
            PdfSource source,
            PageProcessor<R> operation,
            BlockingQueue<QueuedPage> bufferQueue,
            Semaphore bufferPermits,
            AtomicReferenceArray<PageRenderResult<R>> results,
            int startPage,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete) {

        while (true) {
            QueuedPage queuedPage;
            try {
                queuedPage = bufferQueue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            if (queuedPage.isEndOfStream()) {
                return;
            }

            RenderedPage pageImage = queuedPage.getPageImage();
            long operationStart = System.nanoTime();
            Result2<R> operationResult;
            long operationNanos;
            try {
                // Any Exception, checked or unchecked, becomes an error result for this page only.
                // Other pages and workers carry on. Errors are not caught and fail the operation
                // scope.
                operationResult = operation.process(pageImage);
                if (operationResult == null) {
                    operationResult = Result2.error(
                            ServiceError.internal(
                                    "Page operation returned null for "
                                            + source.getLabel()
                                            + " page "
                                            + pageImage.pageIndex()));
                }
            } catch (Exception e) {
                operationResult = Result2.error(
                        ServiceError.internal(
                                "Page operation failed for "
                                        + source.getLabel()
                                        + " page "
                                        + pageImage.pageIndex(),
                                e));
            } finally {
                operationNanos = elapsedSince(operationStart);
            }

            if (operationResult.isError()) {
                telemetry.incrementFailures(PdfPipelineMetrics.FailureStage.OPERATION);
            }
            PageRenderResult<R> pageResult =
                    new PageRenderResult<>(
                            pageImage.pageIndex(),
                            operationResult,
                            queuedPage.getQueueWaitNanos(),
                            queuedPage.getRenderNanos(),
                            operationNanos);
            // The image is flushed as soon as the operation returns. An operation must not keep
            // using the image, or hand it out, after process completes.
            pageImage.getImage().flush();
            // The buffer slot is freed before the callback runs in storeResult, so slow callbacks
            // do not hold back rendering.
            bufferPermits.release();

            storeResult(source, results, startPage, pageResult, onPageComplete);
        }
    }

    /**
     * Single point where a page result lands. It fills the slot, records page metrics, then
     * notifies. Called from render threads on failure and from worker threads otherwise, so
     * onPageComplete can run concurrently on different threads.
     */
    private void storeResult(
            PdfSource source,
            AtomicReferenceArray<PageRenderResult<R>> results,
            int startPage,
            PageRenderResult<R> pageResult,
            BiConsumer<PdfSource, PageRenderResult<R>> onPageComplete) {

        // Each page index is written once: either by its render task on failure or by the worker
        // that processed it.
        results.set(pageResult.pageIndex() - startPage, pageResult);
        recordPageMetrics(pageResult);

        try {
            onPageComplete.accept(source, pageResult);
        } catch (Exception e) {
            // Callback failures must not abort processing or metrics.
        }
    }

    /**
     * Reports the collected results. The returned status is OK even when some or all pages failed,
     * because per-page errors are carried only in the results. The outcome passed to metrics
     * reflects the mix of page results.
     */
    private ServiceError finish(
            long startNanos,
            PdfSource source,
            List<PageRenderResult<R>> results,
            BiConsumer<PdfSource, List<PageRenderResult<R>>> onComplete) {

        PdfPipelineMetrics.Outcome outcome = computeStatus(results);
        // The outcome is computed before the callback. If onComplete throws, the document duration
        // is still recorded once before the exception propagates to the caller.
        try {
            onComplete.accept(source, results);
        } catch (RuntimeException e) {
            telemetry.recordDocumentDuration(elapsedSince(startNanos), outcome);
            throw e;
        }

        return completeWith(startNanos, outcome, ServiceError.ok());
    }

    private ServiceError completeWith(
            long startNanos,
            PdfPipelineMetrics.Outcome outcome,
            ServiceError status) {

        telemetry.recordDocumentDuration(elapsedSince(startNanos), outcome);
        return status;
    }

    /**
     * OK when every page succeeded, including an empty list. ERROR when every page failed. PARTIAL
     * as soon as both kinds have been seen.
     */
    private PdfPipelineMetrics.Outcome computeStatus(List<PageRenderResult<R>> results) {
        boolean sawOk = false;
        boolean sawError = false;
        for (PageRenderResult<R> result : results) {
            if (result.result().isOk()) {
                sawOk = true;
            } else {
                sawError = true;
            }
            if (sawOk && sawError) {
                return PdfPipelineMetrics.Outcome.PARTIAL;
            }
        }
        if (sawError) {
            return PdfPipelineMetrics.Outcome.ERROR;
        }
        return PdfPipelineMetrics.Outcome.OK;
    }

    /**
     * Every page result counts once in the totals and in wait time. Render time is recorded only
     * when hasTimings holds, so early failures with zero timings do not skew the render timing.
     */
    private void recordPageMetrics(PageRenderResult<R> result) {
        PdfPipelineMetrics.PageOutcome outcome =
                result.result().isOk()
                        ? PdfPipelineMetrics.PageOutcome.OK
                        : PdfPipelineMetrics.PageOutcome.ERROR;
        telemetry.recordPageWait(result.queueWaitNanos(), outcome);
        if (hasTimings(result)) {
            telemetry.recordPageRender(result.renderNanos(), outcome);
        }
        telemetry.incrementPagesTotal(outcome);
    }

    /**
     * Successful pages always count as timed. A failed page counts only if it got as far as
     * rendering or running the operation.
     */
    private boolean hasTimings(PageRenderResult<R> result) {
        return result.result().isOk()
                || result.renderNanos() > 0L
                || result.operationNanos() > 0L;
    }

    /**
     * Clamped at zero so a timing can never be negative.
     */
    private static long elapsedSince(long startNanos) {
        return Math.max(0L, System.nanoTime() - startNanos);
    }

    private static long elapsedBetween(long startNanos, long endNanos) {
        return Math.max(0L, endNanos - startNanos);
    }

    /**
     * Rendering and concurrency configuration for PDF processing.
     *
     * <p>
     * PDFium requires a render parallelism of 1.
     * </p>
     *
     * @param dpi                     dots per inch for rendering
     * @param maxRenderParallelism    maximum parallel render tasks
     * @param maxOperationParallelism maximum parallel operation tasks
     * @param maxBufferedPages        maximum queued rendered pages (backpressure)
     * @param imageType               PDFBox output image type
     * @param renderAnnotations       whether annotations are rendered
     * @param memoryUsageSetting      PDFBox memory strategy
     * @param engine                  rendering engine
     * @throws IllegalArgumentException if any value is invalid
     */
    public record RenderConfig(
            int dpi,
            int maxRenderParallelism,
            int maxOperationParallelism,
            int maxBufferedPages,
            ImageType imageType,
            boolean renderAnnotations,
            MemoryUsageSetting memoryUsageSetting,
            PdfRenderEngine engine) {

        /**
         * Validates the configuration.
         *
         * @param dpi                     dots per inch for rendering
         * @param maxRenderParallelism    maximum parallel render tasks
         * @param maxOperationParallelism maximum parallel operation tasks
         * @param maxBufferedPages        maximum queued rendered pages
         * @param imageType               PDFBox output image type
         * @param renderAnnotations       whether annotations are rendered
         * @param memoryUsageSetting      PDFBox memory strategy
         * @param engine                  rendering engine
         * @throws NullPointerException     if {@code imageType},
         *                                  {@code memoryUsageSetting}, or
         *                                  {@code engine} is null
         * @throws IllegalArgumentException if any value is invalid
         */
        public RenderConfig {
            // Every limit must be at least 1. A zero would give semaphores with no permits, or no
            // operation workers, and runs would hang.
            if (dpi <= 0) {
                throw new IllegalArgumentException("dpi must be positive");
            }
            if (maxRenderParallelism <= 0) {
                throw new IllegalArgumentException("maxRenderParallelism must be positive");
            }
            if (maxOperationParallelism <= 0) {
                throw new IllegalArgumentException("maxOperationParallelism must be positive");
            }
            if (maxBufferedPages <= 0) {
                throw new IllegalArgumentException("maxBufferedPages must be positive");
            }
            Objects.requireNonNull(imageType, "imageType");
            Objects.requireNonNull(memoryUsageSetting, "memoryUsageSetting");
            Objects.requireNonNull(engine, "engine");
            // PDFium pipelines must render one page at a time. Any other value is rejected at
            // construction, not at run time.
            if (engine == PdfRenderEngine.PDFIUM && maxRenderParallelism != 1) {
                throw new IllegalArgumentException("PDFium render parallelism must be 1");
            }
        }

        /**
         * Returns reasonable defaults based on available CPU cores.
         *
         * @return a config with RGB images, annotation rendering enabled, and temp-file memory
         *         usage
         */
        public static RenderConfig defaults() {
            // Clamped to at least 1 so the default config always passes validation. Render and
            // operation parallelism both start at the processor count, e.g. 8 cores give 8 of each
            // with 100 buffered pages at 200 dpi.
            int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
            return new RenderConfig(
                    200,
                    processors,
                    processors,
                    100,
                    ImageType.RGB,
                    true,
                    MemoryUsageSetting.setupTempFileOnly(),
                    PdfRenderEngine.defaultEngine());
        }

        /**
         * Returns a builder seeded with defaults.
         *
         * @return a config builder with default values pre-populated
         */
        public static RenderConfigBuilder builder() {
            RenderConfig defaults = defaults();
            return new RenderConfigBuilder(defaults);
        }

        /** Returns dots per inch for rendering. */
        public int getDpi() {
            return dpi;
        }

        /** Returns maximum parallel render tasks. */
        public int getMaxRenderParallelism() {
            return maxRenderParallelism;
        }

        /** Returns maximum parallel operation tasks. */
        public int getMaxOperationParallelism() {
            return maxOperationParallelism;
        }

        /** Returns maximum queued rendered pages. */
        public int getMaxBufferedPages() {
            return maxBufferedPages;
        }

        /** Returns PDFBox output image type. */
        public ImageType getImageType() {
            return imageType;
        }

        /** Returns whether annotations are rendered. */
        public boolean isRenderAnnotations() {
            return renderAnnotations;
        }

        /** Returns PDFBox memory strategy. */
        public MemoryUsageSetting getMemoryUsageSetting() {
            return memoryUsageSetting;
        }

        /** Returns the PDF rendering engine. */
        public PdfRenderEngine getEngine() {
            return engine;
        }

        /**
         * Builder for {@link RenderConfig}.
         */
        public static final class RenderConfigBuilder {
            /**
             * Values here are unchecked until build, so an invalid setter value fails only when
             * build constructs the RenderConfig.
             */
            private int dpi;
            private int maxRenderParallelism;
            private int maxOperationParallelism;
            private int maxBufferedPages;
            private ImageType imageType;
            private boolean renderAnnotations;
            private MemoryUsageSetting memoryUsageSetting;
            private PdfRenderEngine engine;

            private RenderConfigBuilder(RenderConfig defaults) {
                this.dpi = defaults.getDpi();
                this.maxRenderParallelism = defaults.getMaxRenderParallelism();
                this.maxOperationParallelism = defaults.getMaxOperationParallelism();
                this.maxBufferedPages = defaults.getMaxBufferedPages();
                this.imageType = defaults.getImageType();
                this.renderAnnotations = defaults.isRenderAnnotations();
                this.memoryUsageSetting = defaults.getMemoryUsageSetting();
                this.engine = defaults.getEngine();
            }

            /** Sets dots per inch for rendering. */
            public RenderConfigBuilder setDpi(int dpi) {
                this.dpi = dpi;
                return this;
            }

            /** Sets maximum parallel render tasks. */
            public RenderConfigBuilder setMaxRenderParallelism(int maxRenderParallelism) {
                this.maxRenderParallelism = maxRenderParallelism;
                return this;
            }

            /** Sets maximum parallel operation tasks. */
            public RenderConfigBuilder setMaxOperationParallelism(int maxOperationParallelism) {
                this.maxOperationParallelism = maxOperationParallelism;
                return this;
            }

            /** Sets maximum queued rendered pages. */
            public RenderConfigBuilder setMaxBufferedPages(int maxBufferedPages) {
                this.maxBufferedPages = maxBufferedPages;
                return this;
            }

            /** Sets the PDFBox output image type. */
            public RenderConfigBuilder setImageType(ImageType imageType) {
                this.imageType = imageType;
                return this;
            }

            /** Sets whether annotations are rendered. */
            public RenderConfigBuilder setRenderAnnotations(boolean renderAnnotations) {
                this.renderAnnotations = renderAnnotations;
                return this;
            }

            /** Sets the PDFBox memory strategy. */
            public RenderConfigBuilder setMemoryUsageSetting(MemoryUsageSetting memoryUsageSetting) {
                this.memoryUsageSetting = memoryUsageSetting;
                return this;
            }

            /** Sets the PDF rendering engine. */
            public RenderConfigBuilder setEngine(PdfRenderEngine engine) {
                this.engine = engine;
                return this;
            }

            /** Builds a validated config. */
            public RenderConfig build() {
                return new RenderConfig(
                        dpi,
                        maxRenderParallelism,
                        maxOperationParallelism,
                        maxBufferedPages,
                        imageType,
                        renderAnnotations,
                        memoryUsageSetting,
                        engine);
            }
        }
    }

    /**
     * Inclusive range with a precomputed count. The empty form uses end = -1, so loops of the form
     * start <= end run zero times.
     */
    private record PageRange(int start, int end, int count) {
        private PageRange {
            if (count < 0) {
                throw new IllegalArgumentException("count must be non-negative");
            }
        }

        private static PageRange of(int start, int end) {
            // Example: start 2 and end 4 give count 3. start > end would give a negative count,
            // which the compact constructor rejects.
            return new PageRange(start, end, end - start + 1);
        }

        private static PageRange empty() {
            return new PageRange(0, -1, 0);
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getPageCount() {
            return count;
        }
    }

    /**
     * Queue entry that is either one rendered page with its timings or an end marker. An end
     * marker has no image, and asking it for one throws NullPointerException.
     */
    private static final class QueuedPage {
        private final @Nullable RenderedPage image;
        private final long queueWaitNanos;
        private final long renderNanos;
        private final boolean endOfStream;

        private QueuedPage(
                RenderedPage image, long queueWaitNanos, long renderNanos) {
            this.image = Objects.requireNonNull(image, "pageImage");
            this.queueWaitNanos = queueWaitNanos;
            this.renderNanos = renderNanos;
            this.endOfStream = false;
        }

        /**
         * Used only by endMarker, which always passes true.
         */
        private QueuedPage(boolean endOfStream) {
            this.image = null;
            this.queueWaitNanos = 0L;
            this.renderNanos = 0L;
            this.endOfStream = endOfStream;
        }

        private static QueuedPage endMarker() {
            return new QueuedPage(true);
        }

        private boolean isEndOfStream() {
            return endOfStream;
        }

        private RenderedPage getPageImage() {
            return Objects.requireNonNull(image, "pageImage");
        }

        private long getQueueWaitNanos() {
            return queueWaitNanos;
        }

        private long getRenderNanos() {
            return renderNanos;
        }
    }
}
