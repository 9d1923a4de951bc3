/*
 * Holds one render config, one Semaphore and one metrics instance, and passes the same three
 * objects to every PdfPageProcessor it builds, so all pipelines from one runtime receive the same
 * permits and report into the same metrics. create derives the metrics from a MeterRegistry,
 * caller, config and permits, while createWithoutMetrics uses PdfPipelineMetrics.disabled().
 */
package com.lanvivio.doc.pdf;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

/**
 * Bundles render configuration, render permits and metrics for reuse across PDF pipelines.
 */
public final class PdfPipelineRuntime {
    private final PdfPageProcessor.RenderConfig config;
    private final Semaphore renderPermits;
    private final PdfPipelineMetrics metrics;

    private PdfPipelineRuntime(
            PdfPageProcessor.RenderConfig config,
            Semaphore renderPermits,
            PdfPipelineMetrics metrics) {
        this.config = config;
        this.renderPermits = renderPermits;
        this.metrics = metrics;
    }

    public static PdfPipelineRuntime create(
            MeterRegistry meterRegistry,
            PdfPipelineMetrics.Caller caller,
            PdfPageProcessor.RenderConfig pipelineConfig,
            Semaphore renderPermits) {
        // All arguments are checked before any metrics are registered.
        Objects.requireNonNull(meterRegistry, "meterRegistry");
        Objects.requireNonNull(caller, "caller");
        Objects.requireNonNull(pipelineConfig, "pipelineConfig");
        Objects.requireNonNull(renderPermits, "renderPermits");
        PdfPipelineMetrics metrics = PdfPipelineMetrics.create(meterRegistry, caller, pipelineConfig, renderPermits);
        return new PdfPipelineRuntime(pipelineConfig, renderPermits, metrics);
    }

    public static PdfPipelineRuntime createWithoutMetrics(
            PdfPageProcessor.RenderConfig pipelineConfig,
            Semaphore renderPermits) {
        return new PdfPipelineRuntime(
                Objects.requireNonNull(pipelineConfig, "pipelineConfig"),
                Objects.requireNonNull(renderPermits, "renderPermits"),
                PdfPipelineMetrics.disabled());
    }

    public PdfPageProcessor.RenderConfig getConfig() {
        return config;
    }

    /**
     * Returns the render permits shared by the pipelines created from this runtime.
     */
    public Semaphore getRenderPermits() {
        return renderPermits;
    }

    public PdfPipelineMetrics getMetrics() {
        return metrics;
    }

    /**
     * Creates a pipeline instance that reuses the shared config, render permits and metrics.
     */
    public <R> PdfPageProcessor<R> createPipeline(ThreadFactory factory) {
        // Only the thread factory differs between pipelines made from one runtime.
        return new PdfPageProcessor<>(config, renderPermits, factory, metrics);
    }

    public <R> PdfPageProcessor<R> createVirtualPipeline() {
        // A factory creating a new virtual thread for each task handed to it.
        return createPipeline(Thread.ofVirtual().factory());
    }

    @Override
    public String toString() {
        // Config and permits are described through PdfPipelineResources helpers rather than
        // through their own toString methods.
        return "PdfPipelineRuntime{"
                + "config=" + PdfPipelineResources.describeConfig(config)
                + ", renderPermits=" + PdfPipelineResources.describePermits(renderPermits)
                + ", metrics=" + metrics
                + '}';
    }
}
