package com.lanvivio.doc.chunk;

import com.google.errorprone.annotations.DoNotCall;

import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Placeholder for an LLM-assisted context enrichment splitter; splitting is not implemented yet.
 */
public final class LlmEnrichmentSplitter implements TextSplitter {

    private final Config config;

    /**
     * Only stores the configuration; a null config throws NullPointerException.
     */
    public LlmEnrichmentSplitter(Config config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public static LlmEnrichmentSplitter createDefault() {
        return new LlmEnrichmentSplitter(Config.builder().build());
    }

    public static LlmEnrichmentSplitter create(Config config) {
        return new LlmEnrichmentSplitter(config);
    }

    @Override
    @DoNotCall
    public List<TextChunk> split(@Nullable String text) {
        if (text == null) {
            return List.of();
        }
        throw new UnsupportedOperationException(
                "LlmAssistedContextEnrichmentSplitter is not yet implemented. "
                + "This splitter will create chunks with LLM-generated summaries of neighboring "
                + "content to improve retrieval recall while maintaining prompt-sized chunks.");
    }

    /**
     * Not implemented; always throws {@link UnsupportedOperationException}.
     */
    @DoNotCall
    public List<EnrichedChunk> splitWithContext(String text) {
        throw new UnsupportedOperationException(
                "splitWithContext() is not yet implemented. "
                + "This method will return EnrichedChunk objects with separate primary "
                + "content and context summaries.");
    }

    /**
     * Represents a chunk of text with contextual information
     * from neighboring content.
     */
    public record EnrichedChunk(
            String content,
            String precedingContext,
            String followingContext,
            int index,
            int total
    ) {
        /**
         * Returns the full text combining the primary content with its context
         * and the chunk position.
         */
        public String toPrompt() {
            StringBuilder prompt = new StringBuilder();
            // Sections are separated by blank lines, and a null or empty context leaves its
            // section out.
            if (precedingContext != null && !precedingContext.isEmpty()) {
                prompt.append("PRECEDING CONTEXT: ").append(precedingContext).append("\n\n");
            }
            prompt.append("MAIN CONTENT:\n").append(content);
            if (followingContext != null && !followingContext.isEmpty()) {
                prompt.append("\n\nFOLLOWING CONTEXT: ").append(followingContext);
            }
            // index is zero-based and printed one-based, so index 0 with total 3 ends in "[Chunk 1
            // of 3]".
            prompt.append("\n\n[Chunk ").append(index + 1).append(" of ").append(total).append("]");
            return prompt.toString();
        }

        /**
         * These getters return the same values as the record's own accessors.
         */
        public String getPrecedingContext() {
            return precedingContext;
        }

        public String getFollowingContext() {
            return followingContext;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * Configuration for LLM-assisted context enrichment.
     */
    public record Config(
            int maxTokensPerChunk,
            int contextSummaryTokens,
            String llmModel,
            String summaryPrompt,
            int neighborWindowSize,
            java.util.function.ToIntFunction<String> tokenizer
    ) {
        /**
         * Rejects a non-positive maxTokensPerChunk, a negative contextSummaryTokens or
         * neighborWindowSize, a null or blank llmModel or summaryPrompt, and a null tokenizer,
         * each with IllegalArgumentException.
         */
        public Config {
            if (maxTokensPerChunk <= 0) {
                throw new IllegalArgumentException("maxTokensPerChunk must be > 0");
            }
            if (contextSummaryTokens < 0) {
                throw new IllegalArgumentException("contextSummaryTokens must be >= 0");
            }
            if (llmModel == null || llmModel.isBlank()) {
                throw new IllegalArgumentException("llmModel must be non-blank");
            }
            if (summaryPrompt == null || summaryPrompt.isBlank()) {
                throw new IllegalArgumentException("summaryPrompt must be non-blank");
            }
            if (neighborWindowSize < 0) {
                throw new IllegalArgumentException("neighborWindowSize must be >= 0");
            }
            if (tokenizer == null) {
                throw new IllegalArgumentException("tokenizer cannot be null");
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Maximum size of a single chunk, measured via {@link #getTokenizer}.
         * Default: {@code 1024}. Must be greater than zero.
         */
        public int getMaxTokensPerChunk() {
            return maxTokensPerChunk;
        }

        /**
         * Token budget reserved for generated context summaries.
         * Default: {@code 512}. Must be non-negative.
         */
        public int getContextSummaryTokens() {
            return contextSummaryTokens;
        }

        /**
         * Identifier of the LLM used to produce contextual summaries (e.g., {@code gpt-4}).
         * Default: {@code gpt-4}. Must be non-blank.
         */
        public String getLlmModel() {
            return llmModel;
        }

        /**
         * Template used when requesting summaries for neighboring content.
         * Default: <code>"Summarize the following text chunk in 2-3 sentences, focusing on key concepts and context: {chunk}"</code>.
         * Must be non-blank.
         */
        public String getSummaryPrompt() {
            return summaryPrompt;
        }

        /**
         * Number of neighboring chunks (before and after) to include when generating context summaries.
         * Default: {@code 2}. Must be non-negative.
         */
        public int getNeighborWindowSize() {
            return neighborWindowSize;
        }

        /**
         * Function used to approximate token counts. Defaults to character length.
         * Must be non-null.
         */
        public ToIntFunction<String> getTokenizer() {
            return tokenizer;
        }

        /**
         * Setters do not validate; build applies the Config checks, and the defaults pass them.
         * The default tokenizer counts UTF-16 code units.
         */
        public static final class Builder {
            private int maxTokensPerChunk = 1024;
            private int contextSummaryTokens = 512;
            private String llmModel = "gpt-4";
            private String summaryPrompt = "Summarize the following text chunk in 2-3 sentences, focusing on key concepts and context: {chunk}";
            private int neighborWindowSize = 2;
            private ToIntFunction<String> tokenizer = String::length;

            public Builder setMaxTokensPerChunk(int maxTokensPerChunk) {
                this.maxTokensPerChunk = maxTokensPerChunk;
                return this;
            }

            public Builder setContextSummaryTokens(int contextSummaryTokens) {
                this.contextSummaryTokens = contextSummaryTokens;
                return this;
            }

            public Builder setLlmModel(String llmModel) {
                this.llmModel = llmModel;
                return this;
            }

            public Builder setSummaryPrompt(String summaryPrompt) {
                this.summaryPrompt = summaryPrompt;
                return this;
            }

            public Builder setNeighborWindowSize(int neighborWindowSize) {
                this.neighborWindowSize = neighborWindowSize;
                return this;
            }

            public Builder setTokenizer(java.util.function.ToIntFunction<String> tokenizer) {
                this.tokenizer = tokenizer;
                return this;
            }

            public Config build() {
                return new Config(maxTokensPerChunk, contextSummaryTokens, llmModel,
                        summaryPrompt, neighborWindowSize, tokenizer);
            }
        }
    }
}
