/*
 * Zero-based, inclusive page range in which an end of -1 means through the last page. The end is
 * turned into a concrete index only against a document's page count, in resolveEndIndex.
 */
package ai.melteria.pdfium4j;

public final class PdfiumPageRange {
    private final int startIndex;
    private final int endIndexInclusive;

    /**
     * Checks what needs no page count: start at least 0, end -1 or at least start, e.g. of(3, 2)
     * fails here while of(3, -1) waits for resolution.
     */
    private PdfiumPageRange(int startIndex, int endIndexInclusive) {
        if (startIndex < 0) {
            throw new IllegalArgumentException("startIndex must be non-negative");
        }
        if (endIndexInclusive < -1) {
            throw new IllegalArgumentException("endIndexInclusive must be -1 or non-negative");
        }
        if (endIndexInclusive >= 0 && endIndexInclusive < startIndex) {
            throw new IllegalArgumentException("endIndexInclusive must be >= startIndex");
        }

        this.startIndex = startIndex;
        this.endIndexInclusive = endIndexInclusive;
    }

    public static PdfiumPageRange all() {
        return new PdfiumPageRange(0, -1);
    }

    public static PdfiumPageRange of(int startIndex, int endIndexInclusive) {
        return new PdfiumPageRange(startIndex, endIndexInclusive);
    }

    int startIndex() {
        return startIndex;
    }

    /**
     * Returns the last page index to process, e.g. all() with 5 pages gives 4 and of(1, 3) gives
     * 3, while of(5, -1) with 5 pages throws because start is out of range.
     */
    int resolveEndIndex(int pageCount) {
        if (pageCount < 0) {
            throw new IllegalArgumentException("pageCount must be non-negative");
        }
        if (pageCount == 0) {
            // Allow an "empty" range for zero-page documents. Callers should treat this as "no pages".
            return -1;
        }
        int resolved = endIndexInclusive < 0 ? pageCount - 1 : endIndexInclusive;
        if (startIndex >= pageCount) {
            throw new IllegalArgumentException("startIndex is out of range for pageCount=" + pageCount);
        }
        if (resolved >= pageCount) {
            throw new IllegalArgumentException("endIndexInclusive is out of range for pageCount=" + pageCount);
        }
        if (resolved < startIndex) {
            throw new IllegalArgumentException("endIndexInclusive must be >= startIndex");
        }
        return resolved;
    }
}
