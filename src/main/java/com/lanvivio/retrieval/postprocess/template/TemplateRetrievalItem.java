/*
 * Flattens a retrieval hit and the memory it belongs to into an immutable record that templates
 * can read. The convenience constructor takes the score, text, chunk index and ids from the hit,
 * then fills the creation time and metadata from its memory when present. The compact constructor
 * then checks the index and required fields and copies the metadata map. Protobuf Struct metadata
 * is turned recursively into plain Java maps, lists, strings, doubles and booleans, so templates
 * never handle protobuf types.
 */
package com.lanvivio.retrieval.postprocess.template;

import com.lanvivio.LanvivioResultSet;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import lanvivio.v1.MemoryOuterClass;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Pebble-friendly representation of a retrieved item.
 *
 * Provides template-safe access to retrieval item fields and
 * memory metadata.
 */
public record TemplateRetrievalItem(
    int index,
    double score,
    String chunkText,
    @Nullable Integer chunkSequenceNumber,
    java.util.UUID memoryId,
    java.util.UUID chunkId,
    java.time.Instant chunkTimestamp,
    String relativeTimeDescription,
    java.time.@Nullable Instant memoryCreatedAt,
    Map<String, Object> memoryMetadata
) {
  /**
   * Indexes are 1-based, so index 0 throws. Metadata is copied into a LinkedHashMap rather than
   * Map.copyOf because converted values can be null, which Map.copyOf rejects.
   */
  public TemplateRetrievalItem {
    if (index < 1) {
      throw new IllegalArgumentException("index must be a positive (1-based) value");
    }
    java.util.Objects.requireNonNull(chunkTimestamp, "chunkTimestamp must not be null");
    java.util.Objects.requireNonNull(
        relativeTimeDescription, "relativeTimeDescription must not be null");
    Map<String, Object> metadata =
        memoryMetadata == null || memoryMetadata.isEmpty()
            ? Map.of()
            : java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(memoryMetadata));
    memoryMetadata = metadata;
  }

  /**
   * The null check on result sits inside the first argument, so every later getter runs on a
   * non-null hit.
   */
  public TemplateRetrievalItem(
      int index,
      LanvivioResultSet.ResultHit result,
      java.time.Instant chunkTimestamp,
      String relativeTimeDescription) {
    this(
        index,
        java.util.Objects.requireNonNull(result, "result must not be null").getScore(),
        result.getText(),
        result.getChunkIndex(),
        result.getChunkMemoryId(),
        result.getChunkKey(),
        java.util.Objects.requireNonNull(chunkTimestamp, "chunkTimestamp must not be null"),
        java.util.Objects.requireNonNull(
            relativeTimeDescription, "relativeTimeDescription must not be null"),
        extractMemoryCreatedAt(result),
        extractMemoryMetadata(result));
  }

  /**
   * Returns null when the hit has no memory or the memory has no creation time.
   */
  private static java.time.@Nullable Instant extractMemoryCreatedAt(
      LanvivioResultSet.ResultHit result) {
    MemoryOuterClass.Memory memory = result.memory();
    if (memory != null && memory.hasCreatedAt()) {
      return java.time.Instant.ofEpochSecond(
          memory.getCreatedAt().getSeconds(), memory.getCreatedAt().getNanos());
    }
    return null;
  }

  private static Map<String, Object> extractMemoryMetadata(
      LanvivioResultSet.ResultHit result) {
    MemoryOuterClass.Memory memory = result.memory();
    if (memory != null && memory.hasMetadata()) {
      return convertStruct(memory.getMetadata());
    }
    return Map.of();
  }

  /**
   * Nested structs stay mutable LinkedHashMaps in the Struct's iteration order; only the top-level
   * map is wrapped by the compact constructor.
   */
  private static Map<String, Object> convertStruct(Struct struct) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    struct.getFieldsMap()
        .forEach(
            (key, value) -> map.put(key, convertValue(value)));
    return map;
  }

  private static Object convertValue(Value value) {
    Object convertedValue =
        switch (value.getKindCase()) {
          case STRING_VALUE -> value.getStringValue();
          // Protobuf numbers are doubles, so a metadata value of 3 reaches templates as 3.0.
          case NUMBER_VALUE -> value.getNumberValue();
          case BOOL_VALUE -> value.getBoolValue();
          case STRUCT_VALUE -> convertStruct(value.getStructValue());
          case LIST_VALUE ->
              value.getListValue().getValuesList().stream().map(TemplateRetrievalItem::convertValue)
                  .toList();
          // Both kinds become Java null, so map entries and list elements may be null;
          // Stream.toList accepts null elements.
          case NULL_VALUE, KIND_NOT_SET -> null;
        };
    return convertedValue;
  }
}
