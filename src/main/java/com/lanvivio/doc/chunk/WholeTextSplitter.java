package com.lanvivio.doc.chunk;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Baseline splitter that treats the entire input as a single chunk.
 */
public final class WholeTextSplitter implements TextSplitter {

    /**
     * Holds no state, so this one instance serves all callers; getInstance returns it.
     */
    public static final WholeTextSplitter INSTANCE = new WholeTextSplitter();

    /**
     * Private to enforce singleton semantics; callers obtain the shared
     * instance through {@link #getInstance()}.
     */
    private WholeTextSplitter() {
    }

    /**
     * Emits the entire input as a single {@link TextChunk}.
     */
    @Override
    public List<TextChunk> split(@Nullable String text) {
        var trivial = TextSplitter.trivialResult(text);
        if (trivial != null) {
            return trivial;
        }

        var normalized = Objects.requireNonNull(text);
        // The chunk spans [0, length) with all whitespace kept.
        return List.of(new TextChunk(normalized, 0, normalized.length()));
    }

    /**
     * Returns the singleton instance; there is no configuration to apply.
     */
    public static WholeTextSplitter getInstance() {
        return INSTANCE;
    }
}
