/*
 * Immutable carrier for one rendered page image, with its source, zero-based page index, page
 * count and render DPI. The constructor rejects a null source or image and out-of-range indices.
 */
package com.lanvivio.doc.pdf;

import java.awt.image.BufferedImage;
import java.util.Objects;

public record RenderedPage(
        PdfSource source,
        int pageIndex,
        int pageCount,
        float dpi,
        BufferedImage image) {

    /**
     * A pageCount of 0 skips the upper-bound check. For example, pageIndex 5 passes with pageCount
     * 0 but fails with pageCount 5. dpi is not validated.
     */
    public RenderedPage {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(image, "image");
        if (pageIndex < 0) {
            throw new IllegalArgumentException("pageIndex must be non-negative");
        }
        if (pageCount < 0) {
            throw new IllegalArgumentException("pageCount must be non-negative");
        }
        if (pageCount > 0 && pageIndex >= pageCount) {
            throw new IllegalArgumentException("pageIndex must be within pageCount");
        }
    }

    /**
     * Getter-style accessors return the same values as the record components.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public float getDpi() {
        return dpi;
    }

    public BufferedImage getImage() {
        return image;
    }
}
