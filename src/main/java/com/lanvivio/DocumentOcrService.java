/*
 * Runs OCR over an uploaded PDF or raster image and returns one gRPC response with per-page layout
 * cells, optional raw JSON and markdown, image sizes and timings. ocrDocument checks the caller,
 * then runOcrDocument sniffs the format and validates the page range before splitting into two
 * paths. PDFs are inspected with PDFBox and rendered through the configured page pipeline. Images
 * are decoded on the calling thread and handed through a bounded queue to virtual-thread workers
 * that call the OCR client. Both paths yield one PageRenderResult per page, which buildResponse
 * turns into protobuf messages, so a single failing page becomes a page status rather than a
 * failed call.
 */
package com.lanvivio;

import ai.melteria.dots4j.DotsClient;
import ai.melteria.dots4j.DotsPrompts;

import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.doc.pdf.PageProcessor;
import com.lanvivio.doc.pdf.PageRenderResult;
import com.lanvivio.doc.pdf.PdfPageProcessor;
import com.lanvivio.doc.pdf.PdfPipelineRuntime;
import com.lanvivio.doc.pdf.PdfSource;
import com.lanvivio.doc.ocr.LayoutCategory;
import com.lanvivio.doc.ocr.OcrBlock;
import com.lanvivio.doc.ocr.OcrCells;
import com.lanvivio.doc.ocr.OcrParser;
import com.lanvivio.doc.ocr.OcrResult;
import com.google.rpc.Code;

import lanvivio.v1.Ocr.BoundingBox;
import lanvivio.v1.Ocr.DocumentTimings;
import lanvivio.v1.Ocr.ImageInfo;
import lanvivio.v1.Ocr.InputFormat;
import lanvivio.v1.Ocr.OcrCategory;
import lanvivio.v1.Ocr.OcrCell;
import lanvivio.v1.Ocr.OcrDocumentRequest;
import lanvivio.v1.Ocr.OcrDocumentResponse;
import lanvivio.v1.Ocr.OcrLayout;
import lanvivio.v1.Ocr.OcrPage;
import lanvivio.v1.Ocr.OcrPageResult;
import lanvivio.v1.Ocr.PageTimings;
import lanvivio.v1.OcrServiceGrpc;

import io.grpc.Status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * gRPC service implementation for batch document OCR operations.
 *
 * <p>Accepts PDF, TIFF, PNG, JPEG, or BMP inputs and returns per-page OCR output, document timing,
 * and image metadata.
 */
public final class DocumentOcrService extends OcrServiceGrpc.OcrServiceImplBase {

    /**
     * Prompt mode looked up once in the constructor through DotsPrompts; every page of every
     * request is sent with the same prompt text.
     */
    private static final String PROMPT_MODE = "prompt_layout_all_en";
    /**
     * Label passed to ocrPage for image inputs, so error messages for image pages name this task
     * instead of a source label.
     */
    private static final String OCR_TASK_NAME = "ocr-document";

    private final OcrConfig config;
    /**
     * Page pipeline built by the configured runtime with the same virtual-thread factory the image
     * path uses; only the PDF path calls it.
     */
    private final PdfPageProcessor<OcrPageResult2> pageRenderer;
    /**
     * Either the client injected through OcrConfig or, when that is null, one built from the
     * configured base URL.
     */
    private final PageOcrClient ocrClient;
    private final String prompt;
    private final ThreadFactory threadFactory;

    public DocumentOcrService(OcrConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // Virtual threads, so each worker that blocks on a remote OCR call does not hold a
        // platform thread.
        this.threadFactory = Thread.ofVirtual().factory();
        this.pageRenderer = this.config.getPipelineRuntime().createPipeline(threadFactory);
        this.ocrClient =
                this.config.ocrClient() != null ? this.config.ocrClient() : new DotsPageOcrClient(this.config.getBaseUrl());
        this.prompt = DotsPrompts.forMode(PROMPT_MODE);
    }

    @Override
    public void ocrDocument(
            OcrDocumentRequest request,
            io.grpc.stub.StreamObserver<OcrDocumentResponse> responseObserver) {
        // The user is read from a holder bound to the current request; authentication and the
        // OCR_DOCUMENT permission are both checked before any bytes are read.
        User user = AuthContextHolder.current.get();
        if (user == null) {
            Logger.info("No authentication context found for OCR request");
            responseObserver.onError(
                    Status.UNAUTHENTICATED.withDescription("Authentication required")
                            .asRuntimeException());
            return;
        }
        if (!user.hasPermission(Permission.OCR_DOCUMENT)) {
            Logger.info("User lacks OCR permission");
            responseObserver.onError(
                    Status.PERMISSION_DENIED.withDescription("Permission denied")
                            .asRuntimeException());
            return;
        }
        // Every validation or processing failure arrives here as a Result2 failure and is turned
        // into a gRPC status, so nothing is sent with onNext on failure.
        Result2 result = runOcrDocument(request);
        if (result.isFailure()) {
            responseObserver.onError(result.getError().toGrpcStatus().asRuntimeException());
            return;
        }
        // On success exactly one response is sent and the stream is completed, matching a unary
        // call.
        responseObserver.onNext((OcrDocumentResponse) result.getValue());
        responseObserver.onCompleted();
    }

    private Result2 runOcrDocument(OcrDocumentRequest request) {
        Objects.requireNonNull(request, "request");
        // Empty content is rejected before sniffing, so detectKind never sees a zero-length array.
        if (request.getContent().isEmpty()) {
            return Result2.failure(
                    ServiceError.invalidArgument("OCR request content is required"));
        }
        if (request.getFormat() == InputFormat.UNRECOGNIZED) {
            return Result2.failure(
                    ServiceError.invalidArgument("Unrecognized input format"));
        }

        byte[] bytes = request.getContent().toByteArray();
        // Format comes from the leading magic bytes, not from the request; GIF is recognised only
        // so it can be rejected with a clear message.
        DocFormat docFormat = detectKind(bytes);
        if (docFormat == DocFormat.GIF) {
            return Result2.failure(
                    ServiceError.invalidArgument("GIF inputs are not supported"));
        }
        // Reconciles the requested format with the sniffed one; a mismatch such as requesting PNG
        // for bytes starting with %PDF- yields null and the generic detection error below.
        InputFormat inputFormat = resolveInputFormat(request.getFormat(), docFormat);
        if (inputFormat == null) {
            return Result2.failure(
                    ServiceError.invalidArgument("Unable to detect input format"));
        }

        // Unset optional fields become null so later code can default start to 0 and end to the
        // last page.
        Integer startParsed = request.hasStartPage() ? request.getStartPage() : null;
        Integer endParsed = request.hasEndPage() ? request.getEndPage() : null;
        // Early sign and order check that needs no page count; resolvePageRange repeats these
        // checks and adds the bounds and page-limit checks once the document is opened.
        ServiceError pageRangeError = validatePageRange(startParsed, endParsed);
        if (pageRangeError.isError()) {
            return Result2.failure(pageRangeError);
        }

        // Wall time covers only the PDF or image processing, not the validation above or the
        // response building below.
        long startNanos = System.nanoTime();
        Result2 outputResult;
        if (inputFormat == InputFormat.INPUT_FORMAT_PDF) {
            outputResult = ocrPdf(bytes, startParsed, endParsed);
        } else {
            outputResult = ocrImage(bytes, startParsed, endParsed);
        }
        if (outputResult.isFailure()) {
            return Result2.failure(outputResult.getError());
        }
        long elapsedNanos = elapsedNanos(startNanos);

        // The value of a successful ocrPdf or ocrImage is a list of page results in page order,
        // which is why this unchecked cast holds.
        OcrDocumentResponse response = buildResponse(
                inputFormat,
                (List<PageRenderResult<OcrPageResult2>>) outputResult.getValue(),
                elapsedNanos,
                request.getIncludeRawJson(),
                request.getIncludeMarkdown());
        return Result2.success(response);
    }

    /**
     * Returns ServiceError.ok() when nothing is wrong; callers test isError rather than null.
     * Example: start 5, end 3 fails the third check, start 3 with end unset passes.
     */
    private ServiceError validatePageRange(@Nullable Integer startParsed, @Nullable Integer endParsed) {
        if (startParsed != null && startParsed < 0) {
            return ServiceError.invalidArgument("start_page must be non-negative");
        }
        if (endParsed != null && endParsed < 0) {
            return ServiceError.invalidArgument("end_page must be non-negative");
        }
        if (startParsed != null && endParsed != null && endParsed < startParsed) {
            return ServiceError.invalidArgument("end_page must be >= start_page");
        }
        return ServiceError.ok();
    }

    @Nullable
    private InputFormat resolveInputFormat(InputFormat requested, DocFormat detected) {
        InputFormat detectedFormat = toInputFormat(detected);
        if (requested == InputFormat.INPUT_FORMAT_UNSPECIFIED) {
            return detectedFormat;
        }
        if (detectedFormat != null && detectedFormat != requested) {
            return null;
        }
        return requested;
    }

    /**
     * Opens the PDF once for inspection and then hands the same source to the render pipeline; the
     * try-with-resources closes the source after rendering finishes or fails.
     */
    private Result2 ocrPdf(byte[] bytes, @Nullable Integer startParsed, @Nullable Integer endParsed) {
        try (PdfSource source = PdfSource.ofStream(new ByteArrayInputStream(bytes), "ocr-document")) {
            Result2 inspection =
                    inspectPdf(
                            source,
                            config.getLimits(),
                            config.getPipelineRuntime().getConfig().getDpi(),
                            startParsed,
                            endParsed);
            if (inspection.isFailure()) {
                return Result2.failure(inspection.getError());
            }
            PageRange pageRange = (PageRange) inspection.getValue();
            // Count is zero only when the PDF reports no pages, which for PDFs is a successful
            // empty result rather than an error.
            if (pageRange.count() == 0) {
                return Result2.success(List.of());
            }
            // The pipeline delivers the page list through a callback, so it is captured here and
            // read once runRange returns.
            AtomicReference<List<PageRenderResult<OcrPageResult2>>> resultsRef = new AtomicReference<>();
            ServiceError error =
                    pageRenderer.runRange(
                            source,
                            pageRange.getStart(),
                            pageRange.getEnd(),
                            createPageProcessor(source.getLabel()),
                            (processedSource, pages) -> resultsRef.set(pages));
            if (error.isError()) {
                return Result2.failure(error);
            }
            // requireNonNull fails loudly if runRange reported no error yet never invoked the
            // callback.
            return Result2.success(
                    Objects.requireNonNull(resultsRef.get(), "page results"));
        } catch (IOException ex) {
            return Result2.failure(
                    ServiceError.invalidArgumentWithCause("Failed to read PDF input", ex));
        }
    }

    private Result2 ocrImage(byte[] bytes, @Nullable Integer startParsed, @Nullable Integer endParsed) {
        Result2 sessionResult = inspectImage(bytes, config.getLimits(), startParsed, endParsed);
        if (sessionResult.isFailure()) {
            return Result2.failure(sessionResult.getError());
        }
        ImageSession session = (ImageSession) sessionResult.getValue();
        try (ImageSource source = session.source()) {
            return ocrImagePages(source, session.range());
        } catch (IOException ex) {
            return Result2.failure(
                    ServiceError.internal("Failed to close image document", ex));
        }
    }

    private PageProcessor<OcrPageResult2> createPageProcessor(String documentLabel) {
        // Adapts the pipeline's page object to ocrPage, passing the page's render dpi and the
        // document's label.
        return page -> ocrPage(page.getImage(), page.getPageIndex(), documentLabel, page.getDpi());
    }

    /**
     * Runs OCR on one page image. A client IOException and any parse error both become internal
     * failures that name the label and page. dpi is rounded into the dpi field of ImageInfo2.
     */
    private Result2 ocrPage(BufferedImage image, int pageIndex, String label, float dpi) {
        // The raw JSON text is kept unchanged alongside the parsed cells so it can be returned
        // when the request asks for it.
        String rawJson;
        try {
            rawJson = ocrClient.recognize(image, prompt);
        } catch (IOException ex) {
            return Result2.failure(ServiceError.internal(
                    "OCR request failed for " + label + " page " + pageIndex, ex));
        }

        try {
            OcrCells cells = OcrParser.parseCells(rawJson);
            // Width and height are those of the image actually sent for OCR; dpi is rounded, so
            // 199.6 becomes 200. Image-path pages arrive with dpi 0.
            ImageInfo2 info = new ImageInfo2(image.getWidth(), image.getHeight(), Math.round(dpi));
            return Result2.success(new OcrPageResult2(new OcrResult(rawJson, cells), info));
        } catch (Exception ex) {
            return Result2.failure(ServiceError.internal(
                    "Failed to parse OCR response for " + label + " page " + pageIndex, ex));
        }
    }

    /**
     * Checks the selected page range and each selected page's rendered size before any rendering,
     * so an oversized page fails the whole request up front.
     */
    private Result2 inspectPdf(
            PdfSource source,
            PageLimits limits,
            int dpi,
            @Nullable Integer startParsed,
            @Nullable Integer endParsed) {
        // The document is loaded separately from the pipeline using the runtime's stream-cache
        // setting and closed when inspection ends.
        try (PDDocument document =
                Loader.loadPDF(
                        source.getPath().toFile(),
                        config.getPipelineRuntime().getConfig().getMemoryUsageSetting().streamCache)) {
            int pageCount = document.getNumberOfPages();
            Result2 rangeResult = resolvePageRange(pageCount, limits, startParsed, endParsed);
            if (rangeResult.isFailure()) {
                return Result2.failure(rangeResult.getError());
            }
            PageRange pageRange = (PageRange) rangeResult.getValue();
            if (pageRange.count() == 0) {
                return Result2.success(pageRange);
            }

            // Only pages inside the requested range are measured; pages outside it may be any
            // size.
            for (int i = pageRange.getStart(); i <= pageRange.getEnd(); i++) {
                PDPage page = document.getPage(i);
                // The crop box is preferred because it is the visible area; the media box is the
                // fallback, and a page with neither is skipped unchecked.
                PDRectangle box = page.getCropBox();
                if (box == null) {
                    box = page.getMediaBox();
                }
                if (box == null) {
                    continue;
                }
                float pageWidth = box.getWidth();
                float pageHeight = box.getHeight();
                int rotation = page.getRotation();
                // At 90 or 270 degrees the rendered image is turned on its side, so width and
                // height swap before the pixel limits are applied.
                if (rotation == 90 || rotation == 270) {
                    float tmp = pageWidth;
                    pageWidth = pageHeight;
                    pageHeight = tmp;
                }
                // PDF units are points at 72 per inch. Example at 200 dpi: a 612 by 792 point page
                // gives 1700 by 2200 px, area 3,740,000.
                long widthPx = Math.round(pageWidth * dpi / 72d);
                long heightPx = Math.round(pageHeight * dpi / 72d);
                if (widthPx > limits.getMaxDimensionPx() || heightPx > limits.getMaxDimensionPx()) {
                    return Result2.failure(ServiceError.resourceExhausted(
                            "PDF page exceeds max dimension of " + limits.getMaxDimensionPx() + " px"));
                }
                // Both factors are already long, so the area product cannot overflow int before it
                // is compared.
                if (widthPx * heightPx > limits.getMaxPixelsPerPage()) {
                    return Result2.failure(ServiceError.resourceExhausted(
                            "PDF page exceeds max pixel area of " + limits.getMaxPixelsPerPage()));
                }
            }
            return Result2.success(pageRange);
        } catch (IOException ex) {
            return Result2.failure(
                    ServiceError.invalidArgumentWithCause("Failed to parse PDF input", ex));
        } catch (RuntimeException ex) {
            return Result2.failure(ServiceError.internal("Failed to inspect PDF input", ex));
        }
    }

    /**
     * Opens the image, counts its frames, resolves the range and checks each selected frame's
     * size. On success the open reader and stream pass to the returned ImageSession, whose owner
     * must close them.
     */
    private Result2 inspectImage(
            byte[] bytes,
            PageLimits limits,
            @Nullable Integer startParsed,
            @Nullable Integer endParsed) {
        ImageInputStream stream = null;
        ImageReader reader = null;
        try {
            // ImageIO returns null when no stream provider accepts the input, hence the explicit
            // check.
            stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
            if (stream == null) {
                return Result2.failure(ServiceError.invalidArgument(
                        "Unable to create image input stream"));
            }
            reader = openImageReader(stream);
            // True lets the reader scan the whole input to count frames, so multi-page TIFFs
            // report every page.
            int pageCount = reader.getNumImages(true);
            // Unlike PDFs, an image with no frames is an error, because resolvePageRange would
            // otherwise return an empty range.
            if (pageCount <= 0) {
                // Each early return closes the reader and stream itself, because only the success
                // path hands them on.
                closeImageResources(reader, stream);
                return Result2.failure(ServiceError.invalidArgument("No image pages found"));
            }
            Result2 rangeResult = resolvePageRange(pageCount, limits, startParsed, endParsed);
            if (rangeResult.isFailure()) {
                closeImageResources(reader, stream);
                return Result2.failure(rangeResult.getError());
            }
            PageRange pageRange = (PageRange) rangeResult.getValue();

            for (int i = pageRange.getStart(); i <= pageRange.getEnd(); i++) {
                // Width and height are read from frame headers, so limits are checked without
                // decoding the pixels.
                int width = reader.getWidth(i);
                int height = reader.getHeight(i);
                if (width > limits.getMaxDimensionPx() || height > limits.getMaxDimensionPx()) {
                    closeImageResources(reader, stream);
                    return Result2.failure(ServiceError.resourceExhausted(
                            "Image exceeds max dimension of " + limits.getMaxDimensionPx() + " px"));
                }
                // Both sides are widened to long first so that, for example, 50,000 by 50,000 does
                // not overflow int.
                if ((long) width * (long) height > limits.getMaxPixelsPerPage()) {
                    closeImageResources(reader, stream);
                    return Result2.failure(ServiceError.resourceExhausted(
                            "Image exceeds max pixel area of " + limits.getMaxPixelsPerPage()));
                }
            }

            return Result2.success(new ImageSession(new ImageSource(reader, stream), pageRange));
        } catch (IOException ex) {
            closeImageResources(reader, stream);
            return Result2.failure(
                    ServiceError.invalidArgumentWithCause("Failed to read image input", ex));
        } catch (RuntimeException ex) {
            closeImageResources(reader, stream);
            return Result2.failure(ServiceError.internal("Failed to inspect image input", ex));
        }
    }

    /**
     * Null-tolerant so the catch blocks can call it whether or not the stream and reader were
     * created. A failed close is only logged, so the original error still reaches the caller.
     */
    private void closeImageResources(@Nullable ImageReader reader, @Nullable ImageInputStream stream) {
        if (reader != null) {
            reader.dispose();
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.warn(ex, "Failed to close image input stream");
            }
        }
    }

    /**
     * Turns optional start and end into an inclusive zero-based range. Example: 10 pages, start 2,
     * end unset gives end 9 and count 8. A document with no pages yields the empty range before
     * any check.
     */
    private Result2 resolvePageRange(
            int pageCount,
            PageLimits limits,
            @Nullable Integer startParsed,
            @Nullable Integer endParsed) {
        if (pageCount == 0) {
            return Result2.success(PageRange.empty());
        }
        int start = startParsed != null ? startParsed : 0;
        int endRequested = endParsed != null ? endParsed : pageCount - 1;
        if (start < 0) {
            return Result2.failure(ServiceError.invalidArgument("start_page must be non-negative"));
        }
        if (endRequested < 0) {
            return Result2.failure(ServiceError.invalidArgument("end_page must be non-negative"));
        }
        if (start > endRequested) {
            return Result2.failure(ServiceError.invalidArgument("end_page must be >= start_page"));
        }
        // Both ends must be below the page count; start 0 and end 10 on a 10-page document fails
        // here.
        if (start >= pageCount || endRequested >= pageCount) {
            return Result2.failure(ServiceError.invalidArgument(
                    "Requested page range is outside document bounds (page count " + pageCount + ")"));
        }
        // Adding one because both ends are inclusive; start 3 to end 3 is one page.
        int count = (endRequested - start) + 1;
        if (count > limits.getMaxPages()) {
            return Result2.failure(ServiceError.resourceExhausted(
                    "Requested page range exceeds maximum page count of " + limits.getMaxPages()));
        }
        return Result2.success(PageRange.of(start, endRequested));
    }

    /**
     * Takes the first reader ImageIO offers for the stream; having none is treated as an
     * unreadable input.
     */
    private ImageReader openImageReader(ImageInputStream stream) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            throw new IOException("No ImageIO reader available for input");
        }
        ImageReader reader = readers.next();
        // Not seek-forward-only so frames can be read by index in any order, and metadata is
        // ignored since only pixels are used.
        reader.setInput(stream, false, true);
        return reader;
    }

    /**
     * Decodes frames one by one on this thread and feeds them to a pool of workers that run OCR. A
     * semaphore caps how many decoded frames exist at once, and results land in a fixed array slot
     * per page.
     */
    private Result2 ocrImagePages(ImageSource source, PageRange pageRange) {
        int pageCount = pageRange.count();
        if (pageCount == 0) {
            return Result2.success(List.of());
        }

        // No more workers than pages: with parallelism 8 and 3 pages, 3 workers start.
        int workerCount = Math.min(config.getPipelineRuntime().getConfig().getMaxOperationParallelism(), pageCount);
        // One permit per decoded page not yet released; decoding blocks here once that many images
        // are waiting for or undergoing OCR.
        Semaphore renderPermits = new Semaphore(config.getPipelineRuntime().getConfig().getMaxBufferedPages());
        BlockingQueue<PageJob> queue = new LinkedBlockingQueue<>();
        // One slot per page in range, written by whichever thread finishes that page; slots never
        // written stay null until collectPageResults fills them.
        AtomicReferenceArray<PageRenderResult<OcrPageResult2>> results = new AtomicReferenceArray<>(pageCount);

        // All workers must finish before join returns; an exception escaping a worker surfaces as
        // FailedException.
        try (var scope = StructuredTaskScope.open(StructuredTaskScope.Joiner.<Object>awaitAllSuccessfulOrThrow(),
                     cf -> cf.withName("ocr-image-worker").withThreadFactory(threadFactory))) {
            for (int i = 0; i < workerCount; i++) {
                scope.fork(
                        () -> {
                            // Workers receive the range start so they can map page indexes to
                            // array slots.
                            pageWorkerLoop(queue, renderPermits, results, pageRange.getStart());
                            return null;
                        });
            }
            // Decoding happens in page order on this thread, because the reader is shared and is
            // not handed to workers.
            for (int pageIndex = pageRange.getStart(); pageIndex <= pageRange.getEnd(); pageIndex++) {
                long acquireStart = System.nanoTime();
                try {
                    // The wait for a permit is recorded as this page's queue wait.
                    renderPermits.acquire();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored, the current page is marked failed, and
                    // decoding stops; later pages are left empty and become missing-page failures.
                    Thread.currentThread().interrupt();
                    PageRenderResult<OcrPageResult2> failure = new PageRenderResult<>(
                            pageIndex,
                            Result2.failure(ServiceError.internal(
                                    "Interrupted while decoding page " + pageIndex, ex)),
                            elapsedNanos(acquireStart),
                            0L,
                            0L);
                    storePageResult(results, pageRange.getStart(), failure);
                    break;
                }
                long queueWaitNanos = elapsedNanos(acquireStart);
                try {
                    long renderStart = System.nanoTime();
                    BufferedImage image = source.readPage(pageIndex);
                    long renderNanos = elapsedNanos(renderStart);
                    ImageInfo2 info = new ImageInfo2(image.getWidth(), image.getHeight(), 0);
                    // The unbounded queue never blocks; the semaphore is what limits buffered
                    // images.
                    queue.add(new PageJob(image, info, pageIndex, queueWaitNanos, renderNanos));
                } catch (IOException ex) {
                    PageRenderResult<OcrPageResult2> failure = new PageRenderResult<>(
                            pageIndex,
                            Result2.failure(ServiceError.invalidArgumentWithCause(
                                    "Failed to decode image page " + pageIndex, ex)),
                            queueWaitNanos,
                            0L,
                            0L);
                    // A page that fails to decode never reaches a worker, so its permit is
                    // released here instead.
                    storePageResult(results, pageRange.getStart(), failure);
                    renderPermits.release();
                } catch (RuntimeException ex) {
                    PageRenderResult<OcrPageResult2> failure = new PageRenderResult<>(
                            pageIndex,
                            Result2.failure(ServiceError.internal(
                                    "Failed to enqueue image page " + pageIndex, ex)),
                            queueWaitNanos,
                            0L,
                            0L);
                    storePageResult(results, pageRange.getStart(), failure);
                    renderPermits.release();
                }
            }
            // One poison job per worker so that each worker leaves its loop; without them workers
            // would block on take forever and join would never return. They are added after the
            // break case too.
            for (int i = 0; i < workerCount; i++) {
                queue.add(PageJob.poison());
            }
            // join waits for all workers and turns an exception thrown by a worker into
            // FailedException.
            scope.join();
        } catch (StructuredTaskScope.FailedException ex) {
            // The worker's own exception is preferred as the cause when one is attached.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            return Result2.failure(
                    ServiceError.internal("Task failed while processing image document", cause));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return Result2.failure(
                    ServiceError.internal("Interrupted while processing image document", ex));
        }
        // Every slot is read after join, so all worker writes are visible; slots never filled
        // become failures.
        return Result2.success(collectPageResults(results, pageRange.getStart(), pageRange.getEnd()));
    }

    /**
     * Takes jobs until it sees a poison job or is interrupted. Each real job is OCRed, its image
     * flushed, its permit released, and its result stored in its slot.
     */
    private void pageWorkerLoop(
            BlockingQueue<PageJob> queue,
            Semaphore renderPermits,
            AtomicReferenceArray<PageRenderResult<OcrPageResult2>> results,
            int rangeStart) {
        while (true) {
            PageJob job;
            try {
                // Blocks until the decoding thread supplies a page or a poison job.
                job = queue.take();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            if (job.isPoison()) {
                return;
            }
            long opStart = System.nanoTime();
            Result2 outcome;
            try {
                outcome =
                        ocrPage(
                                job.getImage(),
                                job.getPageIndex(),
                                OCR_TASK_NAME,
                                job.getImageInfoOrThrow().getDpi());
            } catch (Exception ex) {
                outcome =
                        Result2.failure(ServiceError.internal(
                                "OCR operation failed for page " + job.getPageIndex(), ex));
            }
            long opNanos = elapsedNanos(opStart);
            PageRenderResult<OcrPageResult2> renderResult = new PageRenderResult<>(
                    job.getPageIndex(),
                    outcome,
                    job.getQueueWaitNanos(),
                    job.getRenderNanos(),
                    opNanos);
            // Flushing frees the image's cached resources before the permit is released, so the
            // next decode does not add to memory held by this page.
            job.getImage().flush();
            // Exactly one release per job taken from the queue, matching the acquire made before
            // that page was decoded.
            renderPermits.release();
            storePageResult(results, rangeStart, renderResult);
        }
    }

    private void storePageResult(
            AtomicReferenceArray<PageRenderResult<OcrPageResult2>> results,
            int rangeStart,
            PageRenderResult<OcrPageResult2> renderResult) {
        // Slot index is page index minus range start; with range start 3, page 5 goes to slot 2.
        results.set(renderResult.pageIndex() - rangeStart, renderResult);
    }

    /**
     * Builds the ordered page list for an inclusive range, replacing each empty slot with an
     * internal failure so every requested page appears once in the response.
     */
    private List<PageRenderResult<OcrPageResult2>> collectPageResults(
            AtomicReferenceArray<@Nullable PageRenderResult<OcrPageResult2>> results,
            int start,
            int end) {
        if (end < start) {
            return List.of();
        }
        List<PageRenderResult<OcrPageResult2>> pages = new ArrayList<>(end - start + 1);
        for (int pageIndex = start; pageIndex <= end; pageIndex++) {
            PageRenderResult<OcrPageResult2> entry = results.get(pageIndex - start);
            if (entry == null) {
                entry = new PageRenderResult<>(
                        pageIndex,
                        Result2.failure(ServiceError.internal(
                                "Missing page result for page " + pageIndex)),
                        0L,
                        0L,
                        0L);
            }
            pages.add(entry);
        }
        return pages;
    }

    /**
     * Converts page results into the response, summing each timing across pages. A failed page
     * gets a status in place of a page, so the call itself still succeeds. pageCount is the number
     * of results, not the document's total.
     */
    private OcrDocumentResponse buildResponse(
            InputFormat inputFormat,
            List<PageRenderResult<OcrPageResult2>> pageResults,
            long wallTimeNanos,
            boolean includeRawJson,
            boolean includeMarkdown) {
        OcrDocumentResponse.Builder output =
                OcrDocumentResponse.newBuilder().setDetectedFormat(inputFormat).setPageCount(pageResults.size());

        long sumQueueWaitNanos = 0L;
        long sumRenderNanos = 0L;
        long sumOcrNanos = 0L;
        long sumTotalNanos = 0L;

        for (PageRenderResult<OcrPageResult2> pageResult : pageResults) {
            sumQueueWaitNanos += pageResult.queueWaitNanos();
            sumRenderNanos += pageResult.renderNanos();
            sumOcrNanos += pageResult.operationNanos();
            // Per-page total is queue wait plus render plus OCR time, so sumTotal always equals
            // the sum of the three other sums.
            sumTotalNanos += pageResult.queueWaitNanos() + pageResult.renderNanos()
                    + pageResult.operationNanos();

            OcrPageResult.Builder pageBuilder =
                    OcrPageResult.newBuilder().setPageIndex(pageResult.pageIndex());
            if (pageResult.result().isSuccess()) {
                pageBuilder.setPage(buildPage(pageResult, includeRawJson, includeMarkdown));
            } else {
                pageBuilder.setStatus(
                        toRpcStatus((ServiceError) pageResult.result().getError()));
            }
            output.addPages(pageBuilder);
        }

        // Sums are converted to milliseconds after adding nanoseconds, so rounding is applied once
        // per sum instead of once per page.
        DocumentTimings timings =
                DocumentTimings.newBuilder()
                        .setWallTimeMs(nanosToMillis(wallTimeNanos))
                        .setSumQueueWaitMs(nanosToMillis(sumQueueWaitNanos))
                        .setSumRenderMs(nanosToMillis(sumRenderNanos))
                        .setSumOcrMs(nanosToMillis(sumOcrNanos))
                        .setSumPageTotalMs(nanosToMillis(sumTotalNanos))
                        .build();
        output.setTimings(timings);
        return output.build();
    }

    private OcrPage buildPage(
            PageRenderResult<OcrPageResult2> pageResult, boolean includeRawJson, boolean includeMarkdown) {
        // Only called for successful results, so the value is always an OcrPageResult2.
        OcrPageResult2 pageOutput = (OcrPageResult2) pageResult.result().getValue();
        OcrResult ocr = pageOutput.getPageOutput();
        ImageInfo2 info = pageOutput.getImageInfo();

        OcrPage.Builder page =
                OcrPage.newBuilder()
                        .setLayout(buildLayout(ocr.layout()))
                        .setTimings(buildPageTimings(pageResult))
                        .setImage(ImageInfo.newBuilder()
                                .setWidthPx(info.getWidth())
                                .setHeightPx(info.getHeight())
                                .setDpi(info.getDpi())
                                .build());

        // Raw JSON and markdown are added only on request, keeping the default response to layout,
        // timings and image size.
        if (includeRawJson) {
            page.setRawJson(ocr.rawJson());
        }
        if (includeMarkdown) {
            page.setMarkdown(toMarkdown(ocr.layout()));
        }
        return page.build();
    }

    /**
     * Total is computed in nanoseconds first, so it can exceed the sum of the rounded millisecond
     * parts.
     */
    private PageTimings buildPageTimings(PageRenderResult<OcrPageResult2> pageResult) {
        long totalNanos = pageResult.queueWaitNanos() + pageResult.renderNanos()
                + pageResult.operationNanos();
        return PageTimings.newBuilder()
                .setQueueWaitMs(nanosToMillis(pageResult.queueWaitNanos()))
                .setRenderMs(nanosToMillis(pageResult.renderNanos()))
                .setOcrMs(nanosToMillis(pageResult.operationNanos()))
                .setTotalMs(nanosToMillis(totalNanos))
                .build();
    }

    /**
     * Copies parsed blocks into protobuf cells in the parser's order, skipping null blocks. Null
     * strings become empty because protobuf setters reject null.
     */
    private OcrLayout buildLayout(OcrCells cells) {
        OcrLayout.Builder layout = OcrLayout.newBuilder();
        if (cells.getCells() == null) {
            return layout.build();
        }
        for (OcrBlock block : cells.getCells()) {
            if (block == null) {
                continue;
            }
            OcrCell.Builder cell =
                    OcrCell.newBuilder()
                            .setCategoryLabel(block.getCategory() != null ? block.getCategory() : "")
                            .setCategory(toCellCategory(block.getCategory()))
                            .setText(block.getText() != null ? block.getText() : "");
            // A block with a missing or incomplete box still yields a cell, just without bbox.
            BoundingBox bbox = buildBoundingBox(block.getBbox());
            if (bbox != null) {
                cell.setBbox(bbox);
            }
            layout.addCells(cell);
        }
        return layout.build();
    }

    @Nullable
    private BoundingBox buildBoundingBox(@Nullable List<@Nullable Double> bbox) {
        if (bbox == null || bbox.size() < 4) {
            return null;
        }
        Double x1 = bbox.get(0);
        Double y1 = bbox.get(1);
        Double x2 = bbox.get(2);
        Double y2 = bbox.get(3);
        if (x1 == null || y1 == null || x2 == null || y2 == null) {
            return null;
        }
        return BoundingBox.newBuilder()
                .setX1(x1)
                .setY1(y1)
                .setX2(x2)
                .setY2(y2)
                .build();
    }

    /**
     * Blank or missing labels map to UNSPECIFIED, while a non-blank label that LayoutCategory
     * cannot parse maps to UNKNOWN, so the two cases stay distinguishable.
     */
    private OcrCategory toCellCategory(@Nullable String category) {
        if (category == null || category.isBlank()) {
            return OcrCategory.OCR_CATEGORY_UNSPECIFIED;
        }
        return LayoutCategory.fromLabel(category)
                .map(this::toProtoCategory)
                .orElse(OcrCategory.OCR_CATEGORY_UNKNOWN);
    }

    private OcrCategory toProtoCategory(LayoutCategory category) {
        // Exhaustive switch over LayoutCategory with no default, so adding a category there stops
        // this from compiling until it is mapped.
        return switch (category) {
            case CAPTION -> OcrCategory.OCR_CATEGORY_CAPTION;
            case FOOTNOTE -> OcrCategory.OCR_CATEGORY_FOOTNOTE;
            case FORMULA -> OcrCategory.OCR_CATEGORY_FORMULA;
            case LIST_ITEM -> OcrCategory.OCR_CATEGORY_LIST_ITEM;
            case PAGE_FOOTER -> OcrCategory.OCR_CATEGORY_PAGE_FOOTER;
            case PAGE_HEADER -> OcrCategory.OCR_CATEGORY_PAGE_HEADER;
            case PICTURE -> OcrCategory.OCR_CATEGORY_PICTURE;
            case SECTION_HEADER -> OcrCategory.OCR_CATEGORY_SECTION_HEADER;
            case TABLE -> OcrCategory.OCR_CATEGORY_TABLE;
            case TEXT -> OcrCategory.OCR_CATEGORY_TEXT;
            case TITLE -> OcrCategory.OCR_CATEGORY_TITLE;
            case OTHER -> OcrCategory.OCR_CATEGORY_OTHER;
            case UNKNOWN -> OcrCategory.OCR_CATEGORY_UNKNOWN;
        };
    }

    /**
     * Plain text, not formatted markdown: the non-blank block texts joined in layout order by the
     * platform line separator, with no separator before the first.
     */
    private String toMarkdown(OcrCells cells) {
        if (cells.getCells() == null || cells.getCells().isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (OcrBlock block : cells.getCells()) {
            if (block == null) {
                continue;
            }
            String text = block.getText();
            if (text == null || text.isBlank()) {
                continue;
            }
            if (!first) {
                builder.append(System.lineSeparator());
            }
            builder.append(text);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Builds the status placed on a failed page; the message is copied only when present.
     */
    private com.google.rpc.Status toRpcStatus(ServiceError error) {
        Code code = toGrpcCode(error.getCode());
        var builder = com.google.rpc.Status.newBuilder().setCode(code.getNumber());
        if (error.getMessage() != null) {
            builder.setMessage(error.getMessage());
        }
        return builder.build();
    }

    private Code toGrpcCode(ErrorCode code) {
        return switch (code) {
            // NO_CONTENT has no gRPC counterpart and is reported as OK.
            case OK, NO_CONTENT -> Code.OK;
            case CANCELLED -> Code.CANCELLED;
            case UNKNOWN -> Code.UNKNOWN;
            case INVALID_ARGUMENT -> Code.INVALID_ARGUMENT;
            case DEADLINE_EXCEEDED -> Code.DEADLINE_EXCEEDED;
            case NOT_FOUND -> Code.NOT_FOUND;
            case ALREADY_EXISTS -> Code.ALREADY_EXISTS;
            case PERMISSION_DENIED -> Code.PERMISSION_DENIED;
            case RESOURCE_EXHAUSTED -> Code.RESOURCE_EXHAUSTED;
            case FAILED_PRECONDITION -> Code.FAILED_PRECONDITION;
            case ABORTED -> Code.ABORTED;
            case OUT_OF_RANGE -> Code.OUT_OF_RANGE;
            case UNIMPLEMENTED -> Code.UNIMPLEMENTED;
            case INTERNAL -> Code.INTERNAL;
            case UNAVAILABLE -> Code.UNAVAILABLE;
            case DATA_LOSS -> Code.DATA_LOSS;
            case UNAUTHENTICATED -> Code.UNAUTHENTICATED;
        };
    }

    /**
     * Checks magic bytes in a fixed order, with each check first confirming enough bytes exist.
     * PDF needs %PDF-, PNG the eight-byte PNG signature, JPEG the SOI marker, BMP the letters BM,
     * TIFF either byte-order mark with 42, GIF the 87a or 89a header.
     */
    private DocFormat detectKind(byte[] bytes) {
        if (bytes.length >= 5
                && bytes[0] == '%'
                && bytes[1] == 'P'
                && bytes[2] == 'D'
                && bytes[3] == 'F'
                && bytes[4] == '-') {
            return DocFormat.PDF;
        }
        if (bytes.length >= 8
                && (bytes[0] & 0xFF) == 0x89
                && bytes[1] == 'P'
                && bytes[2] == 'N'
                && bytes[3] == 'G'
                && bytes[4] == '\r'
                && bytes[5] == '\n'
                && bytes[6] == 0x1A
                && bytes[7] == '\n') {
            return DocFormat.PNG;
        }
        if (bytes.length >= 2
                && (bytes[0] & 0xFF) == 0xFF
                && (bytes[1] & 0xFF) == 0xD8) {
            return DocFormat.JPEG;
        }
        if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') {
            return DocFormat.BMP;
        }
        if (bytes.length >= 4) {
            // Little-endian TIFF stores 42 low byte first, big-endian high byte first, hence the
            // two patterns.
            boolean tiffLE = bytes[0] == 'I' && bytes[1] == 'I' && bytes[2] == 42 && bytes[3] == 0;
            boolean tiffBE = bytes[0] == 'M' && bytes[1] == 'M' && bytes[2] == 0 && bytes[3] == 42;
            if (tiffLE || tiffBE) {
                return DocFormat.TIFF;
            }
        }
        if (bytes.length >= 6) {
            String header = new String(bytes, 0, 6, StandardCharsets.US_ASCII);
            if ("GIF87a".equals(header) || "GIF89a".equals(header)) {
                return DocFormat.GIF;
            }
        }
        return DocFormat.UNKNOWN;
    }

    @Nullable
    private InputFormat toInputFormat(DocFormat docFormat) {
        return switch (docFormat) {
            case PDF -> InputFormat.INPUT_FORMAT_PDF;
            case TIFF -> InputFormat.INPUT_FORMAT_TIFF;
            case PNG -> InputFormat.INPUT_FORMAT_PNG;
            case JPEG -> InputFormat.INPUT_FORMAT_JPEG;
            case BMP -> InputFormat.INPUT_FORMAT_BMP;
            default -> null;
        };
    }

    private long nanosToMillis(long nanos) {
        // Integer division truncates, so 1,999,999 ns becomes 1 ms; the floor at zero only matters
        // for negative input.
        return Math.max(0L, nanos / 1_000_000L);
    }

    private long elapsedNanos(long startNanos) {
        // Clamped at zero so a timing field is never negative.
        return Math.max(0L, System.nanoTime() - startNanos);
    }

    /**
     * Seam for the remote OCR call: takes an image and prompt and returns the model's raw JSON
     * text, signalling transport failure with IOException.
     */
    public interface PageOcrClient {
        String recognize(BufferedImage image, String prompt) throws IOException;
    }

    /**
     * Service settings; pipeline runtime, base URL and limits are required, while a null ocrClient
     * makes the service build its own client from the base URL.
     */
    public record OcrConfig(
            PdfPipelineRuntime pipelineRuntime,
            String baseUrl,
            PageLimits limits,
            @Nullable PageOcrClient ocrClient) {
        public OcrConfig {
            Objects.requireNonNull(pipelineRuntime, "pipelineRuntime");
            Objects.requireNonNull(baseUrl, "baseUrl");
            Objects.requireNonNull(limits, "limits");
        }

        public PdfPipelineRuntime getPipelineRuntime() {
            return pipelineRuntime;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public PageLimits getLimits() {
            return limits;
        }
    }

    /**
     * Per-request size limits, each required to be positive: maximum pages in range, pixel area
     * per page and pixel length of either side.
     */
    public record PageLimits(int maxPages, long maxPixelsPerPage, int maxDimensionPx) {
        public PageLimits {
            if (maxPages <= 0) {
                throw new IllegalArgumentException("maxPages must be positive");
            }
            if (maxPixelsPerPage <= 0) {
                throw new IllegalArgumentException("maxPixelsPerPage must be positive");
            }
            if (maxDimensionPx <= 0) {
                throw new IllegalArgumentException("maxDimensionPx must be positive");
            }
        }

        /**
         * 100,000 pages, 50,000,000 pixels per page and 20,000 px per side.
         */
        public static PageLimits defaults() {
            return new PageLimits(100_000, 50_000_000L, 20_000);
        }

        public int getMaxPages() {
            return maxPages;
        }

        public long getMaxPixelsPerPage() {
            return maxPixelsPerPage;
        }

        public int getMaxDimensionPx() {
            return maxDimensionPx;
        }
    }

    /**
     * Pairs one page's parsed OCR output with the size and dpi of the image that was sent.
     */
    private record OcrPageResult2(OcrResult pageOutput, ImageInfo2 imageInfo) {
        public OcrResult getPageOutput() {
            return pageOutput;
        }

        public ImageInfo2 getImageInfo() {
            return imageInfo;
        }
    }

    private enum DocFormat {
        PDF,
        TIFF,
        PNG,
        JPEG,
        BMP,
        GIF,
        UNKNOWN
    }

    /**
     * Width and height in pixels; dpi is the rounded render dpi for PDF pages and 0 for image
     * pages.
     */
    private record ImageInfo2(int width, int height, int dpi) {
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getDpi() {
            return dpi;
        }
    }

    /**
     * Holds the reader and stream of an opened image so they are released together; the reader is
     * disposed before its stream is closed.
     */
    private static final class ImageSource implements AutoCloseable {
        private final ImageReader reader;
        private final ImageInputStream stream;

        private ImageSource(ImageReader reader, ImageInputStream stream) {
            this.reader = reader;
            this.stream = stream;
        }

        /**
         * Decodes one frame by zero-based index; random access works because the reader was not
         * set seek-forward-only.
         */
        private BufferedImage readPage(int pageIndex) throws IOException {
            return reader.read(pageIndex);
        }

        @Override
        public void close() throws IOException {
            reader.dispose();
            stream.close();
        }
    }

    /**
     * Default client that forwards each page image and prompt to DotsClient at the configured base
     * URL.
     */
    private static final class DotsPageOcrClient implements PageOcrClient {
        private final DotsClient client;

        private DotsPageOcrClient(String baseUrl) {
            this.client = DotsClient.builder().baseUrl(baseUrl).apiKey("").build();
        }

        @Override
        public String recognize(BufferedImage image, String prompt) throws IOException {
            return client.ocr(image, prompt);
        }
    }

    /**
     * Inclusive zero-based page range carrying its own count; count may not be negative.
     */
    private record PageRange(int start, int end, int count) {
        private PageRange {
            if (count < 0) {
                throw new IllegalArgumentException("count must be non-negative");
            }
        }

        private static PageRange of(int start, int end) {
            return new PageRange(start, end, (end - start) + 1);
        }

        /**
         * End of -1 makes loops from start to end run zero times.
         */
        private static PageRange empty() {
            return new PageRange(0, -1, 0);
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Opened image plus its resolved range, returned by inspectImage; ocrImage closes the source.
     */
    private record ImageSession(ImageSource source, PageRange range) {}

    /**
     * Unit of work on the image queue: a decoded page with its timings, or a poison job telling a
     * worker to stop.
     */
    private static final class PageJob {
        private final @Nullable BufferedImage image;
        private final @Nullable ImageInfo2 imageInfo;
        private final int pageIndex;
        private final long queueWaitNanos;
        private final long renderNanos;
        private final boolean poisonPill;

        private PageJob(
                BufferedImage image,
                ImageInfo2 imageInfo,
                int pageIndex,
                long queueWaitNanos,
                long renderNanos) {
            this.image = image;
            this.imageInfo = imageInfo;
            this.pageIndex = pageIndex;
            this.queueWaitNanos = queueWaitNanos;
            this.renderNanos = renderNanos;
            this.poisonPill = false;
        }

        /**
         * Poison constructor; its null image and info make the getters throw if a poison job were
         * ever processed as a page.
         */
        private PageJob() {
            this.image = null;
            this.imageInfo = null;
            this.pageIndex = -1;
            this.queueWaitNanos = 0L;
            this.renderNanos = 0L;
            this.poisonPill = true;
        }

        private BufferedImage getImage() {
            return Objects.requireNonNull(image, "image");
        }

        private ImageInfo2 getImageInfoOrThrow() {
            return Objects.requireNonNull(imageInfo, "imageInfo");
        }

        private int getPageIndex() {
            return pageIndex;
        }

        private long getQueueWaitNanos() {
            return queueWaitNanos;
        }

        private long getRenderNanos() {
            return renderNanos;
        }

        private boolean isPoison() {
            return poisonPill;
        }

        private static PageJob poison() {
            return new PageJob();
        }
    }
}
