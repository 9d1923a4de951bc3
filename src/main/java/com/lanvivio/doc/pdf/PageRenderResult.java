package com.lanvivio.doc.pdf;

import com.lanvivio.result.Result2;

import java.util.Objects;

/**
 * Outcome of an operation on a single page, with its timings.
 *
 * @param pageIndex zero-based page number
 * @param result outcome from the submitted operation
 * @param queueWaitNanos nanoseconds spent waiting in the queue
 * @param renderNanos nanoseconds spent in renderer
 * @param operationNanos nanoseconds spent in page operation
 */
public record PageRenderResult<R>(
    int pageIndex,
    Result2<R> result,
    long queueWaitNanos,
    long renderNanos,
    long operationNanos) {

  /**
   * Zero is allowed for the index and for every timing, for example a page that never waited in
   * the queue. Negative values and a null result are rejected.
   */
  public PageRenderResult {
    if (pageIndex < 0) {
      throw new IllegalArgumentException("pageIndex must be non-negative");
    }
    if (queueWaitNanos < 0) {
      throw new IllegalArgumentException("queueWaitNanos must be non-negative");
    }
    if (renderNanos < 0) {
      throw new IllegalArgumentException("renderNanos must be non-negative");
    }
    if (operationNanos < 0) {
      throw new IllegalArgumentException("operationNanos must be non-negative");
    }
    Objects.requireNonNull(result, "result");
  }
}
