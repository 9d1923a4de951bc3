/*
 * Single-method callback that turns one rendered page into a Result2 of any result type.
 */
package com.lanvivio.doc.pdf;

import com.lanvivio.result.Result2;

@FunctionalInterface
public interface PageProcessor<R> {
    Result2<R> process(RenderedPage page);
}
