package com.lanvivio.doc.chunk;

import java.util.Objects;

/**
 * Text chunk with offsets in the original input string.
 *
 * <p>Offsets are end-exclusive:
 * {@code result.get(i).text() == text.substring(start, end)}.
 * Splitters may emit overlapping chunks.
 */
public record TextChunk(String text, int startOffset, int endOffset) {

    public TextChunk {
        // Every chunk, including those built by splitters, must pass these checks, or construction
        // throws.
        validate(text, startOffset, endOffset);
    }

    /**
     * Shared validation for {@link TextChunk} and internal span records.
     *
     * @param text chunk text
     * @param startOffset inclusive start offset
     * @param endOffset exclusive end offset
     */
    static void validate(String text, int startOffset, int endOffset) {
        // Text is checked first so the length comparison below cannot hit null. Offsets are
        // checked only against the text's own length, not against a source string: ("ab", 3, 5) is
        // valid.
        Objects.requireNonNull(text, "text");
        if (startOffset < 0) {
            throw new IllegalArgumentException("startOffset must be >= 0");
        }
        if (endOffset < startOffset) {
            throw new IllegalArgumentException("endOffset must be >= startOffset");
        }
        if (text.length() != (endOffset - startOffset)) {
            throw new IllegalArgumentException("text length must equal endOffset - startOffset");
        }
    }

    /**
     * Gets the length of this chunk.
     *
     * @return the length of the chunk in characters
     */
    public int length() {
        // By the constructor's invariant this always equals text().length(), whatever length
        // function a splitter used.
        return endOffset - startOffset;
    }

    /**
     * Gets the text content of this chunk.
     *
     * @return the text content
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the starting offset of this chunk in the original input.
     *
     * @return the start offset (inclusive)
     */
    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Gets the ending offset of this chunk in the original input.
     *
     * @return the end offset (exclusive)
     */
    public int getEndOffset() {
        return endOffset;
    }
}
