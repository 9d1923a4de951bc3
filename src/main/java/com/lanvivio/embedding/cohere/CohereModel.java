/*
 * Lists the Cohere embedding models this package knows, each with its accepted output dimensions,
 * default dimension, token limit and multimodal flag, and looks them up by exact model name.
 * CohereEmbeddingModel uses the lookup to check dimensions and token limits, and leaves names
 * outside this table unchecked.
 */
package com.lanvivio.embedding.cohere;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Capability matrix for Cohere embedding models.
 */
public enum CohereModel {

    EMBED_V4(
            "embed-v4.0",
            Set.of(256, 512, 1024, 1536),
            1536,
            128_000,
            true
    ),
    EMBED_ENGLISH_V3(
            "embed-english-v3.0",
            Set.of(1024),
            1024,
            512,
            false
    ),
    EMBED_ENGLISH_LIGHT_V3(
            "embed-english-light-v3.0",
            Set.of(384),
            384,
            512,
            false
    ),
    EMBED_MULTILINGUAL_V3(
            "embed-multilingual-v3.0",
            Set.of(1024),
            1024,
            512,
            false
    ),
    EMBED_MULTILINGUAL_LIGHT_V3(
            "embed-multilingual-light-v3.0",
            Set.of(384),
            384,
            512,
            false
    );

    /**
     * Built from values() during class initialisation; toMap throws on duplicate keys, so two
     * constants sharing a model name would make the enum fail to load.
     */
    private static final Map<String, CohereModel> BY_NAME = Collections.unmodifiableMap(
            Arrays.stream(values()).collect(Collectors.toMap(CohereModel::getModelName, Function.identity())));

    private final String modelName;
    private final ImmutableSet<Integer> supportedDimensions;
    private final int defaultDimension;
    private final int maxTokens;
    private final boolean multimodal;

    CohereModel(String modelName, Set<Integer> dimensions, int defaultDimension, int maxTokens,
            boolean multimodal) {
        this.modelName = modelName;
        // Copied into an ImmutableSet so the set that getSupportedDimensions hands out cannot be
        // modified by callers.
        this.supportedDimensions = ImmutableSet.copyOf(dimensions);
        this.defaultDimension = defaultDimension;
        this.maxTokens = maxTokens;
        this.multimodal = multimodal;
    }

    public String getModelName() {
        return modelName;
    }

    public int getDefaultDimension() {
        return defaultDimension;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public boolean isMultimodal() {
        return multimodal;
    }

    public Set<Integer> getSupportedDimensions() {
        return supportedDimensions;
    }

    /**
     * Null means no explicit size was requested and is always accepted; otherwise the value must
     * be in the set, so 768 fails for embed-v4.0.
     */
    public boolean supportsDimension(@Nullable Integer dimension) {
        if (dimension == null) {
            return true;
        }
        return supportedDimensions.contains(dimension);
    }

    /**
     * The match is exact and case-sensitive, and an unknown name returns null rather than
     * throwing.
     */
    public static @Nullable CohereModel fromModelName(String modelName) {
        return BY_NAME.get(modelName);
    }
}
