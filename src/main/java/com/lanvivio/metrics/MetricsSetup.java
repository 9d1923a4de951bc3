package com.lanvivio.metrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmInfoMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.simple.SimpleConfig;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.File;

import org.tinylog.Logger;

/// Utility entry point for constructing the shared {@link MeterRegistry}.
///
/// This helper wires the Prometheus registry and a {@link SimpleMeterRegistry} into a
/// {@link CompositeMeterRegistry}, then binds the common infrastructure meter binders (disk
/// free/total, process uptime, JVM metrics and CPU metrics).
/// It also provides helpers to cleanly close the registry and its underlying resources.
public final class MetricsSetup {

    /**
     * Static helpers only; instances are never created.
     */
    private MetricsSetup() {
    }

    /// Creates the shared Prometheus-backed registry wrapped in a composite suitable for default usage.
    ///
    /// The composite registry fans out to the Prometheus registry (for scraping) and a
    /// {@link SimpleMeterRegistry}, and is enriched with system-level metrics such as JVM,
    /// CPU, disk, and uptime data.
    ///
    /// @return the composite and Prometheus registries
    public static MetricsRegistries createRegistries() {
        // The Prometheus registry is returned separately because the composite cannot render
        // scrape output.
        final var prometheus = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        final var composite = new CompositeMeterRegistry(Clock.SYSTEM);
        composite.add(prometheus);
        // The second backend keeps meter values in memory, so they can be read through the
        // composite as well as scraped.
        composite.add(new SimpleMeterRegistry(SimpleConfig.DEFAULT, Clock.SYSTEM));

        // Disk space is measured for the filesystem holding the working directory, read once here;
        // changing user.dir later does not move it.
        new DiskSpaceMetrics(new File(System.getProperty("user.dir"))).bindTo(composite);
        // Binders are attached to the composite, so their meters reach both backends added above.
        new UptimeMetrics().bindTo(composite);
        new JvmInfoMetrics().bindTo(composite);
        new JvmMemoryMetrics().bindTo(composite);
        new JvmGcMetrics().bindTo(composite);
        new JvmHeapPressureMetrics().bindTo(composite);
        new JvmThreadMetrics().bindTo(composite);
        new ProcessorMetrics().bindTo(composite);

        Logger.info("MeterRegistry initialised with Prometheus and SimpleMeterRegistry backends");
        return new MetricsRegistries(composite, prometheus);
    }

    /// Closes the provided {@link MeterRegistry} and logs any failure; safe to call with `null`.
    /// 
    /// @param registry registry instance to shut down; may be null.
    public static void closeRegistry(final MeterRegistry registry) {
        // Null is ignored. Close failures are logged as warnings and swallowed, so the rest of
        // shutdown can continue.
        if (registry == null) {
            return;
        }
        try {
            Logger.info("Shutting down meter registry {}", registry.getClass().getSimpleName());
            registry.close();
        } catch (final Exception e) {
            Logger.warn(e, "Failed to close meter registry cleanly");
        }
    }

    /// Holds the composite + Prometheus registries so callers can reuse and render them later.
    ///
    /// @param composite composite registry that fans out to multiple backends.
    /// @param prometheus concrete Prometheus registry that renders scrape data.
    public record MetricsRegistries(CompositeMeterRegistry composite, PrometheusMeterRegistry prometheus) {
    }
}
