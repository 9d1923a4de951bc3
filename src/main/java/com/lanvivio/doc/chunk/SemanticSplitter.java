/*
 * Splits text into chunks of related units: a caller-supplied splitter cuts the text into units,
 * each unit is embedded once, and the embeddings are averaged over sliding windows. When the
 * cosine similarity between neighbouring windows drops below the threshold, a boundary is marked.
 * A chunk closes at a boundary, at the maximum size or at the last unit, but only once it has
 * reached the minimum size. Chunks are contiguous character ranges of the input, and text left
 * after the last emitted chunk is merged into it.
 */
package com.lanvivio.doc.chunk;

import com.lanvivio.vector.DenseFloat32Vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Groups sentence-sized chunks by embedding similarity within a sliding window and a fixed
 * similarity threshold.
 */
public final class SemanticSplitter implements TextSplitter {

    private final Config config;
    /**
     * Produces the units whose offsets drive grouping; those offsets are used to slice the input,
     * so they must lie within the text.
     */
    private final TextSplitter unitSplitter;
    /**
     * Called once per unit on every split call.
     */
    private final Embedder2 embedder;

    public SemanticSplitter(Config config, TextSplitter unitSplitter, Embedder2 embedder) {
        this.config = Objects.requireNonNull(config, "config");
        this.unitSplitter = Objects.requireNonNull(unitSplitter, "unitSplitter");
        this.embedder = Objects.requireNonNull(embedder, "embedder");
    }

    public static SemanticSplitter create(TextSplitter splitter, Embedder2 embedder) {
        return new SemanticSplitter(Config.builder().build(), splitter, embedder);
    }

    public static SemanticSplitter createWithConfig(TextSplitter splitter, Embedder2 embedder, Config config) {
        return new SemanticSplitter(config, splitter, embedder);
    }

    @Override
    public List<TextChunk> split(@Nullable String text) {
        // A non-null trivialResult is returned unchanged.
        var trivial = TextSplitter.trivialResult(text);
        if (trivial != null) {
            return trivial;
        }

        var normalized = Objects.requireNonNull(text);
        List<TextChunk> units = unitSplitter.split(normalized);
        // With no units, the input is returned as a single chunk and the embedder is never called.
        if (units.isEmpty()) {
            return List.of(new TextChunk(normalized, 0, normalized.length()));
        }

        int windowSize = config.getWindowSize();
        int count = units.size();

        DenseFloat32Vector[] unitEmbeddings = new DenseFloat32Vector[count];
        for (int i = 0; i < count; ++i) {
            unitEmbeddings[i] = embedder.embed(unitText(normalized, units.get(i)));
        }

        // One window per start position that still has a full window; with fewer units than the
        // window size, a single window over all units is used. Example: 5 units with window 3 give
        // windows starting at 0, 1 and 2.
        int windowCount = Math.max(1, count - windowSize + 1);
        DenseFloat32Vector[] windowEmbeddings = new DenseFloat32Vector[windowCount];
        for (int start = 0; start < windowCount; ++start) {
            DenseFloat32Vector acc = unitEmbeddings[start];
            for (int offset = 1; offset < windowSize && (start + offset) < count; ++offset) {
                acc = acc.add(unitEmbeddings[start + offset]);
            }
            // span is the number of units actually summed, so the average stays correct for the
            // single short window when count < windowSize.
            int span = Math.min(windowSize, count - start);
            acc = acc.scale(1.0f / span);
            windowEmbeddings[start] = acc;
        }

        boolean[] boundaryBefore = new boolean[count];
        for (int i = 0; i + 1 < windowCount; ++i) {
            double sim = similarity(windowEmbeddings[i], windowEmbeddings[i + 1]);
            if (sim < config.getSimilarityThreshold()) {
                // This is the index of the last unit of window i; with window 3, comparing windows
                // 0 and 1 flags unit 2, and the chunk then closes after unit 2 is included. Since
                // i + 1 < windowCount, the index is at most count - 2.
                int splitIndex = i + windowSize - 1;
                boundaryBefore[splitIndex] = true;
            }
        }

        List<TextChunk> chunks = new ArrayList<>();
        int currentStart = 0;
        int currentEnd = 0;

        for (int i = 0; i < count; ++i) {
            // Each chunk starts at the previous chunk's end rather than at a unit's start, so text
            // between units is kept; max stops out-of-order offsets from shrinking the chunk.
            currentEnd = Math.max(currentEnd, units.get(i).getEndOffset());
            int length = currentEnd - currentStart;

            boolean splitHere = boundaryBefore[i];
            // Length is counted in UTF-16 characters of the input span, not in units or tokens.
            boolean exceedsMax = length >= config.maxChunkSize();

            if (i == count - 1 || splitHere || exceedsMax) {
                // Because maxChunkSize >= minChunkSize, a chunk at the maximum is always emitted;
                // only boundary and final flushes can be skipped, and the skipped units stay in
                // the growing chunk.
                if (length >= config.getMinChunkSize()) {
                    chunks.add(chunkOf(normalized, currentStart, currentEnd));
                    currentStart = currentEnd;
                }
            }
        }

        // Covers a final span that missed the minimum and any text after the last unit: it is
        // appended to the last chunk, or becomes the only chunk if none was emitted.
        if (currentStart < normalized.length()) {
            if (!chunks.isEmpty()) {
                TextChunk last = chunks.getLast();
                chunks.set(chunks.size() - 1, chunkOf(normalized, last.getStartOffset(), normalized.length()));
            } else {
                chunks.add(chunkOf(normalized, currentStart, normalized.length()));
            }
        }

        return chunks;
    }

    private static String unitText(String text, TextChunk chunk) {
        return text.substring(chunk.getStartOffset(), chunk.getEndOffset());
    }

    private static TextChunk chunkOf(String text, int start, int end) {
        return new TextChunk(text.substring(start, end), start, end);
    }

    private static double similarity(DenseFloat32Vector left, DenseFloat32Vector right) {
        double dot = left.dot(right);
        double denom = ((double) left.norm()) * right.norm();
        // Cosine similarity; the 1e-8 term keeps a zero-norm vector from dividing by zero and
        // gives 0, which falls below the default threshold of 0.75 and so marks a boundary.
        return dot / (denom + 1e-8);
    }

    /** Configuration for {@link SemanticSplitter}. */
    public record Config(
            double similarityThreshold,
            int windowSize,
            int minChunkSize,
            int maxChunkSize,
            String embeddingModel
    ) {
        /**
         * similarityThreshold is not range-checked; embeddingModel only has to be non-null.
         */
        public Config {
            if (windowSize < 1) throw new IllegalArgumentException("windowSize must be ≥1");
            if (minChunkSize < 1) throw new IllegalArgumentException("minChunkSize must be ≥1");
            if (maxChunkSize < minChunkSize) throw new IllegalArgumentException("maxChunkSize must be ≥ minChunkSize");
            Objects.requireNonNull(embeddingModel, "embeddingModel");
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Similarity threshold; adjacent windows whose cosine similarity is lower than this value
         * trigger a chunk boundary. Higher values split more readily, producing more chunks.
         * Default: 0.75.
         */
        public double getSimilarityThreshold() { return similarityThreshold; }

        /**
         * Sliding window size (in units) whose embeddings are averaged before adjacent windows are
         * compared. Values less than {@code 1} throw. Larger windows compare broader context.
         * Default: 3.
         */
        public int getWindowSize() {
            return windowSize;
        }

        /**
         * Minimum number of characters that must accumulate before the splitter emits a chunk
         * boundary. Prevents tiny fragments. Default: 100. Must be at least {@code 1}.
         */
        public int getMinChunkSize() { return minChunkSize; }

        /**
         * Identifier of the embedding model used when callers supply an {@link Embedder2}. The value
         * is not used by the splitter itself. Default: {@code text-embedding-ada-002}.
         */
        public String getEmbeddingModel() { return embeddingModel; }

        /**
         * Defaults are threshold 0.75, window 3 and sizes from 100 to 512 characters; setters
         * store values without checks, and build applies the record's validation.
         */
        public static final class Builder {
            private double similarityThreshold = 0.75;
            private int windowSize = 3;
            private int minChunkSize = 100;
            private int maxChunkSize = 512;
            private String embeddingModel = "text-embedding-ada-002";

            public Builder setSimilarityThreshold(double similarityThreshold) {
                this.similarityThreshold = similarityThreshold;
                return this;
            }

            public Builder setWindowSize(int windowSize) {
                this.windowSize = windowSize;
                return this;
            }

            public Builder setMinChunkSize(int minChunkSize) {
                this.minChunkSize = minChunkSize;
                return this;
            }

            public Builder setMaxChunkSize(int maxChunkSize) {
                this.maxChunkSize = maxChunkSize;
                return this;
            }

            public Builder setEmbeddingModel(String embeddingModel) {
                this.embeddingModel = embeddingModel;
                return this;
            }

            public Config build() {
                return new Config(similarityThreshold, windowSize, minChunkSize, maxChunkSize, embeddingModel);
            }
        }
    }

}
