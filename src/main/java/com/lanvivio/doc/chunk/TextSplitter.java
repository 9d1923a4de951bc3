package com.lanvivio.doc.chunk;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Splits plain text into {@link TextChunk chunks} with source offsets.
 *
 * <p>{@link #split(String)} does not block and is safe to call concurrently if the implementation
 * is stateless after construction (as {@link RecursiveTextSplitter} is).</p>
 */
public interface TextSplitter {

    /**
     * Splits text into chunks with offsets into the original input string.
     *
     * <p><b>Null:</b> treated as empty input and returns an immutable empty list ({@link List#of()}).</p>
     *
     * <p><b>Empty string:</b> returns one zero-width chunk ({@code start == end == 0}).</p>
     *
     * <p>Non-empty input produces at least one chunk. Chunks are non-empty and ordered
     * by {@link TextChunk#getStartOffset() start offset}.</p>
     *
     * @param input the text to split, or {@code null}
     * @return a non-null list of chunks with coordinates in {@code input}
     */
    List<TextChunk> split(@Nullable String input);

    /**
     * Returns a fixed result for inputs that do not need recursive splitting.
     *
     * @param input the original input
     * @return an empty list for {@code null}, a single zero-length chunk for empty input,
     *         or {@code null} otherwise
     */
    static @Nullable List<TextChunk> trivialResult(@Nullable String input) {
        // Null yields the immutable List.of(), so callers must not add to the result.
        if (input == null) {
            return List.of();
        }
        if (input.isEmpty()) {
            // Empty input yields exactly one zero-width chunk at offset 0.
            return List.of(new TextChunk("", 0, 0));
        }
        // A null return tells the caller that real splitting is needed. The input is then non-null
        // and non-empty.
        return null;
    }
}
