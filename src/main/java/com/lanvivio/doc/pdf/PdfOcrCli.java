/*
 * Parses command-line options with picocli, picks a render engine, and runs one PDF through
 * PdfPageProcessor. Each rendered page is saved as a PNG and then handed to an injected
 * PageProcessor, to the OCR client, or to a no-op that returns an empty result. A per-page
 * callback writes debug and layout files as pages finish, and a completion callback captures every
 * page result. After the run the CLI prints per-page and aggregate timings, writes a combined
 * ocr.txt, and reports peak memory sampled on a virtual thread. Exit codes are 0 for success or
 * help, 2 for usage errors and 1 for I/O, engine-selection or pipeline failures.
 */
package com.lanvivio.doc.pdf;

import ai.melteria.dots4j.DotsClient;
import ai.melteria.dots4j.DotsPrompts;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.doc.ocr.OcrBlock;
import com.lanvivio.doc.ocr.OcrCells;
import com.lanvivio.doc.ocr.OcrParser;
import com.lanvivio.doc.ocr.OcrResult;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * CLI entry point that renders each PDF page and sends it to lanvivio.ocr for OCR.
 */
public final class PdfOcrCli {
    private static final String DEFAULT_INPUT_PATH = "/home/user/Downloads/sample.pdf";
    private static final String DEFAULT_BASE_URL = "http://203.0.113.10:8000/v1";
    /**
     * Name handed to DotsPrompts.forMode to get the prompt text; if the lookup throws
     * IllegalArgumentException, the run exits with code 2.
     */
    private static final String PROMPT_MODE = "prompt_layout_all_en";
    /**
     * Serves both as the default value of --ocr-mode and as the case label that OcrMode.parse maps
     * to OCR.
     */
    private static final String OCR_MODE_NAME = "ocr";
    private static final String DEFAULT_OUTPUT_DIR = "ocr-output";
    private static final String OCR_TEXT_FILE_NAME = "ocr.txt";
    private static final String DEBUG_SUFFIX = ".debug.txt";
    private static final String LAYOUT_SUFFIX = ".layout.json";
    private static final String PNG_SUFFIX = ".png";
    private static final String PNG_FORMAT = "png";
    private static final int RENDER_PERMITS = 4;
    /**
     * One shared result returned for every page in NOOP mode: raw JSON of an empty array and a
     * layout with no cells, so joinBlocks yields "" for it.
     */
    private static final OcrResult EMPTY_OCR_RESULT = new OcrResult("[]", new OcrCells(List.of()));

    private PdfOcrCli() {
    }

    /**
     * CLI entry point.
     *
     * @param args CLI arguments: optional input path, base URL, engine, output dir, OCR mode.
     */
    public static void main(String[] args) {
        // System.exit is called only for nonzero codes, so a successful run simply returns from
        // main.
        int exitCode = run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Production path: a null processor sends pages to the OCR client or the no-op, and the engine
     * comes from PdfEngineProbe.probe.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        return runWithProcessor(args, out, err, null);
    }

    /**
     * Lets a caller replace the per-page work while keeping the real engine probe.
     */
    static int runWithProcessor(String[] args, PrintStream out, PrintStream err,
                                @Nullable PageProcessor<OcrResult> processor) {
        return runWithResolver(args, out, err, processor, PdfEngineProbe::probe);
    }

    static int runWithResolver(String[] args, PrintStream out, PrintStream err,
                               @Nullable PageProcessor<OcrResult> processor,
                               RenderEngineResolver resolver) {
        // Checked before parsing, so a null resolver fails with NullPointerException even when
        // only --help was requested.
        Objects.requireNonNull(resolver, "renderEngineSelectionResolver");
        CliOptions options = new CliOptions();
        CommandLine commandLine = new CommandLine(options);
        // Both streams are wrapped as UTF-8 auto-flushing writers, so picocli's help and error
        // text goes to the supplied streams rather than to System.out and System.err.
        commandLine.setOut(new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)), true));
        commandLine.setErr(new PrintWriter(new BufferedWriter(new OutputStreamWriter(err, StandardCharsets.UTF_8)), true));

        CommandLine.ParseResult parseResult;
        try {
            // Only parses into the CliOptions fields; picocli does not execute anything here.
            parseResult = commandLine.parseArgs(args);
        } catch (CommandLine.ParameterException ex) {
            // A parameter error prints the message and the usage text to err and yields exit code
            // 2 without touching the file system.
            err.println(ex.getMessage());
            commandLine.usage(err);
            return 2;
        }
        // With the standard help options mixed in, --help or --version is printed here and the run
        // ends with 0 before any output directory is created.
        if (CommandLine.printHelpIfRequested(parseResult)) {
            return 0;
        }

        return runPipeline(options, out, err, processor, resolver);
    }

    private static int runPipeline(CliOptions options, PrintStream out, PrintStream err,
                                  @Nullable PageProcessor<OcrResult> processor,
                                  RenderEngineResolver resolver) {
        Objects.requireNonNull(resolver, "renderEngineSelectionResolver");
        Path inputPath = options.resolveInputPath();
        Path outputDir = options.getOutputDir();
        try {
            // The output directory is created before engine selection, so it exists even when a
            // later step fails; an existing directory is not an error.
            Files.createDirectories(outputDir);
        } catch (IOException ex) {
            err.println("Failed to create output directory: " + outputDir);
            return 1;
        }

        Result2<PdfEngineProbe.ProbeResult> selectionResult;
        try {
            // A blank or absent --engine reaches the resolver as Optional.empty. An
            // IllegalArgumentException while converting the name counts as a usage error (2),
            // whereas a failed Result2 from the resolver counts as a runtime error (1).
            selectionResult = options.selectEngine(resolver);
        } catch (IllegalArgumentException ex) {
            err.println(ex.getMessage());
            return 2;
        }
        if (!selectionResult.isSuccess()) {
            err.println(selectionResult.getError().getMessage());
            return 1;
        }
        PdfRenderEngine engine = selectionResult.getValue().engine();
        OcrMode ocrMode;
        try {
            ocrMode = options.getOcrMode();
        } catch (IllegalArgumentException ex) {
            err.println(ex.getMessage());
            return 2;
        }

        // Stays empty in NOOP mode; the prompt is only read on the OCR-client path.
        String promptText = "";
        if (ocrMode == OcrMode.OCR) {
            try {
                promptText = DotsPrompts.forMode(PROMPT_MODE);
            } catch (IllegalArgumentException ex) {
                err.println("Unknown prompt mode: " + PROMPT_MODE);
                return 2;
            }
        }
        // A client is built only when no processor is injected and the mode is OCR. In every other
        // case it is null, and createPageProcessor returns before it would use the client.
        PageProcessor<OcrResult> pageProcessor = createPageProcessor(
                outputDir,
                promptText,
                ocrMode,
                processor == null && ocrMode == OcrMode.OCR
                        ? DotsClient.builder().baseUrl(options.getBaseUrl()).build()
                        : null,
                processor);
        // For example, PDFIUM yields a config limited to one concurrent render, while other
        // engines keep the builder's default.
        PdfPageProcessor<OcrResult> pipeline = new PdfPageProcessor<>(buildPipelineConfig(engine));

        long wallStartNanos = System.nanoTime();
        // Samples JVM memory every 10 ms; the thread exists from here but does not sample until
        // start.
        MemorySampler memorySampler = new MemorySampler(10L);
        memorySampler.start();
        // Holds the completion callback's result so it can be read after runFileWithPageCallback
        // returns; it stays null if that callback never runs.
        AtomicReference<OcrRunResult> result = new AtomicReference<>();
        // The page callback writes per-page debug and layout files as each result arrives; the
        // completion callback stores the source and the full page list.
        ServiceError status = pipeline.runFileWithPageCallback(
                inputPath,
                pageProcessor,
                (source, pageResult) -> writeDebugOutput(outputDir, pageResult, err),
                (source, pages) -> result.set(new OcrRunResult(source, pages)));
        // Wall time is taken before the sampler is stopped, so joining the sampler thread is not
        // counted in the throughput.
        long wallTimeNanos = elapsedSince(wallStartNanos);
        PeakMemory peakMemory = memorySampler.finish();

        OcrRunResult run = result.get();
        List<PageRenderResult<OcrResult>> pages = run != null ? run.getPages() : List.of();
        if (run != null) {
            printPageSummaries(out, run.getSource(), pages);
            // A failure to write ocr.txt replaces the pipeline's status, turning even a successful
            // run into exit code 1.
            if (!writeOrderedOcrText(outputDir, pages, err)) {
                status = ServiceError.internal("Failed to write ordered OCR output");
            }
        } else {
            // With no captured run, the summaries below still print, using an empty page list and
            // zeros.
            out.println("No page results available.");
        }
        printTimingSummary(out, pages, wallTimeNanos);
        printPeakMemory(out, peakMemory);

        if (status.isError()) {
            // Falls back to the error code's name when the error carries no message.
            err.println("Pipeline failed: " + (status.getMessage() != null ? status.getMessage() : status.getCode().name()));
            return 1;
        }
        return 0;
    }

    /**
     * Fails with NullPointerException on a null engine; PDFIUM is the only engine whose render
     * parallelism is forced to 1.
     */
    static PdfPageProcessor.RenderConfig buildPipelineConfig(PdfRenderEngine engine) {
        Objects.requireNonNull(engine, "renderEngine");
        PdfPageProcessor.RenderConfig.RenderConfigBuilder builder = PdfPageProcessor.RenderConfig.builder()
                .setEngine(engine);
        if (engine == PdfRenderEngine.PDFIUM) {
            builder.setMaxRenderParallelism(1);
        }
        return builder.build();
    }

    /**
     * The returned lambda always writes the page PNG first, in every mode and even with an
     * injected processor. The OCR client reads that file from imagePath, and the PNG stays in the
     * output directory as an artifact.
     */
    private static PageProcessor<OcrResult> createPageProcessor(Path outputDir, String promptText,
                                                                OcrMode ocrMode,
                                                                @Nullable DotsClient ocrClient,
                                                                @Nullable PageProcessor<OcrResult> processor) {
        Objects.requireNonNull(outputDir, "outputDir");
        Objects.requireNonNull(promptText, "prompt");
        Objects.requireNonNull(ocrMode, "ocrMode");
        return page -> {
            // For example, page index 3 maps to page-0003.png inside outputDir.
            Path imagePath = pageImagePath(outputDir, page.getPageIndex());
            try {
                writePageImage(imagePath, page.getImage());
            } catch (IOException ex) {
                // If the image cannot be written, the page fails and neither the processor nor the
                // OCR client is called.
                return Result2.failure(ServiceError.internal(
                        "Failed to write page image for " + page.source().getLabel(),
                        ex));
            }

            if (processor != null) {
                // An injected processor takes precedence over the OCR mode.
                return processor.process(page);
            }
            if (ocrMode == OcrMode.NOOP) {
                return Result2.success(EMPTY_OCR_RESULT);
            }
            // Cannot be null here, because runPipeline builds a client whenever there is no
            // processor and the mode is OCR.
            DotsClient client = Objects.requireNonNull(ocrClient, "ocrClient");
            String rawText;
            try {
                // An IOException from the request becomes a failed page result naming the source
                // label and the page index, so the other pages keep going.
                rawText = client.ocr(imagePath, promptText);
            } catch (IOException ex) {
                return Result2.failure(ServiceError.internal(
                        "OCR request failed for " + page.source().getLabel() + " page " + page.getPageIndex(),
                        ex));
            }
            try {
                // Any exception from parsing, including runtime ones, becomes a page failure, and
                // the raw response text is not kept in that result.
                OcrCells parsed = OcrParser.parseCells(rawText);
                return Result2.success(new OcrResult(rawText, parsed));
            } catch (Exception ex) {
                return Result2.failure(ServiceError.internal(
                        "Failed to parse OCR response for " + page.source().getLabel() + " page " + page.getPageIndex(),
                        ex));
            }
        };
    }

    private static void writePageImage(Path imagePath, BufferedImage image) throws IOException {
        // ImageIO.write returns false when no writer handles the format; turning that into
        // IOException lets the caller treat it like any other write failure.
        if (!ImageIO.write(image, PNG_FORMAT, imagePath.toFile())) {
            throw new IOException("Unsupported image format: " + PNG_FORMAT);
        }
    }

    /**
     * Writes page-NNNN.debug.txt for every page, holding the raw JSON on success or the error text
     * on failure. Write errors are only reported to err and never change the run status.
     */
    private static void writeDebugOutput(Path outputDir, PageRenderResult<OcrResult> pageResult, PrintStream err) {
        Path debugPath = debugTextPath(outputDir, pageResult.pageIndex());
        String debugText = pageText(pageResult);
        try {
            Files.writeString(debugPath, debugText, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            err.println("Failed to write debug output for page " + pageResult.pageIndex() + ": " + ex.getMessage());
        }
        // The layout JSON file exists only for successful pages.
        if (pageResult.result().isSuccess()) {
            writeStructuredOutput(outputDir, pageResult, err);
        }
    }

    private static void writeStructuredOutput(Path outputDir, PageRenderResult<OcrResult> pageResult, PrintStream err) {
        Path layoutPath = layoutJsonPath(outputDir, pageResult.pageIndex());
        try {
            // Holds the same raw JSON as the debug file on success, under the .layout.json name.
            Files.writeString(layoutPath, pageResult.result().getValue().rawJson(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            err.println("Failed to write structured output for page " + pageResult.pageIndex() + ": " + ex.getMessage());
        }
    }

    /**
     * Overwrites ocr.txt and writes the pages in list order. Each page gets a "page N:" line, then
     * its joined block text (or its error text), then a blank line. For example, page 0 with
     * blocks "A" and "B" gives "page 0:", "A", "B", "". Returns false on any IOException, leaving
     * the file possibly partial.
     */
    private static boolean writeOrderedOcrText(
            Path outputDir,
            List<PageRenderResult<OcrResult>> pages,
            PrintStream err) {
        Path outputPath = outputDir.resolve(OCR_TEXT_FILE_NAME);
        try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
            for (PageRenderResult<OcrResult> pageResult : pages) {
                writer.write("page " + pageResult.pageIndex() + ":");
                writer.newLine();
                String text = pageResult.result().isSuccess()
                        ? joinBlocks(pageResult.result().getValue().layout())
                        : pageText(pageResult);
                writer.write(text);
                writer.newLine();
                writer.newLine();
            }
            return true;
        } catch (IOException ex) {
            err.println("Failed to write ordered OCR output: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Success returns the raw JSON. Failure gives "ERROR: " plus the message (or the code name)
     * and, on a new line, the cause's message when there is one. For example, a failure with
     * message "OCR request failed for x page 2" whose cause says "timeout" yields those two lines.
     */
    private static String pageText(PageRenderResult<OcrResult> pageResult) {
        if (pageResult.result().isSuccess()) {
            return pageResult.result().getValue().rawJson();
        }
        ServiceError status = pageResult.result().getError();
        String message = status.getMessage() != null ? status.getMessage() : status.getCode().name();
        StringBuilder builder = new StringBuilder();
        builder.append("ERROR: ").append(message);
        if (status.getCause() != null && status.getCause().getMessage() != null) {
            builder.append("\n").append(status.getCause().getMessage());
        }
        return builder.toString();
    }

    /**
     * Skips null blocks and blocks with null or blank text, and puts a platform line separator
     * only between kept texts. For example, texts "A", " ", null, "B" give "A" + separator + "B".
     * A null or empty layout gives "".
     */
    private static String joinBlocks(OcrCells cells) {
        if (cells == null || cells.getCells() == null || cells.getCells().isEmpty()) {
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

    private static Path pageImagePath(Path outputDir, int pageIndex) {
        return outputDir.resolve(pageFileStem(pageIndex) + PNG_SUFFIX);
    }

    private static Path debugTextPath(Path outputDir, int pageIndex) {
        return outputDir.resolve(pageFileStem(pageIndex) + DEBUG_SUFFIX);
    }

    private static Path layoutJsonPath(Path outputDir, int pageIndex) {
        return outputDir.resolve(pageFileStem(pageIndex) + LAYOUT_SUFFIX);
    }

    private static String pageFileStem(int pageIndex) {
        // Zero-padded to four digits, so index 12 becomes page-0012 and names sort numerically up
        // to 9999; larger indices simply get more digits. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "page-%04d", pageIndex);
    }

    private static void printPageSummaries(PrintStream out, PdfSource source,
                                           List<PageRenderResult<OcrResult>> pages) {
        out.println("Processed " + source.getLabel() + " with " + pages.size() + " pages");
        for (PageRenderResult<OcrResult> pageResult : pages) {
            long wait = pageResult.queueWaitNanos();
            long render = pageResult.renderNanos();
            long ocr = pageResult.operationNanos();
            // A page's total is queue wait plus render plus the processor's operation time. For
            // example, 2 ms + 30 ms + 400 ms gives "total 432.000 ms".
            long total = wait + render + ocr;
            String timings = "total " + formatMillis(total)
                    + "; wait " + formatMillis(wait)
                    + "; render " + formatMillis(render)
                    + "; ocr " + formatMillis(ocr);
            if (pageResult.result().isSuccess()) {
                OcrResult ocrResult = pageResult.result().getValue();
                // The character count is the length of the joined block text, so line separators
                // between blocks are included.
                int length = joinBlocks(ocrResult.layout()).length();
                out.println("page " + pageResult.pageIndex() + ": OCR ok (chars=" + length + ") (" + timings + ")");
            } else {
                ServiceError status = pageResult.result().getError();
                String message = status.getMessage() != null ? status.getMessage() : status.getCode().name();
                out.println("page " + pageResult.pageIndex() + ": ERROR " + message + " (" + timings + ")");
            }
        }
    }

    private static void printTimingSummary(PrintStream out,
                                           List<PageRenderResult<OcrResult>> pages,
                                           long wallTimeNanos) {
        long totalSum = 0L;
        long waitSum = 0L;
        long renderSum = 0L;
        long ocrSum = 0L;
        // totalMin starts at Long.MAX_VALUE and would print as that value with no pages, which is
        // why it is replaced by 0 at print time.
        long totalMin = Long.MAX_VALUE;
        long totalMax = 0L;
        int okCount = 0;
        int errorCount = 0;

        for (PageRenderResult<OcrResult> pageResult : pages) {
            if (pageResult.result().isSuccess()) {
                okCount++;
            } else {
                errorCount++;
            }
            long wait = pageResult.queueWaitNanos();
            long render = pageResult.renderNanos();
            long ocr = pageResult.operationNanos();
            long pageTotal = wait + render + ocr;
            waitSum += wait;
            renderSum += render;
            ocrSum += ocr;
            totalSum += pageTotal;
            totalMin = Math.min(totalMin, pageTotal);
            totalMax = Math.max(totalMax, pageTotal);
        }

        int pageCount = pages.size();
        // Averages use integer division in nanoseconds, and a page count of zero yields 0 instead
        // of dividing by zero.
        long totalAvg = pageCount > 0 ? totalSum / pageCount : 0;
        long waitAvg = pageCount > 0 ? waitSum / pageCount : 0;
        long renderAvg = pageCount > 0 ? renderSum / pageCount : 0;
        long ocrAvg = pageCount > 0 ? ocrSum / pageCount : 0;
        // Pages divided by wall seconds; for example, 10 pages in 2_500_000_000 ns prints "4.00
        // pages/s". A zero wall time gives 0.0.
        double pagesPerSecond = wallTimeNanos > 0 ? (pageCount * 1_000_000_000.0 / wallTimeNanos) : 0.0;

        out.println("Timing summary:");
        out.println("  pages: " + pageCount + " (ok: " + okCount + ", error: " + errorCount + ")");
        out.println("  wall time: " + formatMillis(wallTimeNanos));
        out.println("  sum page time: " + formatMillis(totalSum));
        out.println("  avg page time: " + formatMillis(totalAvg));
        out.println("  min page time: " + formatMillis(pageCount > 0 ? totalMin : 0));
        out.println("  max page time: " + formatMillis(totalMax));
        out.println("  sum queue wait: " + formatMillis(waitSum));
        out.println("  avg queue wait: " + formatMillis(waitAvg));
        out.println("  sum render time: " + formatMillis(renderSum));
        out.println("  avg render time: " + formatMillis(renderAvg));
        out.println("  sum ocr time: " + formatMillis(ocrSum));
        out.println("  avg ocr time: " + formatMillis(ocrAvg));
        out.println(String.format(Locale.US, "  throughput: %.2f pages/s", pagesPerSecond));
    }

    private static void printPeakMemory(PrintStream out, PeakMemory snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        out.println("Peak memory usage:");
        // The total peak is the highest single sample of heap plus non-heap, so it can be lower
        // than the heap peak added to the non-heap peak.
        out.println("  heap: " + formatMebibytes(snapshot.getHeapPeak()));
        out.println("  non-heap: " + formatMebibytes(snapshot.getNonHeapPeak()));
        out.println("  total: " + formatMebibytes(snapshot.getTotalPeak()));
    }

    private static String formatMillis(long nanos) {
        // For example, 1_234_567 ns prints as "1.235 ms".
        return String.format(Locale.US, "%.3f ms", nanos / 1_000_000.0);
    }

    private static String formatMebibytes(long bytes) {
        // For example, 3_145_728 bytes prints as "3.00 MiB".
        return String.format(Locale.US, "%.2f MiB", bytes / (1024.0 * 1024.0));
    }

    private static long elapsedSince(long startNanos) {
        long now = System.nanoTime();
        long elapsed = now - startNanos;
        // Clamped at zero, so the timing output never shows a negative duration and throughput
        // never goes below zero.
        return Math.max(0, elapsed);
    }

    @FunctionalInterface
    interface RenderEngineResolver {
        Result2<PdfEngineProbe.ProbeResult> resolve(Optional<PdfRenderEngine> override);
    }

    private enum OcrMode {
        OCR,
        NOOP;

        /**
         * Null or blank means OCR. Otherwise the value is trimmed and lower-cased, so " Noop "
         * gives NOOP and "OCR" gives OCR, while anything else, such as "no op", throws
         * IllegalArgumentException.
         */
        private static OcrMode parse(@Nullable String value) {
            if (value == null || value.isBlank()) {
                return OCR;
            }
            String normalized = value.trim().toLowerCase(Locale.US);
            return switch (normalized) {
                case OCR_MODE_NAME -> OCR;
                case "noop", "no-op", "no_op" -> NOOP;
                default -> throw new IllegalArgumentException("Unknown OCR mode: " + value);
            };
        }
    }

    /**
     * Pairs the processed source with its page results as handed to the completion callback.
     */
    private record OcrRunResult(
            PdfSource source,
            List<PageRenderResult<OcrResult>> pages) {
        public PdfSource getSource() {
            return source;
        }

        public List<PageRenderResult<OcrResult>> getPages() {
            return pages;
        }
    }

    private record PeakMemory(long heapPeak, long nonHeapPeak, long totalPeak) {
        /**
         * Rejects any negative peak; the sampler's counters start at 0 and only grow, so its
         * values pass.
         */
        private PeakMemory(long heapPeak, long nonHeapPeak, long totalPeak) {
            if (heapPeak < 0 || nonHeapPeak < 0 || totalPeak < 0) {
                throw new IllegalArgumentException("Peak memory values must be non-negative");
            }
            this.heapPeak = heapPeak;
            this.nonHeapPeak = nonHeapPeak;
            this.totalPeak = totalPeak;
        }

        public long getHeapPeak() {
            return heapPeak;
        }

        public long getNonHeapPeak() {
            return nonHeapPeak;
        }

        public long getTotalPeak() {
            return totalPeak;
        }
    }

    /**
     * Tracks the highest heap, non-heap and combined usage between start and finish. The virtual
     * thread created in the constructor blocks on the latch until start. finish clears the flag,
     * interrupts the thread to cut its sleep short, joins it and then reads the peaks. If finish
     * runs without start, the interrupt ends the wait on the latch and the peaks stay 0.
     */
    private static final class MemorySampler {
        private final long sampleIntervalMillis;
        private final MemoryMXBean memoryBean;
        private final AtomicBoolean running;
        private final CountDownLatch startLatch;
        private final AtomicLong peakHeap;
        private final AtomicLong peakNonHeap;
        private final AtomicLong peakTotal;
        private final Thread samplerThread;

        private MemorySampler(long sampleIntervalMillis) {
            this.sampleIntervalMillis = sampleIntervalMillis;
            this.memoryBean = ManagementFactory.getMemoryMXBean();
            this.running = new AtomicBoolean(false);
            this.startLatch = new CountDownLatch(1);
            this.peakHeap = new AtomicLong(0);
            this.peakNonHeap = new AtomicLong(0);
            this.peakTotal = new AtomicLong(0);
            this.samplerThread = Thread.ofVirtual()
                .name("pdf-memory-sampler")
                .start(this::sampleLoop);
        }

        private void start() {
            running.set(true);
            startLatch.countDown();
            // Takes one sample on the caller's thread, so even a run shorter than the interval
            // records a peak.
            sample();
        }

        private void sampleLoop() {
            try {
                startLatch.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            // Between two checks of the flag the thread sleeps the interval; an interrupt from
            // finish breaks out at once.
            while (running.get()) {
                sample();
                try {
                    Thread.sleep(sampleIntervalMillis);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // One last sample after the loop, so usage at the moment of stopping is counted too.
            sample();
        }

        private void sample() {
            MemoryUsage heap = memoryBean.getHeapMemoryUsage();
            MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
            // A null MemoryUsage counts as 0 bytes rather than failing the sample.
            long heapUsed = heap != null ? heap.getUsed() : 0L;
            long nonHeapUsed = nonHeap != null ? nonHeap.getUsed() : 0L;
            long totalUsed = heapUsed + nonHeapUsed;
            updatePeak(peakHeap, heapUsed);
            updatePeak(peakNonHeap, nonHeapUsed);
            updatePeak(peakTotal, totalUsed);
        }

        private void updatePeak(AtomicLong target, long sample) {
            // An atomic max, so samples from the caller's thread in start and from the sampler
            // thread combine without a higher value being overwritten by a lower one.
            target.getAndUpdate(current -> Math.max(current, sample));
        }

        private PeakMemory finish() {
            running.set(false);
            samplerThread.interrupt();
            try {
                // Waits for the final sample, so the peaks read next include it.
                samplerThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return new PeakMemory(peakHeap.get(), peakNonHeap.get(), peakTotal.get());
        }
    }

    @CommandLine.Command(
            name = "pdf-ocr",
            description = "Render PDF pages and run lanvivio.ocr",
            mixinStandardHelpOptions = true)
    private static final class CliOptions {
        /**
         * The positional path is optional; without it resolveInputPath falls back to
         * DEFAULT_INPUT_PATH.
         */
        @CommandLine.Parameters(index = "0", arity = "0..1", description = "PDF path to process")
        private @Nullable String inputPath;

        @CommandLine.Option(names = "--base-url", description = "lanvivio.ocr base URL")
        private String baseUrl = DEFAULT_BASE_URL;

        @CommandLine.Option(names = "--engine", description = "Render engine override (pdfium or pdfbox, default: auto-detect preferring pdfium)")
        private @Nullable String engine;

        @CommandLine.Option(names = "--output-dir", description = "Output directory for OCR artifacts")
        private Path outputDir = Path.of(DEFAULT_OUTPUT_DIR);

        @CommandLine.Option(names = "--ocr-mode", description = "OCR mode: ocr or noop")
        private String ocrMode = OCR_MODE_NAME;

        private Path resolveInputPath() {
            return Path.of(inputPath != null ? inputPath : DEFAULT_INPUT_PATH);
        }

        private String getBaseUrl() {
            return baseUrl;
        }

        private Result2<PdfEngineProbe.ProbeResult> selectEngine(PdfOcrCli.RenderEngineResolver resolver) {
            Objects.requireNonNull(resolver, "renderEngineSelectionResolver");
            return resolver.resolve(getEngine());
        }

        private Optional<PdfRenderEngine> getEngine() {
            if (engine == null || engine.isBlank()) {
                return Optional.empty();
            }
            // Any exception from converting the name propagates to runPipeline, which maps
            // IllegalArgumentException to exit code 2.
            return Optional.of(PdfRenderEngine.fromCliValue(engine));
        }

        private Path getOutputDir() {
            return outputDir;
        }

        private OcrMode getOcrMode() {
            return OcrMode.parse(ocrMode);
        }
    }
}
