/*
 * Records PDF pipeline timings, page and failure counts, and render-permit usage as Micrometer
 * meters. An instance from create holds fixed caller and engine tags and registers a gauge over
 * the shared render-permit semaphore when it is built. The shared instance from disabled has no
 * registry and turns every record and increment call into a no-op. Each recording call builds and
 * registers its meter on demand with the fixed tags plus one outcome or stage tag, and the
 * registry returns the existing meter for the same name and tags.
 */
package com.lanvivio.doc.pdf;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Micrometer instrumentation for the shared PDF pipeline.
 *
 * <p>All meters are tagged with the calling component and the configured render
 * engine. Document durations, page waits, page renders, page totals and failures
 * are recorded only when the instance is enabled.</p>
 */
public final class PdfPipelineMetrics {

    /** Component that drives the shared PDF pipeline. */
    public enum Caller {
        /**
         * Each value becomes the caller tag on every meter of an instance; changing one renames
         * that tag value.
         */
        OCR_SERVICE("ocr_service"),
        DOCUMENT_PROCESSOR("document_processor");

        private final String value;

        Caller(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /** Normalized completion outcome for a whole PDF document. */
    public enum Outcome {
        /**
         * The value becomes the outcome tag on the document duration timer.
         */
        OK("ok"),
        PARTIAL("partial"),
        ERROR("error");

        private final String value;

        Outcome(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /** Normalized completion outcome for a single rendered page. */
    public enum PageOutcome {
        /**
         * The label becomes the outcome tag on the page wait and page render timers and on the
         * pages counter.
         */
        OK("ok"),
        ERROR("error");

        private final String label;

        PageOutcome(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** Pipeline stage where a failure was first observed. */
    public enum FailureStage {
        /**
         * The label becomes the stage tag on the failures counter.
         */
        LOAD("load"),
        RANGE("range"),
        INTERRUPT("interrupt"),
        RENDER("render"),
        ENQUEUE("enqueue"),
        OPERATION("operation"),
        INTERNAL("internal");

        private final String label;

        FailureStage(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Meter names are shared by all instances; the registry tells their series apart by the
     * caller, engine, outcome and stage tags.
     */
    public static final String DOCUMENT_DURATION = "lanvivio.pdf.pipeline.document.duration";
    public static final String PAGE_WAIT = "lanvivio.pdf.pipeline.page.wait";
    public static final String PAGE_RENDER = "lanvivio.pdf.pipeline.page.render";
    public static final String PAGES_TOTAL = "lanvivio.pdf.pipeline.pages.total";
    public static final String FAILURES_TOTAL = "lanvivio.pdf.pipeline.failures.total";
    public static final String RENDER_PERMITS_IN_USE = "lanvivio.pdf.pipeline.render.permits.in_use";

    private static final String CALLER_TAG = "caller";
    private static final String ENGINE_TAG = "engine";
    private static final String OUTCOME_TAG = "outcome";
    private static final String STAGE_TAG = "stage";

    private static final String DOCUMENT_DURATION_DESCRIPTION =
        "End-to-end PDF pipeline duration per document, including page counting, range validation, "
            + "render scheduling, rendering, and page operations";
    private static final String PAGE_WAIT_DESCRIPTION =
        "Time a PDF page spends waiting for buffered-page capacity and shared render permits before "
            + "rendering begins";
    private static final String PAGE_RENDER_DESCRIPTION =
        "Time spent rasterizing a single PDF page into an image";
    private static final String PAGES_TOTAL_DESCRIPTION =
        "Total number of PDF pages that completed page-level pipeline processing";
    private static final String FAILURES_TOTAL_DESCRIPTION =
        "Total number of PDF pipeline failures, classified by the stage where the failure was observed";
    private static final String RENDER_PERMITS_DESCRIPTION =
        "Current number of shared PDF page-render permits in use";

    /**
     * Service-level objective boundaries for the per-document timer, from 50 ms to 5 minutes;
     * recordTimer passes them to serviceLevelObjectives, so the registry publishes a count at each
     * boundary.
     */
    private static final Duration[] DOCUMENT_DURATION_BUCKETS = {
        Duration.ofMillis(50),
        Duration.ofMillis(100),
        Duration.ofMillis(250),
        Duration.ofMillis(500),
        Duration.ofSeconds(1),
        Duration.ofSeconds(2),
        Duration.ofSeconds(5),
        Duration.ofSeconds(10),
        Duration.ofSeconds(30),
        Duration.ofMinutes(1),
        Duration.ofMinutes(2),
        Duration.ofMinutes(5)
    };

    /**
     * Finer boundaries for the per-page wait and render timers, from 1 ms to 10 s.
     */
    private static final Duration[] PAGE_LATENCY_BUCKETS = {
        Duration.ofMillis(1),
        Duration.ofMillis(5),
        Duration.ofMillis(10),
        Duration.ofMillis(25),
        Duration.ofMillis(50),
        Duration.ofMillis(100),
        Duration.ofMillis(250),
        Duration.ofMillis(500),
        Duration.ofSeconds(1),
        Duration.ofSeconds(2),
        Duration.ofSeconds(5),
        Duration.ofSeconds(10)
    };

    /**
     * A single shared disabled instance is returned by every disabled() call.
     */
    private static final PdfPipelineMetrics DISABLED = new PdfPipelineMetrics();

    /**
     * Each recording method checks enabled first; it is false only for the no-argument
     * constructor, which also leaves meterRegistry null.
     */
    private final boolean enabled;
    private final @Nullable MeterRegistry meterRegistry;
    private final Tags tags;

    private PdfPipelineMetrics() {
        this.enabled = false;
        this.meterRegistry = null;
        this.tags = Tags.empty();
    }

    /**
     * tags must be assigned before registerPermitsGauge runs, because the gauge is registered with
     * them.
     */
    private PdfPipelineMetrics(
            MeterRegistry meterRegistry,
            Caller caller,
            PdfPageProcessor.RenderConfig renderConfig,
            Semaphore renderPermits) {
        this.enabled = true;
        this.meterRegistry = Objects.requireNonNull(meterRegistry, "meterRegistry");
        Objects.requireNonNull(caller, "caller");
        Objects.requireNonNull(renderConfig, "pipelineConfig");
        Objects.requireNonNull(renderPermits, "renderPermits");
        // The engine tag uses the CLI value, such as "pdfium", not the display name.
        this.tags = Tags.of(
            CALLER_TAG, caller.value(),
            ENGINE_TAG, renderConfig.getEngine().getCliValue()
        );
        registerPermitsGauge(renderPermits, renderConfig.getMaxRenderParallelism());
    }

    public static PdfPipelineMetrics create(
            MeterRegistry meterRegistry,
            Caller caller,
            PdfPageProcessor.RenderConfig renderConfig,
            Semaphore renderPermits) {
        return new PdfPipelineMetrics(meterRegistry, caller, renderConfig, renderPermits);
    }

    public static PdfPipelineMetrics disabled() {
        return DISABLED;
    }

    @Override
    public String toString() {
        // meterRegistry is non-null whenever enabled is true, so the later getClass call cannot
        // hit null.
        if (!enabled) {
            return "PdfPipelineMetrics{enabled=false}";
        }
        return "PdfPipelineMetrics{enabled=true, caller="
            + tagValue(CALLER_TAG)
            + ", engine="
            + tagValue(ENGINE_TAG)
            + ", meterRegistry="
            + meterRegistry.getClass().getSimpleName()
            + "}";
    }

    /**
     * durationNanos is in nanoseconds; recordTimer clamps negative values to zero.
     */
    public void recordDocumentDuration(long durationNanos, Outcome outcome) {
        if (!enabled) {
            return;
        }
        recordTimer(
            DOCUMENT_DURATION,
            DOCUMENT_DURATION_DESCRIPTION,
            DOCUMENT_DURATION_BUCKETS,
            outcome.value(),
            durationNanos);
    }

    public void recordPageWait(long durationNanos, PageOutcome pageOutcome) {
        if (!enabled) {
            return;
        }
        recordTimer(
            PAGE_WAIT,
            PAGE_WAIT_DESCRIPTION,
            PAGE_LATENCY_BUCKETS,
            pageOutcome.label(),
            durationNanos);
    }

    public void recordPageRender(long durationNanos, PageOutcome pageOutcome) {
        if (!enabled) {
            return;
        }
        recordTimer(
            PAGE_RENDER,
            PAGE_RENDER_DESCRIPTION,
            PAGE_LATENCY_BUCKETS,
            pageOutcome.label(),
            durationNanos);
    }

    public void incrementPagesTotal(PageOutcome pageOutcome) {
        if (!enabled) {
            return;
        }
        // The builder and register run on every call; the registry hands back the counter already
        // registered for the same name and tags, so counts add up across calls.
        Counter.builder(PAGES_TOTAL)
            .description(PAGES_TOTAL_DESCRIPTION)
            .tags(tags)
            .tag(OUTCOME_TAG, pageOutcome.label())
            .register(meterRegistry)
            .increment();
    }

    public void incrementFailures(FailureStage failureStage) {
        if (!enabled) {
            return;
        }
        Counter.builder(FAILURES_TOTAL)
            .description(FAILURES_TOTAL_DESCRIPTION)
            .tags(tags)
            .tag(STAGE_TAG, failureStage.label())
            .register(meterRegistry)
            .increment();
    }

    private void registerPermitsGauge(Semaphore renderPermits, int maxRenderParallelism) {
        // The gauge reports in-use permits as the configured maximum minus the currently available
        // permits, clamped at zero. With a maximum of 4 and 1 permit available it reports 3; a
        // semaphore holding more permits than the maximum reports 0, never a negative value.
        Gauge.builder(
                RENDER_PERMITS_IN_USE,
                renderPermits,
                unused -> Math.max(0, maxRenderParallelism - renderPermits.availablePermits()))
            .description(RENDER_PERMITS_DESCRIPTION)
            .baseUnit("permits")
            .tags(tags)
            .register(meterRegistry);
    }

    private void recordTimer(
            String meterName,
            String description,
            Duration[] buckets,
            String outcome,
            long durationNanos) {
        // Negative durations are recorded as zero; for example -5 ns becomes 0 ns.
        Timer.builder(meterName)
            .description(description)
            .tags(tags)
            .tag(OUTCOME_TAG, outcome)
            .serviceLevelObjectives(buckets)
            .register(meterRegistry)
            .record(Math.max(0L, durationNanos), TimeUnit.NANOSECONDS);
    }

    /**
     * Linear search of the fixed tags for toString; returns "<unset>" when the key is absent.
     */
    private String tagValue(String tagKey) {
        for (Tag tag : tags) {
            if (tag.getKey().equals(tagKey)) {
                return tag.getValue();
            }
        }
        return "<unset>";
    }
}
