package com.lanvivio.doc.pdf;

import com.lanvivio.common.status.Result;

/**
 * Handles one rendered page. The callers in this package report a failed page through the returned
 * Result.
 */
@FunctionalInterface
public interface PageProcessor<R> {
    Result<R> process(RenderedPage page);
}
