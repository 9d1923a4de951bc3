package ai.melteria.pdfium4j;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.StructuredTaskScope;
import java.util.concurrent.StructuredTaskScope.Joiner;
import java.util.concurrent.StructuredTaskScope.Subtask;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * High-level entry point for rendering PDF pages to {@link BufferedImage} instances.
 *
 * <p>Each renderer instance carries a {@link PdfiumRenderConfig} and optional
 * {@link ThreadFactory} used for parallel rendering. Use
 * {@link #render(Path, PdfiumPageRange)} for a file on disk, or pass a byte array or
 * {@link InputStream} through the overloads that accept a <em>source label</em> for
 * errors and diagnostics. To write image files instead of returning images,
 * use {@link #renderToDirectory(Path, PdfiumPageRange, Path)} or the byte-array variant.
 *
 * <p>Page indices are 0-based.
 *
 * <p>{@link #pageCount(Path)} and the byte/stream variants open the document and return
 * the page count without rendering. Use
 * {@link #renderPage(Path, int)} when you need a single page as an image.
 *
 * <p>The renderer does not store a shared document handle; each render opens (or creates) a
 * short-lived document from the supplied source.
 */
public final class PdfiumRenderer {

    /**
     * Passed in the flags argument of renderPageBitmap to ask for annotations to be drawn.
     */
    private static final int FPDF_ANNOT = 0x01;
    /**
     * Passed in the same flags argument when the configured image type is grayscale.
     */
    private static final int FPDF_GRAYSCALE = 0x08;
    private static final int PAGE_INDEX_WIDTH = 4;

    private final PdfiumRenderConfig config;
    private final ThreadFactory threadFactory;

    /**
     * Creates a renderer that uses virtual threads for parallel tasks.
     *
     * @param config rendering options (DPI, format, parallelism, annotations)
     */
    public PdfiumRenderer(PdfiumRenderConfig config) {
        // Virtual threads are cheap, so forking one task per page stays affordable even for long
        // ranges.
        this(config, Thread.ofVirtual().factory());
    }

    /**
     * Creates a renderer with a custom {@link ThreadFactory} for parallel rendering.
     *
     * @param config rendering options
     * @param threadFactory factory used to create worker threads when
     *     {@link PdfiumRenderConfig#maxParallelism()} is greater than {@code 1}
     */
    public PdfiumRenderer(PdfiumRenderConfig config, ThreadFactory threadFactory) {
        this.config = Objects.requireNonNull(config, "config");
        this.threadFactory = Objects.requireNonNull(threadFactory, "threadFactory");
    }

    /**
     * Renders pages from a PDF on disk.
     *
     * @param path path to the PDF file
     * @param range pages to include
     * @return one {@link BufferedImage} per rendered page, in page order
     * @throws PdfiumException if the file cannot be opened or a page fails to render
     */
    public List<BufferedImage> render(Path path, PdfiumPageRange range) {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(range, "range");
        try (PdfiumSource source = PdfiumSource.fromPath(path)) {
            return renderSource(source, range);
        }
    }

    /**
     * Renders pages from an in-memory PDF byte array.
     *
     * @param bytes complete PDF file contents
     * @param label human-readable name used in exceptions (for example {@code "invoice.pdf"})
     * @param range pages to include
     */
    public List<BufferedImage> render(byte[] bytes, String label, PdfiumPageRange range) {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(range, "range");
        try (PdfiumSource source = PdfiumSource.fromBytes(bytes, label)) {
            return renderSource(source, range);
        }
    }

    /**
     * Renders pages from an input stream, copying it to a temporary file first.
     *
     * @param inputStream source PDF stream (closed after it has been copied)
     * @param label human-readable name used in exceptions
     * @param range pages to include
     */
    public List<BufferedImage> render(InputStream inputStream, String label, PdfiumPageRange range)
            throws IOException {
        Objects.requireNonNull(inputStream, "inputStream");
        Objects.requireNonNull(range, "range");
        try (PdfiumSource source = PdfiumSource.fromInputStream(inputStream, label)) {
            return renderSource(source, range);
        }
    }

    /**
     * Renders a range of pages to image files in {@code outputDir} instead of returning
     * {@link BufferedImage} objects.
     *
     * <p>File names use {@code page-0000.{ext}} style naming with zero-padded indices.
     *
     * @param path path to the PDF file
     * @param range pages to include
     * @param outputDir directory for output files (created if missing)
     * @return paths of written image files, in page order
     */
    public List<Path> renderToDirectory(Path path, PdfiumPageRange range, Path outputDir)
            throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(outputDir, "outputDir");
        // The directory is created before the source is opened, so it exists even when the
        // document then fails to load.
        Files.createDirectories(outputDir);
        try (PdfiumSource source = PdfiumSource.fromPath(path)) {
            return renderSourceToDirectory(source, range, outputDir);
        }
    }

    /** @see #renderToDirectory(Path, PdfiumPageRange, Path) */
    public List<Path> renderToDirectory(byte[] bytes, String label, PdfiumPageRange range, Path outputDir)
            throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(outputDir, "outputDir");
        Files.createDirectories(outputDir);
        try (PdfiumSource source = PdfiumSource.fromBytes(bytes, label)) {
            return renderSourceToDirectory(source, range, outputDir);
        }
    }

    /**
     * Returns the number of pages in the document, by opening the file at {@code path}.
     *
     * @param path path to the PDF file
     * @return total page count
     */
    public int pageCount(Path path) {
        Objects.requireNonNull(path, "path");
        try (PdfiumSource source = PdfiumSource.fromPath(path)) {
            return pageCount(source);
        }
    }

    /** @see #pageCount(Path) */
    public int pageCount(byte[] bytes, String label) {
        Objects.requireNonNull(bytes, "bytes");
        try (PdfiumSource source = PdfiumSource.fromBytes(bytes, label)) {
            return pageCount(source);
        }
    }

    /** @see #pageCount(Path) */
    public int pageCount(InputStream inputStream, String label) throws IOException {
        Objects.requireNonNull(inputStream, "inputStream");
        try (PdfiumSource source = PdfiumSource.fromInputStream(inputStream, label)) {
            return pageCount(source);
        }
    }

    /**
     * Renders a single page to an image.
     *
     * @param path path to the PDF file
     * @param pageIndex 0-based page index
     * @return rendered page
     * @throws IllegalArgumentException if {@code pageIndex} is out of range
     */
    public BufferedImage renderPage(Path path, int pageIndex) {
        Objects.requireNonNull(path, "path");
        try (PdfiumSource source = PdfiumSource.fromPath(path)) {
            return renderSinglePage(source, pageIndex);
        }
    }

    /** @see #renderPage(Path, int) */
    public BufferedImage renderPage(byte[] bytes, String label, int pageIndex) {
        Objects.requireNonNull(bytes, "bytes");
        try (PdfiumSource source = PdfiumSource.fromBytes(bytes, label)) {
            return renderSinglePage(source, pageIndex);
        }
    }

    /** @see #renderPage(Path, int) */
    public BufferedImage renderPage(InputStream inputStream, String label, int pageIndex)
            throws IOException {
        Objects.requireNonNull(inputStream, "inputStream");
        try (PdfiumSource source = PdfiumSource.fromInputStream(inputStream, label)) {
            return renderSinglePage(source, pageIndex);
        }
    }

    private List<BufferedImage> renderSource(PdfiumSource source, PdfiumPageRange range) {
        // Every page count or render below opens a fresh document, so this count and the render
        // each open the source separately.
        PdfiumNative.ensureInitialized();
        int pageCount = pageCount(source);
        if (pageCount == 0) {
            return List.of();
        }

        int start = range.startIndex();
        int end = range.resolveEndIndex(pageCount);
        // An empty range, such as a start past the resolved end, returns an empty list without
        // opening the document again.
        if (end - start + 1 <= 0) {
            return List.of();
        }

        // A single page never goes parallel; the scope and per-task document open would only add
        // cost.
        if (config.maxParallelism() <= 1 || end - start + 1 == 1) {
            return renderSequential(source, start, end, pageCount);
        }
        return renderParallel(source, start, end, pageCount);
    }

    private List<Path> renderSourceToDirectory(PdfiumSource source, PdfiumPageRange range, Path outputDir)
            throws IOException {
        PdfiumNative.ensureInitialized();
        int pageCount = pageCount(source);
        if (pageCount == 0) {
            return List.of();
        }

        int start = range.startIndex();
        int end = range.resolveEndIndex(pageCount);
        int requestedCount = end - start + 1;
        if (requestedCount <= 0) {
            return List.of();
        }

        if (config.maxParallelism() <= 1 || requestedCount == 1) {
            return renderFilesSequential(source, start, end, pageCount, outputDir);
        }
        return renderFilesParallel(source, start, end, pageCount, outputDir);
    }

    private int pageCount(PdfiumSource source) {
        try (PdfiumDocument document = PdfiumDocument.open(source)) {
            return document.pageCount();
        }
    }

    private BufferedImage renderSinglePage(PdfiumSource source, int pageIndex) {
        // Checked before opening, so a negative index never touches the document.
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must be non-negative");
        }
        try (PdfiumDocument document = PdfiumDocument.open(source)) {
            int pageCount = document.pageCount();
            if (pageIndex >= pageCount) {
                throw new IllegalArgumentException(
                        "pageIndex out of range: " + pageIndex + " >= " + pageCount);
            }
            return renderPage(document, pageIndex, pageCount);
        }
    }

    private List<BufferedImage> renderSequential(PdfiumSource source, int start, int end, int pageCount) {
        // One document serves every page here, unlike the parallel path.
        List<BufferedImage> images = new ArrayList<>(end - start + 1);
        try (PdfiumDocument document = PdfiumDocument.open(source)) {
            for (int pageIndex = start; pageIndex <= end; pageIndex++) {
                images.add(renderPage(document, pageIndex, pageCount));
            }
        }
        return images;
    }

    private List<BufferedImage> renderParallel(PdfiumSource source, int start, int end, int pageCount) {
        int requestedCount = end - start + 1;
        // Results are stored by position, so the output keeps page order whatever order the tasks
        // finish in.
        Subtask<BufferedImage>[] tasks = new Subtask[requestedCount];
        // Every page is forked at once; the semaphore caps how many render at the same time at
        // maxParallelism.
        Semaphore permits = new Semaphore(config.maxParallelism());
        try (var scope = StructuredTaskScope.open(Joiner.<Object>awaitAllSuccessfulOrThrow(),
                cf -> cf.withName("pdfium-render").withThreadFactory(threadFactory))) {
            for (int i = 0; i < requestedCount; i++) {
                int pageIndex = start + i;
                tasks[i] = scope.fork(() -> {
                    permits.acquire();
                    try {
                        // Each task opens and closes its own document, so no native handle is
                        // shared between threads.
                        return renderPageWithNewDocument(source, pageIndex, pageCount);
                    } finally {
                        permits.release();
                    }
                });
            }
            // join throws a FailedException carrying the first subtask failure; the catch below
            // unwraps it.
            scope.join();
        } catch (InterruptedException e) {
            // Restore the interrupt flag before turning the interruption into a PdfiumException.
            Thread.currentThread().interrupt();
            throw new PdfiumException("Interrupted while rendering PDF", -1L, e);
        } catch (Exception e) {
            Throwable cause = unwrapFailure(e);
            if (cause instanceof PdfiumException pdfiumException) {
                throw pdfiumException;
            }
            if (cause instanceof InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                throw new PdfiumException("Interrupted while rendering PDF", -1L, interruptedException);
            }
            throw new PdfiumException("Failed to render PDF", -1L, cause);
        }

        List<BufferedImage> images = new ArrayList<>(requestedCount);
        for (Subtask<BufferedImage> task : tasks) {
            // Safe to read here because join returned, so every subtask completed
            // successfully.
            images.add(task.get());
        }
        return images;
    }

    private List<Path> renderFilesSequential(
            PdfiumSource source, int start, int end, int pageCount, Path outputDir) throws IOException {
        List<Path> outputs = new ArrayList<>(end - start + 1);
        try (PdfiumDocument document = PdfiumDocument.open(source)) {
            for (int pageIndex = start; pageIndex <= end; pageIndex++) {
                BufferedImage image = renderPage(document, pageIndex, pageCount);
                Path outputPath = pageImagePath(outputDir, pageIndex);
                writeImage(outputPath, image);
                image.flush();
                outputs.add(outputPath);
            }
        }
        return outputs;
    }

    private List<Path> renderFilesParallel(
            PdfiumSource source, int start, int end, int pageCount, Path outputDir) throws IOException {
        int requestedCount = end - start + 1;
        Subtask<Path>[] tasks = new Subtask[requestedCount];
        Semaphore permits = new Semaphore(config.maxParallelism());
        try (var scope = StructuredTaskScope.open(Joiner.<Object>awaitAllSuccessfulOrThrow(),
                cf -> cf.withName("pdfium-render").withThreadFactory(threadFactory))) {
            for (int i = 0; i < requestedCount; i++) {
                int pageIndex = start + i;
                tasks[i] = scope.fork(() -> {
                    permits.acquire();
                    try {
                        BufferedImage image = renderPageWithNewDocument(source, pageIndex, pageCount);
                        Path outputPath = pageImagePath(outputDir, pageIndex);
                        writeImage(outputPath, image);
                        image.flush();
                        return outputPath;
                    } finally {
                        permits.release();
                    }
                });
            }
            scope.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PdfiumException("Interrupted while rendering PDF", -1L, e);
        } catch (Exception e) {
            Throwable cause = unwrapFailure(e);
            if (cause instanceof PdfiumException pdfiumException) {
                throw pdfiumException;
            }
            // Unlike the in-memory variant, an I/O failure while writing a page file is rethrown
            // as is, matching the method's throws clause.
            if (cause instanceof IOException ioException) {
                throw ioException;
            }
            if (cause instanceof InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                throw new PdfiumException("Interrupted while rendering PDF", -1L, interruptedException);
            }
            throw new PdfiumException("Failed to render PDF", -1L, cause);
        }

        List<Path> outputs = new ArrayList<>(requestedCount);
        for (Subtask<Path> task : tasks) {
            outputs.add(task.get());
        }
        return outputs;
    }

    private BufferedImage renderPageWithNewDocument(PdfiumSource source, int pageIndex, int pageCount) {
        try (PdfiumDocument document = PdfiumDocument.open(source)) {
            return renderPage(document, pageIndex, pageCount);
        }
    }

    private BufferedImage renderPage(PdfiumDocument document, int pageIndex, int pageCount) {
        MemorySegment page = document.loadPage(pageIndex);
        if (page == MemorySegment.NULL) {
            // Read at once after the failed call, before another native call can replace the error
            // code.
            long error = PdfiumNative.getLastError();
            throw PdfiumException.fromLastError(
                    "FPDF_LoadPage(" + document.label() + ", page=" + pageIndex + ")", error);
        }
        try {
            float widthPt = PdfiumNative.getPageWidthF(page);
            float heightPt = PdfiumNative.getPageHeightF(page);
            // PDF sizes are in points of 1/72 inch. A 612 x 792 pt page at 150 dpi gives scale
            // 2.0833 and 1275 x 1650 px.
            double scale = config.dpi() / 72.0d;
            // Rounded, and clamped to at least 1 so a zero or tiny page still yields a valid
            // bitmap.
            int widthPx = Math.max(1, (int) Math.round(widthPt * scale));
            int heightPx = Math.max(1, (int) Math.round(heightPt * scale));

            int alpha = config.imageType().usesAlpha() ? 1 : 0;
            MemorySegment bitmap = PdfiumNative.bitmapCreate(widthPx, heightPx, alpha);
            if (bitmap == MemorySegment.NULL) {
                throw new PdfiumException("FPDFBitmap_Create failed", -1L);
            }
            try {
                // Prefill opaque white so areas the page does not paint come out white rather than
                // as whatever the new bitmap held.
                PdfiumNative.bitmapFillRect(bitmap, 0, 0, widthPx, heightPx, 0xffffffff);
                int flags = 0;
                if (config.renderAnnotations()) {
                    flags |= FPDF_ANNOT;
                }
                if (config.imageType().isGrayscale()) {
                    flags |= FPDF_GRAYSCALE;
                }
                PdfiumNative.renderPageBitmap(bitmap, page, 0, 0, widthPx, heightPx, 0, flags);
                return toBufferedImage(bitmap, widthPx, heightPx, config.imageType());
            } finally {
                // The bitmap is destroyed even when conversion throws, and before the page is
                // closed by the outer finally.
                PdfiumNative.bitmapDestroy(bitmap);
            }
        } finally {
            PdfiumNative.closePage(page);
        }
    }

    private BufferedImage toBufferedImage(
            MemorySegment bitmap, int width, int height, PdfiumImageType imageType) {
        int stride = PdfiumNative.bitmapGetStride(bitmap);
        MemorySegment bufferPtr = PdfiumNative.bitmapGetBuffer(bitmap);
        if (bufferPtr == MemorySegment.NULL) {
            throw new PdfiumException("FPDFBitmap_GetBuffer returned null", -1L);
        }
        // The buffer pointer comes back with no usable size; reinterpret gives it stride * height
        // bytes. The long cast keeps the product from overflowing int, for example 40000 * 60000.
        MemorySegment buffer = bufferPtr.reinterpret((long) stride * height);
        ByteBuffer bytes = buffer.asByteBuffer();
        BufferedImage image = new BufferedImage(width, height, imageType.bufferedImageType());

        if (imageType.isGrayscale()) {
            byte[] dst = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                // Rows are addressed by stride, which can exceed width * 4, so padding bytes at
                // the end of each row are skipped.
                int rowStart = y * stride;
                int outRow = y * width;
                for (int x = 0; x < width; x++) {
                    // Pixels are 4 bytes each in B, G, R, A order.
                    int idx = rowStart + x * 4;
                    int b = bytes.get(idx) & 0xFF;
                    int g = bytes.get(idx + 1) & 0xFF;
                    int r = bytes.get(idx + 2) & 0xFF;
                    // Weighted luminance with integer math: pure red gives 255 * 30 / 100 = 76,
                    // white gives 255.
                    int gray = (r * 30 + g * 59 + b * 11) / 100;
                    dst[outRow + x] = (byte) gray;
                }
            }
            return image;
        }

        int[] dst = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        boolean useAlpha = imageType.usesAlpha();
        for (int y = 0; y < height; y++) {
            int rowStart = y * stride;
            int outRow = y * width;
            for (int x = 0; x < width; x++) {
                int idx = rowStart + x * 4;
                int b = bytes.get(idx) & 0xFF;
                int g = bytes.get(idx + 1) & 0xFF;
                int r = bytes.get(idx + 2) & 0xFF;
                // Without alpha the fourth byte is ignored and every pixel is written fully
                // opaque.
                int a = useAlpha ? bytes.get(idx + 3) & 0xFF : 0xFF;
                // Packs into the int ARGB layout of the image's data buffer.
                dst[outRow + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return image;
    }

    private void writeImage(Path outputPath, BufferedImage image) throws IOException {
        String format = normalizeFormat(config.imageFormat());
        // ImageIO returns false rather than throwing when no writer accepts this format and image.
        boolean written = ImageIO.write(image, format, outputPath.toFile());
        if (!written) {
            throw new IOException("Unsupported image format: " + format);
        }
    }

    private static String normalizeFormat(String format) {
        // Accepts forms like " .PNG" and yields "png", used both as the ImageIO format name and as
        // the file extension.
        String normalized = format.trim();
        if (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        return normalized.toLowerCase(java.util.Locale.US);
    }

    private static Throwable unwrapFailure(Throwable failure) {
        // Subtask failures arrive wrapped in FailedException; anything else is returned
        // unchanged.
        if (failure instanceof StructuredTaskScope.FailedException execution && execution.getCause() != null) {
            return execution.getCause();
        }
        return failure;
    }

    private Path pageImagePath(Path outputDir, int pageIndex) {
        String format = normalizeFormat(config.imageFormat());
        // Named by absolute page index, not position in the range: page 7 becomes page-0007.png.
        // Indices above 9999 just get more digits.
        String fileName = String.format(java.util.Locale.US, "page-%04d.%s", pageIndex, format);
        return outputDir.resolve(fileName);
    }

    /**
     * Owns one native document handle and, for in-memory sources, the native memory it was loaded
     * from.
     */
    private static final class PdfiumDocument implements AutoCloseable {
        private final MemorySegment handle;
        private final Arena arena;
        private final String label;

        private PdfiumDocument(MemorySegment handle, Arena arena, String label) {
            this.handle = handle;
            this.arena = arena;
            this.label = label;
        }

        static PdfiumDocument open(PdfiumSource source) {
            PdfiumNative.ensureInitialized();
            return switch (source.kind()) {
                case PATH -> openPath(source);
                case BYTES -> openBytes(source);
            };
        }

        private static PdfiumDocument openPath(PdfiumSource source) {
            // The native path string is only needed during the load call, so its arena closes
            // right after.
            try (Arena arena = Arena.ofConfined()) {
                MemorySegment path = arena.allocateFrom(source.path().toString());
                MemorySegment password = MemorySegment.NULL;
                MemorySegment doc = PdfiumNative.loadDocument(path, password);
                if (doc == MemorySegment.NULL) {
                    long error = PdfiumNative.getLastError();
                    throw PdfiumException.fromLastError(
                            "FPDF_LoadDocument(" + source.label() + ")", error);
                }
                // Documents opened from a path keep no arena; close() then only closes the native
                // handle.
                return new PdfiumDocument(doc, null, source.label());
            }
        }

        private static PdfiumDocument openBytes(PdfiumSource source) {
            // A confined arena can only be closed by the thread that created it, so each document
            // must be closed on the thread that opened it.
            Arena arena = Arena.ofConfined();
            byte[] bytes = source.bytes();
            // The PDF bytes are copied into native memory on every open, including once per page
            // in parallel rendering.
            MemorySegment data = arena.allocateFrom(ValueLayout.JAVA_BYTE, bytes);
            MemorySegment password = MemorySegment.NULL;
            MemorySegment doc = PdfiumNative.loadMemDocument64(data, bytes.length, password);
            if (doc == MemorySegment.NULL) {
                long error = PdfiumNative.getLastError();
                // On failure the arena is closed here, since no document will exist to close it.
                arena.close();
                throw PdfiumException.fromLastError(
                        "FPDF_LoadMemDocument64(" + source.label() + ")", error);
            }
            // The arena stays open for the document's life because the loaded document reads from
            // this memory.
            return new PdfiumDocument(doc, arena, source.label());
        }

        int pageCount() {
            return PdfiumNative.getPageCount(handle);
        }

        MemorySegment loadPage(int pageIndex) {
            return PdfiumNative.loadPage(handle, pageIndex);
        }

        String label() {
            return label;
        }

        @Override
        public void close() {
            // The native document is closed before its backing memory is released.
            PdfiumNative.closeDocument(handle);
            if (arena != null) {
                arena.close();
            }
        }
    }
}
