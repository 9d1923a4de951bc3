/*
 * Bundles a render config with a Semaphore of render permits, and hands the same two objects to
 * PdfPipelineRuntime on every factory call, so pipelines built from one instance share one permit
 * pool. One factory adds a meter registry and caller for metrics; the other builds a pipeline
 * without them. toString and its static helpers produce a one-line diagnostic summary of the
 * config and of the semaphore's state at that moment.
 */
package com.lanvivio.doc.pdf;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * Instantiates a configured {@link PdfPipelineRuntime} alongside the shared {@link Semaphore} of
 * render permits.
 *
 * @param pipelineConfig runtime configuration
 * @param renderPermits shared rendering semaphore
 */
public record PdfPipelineResources(
    PdfPageProcessor.RenderConfig pipelineConfig, Semaphore renderPermits) {

  public PdfPipelineResources {
    Objects.requireNonNull(pipelineConfig, "pipelineConfig");
    Objects.requireNonNull(renderPermits, "renderPermits");
  }

  /**
   * The same Semaphore instance is passed on each call, not a new one.
   */
  public PdfPipelineRuntime createInstrumentedPipeline(
      MeterRegistry meterRegistry, PdfPipelineMetrics.Caller caller) {
    return PdfPipelineRuntime.create(meterRegistry, caller, pipelineConfig, renderPermits);
  }

  public PdfPipelineRuntime createPipeline() {
    return PdfPipelineRuntime.createWithoutMetrics(pipelineConfig, renderPermits);
  }

  @Override
  public String toString() {
    return "PdfPipelineResources{"
        + "config="
        + describeConfig(pipelineConfig)
        + ", renderPermits="
        + describePermits(renderPermits)
        + '}';
  }

  /**
   * renderAnnotations reports isRenderAnnotations, which decides annotation rendering in both
   * engines.
   */
  static String describeConfig(PdfPageProcessor.RenderConfig config) {
    return "{"
        + "engine="
        + config.getEngine().getDisplayName()
        + ", dpi="
        + config.getDpi()
        + ", imageType="
        + config.getImageType()
        + ", maxRenderParallelism="
        + config.getMaxRenderParallelism()
        + ", maxOperationParallelism="
        + config.getMaxOperationParallelism()
        + ", maxBufferedPages="
        + config.getMaxBufferedPages()
        + ", renderAnnotations="
        + config.isRenderAnnotations()
        + ", memoryUsage="
        + memoryUsageLabel(config)
        + "}";
  }

  /**
   * Values are a snapshot that can change as soon as they are read; Semaphore documents
   * getQueueLength as an estimate.
   */
  static String describePermits(Semaphore semaphore) {
    return "{"
        + "available="
        + semaphore.availablePermits()
        + ", fair="
        + semaphore.isFair()
        + ", queueLength="
        + semaphore.getQueueLength()
        + "}";
  }

  /**
   * Both flags true gives mixed, only one gives that one's label, and neither gives custom.
   */
  private static String memoryUsageLabel(PdfPageProcessor.RenderConfig config) {
    boolean tempFile = config.getMemoryUsageSetting().useTempFile();
    boolean ram = config.getMemoryUsageSetting().useMainMemory();
    if (tempFile && ram) {
      return "mixed";
    }
    if (tempFile) {
      return "temp_file_only";
    }
    if (ram) {
      return "main_memory_only";
    }
    return "custom";
  }
}
