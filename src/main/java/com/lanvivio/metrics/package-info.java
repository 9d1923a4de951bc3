@NullMarked
package com.lanvivio.metrics;

import org.jspecify.annotations.NullMarked;

/// Metrics collection
///
/// This package contains the Micrometer collector used by the application:
///
/// ## Metrics
///
/// {@link com.lanvivio.metrics.MetricsSetup} constructs the shared registries,
/// binds standard JVM/system instrumentation, exposes helpers for registry reuse and shutdown.
