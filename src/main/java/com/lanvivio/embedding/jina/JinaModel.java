package com.lanvivio.embedding.jina;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/// Named embedding models supported by Jina AI.
///
/// Each model declares the set of acceptable output dimensions from Matryoshka representation
/// learning plus the default dimension and context length.
public enum JinaModel {

  /// Code-focused embeddings with flexible Matryoshka dimensions.
  CODE_EMBEDDINGS_0_5B("jina-code-embeddings-0.5b", Set.of(64, 128, 256, 512, 896), 896, 32000, false),

  /// Code-focused embeddings with flexible Matryoshka dimensions.
  CODE_EMBEDDINGS_1_5B(
      "jina-code-embeddings-1.5b", Set.of(128, 256, 512, 1024, 1536), 1536, 32000, false),

  /// ColBERT late-interaction embeddings with reduced dimension granularity.
  COLBERT_V2("jina-colbert-v2", Set.of(64, 96, 128), 128, 8000, false),

  /// English-only ColBERT late-interaction embeddings.
  COLBERT_V1_EN("jina-colbert-v1-en", Set.of(128), 128, 8000, false),

  /// Universal Matryoshka embeddings.
  EMBEDDINGS_V4("jina-embeddings-v4", Set.of(128, 256, 512, 1024, 2048), 2048, 32000, true),

  /// Multimodal embeddings with Matryoshka dimensions for image and text.
  CLIP_V2("jina-clip-v2", Set.of(64, 128, 256, 512, 768, 1024), 1024, 8000, true),

  /// Multilingual text embeddings with Matryoshka dimensions.
  EMBEDDINGS_V3("jina-embeddings-v3", Set.of(32, 64, 128, 256, 512, 768, 1024), 1024, 8000, false),

  /// Multimodal CLIP embeddings (v1).
  CLIP_V1("jina-clip-v1", Set.of(768), 768, 8000, true),

  /// English text embeddings.
  EMBEDDINGS_V2_BASE_EN("jina-embeddings-v2-base-en", Set.of(768), 768, 8000, false),

  /// Spanish text embeddings.
  EMBEDDINGS_V2_BASE_ES("jina-embeddings-v2-base-es", Set.of(768), 768, 8000, false),

  /// German text embeddings.
  EMBEDDINGS_V2_BASE_DE("jina-embeddings-v2-base-de", Set.of(768), 768, 8000, false),

  /// Chinese text embeddings.
  EMBEDDINGS_V2_BASE_ZH("jina-embeddings-v2-base-zh", Set.of(768), 768, 8000, false),

  /// Code-focused text embeddings.
  EMBEDDINGS_V2_BASE_CODE("jina-embeddings-v2-base-code", Set.of(768), 768, 8000, false);

  private final String identifier;
  private final ImmutableSet<Integer> supportedDimensions;
  private final int defaultDimension;
  private final int maxInputLength;
  private final boolean multimodal;

  /**
   * In every entry the default dimension belongs to its supported set. New entries should keep
   * that true so supportsDimension(getDefaultDimension()) holds.
   */
  JinaModel(
      String identifier,
      Set<Integer> supportedDimensions,
      int defaultDimension,
      int maxInputLength,
      boolean multimodal) {
    this.identifier = identifier;
    // Copying into an ImmutableSet lets getSupportedDimensions return the field directly without
    // callers being able to change it.
    this.supportedDimensions = ImmutableSet.copyOf(supportedDimensions);
    this.defaultDimension = defaultDimension;
    this.maxInputLength = maxInputLength;
    this.multimodal = multimodal;
  }

  /// Returns the exact identifier used in API requests.
  public String getIdentifier() {
    return identifier;
  }

  /// Returns the default embedding dimension for this model.
  public int getDefaultDimension() {
    return defaultDimension;
  }

  /// Returns the maximum number of input tokens supported by this model.
  public int getMaxInputLength() {
    return maxInputLength;
  }

  /// Returns true when this model can embed both text and images.
  public boolean isMultimodal() {
    return multimodal;
  }

  /// Returns the full set of supported embedding dimensions.
  public Set<Integer> getSupportedDimensions() {
    return supportedDimensions;
  }

  /// Returns true when the dimension is within the supported set (or is null).
  public boolean supportsDimension(@Nullable Integer dimension) {
    // Null means the model default, so it is always accepted.
    if (dimension == null) {
      return true;
    }
    return supportedDimensions.contains(dimension);
  }

  /// Returns a matching model for the given identifier, if any.
  public static @Nullable JinaModel fromIdentifier(String identifier) {
    // The identifier must match exactly, including case. An unknown identifier gives null.
    return BY_IDENTIFIER.get(identifier);
  }

  /**
   * Enum constants are initialized before this field, so values() is complete. toMap throws on a
   * duplicate identifier while the class initializes, so identifiers must be unique.
   */
  private static final Map<String, JinaModel> BY_IDENTIFIER =
      Collections.unmodifiableMap(
          Arrays.stream(JinaModel.values())
              .collect(Collectors.toMap(JinaModel::getIdentifier, Function.identity())));
}
