/*
 * Converts protobuf messages for spaces, memories, chunks, page images, embedders, rerankers,
 * LLMs, users, retrieval stream events and job history into REST DTOs or plain maps, and converts
 * metadata maps and chunking DTOs back to protobuf. Shared helpers do the repeated work: byte ids
 * go through IdGenerator.toIdString, timestamps become epoch milliseconds, enums become constant
 * names, and Struct metadata is round-tripped through JSON text into a Map. Incoming chunking
 * configs take two steps, first into a nested map keyed by strategy name and then into the
 * ChunkingConfig DTO, so the keys written by chunkingConfigToMap must match those read by
 * mapToChunkingConfig. The only shared state is the static ObjectMapper and the string constants.
 */
package com.lanvivio.convert;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.rest.CredentialPayloadMapper;
import com.lanvivio.rest.dto.BackgroundJobAttempt;
import com.lanvivio.rest.dto.BackgroundJobSummary;
import com.lanvivio.rest.dto.ChunkingConfig;
import com.lanvivio.rest.dto.DistributionType;
import com.lanvivio.rest.dto.EmbedderResponse;
import com.lanvivio.rest.dto.LanviVioStatus;
import com.lanvivio.rest.dto.LLMCapabilities;
import com.lanvivio.rest.dto.LLMResponse;
import com.lanvivio.rest.dto.LLMSamplingParams;
import com.lanvivio.rest.dto.LengthMeasurement;
import com.lanvivio.rest.dto.MemoryChunkResponse;
import com.lanvivio.rest.dto.MemoryPageImageResponse;
import com.lanvivio.rest.dto.MemoryResponse;
import com.lanvivio.rest.dto.Modality;
import com.lanvivio.rest.dto.NoChunkingConfig;
import com.lanvivio.rest.dto.ProcessingHistory;
import com.lanvivio.rest.dto.RecursiveChunkingConfig;
import com.lanvivio.rest.dto.RerankerResponse;
import com.lanvivio.rest.dto.RetrieveMemoryEvent;
import com.lanvivio.rest.dto.SentenceChunkingConfig;
import com.lanvivio.rest.dto.SeparatorKeepStrategy;
import com.lanvivio.rest.dto.Space;
import com.lanvivio.rest.dto.SpaceEmbedder;
import com.lanvivio.rest.validation.ValidationErrors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ListValue;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Timestamp;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;

import lanvivio.v1.BackgroundJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Maps raw protobuf messages to generic Java representations and back.
 *
 * This class handles the protobuf-specific concerns like ByteString to String conversion,
 * timestamp handling, and enum conversion, producing clean Java data structures.
 *
 * This mapper is specifically for protobuf types from lanvivio.v1.* packages.
 */
public final class ProtoMapper {

    /**
     * One Jackson mapper shared by every structToMap call; nothing here reconfigures it, so all
     * calls parse with its default settings.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Camel-case keys written by userToMap; toKeyCase derives the snake_case forms from them, e.g.
     * KEY_DISPLAY_NAME becomes display_name.
     */
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_CREATED_AT = "createdAt";
    public static final String KEY_UPDATED_AT = "updatedAt";

    /**
     * Key names for memory maps; the two _ALT constants hold the same strings as KEY_CREATED_AT
     * and KEY_UPDATED_AT.
     */
    public static final String KEY_MEMORY_ID = "memoryId";
    public static final String KEY_SPACE_ID = "spaceId";
    public static final String KEY_ORIGINAL_CONTENT_LENGTH = "originalContentLength";
    public static final String KEY_ORIGINAL_CONTENT_SHA256 = "originalContentSha256";
    public static final String KEY_ORIGINAL_CONTENT_REF = "originalContentRef";
    public static final String KEY_CONTENT_TYPE = "contentType";
    public static final String KEY_METADATA = "metadata";
    public static final String KEY_PROCESSING_STATUS = "processingStatus";
    public static final String KEY_CREATED_AT_ALT = "createdAt";
    public static final String KEY_UPDATED_AT_ALT = "updatedAt";
    public static final String KEY_CREATED_BY_ID = "createdById";
    public static final String KEY_UPDATED_BY_ID = "updatedById";
    public static final String KEY_CHUNKING_CONFIG = "chunkingConfig";
    public static final String KEY_PROCESSING_HISTORY = "processingHistory";

    /**
     * Key style used when a caller does not pick one: the chunking maps built for the DTO path and
     * the one-argument userToMap. It has to stay camelCase for the chunking path, because
     * mapToChunkingConfig and its helpers look up camelCase keys only.
     */
    private static final CaseStyle DEFAULT_KEY_CASE = CaseStyle.CAMEL_CASE;

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ProtoMapper() {}

    /**
     * Chooses how map keys are spelled; toKeyCase is the only place that branches on it, and
     * CAMEL_CASE leaves keys unchanged.
     */
    public enum CaseStyle {
        CAMEL_CASE,  // Use camelCase keys (userId, memoryId, etc.)
        SNAKE_CASE   // Use snake_case keys (user_id, memory_id, etc.)
    }

    /**
     * Mapper from {@code lanvivio.v1.Space} to {@code com.lanvivio.rest.dto.Space}.
     */
    public static Space spaceFromProto(final lanvivio.v1.SpaceOuterClass.Space p) {
        // Each space-embedder link is rebuilt with its own ids, retrieval weight and audit fields;
        // an empty repeated field gives the immutable List.of() instead of a collected list.
        List<SpaceEmbedder> se = (!p.getSpaceEmbeddersList().isEmpty())
                ? p.getSpaceEmbeddersList().stream()
                .map(x -> new SpaceEmbedder(
                        IdGenerator.toIdString(x.getSpaceId().toByteArray()),
                        IdGenerator.toIdString(x.getEmbedderId().toByteArray()),
                        x.getDefaultRetrievalWeight(),
                        toEpochMillis(x.getCreatedAt()),
                        toEpochMillis(x.getUpdatedAt()),
                        IdGenerator.toIdString(x.getCreatedById().toByteArray()),
                        IdGenerator.toIdString(x.getUpdatedById().toByteArray())
                ))
                .collect(Collectors.toList())
                : List.of();

        // Stays null when the message has no default chunking config. When present, the config
        // goes proto to camelCase map to DTO, and a config whose strategy is unset comes out as a
        // NoChunkingConfig because chunkingConfigToMap writes it under the none key.
        ChunkingConfig defaultChunkingConfig = null;
        if (p.hasDefaultChunkingConfig()) {
            Map<String, Object> configMap = chunkingConfigToMap(p.getDefaultChunkingConfig(), DEFAULT_KEY_CASE);
            defaultChunkingConfig = mapToChunkingConfig(configMap);
        }

        // The labels map is handed over straight from the message; owner, creator and updater ids
        // all go through the same byte-to-id conversion as the space id.
        return new Space(
                IdGenerator.toIdString(p.getSpaceId().toByteArray()),
                p.getName(),
                p.getLabelsMap(),
                se,
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getOwnerId().toByteArray()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray()),
                p.getPublicRead(),
                defaultChunkingConfig
        );
    }

    /**
     * Mapper from {@code lanvivio.v1.Memory} to {@code com.lanvivio.rest.dto.MemoryResponse}.
     */
    public static MemoryResponse memoryFromProto(final lanvivio.v1.MemoryOuterClass.Memory p) {
        // Same two-step chunking conversion as spaceFromProto; when the field is absent the DTO
        // value stays null.
        ChunkingConfig chunkingConfig = null;
        if (p.hasChunkingConfig()) {
            Map<String, Object> chunkingConfigMap = chunkingConfigToMap(p.getChunkingConfig(), DEFAULT_KEY_CASE);
            chunkingConfig = mapToChunkingConfig(chunkingConfigMap);
        }

        // Content bytes are copied out only when the optional field is present, so null means
        // absent while an empty array means present but empty.
        byte[] originalContentBytes = null;
        if (p.hasOriginalContent()) {
            originalContentBytes = p.getOriginalContent().toByteArray();
        }

        // Presence checks keep an unset length as null rather than 0. The digest becomes lowercase
        // hex with two characters per byte, so bytes 0x0a 0xff give 0aff and a 32-byte SHA-256
        // gives 64 characters.
        Long originalContentLength = p.hasOriginalContentLength() ? p.getOriginalContentLength() : null;
        String originalContentSha256 = null;
        if (p.hasOriginalContentSha256()) {
            originalContentSha256 = java.util.HexFormat.of().formatHex(p.getOriginalContentSha256().toByteArray());
        }
        // History is attached only when the field is present and processingHistoryFromProto finds
        // a latest job; otherwise it is null.
        ProcessingHistory processingHistory = p.hasProcessingHistory()
                ? processingHistoryFromProto(p.getProcessingHistory())
                : null;

        // Processing status and page image status both pass through processingStatusName, so the
        // DTO gets the protobuf constant name, with UNSPECIFIED as the one shortened value.
        // Metadata is converted even when unset, and an empty Struct gives an empty map.
        return new MemoryResponse(
                IdGenerator.toIdString(p.getMemoryId().toByteArray()),
                IdGenerator.toIdString(p.getSpaceId().toByteArray()),
                originalContentBytes,
                originalContentLength,
                originalContentSha256,
                p.getOriginalContentRef(),
                p.getContentType(),
                processingStatusName(p.getProcessingStatus()),
                processingStatusName(p.getPageImageStatus()),
                p.getPageImageCount(),
                structToMap(p.getMetadata()),
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray()),
                chunkingConfig,
                processingHistory
        );
    }

    /**
     * Maps the unspecified constant to the short name UNSPECIFIED and keeps every other constant's
     * full name.
     */
    private static String processingStatusName(final lanvivio.v1.MemoryOuterClass.ProcessingStatus status) {
        return switch (status) {
            case PROCESSING_STATUS_UNSPECIFIED -> "UNSPECIFIED";
            default -> status.name();
        };
    }

    /**
     * Mapper from {@code lanvivio.v1.MemoryChunk} to {@code com.lanvivio.rest.dto.MemoryChunkResponse}.
     */
    public static MemoryChunkResponse memoryChunkFromProto(final lanvivio.v1.MemoryOuterClass.MemoryChunk p) {
        // Offsets are optional fields and become null when unset; the vector status is the raw
        // protobuf constant name, without the shortening processingStatusName applies.
        return new MemoryChunkResponse(
                IdGenerator.toIdString(p.getChunkId().toByteArray()),
                IdGenerator.toIdString(p.getMemoryId().toByteArray()),
                p.getChunkSequenceNumber(),
                p.getChunkText(),
                p.getVectorStatus().name(),
                p.hasStartOffset() ? p.getStartOffset() : null,
                p.hasEndOffset() ? p.getEndOffset() : null,
                p.hasMetadata() ? structToMap(p.getMetadata()) : null, // Chunk metadata is optional
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray())
        );
    }

    public static MemoryPageImageResponse memoryPageImageFromProto(final lanvivio.v1.MemoryOuterClass.MemoryPageImage p) {
        // Digest and length follow the same rules as in memoryFromProto: null when absent,
        // lowercase hex for the digest. This response describes the image by its length and
        // digest, not its bytes.
        String sha = null;
        if (p.hasImageContentSha256()) {
            sha = java.util.HexFormat.of().formatHex(p.getImageContentSha256().toByteArray());
        }
        Long bytes = p.hasImageContentLength() ? p.getImageContentLength() : null;
        return new MemoryPageImageResponse(
                IdGenerator.toIdString(p.getMemoryId().toByteArray()),
                p.getPageIndex(),
                p.getDpi(),
                p.getContentType(),
                bytes,
                sha,
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray())
        );
    }

    /**
     * Mapper from {@code lanvivio.v1.Embedder} to {@code com.lanvivio.rest.dto.EmbedderResponse}.
     */
    public static EmbedderResponse embedderFromProto(final lanvivio.v1.EmbedderOuterClass.Embedder p) {

        // Stays null when the message lists no modalities, whereas rerankerFromProto returns an
        // empty list. Each name from ProtoConverter.modalityName must equal a Modality constant,
        // or valueOf throws IllegalArgumentException and the whole mapping fails.
        List<Modality> supportedModalities = null;
        if (!p.getSupportedModalitiesList().isEmpty()) {
            supportedModalities = p.getSupportedModalitiesList().stream()
                    .map(m -> Modality.valueOf(ProtoConverter.modalityName(m)))
                    .collect(Collectors.toList());
        }

        com.lanvivio.rest.dto.ProviderType providerType = com.lanvivio.rest.dto.ProviderType.fromProtoProviderType(p.getProviderType());

        // Strips the DISTRIBUTION_TYPE_ prefix from the protobuf constant name and looks the rest
        // up in the DTO enum; if the remainder is not a DTO constant name, valueOf throws
        // IllegalArgumentException.
        DistributionType distributionType = DistributionType.valueOf(p.getDistributionType().name().replace("DISTRIBUTION_TYPE_", ""));

        // Description, apiPath, version and monitoringEndpoint pass through unchanged, so an unset
        // one arrives as an empty string, while maxSequenceLength becomes null when its optional
        // field is unset.
        return new EmbedderResponse(
                IdGenerator.toIdString(p.getEmbedderId().toByteArray()),
                p.getDisplayName(),
                p.getDescription(),
                providerType,
                p.getEndpointUrl(),
                p.getApiPath(),
                p.getModelIdentifier(),
                p.getDimensionality(),
                distributionType,
                p.hasMaxSequenceLength() ? p.getMaxSequenceLength() : null,
                supportedModalities,
                CredentialPayloadMapper.fromProto(p.getCredentials()),
                p.getLabelsMap(),
                p.getVersion(),
                p.getMonitoringEndpoint(),
                IdGenerator.toIdString(p.getOwnerId().toByteArray()),
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray())
        );
    }

    /**
     * Mapper from {@code lanvivio.v1.Reranker} to {@code com.lanvivio.rest.dto.RerankerResponse}.
     */
    public static RerankerResponse rerankerFromProto(final lanvivio.v1.RerankerOuterClass.Reranker p) {

        // An empty repeated field yields an empty immutable list here, never null.
        List<Modality> supportedModalities = null;
        if (!p.getSupportedModalitiesList().isEmpty()) {
            supportedModalities = p.getSupportedModalitiesList().stream()
                    .map(m -> Modality.valueOf(ProtoConverter.modalityName(m)))
                    .collect(Collectors.toList());
        } else {
            supportedModalities = List.of();
        }

        com.lanvivio.rest.dto.ProviderType providerType = com.lanvivio.rest.dto.ProviderType.fromProtoProviderType(p.getProviderType());

        // Description, apiPath, version and monitoringEndpoint turn empty strings into null, so
        // null stands for both unset and empty; displayName, endpointUrl and modelIdentifier pass
        // through unchanged.
        return new RerankerResponse(
                IdGenerator.toIdString(p.getRerankerId().toByteArray()),
                p.getDisplayName(),
                p.getDescription().isEmpty() ? null : p.getDescription(),
                providerType,
                p.getEndpointUrl(),
                p.getApiPath().isEmpty() ? null : p.getApiPath(),
                p.getModelIdentifier(),
                supportedModalities,
                CredentialPayloadMapper.fromProto(p.getCredentials()),
                p.getLabelsMap(),
                p.getVersion().isEmpty() ? null : p.getVersion(),
                p.getMonitoringEndpoint().isEmpty() ? null : p.getMonitoringEndpoint(),
                IdGenerator.toIdString(p.getOwnerId().toByteArray()),
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray())
        );
    }

    /**
     * Mapper from {@code lanvivio.v1.User} to {@code java.util.Map} with camelCase fields.
     */

    public static Map<String, Object> userToMap(final lanvivio.v1.UserOuterClass.User p) {
        // Delegates with camelCase keys, e.g. userId and createdAt.
        return userToMap(p, DEFAULT_KEY_CASE);
    }

    public static Map<String, Object> userToMap(final lanvivio.v1.UserOuterClass.User p,
                                                final CaseStyle keyCase) {
        // Builds a new mutable HashMap on each call, so key order is not defined. With SNAKE_CASE
        // the keys become user_id, email, display_name, username, created_at and updated_at; both
        // timestamps are Long epoch milliseconds.
        Map<String, Object> userMap = new HashMap<>();
        userMap.put(toKeyCase(KEY_USER_ID, keyCase), IdGenerator.toIdString(p.getUserId().toByteArray()));
        userMap.put(toKeyCase(KEY_EMAIL, keyCase), p.getEmail());
        userMap.put(toKeyCase(KEY_DISPLAY_NAME, keyCase), p.getDisplayName());
        userMap.put(toKeyCase(KEY_USERNAME, keyCase), p.getUsername());
        userMap.put(toKeyCase(KEY_CREATED_AT, keyCase), toEpochMillis(p.getCreatedAt()));
        userMap.put(toKeyCase(KEY_UPDATED_AT, keyCase), toEpochMillis(p.getUpdatedAt()));
        return userMap;
    }

    /**
     * Utility method to convert protobuf Struct to Map using JSON representation.
     */
    private static Map<String, Object> structToMap(final Struct struct) {
        // Goes through JSON text: JsonFormat prints the Struct, then Jackson reads it back as
        // nested maps, lists, strings, numbers, booleans and nulls. The protobuf exception is
        // caught first because it is itself an Exception; any Jackson parsing failure lands in the
        // second catch. Both are rethrown unchecked, so callers such as memoryFromProto fail
        // instead of returning partial metadata.
        try {
            String json = JsonFormat.printer().print(struct);
            return jsonMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Failed to convert protobuf Struct to JSON", e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse JSON from protobuf Struct", e);
        }
    }

    /**
     * Converts a key based on the provided case style.
     * This handles field naming consistently for simple maps.
     */
    private static String toKeyCase(final String key, final CaseStyle keyCase) {
        // Only SNAKE_CASE rewrites the key; CAMEL_CASE and any other value return it unchanged.
        if (keyCase == CaseStyle.CAMEL_CASE) {
            return key; // Keys are already in camelCase
        } else if (keyCase == CaseStyle.SNAKE_CASE) {
            // Convert to snake_case using simple transformation
            StringBuilder result = new StringBuilder();
            // Each uppercase letter becomes an underscore plus its lowercase form, and other
            // characters are copied as they are, so originalContentSha256 becomes
            // original_content_sha256 because digits are not uppercase. A key starting with an
            // uppercase letter would gain a leading underscore; none of the keys used here start
            // that way.
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                if (Character.isUpperCase(c)) {
                    result.append('_');
                    result.append(Character.toLowerCase(c));
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
        return key;
    }

    /**
     * Utility method to convert protobuf Timestamp to epoch milliseconds.
     */
    private static Long toEpochMillis(final Timestamp timestamp) {
        // Computes seconds times 1000 plus nanos divided by one million, e.g. 1 second and
        // 500000000 nanos give 1500. An unset timestamp field reads as the default instance, so it
        // yields 0 rather than null.
        return Timestamps.toMillis(timestamp);
    }

    /**
     * Converts a protobuf ChunkingConfig to a Map for REST representation.
     *
     * @param chunkingConfig The protobuf ChunkingConfig to convert
     * @return A Map representation of the chunking configuration
     */
    private static Map<String, Object> chunkingConfigToMap(final lanvivio.v1.Common.ChunkingConfig chunkingConfig, final CaseStyle keyCase) {
        // Writes exactly one entry, keyed by the strategy name. A NONE strategy and an unset
        // strategy both produce an empty map under none, so the two cannot be told apart
        // downstream. Strategy names are single lowercase words, so they read the same in either
        // case style.
        Map<String, Object> configMap = new HashMap<>();

        switch (chunkingConfig.getStrategyCase()) {
            case NONE -> configMap.put(toKeyCase("none", keyCase), new HashMap<>());
            case RECURSIVE -> {
                Map<String, Object> recursiveData = recursiveChunkingToMap(chunkingConfig.getRecursive(), keyCase);
                configMap.put(toKeyCase("recursive", keyCase), recursiveData);
            }
            case SENTENCE -> {
                Map<String, Object> sentenceData = sentenceChunkingToMap(chunkingConfig.getSentence(), keyCase);
                configMap.put(toKeyCase("sentence", keyCase), sentenceData);
            }
            case STRATEGY_NOT_SET -> configMap.put(toKeyCase("none", keyCase), new HashMap<>());
        }

        return configMap;
    }

    /**
     * Converts a protobuf RecursiveChunking message to a Map.
     *
     * @param recursive The protobuf RecursiveChunking message
     * @return A Map representation of the recursive chunking configuration
     */
    private static Map<String, Object> recursiveChunkingToMap(final lanvivio.v1.Common.ChunkingConfig.RecursiveChunking recursive, final CaseStyle keyCase) {
        // Ints and booleans are boxed as Integer and Boolean, which mapToRecursiveChunkingConfig
        // casts back directly. Enum fields are stored as protobuf constant names and separators as
        // the message's own list.
        Map<String, Object> recursiveMap = new HashMap<>();
        recursiveMap.put(toKeyCase("chunkSize", keyCase), recursive.getChunkSize());
        recursiveMap.put(toKeyCase("chunkOverlap", keyCase), recursive.getChunkOverlap());
        recursiveMap.put(toKeyCase("separators", keyCase), recursive.getSeparatorsList());
        recursiveMap.put(toKeyCase("keepStrategy", keyCase), recursive.getKeepStrategy().name());
        recursiveMap.put(toKeyCase("separatorIsRegex", keyCase), recursive.getSeparatorIsRegex());
        recursiveMap.put(toKeyCase("lengthMeasurement", keyCase), recursive.getLengthMeasurement().name());
        return recursiveMap;
    }

    /**
     * Converts a protobuf SentenceChunking message to a Map.
     *
     * @param sentence The protobuf SentenceChunking message
     * @return A Map representation of the sentence chunking configuration
     */
    private static Map<String, Object> sentenceChunkingToMap(final lanvivio.v1.Common.ChunkingConfig.SentenceChunking sentence, final CaseStyle keyCase) {
        Map<String, Object> sentenceMap = new HashMap<>();
        // The language-detection flag is read through ChunkingDefaults.languageDetectionEnabled
        // instead of the field getter directly; the other values are taken as stored, with the
        // length measurement as its constant name.
        sentenceMap.put(toKeyCase("maxChunkSize", keyCase), sentence.getMaxChunkSize());
        sentenceMap.put(toKeyCase("minChunkSize", keyCase), sentence.getMinChunkSize());
        sentenceMap.put(toKeyCase("enableLanguageDetection", keyCase), ChunkingDefaults.languageDetectionEnabled(sentence));
        sentenceMap.put(toKeyCase("lengthMeasurement", keyCase), sentence.getLengthMeasurement().name());
        return sentenceMap;
    }

    /**
     * Converts a Map representation back to a ChunkingConfig DTO object.
     *
     * @param chunkingConfigMap The Map containing chunking configuration data
     * @return The corresponding ChunkingConfig object or null if the input is null or empty
     */
    public static @Nullable ChunkingConfig mapToChunkingConfig(final @Nullable Map<String, Object> chunkingConfigMap) {
        // A null or empty map gives null, so an absent config stays absent in the DTO.
        if (chunkingConfigMap == null || chunkingConfigMap.isEmpty()) {
            return null;
        }

        // Keys are checked in the order none, recursive, sentence, so a map carrying more than one
        // takes the first found. A non-empty map holding none of these keys falls through to a
        // NoChunkingConfig.
        if (chunkingConfigMap.containsKey("none")) {
            return new ChunkingConfig(new NoChunkingConfig(), null, null);
        } else if (chunkingConfigMap.containsKey("recursive")) {
            // The nested value must be a Map, or the cast throws ClassCastException.
            @SuppressWarnings("unchecked")
            Map<String, Object> recursiveMap = (Map<String, Object>) chunkingConfigMap.get("recursive");
            return new ChunkingConfig(null, mapToRecursiveChunkingConfig(recursiveMap), null);
        } else if (chunkingConfigMap.containsKey("sentence")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sentenceMap = (Map<String, Object>) chunkingConfigMap.get("sentence");
            return new ChunkingConfig(null, null, mapToSentenceChunkingConfig(sentenceMap));
        }

        return new ChunkingConfig(new NoChunkingConfig(), null, null);
    }

    /**
     * Helper method to convert a Map to a RecursiveChunkingConfig object.
     */
    private static RecursiveChunkingConfig mapToRecursiveChunkingConfig(final Map<String, Object> recursiveMap) {
        // Looks up camelCase keys only. A missing key yields null in the DTO field, and a value of
        // another boxed type, such as a Long where Integer is cast, throws ClassCastException.
        @SuppressWarnings("unchecked")
        List<String> separators = (List<String>) recursiveMap.get("separators");
        return new RecursiveChunkingConfig(
                (Integer) recursiveMap.get("chunkSize"),
                (Integer) recursiveMap.get("chunkOverlap"),
                separators,
                parseSeparatorKeepStrategy(recursiveMap.get("keepStrategy")),
                (Boolean) recursiveMap.get("separatorIsRegex"),
                parseLengthMeasurement(recursiveMap.get("lengthMeasurement"))
        );
    }

    /**
     * Helper method to convert a Map to a SentenceChunkingConfig object.
     */
    private static SentenceChunkingConfig mapToSentenceChunkingConfig(final Map<String, Object> sentenceMap) {
        // Same rules as the recursive helper: camelCase keys, null for missing ones, and enum
        // parsing with a logged fallback.
        return new SentenceChunkingConfig(
                (Integer) sentenceMap.get("maxChunkSize"),
                (Integer) sentenceMap.get("minChunkSize"),
                (Boolean) sentenceMap.get("enableLanguageDetection"),
                parseLengthMeasurement(sentenceMap.get("lengthMeasurement"))
        );
    }

    private static SeparatorKeepStrategy parseSeparatorKeepStrategy(final @Nullable Object value) {
        // Null, non-string or blank values quietly give KEEP_END. A non-blank name that is not a
        // constant logs a warning and also gives KEEP_END, so this method does not throw.
        if (value instanceof String s && !s.isBlank()) {
            try {
                return SeparatorKeepStrategy.valueOf(s);
            } catch (IllegalArgumentException ex) {
                Logger.warn("Unknown recursive chunking keepStrategy '{}'; defaulting to KEEP_END", s);
                return SeparatorKeepStrategy.KEEP_END;
            }
        }
        return SeparatorKeepStrategy.KEEP_END;
    }

    private static LengthMeasurement parseLengthMeasurement(final @Nullable Object value) {
        // Same fallback rules with CHARACTER_COUNT as the default; for example, a blank string or
        // an Integer yields CHARACTER_COUNT with no warning.
        if (value instanceof String s && !s.isBlank()) {
            try {
                return LengthMeasurement.valueOf(s);
            } catch (IllegalArgumentException ex) {
                Logger.warn("Unknown chunking lengthMeasurement '{}'; defaulting to CHARACTER_COUNT", s);
                return LengthMeasurement.CHARACTER_COUNT;
            }
        }
        return LengthMeasurement.CHARACTER_COUNT;
    }

    /**
     * Mapper from {@code com.lanvivio.rest.dto.RetrieveMemoryEvent} to {@code com.lanvivio.rest.dto.RetrieveMemoryEvent}.
     */
    public static RetrieveMemoryEvent retrieveMemoryEventFromProto(final lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent p) {
        // Each event case fills exactly one of the five constructor slots, in the order boundary,
        // abstract reply, retrieved item, memory definition, status. An event with no case set
        // gives all five null after a warning. The switch expression covers every generated case,
        // so it needs no default.
        return switch (p.getEventCase()) {
            case RESULT_SET_BOUNDARY -> {
                var boundary = p.getResultSetBoundary();
                // An empty byte id means none was set, so it becomes null instead of going to
                // IdGenerator. An expectedItems value of zero or below becomes null, e.g. 0 gives
                // null and 12 gives 12.
                String resultSetId = boundary.getResultSetId().isEmpty()
                        ? null
                        : IdGenerator.toIdString(boundary.getResultSetId().toByteArray());
                yield new RetrieveMemoryEvent(
                        new com.lanvivio.rest.dto.ResultSetBoundary(
                                resultSetId,
                                boundary.getKind().name(),
                                boundary.getStageName(),
                                boundary.getExpectedItems() > 0 ? boundary.getExpectedItems() : null
                        ),
                        null,
                        null,
                        null,
                        null
                );
            }
            case ABSTRACT_REPLY -> {
                var abstractReply = p.getAbstractReply();
                // Presence is tested here with hasResultSetId rather than an emptiness check, so
                // an id that is present but empty still goes through IdGenerator.
                String resultSetId = abstractReply.hasResultSetId()
                        ? IdGenerator.toIdString(abstractReply.getResultSetId().toByteArray())
                        : null;
                yield new RetrieveMemoryEvent(
                        null,
                        new com.lanvivio.rest.dto.AbstractReply(
                                abstractReply.getText(),
                                abstractReply.getRelevanceScore(),
                                resultSetId
                        ),
                        null,
                        null,
                        null
                );
            }
            case RETRIEVED_ITEM -> {
                var item = p.getRetrievedItem();
                MemoryResponse memory = null;
                com.lanvivio.rest.dto.ChunkReference chunkRef = null;

                // At most one of memory and chunkRef is set per item. With neither set, the
                // warning is logged and a RetrievedItem holding two nulls is still emitted.
                switch (item.getResultCase()) {
                    case MEMORY -> memory = memoryFromProto(item.getMemory());
                    case CHUNK -> {
                        var chunk = item.getChunk();
                        // Same empty-id-to-null rule as the boundary case; the inner chunk goes
                        // through memoryChunkFromProto and is wrapped with its memory index and
                        // relevance score.
                        String resultSetId = chunk.getResultSetId().isEmpty()
                                ? null
                                : IdGenerator.toIdString(chunk.getResultSetId().toByteArray());
                        MemoryChunkResponse chunkResponse = memoryChunkFromProto(chunk.getChunk());
                        chunkRef = new com.lanvivio.rest.dto.ChunkReference(
                                resultSetId,
                                chunkResponse,
                                chunk.getMemoryIndex(),
                                chunk.getRelevanceScore()
                        );
                    }
                    case RESULT_NOT_SET -> Logger.warn("Retrieved item without memory or chunk data");
                }

                yield new RetrieveMemoryEvent(
                        null,
                        null,
                        new com.lanvivio.rest.dto.RetrievedItem(memory, chunkRef),
                        null,
                        null
                );
            }
            case MEMORY_DEFINITION -> new RetrieveMemoryEvent(
                    null,
                    null,
                    null,
                    memoryFromProto(p.getMemoryDefinition()),
                    null
            );
            // The status code is exposed as its protobuf constant name alongside the message text.
            case STATUS -> {
                var status = p.getStatus();
                yield new RetrieveMemoryEvent(
                        null,
                        null,
                        null,
                        null,
                    new LanviVioStatus(status.getCode().name(), status.getMessage())
                );
            }
            case EVENT_NOT_SET -> {
                Logger.warn("Received RetrieveMemoryEvent with no event case set");
                yield new RetrieveMemoryEvent(null, null, null, null, null);
            }
        };
    }

    /**
     * Converts a {@code Map<String, Object>} to {@code Struct}.
     */
    public static Struct mapToStruct(final @Nullable Map<String, Object> metadata) {
        // Null and empty input both give the default empty Struct, so the two cannot be told apart
        // after conversion. Keys are copied unchanged and each value goes through valueToProto,
        // which recurses back here for nested maps.
        if (metadata == null || metadata.isEmpty()) {
            return Struct.getDefaultInstance();
        }

        Struct.Builder builder = Struct.newBuilder();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            Value value = valueToProto(entry.getValue());
            builder.putFields(entry.getKey(), value);
        }
        return builder.build();
    }

    /**
     * Converts a Java {@code Object} to {@code Value}.
     */
    public static Value valueToProto(final @Nullable Object value) {
        Value.Builder builder = Value.newBuilder();

        // Null is matched explicitly before any type pattern. Map is tested before Iterable, so
        // nested maps become Structs rather than lists.
        switch (value) {
            case null -> builder.setNullValue(NullValue.NULL_VALUE);
            case String s -> builder.setStringValue(s);
            case Number num -> {
                // Handle numbers: use double for floating point, long for integers
                if (num instanceof Float || num instanceof Double) {
                    builder.setNumberValue(num.doubleValue());
                } else {
                    // For Integer, Long, Short, Byte, etc. - convert to long then double
                    builder.setNumberValue(num.longValue());
                }
            }
            case Boolean b -> builder.setBoolValue(b);
            // The cast is unchecked: mapToStruct reads each key as a String, so a map with
            // non-string keys throws ClassCastException there. A nested empty map becomes an empty
            // Struct value.
            case Map<?, ?> objMap -> {
                // Recursively convert nested maps
                @SuppressWarnings("unchecked")
                Map<String, Object> typedMap = (Map<String, Object>) objMap;
                Struct nestedStruct = mapToStruct(typedMap);
                builder.setStructValue(nestedStruct);
            }
            // Any Iterable, such as a List or Set, becomes a ListValue with elements in iteration
            // order, each converted recursively.
            case Iterable<?> iterable -> {
                // Convert lists/collections to ListValue
                ListValue.Builder listBuilder = ListValue.newBuilder();
                for (Object item : iterable) {
                    listBuilder.addValues(valueToProto(item));
                }
                builder.setListValue(listBuilder.build());
            }
            default -> {
                // For unknown types, convert to string
                Logger.warn("Unknown value type in metadata conversion: {}, converting to string",
                        value.getClass());
                // For example, an enum constant is stored as its toString text.
                builder.setStringValue(value.toString());
            }
        }

        return builder.build();
    }

    /**
     * Mapper from {@code lanvivio.v1.LLM} to {@code com.lanvivio.rest.dto.LLMResponse}.
     */
    public static LLMResponse llmFromProto(final lanvivio.v1.Llm.LLM p) {
        // Null when the message lists no modalities, as in embedderFromProto; an unknown modality
        // name makes valueOf throw.
        List<Modality> supportedModalities = null;
        if (!p.getSupportedModalitiesList().isEmpty()) {
            supportedModalities = p.getSupportedModalitiesList().stream()
                    .map(m -> Modality.valueOf(ProtoConverter.modalityName(m)))
                    .collect(Collectors.toList());
        }

        com.lanvivio.rest.dto.LLMProviderType providerType =
                com.lanvivio.rest.dto.LLMProviderType.fromProtoLLMProviderType(p.getProviderType());

        // Capabilities are mapped even when unset, from the default message; sampling params and
        // client config stay null unless their fields are present.
        LLMCapabilities capabilities = LLMCapabilities.fromProto(p.getCapabilities());

        LLMSamplingParams defaultSamplingParams = null;
        if (p.hasDefaultSamplingParams()) {
            defaultSamplingParams = LLMSamplingParams.fromProto(p.getDefaultSamplingParams());
        }

        Map<String, Object> clientConfig = null;
        if (p.hasClientConfig()) {
            clientConfig = structToMap(p.getClientConfig());
        }

        // Description, version and monitoringEndpoint become null when empty, but apiPath passes
        // through unchanged. maxContextLength is null when its optional field is unset.
        return new LLMResponse(
                IdGenerator.toIdString(p.getLlmId().toByteArray()),
                p.getDisplayName(),
                p.getDescription().isEmpty() ? null : p.getDescription(),
                providerType,
                p.getEndpointUrl(),
                p.getApiPath(),
                p.getModelIdentifier(),
                supportedModalities,
                CredentialPayloadMapper.fromProto(p.getCredentials()),
                p.getLabelsMap(),
                p.getVersion().isEmpty() ? null : p.getVersion(),
                p.getMonitoringEndpoint().isEmpty() ? null : p.getMonitoringEndpoint(),
                capabilities,
                defaultSamplingParams,
                p.hasMaxContextLength() ? p.getMaxContextLength() : null,
                clientConfig,
                IdGenerator.toIdString(p.getOwnerId().toByteArray()),
                toEpochMillis(p.getCreatedAt()),
                toEpochMillis(p.getUpdatedAt()),
                IdGenerator.toIdString(p.getCreatedById().toByteArray()),
                IdGenerator.toIdString(p.getUpdatedById().toByteArray())
        );
    }

    private static @Nullable ProcessingHistory processingHistoryFromProto(
            final BackgroundJob.@Nullable ProcessingHistory history
    ) {
        // Without a latest job the whole history is null, even when attempts are present. Attempts
        // keep message order, and the nonNull filter drops any null the attempt mapper returns.
        if (history == null || !history.hasLatestJob()) {
            return null;
        }
        BackgroundJobSummary latestJob = backgroundJobSummaryFromProto(history.getLatestJob());
        List<BackgroundJobAttempt> attempts = history.getAttemptsList().stream()
                .map(ProtoMapper::backgroundJobAttemptFromProto)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new ProcessingHistory(latestJob, attempts);
    }

    private static @Nullable BackgroundJobSummary backgroundJobSummaryFromProto(
            final BackgroundJob.@Nullable BackgroundJobSummary summary
    ) {
        if (summary == null) {
            return null;
        }
        // Optional timestamps become null when absent instead of epoch 0, and empty lockedBy or
        // lastError strings become null. Status is the protobuf constant name.
        Long runAt = summary.hasRunAt() ? toEpochMillis(summary.getRunAt()) : null;
        Long leaseUntil = summary.hasLeaseUntil() ? toEpochMillis(summary.getLeaseUntil()) : null;
        Long updatedAt = summary.hasUpdatedAt() ? toEpochMillis(summary.getUpdatedAt()) : null;
        String lockedBy = summary.getLockedBy().isEmpty() ? null : summary.getLockedBy();
        String lastError = summary.getLastError().isEmpty() ? null : summary.getLastError();
        return new BackgroundJobSummary(
                summary.getJobId(),
                summary.getJobType(),
                summary.getStatus().name(),
                summary.getAttempts(),
                summary.getMaxAttempts(),
                runAt,
                leaseUntil,
                lockedBy,
                lastError,
                updatedAt
        );
    }

    private static @Nullable BackgroundJobAttempt backgroundJobAttemptFromProto(
            final BackgroundJob.@Nullable BackgroundJobAttempt attempt
    ) {
        if (attempt == null) {
            return null;
        }
        // The ok flag has three states: null when the field is unset, otherwise true or false.
        // progressCurrent is passed as-is with no presence check, while progressTotal and the
        // other optional values become null when unset.
        Long startedAt = attempt.hasStartedAt() ? toEpochMillis(attempt.getStartedAt()) : null;
        Long finishedAt = attempt.hasFinishedAt() ? toEpochMillis(attempt.getFinishedAt()) : null;
        Boolean ok = attempt.hasOk() ? attempt.getOk() : null;
        Long progressTotal = attempt.hasProgressTotal() ? attempt.getProgressTotal() : null;
        Long progressUpdatedAt = attempt.hasProgressUpdatedAt()
                ? toEpochMillis(attempt.getProgressUpdatedAt())
                : null;
        String workerId = attempt.getWorkerId().isEmpty() ? null : attempt.getWorkerId();
        String statusMessage = attempt.getStatusMessage().isEmpty() ? null : attempt.getStatusMessage();
        String progressUnit = attempt.getProgressUnit().isEmpty() ? null : attempt.getProgressUnit();
        String errorMessage = attempt.getErrorMessage().isEmpty() ? null : attempt.getErrorMessage();
        String errorStacktrace = attempt.getErrorStacktrace().isEmpty() ? null : attempt.getErrorStacktrace();
        return new BackgroundJobAttempt(
                attempt.getAttemptId(),
                attempt.getJobId(),
                startedAt,
                finishedAt,
                ok,
                workerId,
                statusMessage,
                attempt.getProgressCurrent(),
                progressTotal,
                progressUnit,
                progressUpdatedAt,
                errorMessage,
                errorStacktrace
        );
    }

    /**
     * Converts a ChunkingConfig DTO to a protobuf ChunkingConfig.
     * Validates input and reports errors to the provided ValidationErrors collector.
     *
     * @param config The ChunkingConfig DTO to convert
     * @param errors The ValidationErrors collector to report validation errors to
     * @return The corresponding protobuf ChunkingConfig
     */
    @SuppressWarnings("DuplicatedCode")
    public static lanvivio.v1.Common.ChunkingConfig chunkingConfigToProto(
            final com.lanvivio.rest.dto.ChunkingConfig config,
            final ValidationErrors errors
    ) {
        // Each DTO branch is applied to the same builder in turn. The three strategies share a
        // protobuf oneof, so each setter clears the others: a DTO with both none and sentence set
        // yields a sentence config because that branch runs last. A DTO with all three null yields
        // a config with no strategy set.
        var builder = lanvivio.v1.Common.ChunkingConfig.newBuilder();

        if (config.none() != null) {
            builder.setNone(lanvivio.v1.Common.ChunkingConfig.NoChunking.newBuilder().build());
        }

        if (config.recursive() != null) {
            var recursive = config.recursive();
            var recursiveBuilder = lanvivio.v1.Common.ChunkingConfig.RecursiveChunking.newBuilder();

            // Null DTO fields are skipped and keep the protobuf default, so an unset chunkSize is
            // sent as 0.
            if (recursive.chunkSize() != null) {
                recursiveBuilder.setChunkSize(recursive.chunkSize());
            }
            if (recursive.chunkOverlap() != null) {
                recursiveBuilder.setChunkOverlap(recursive.chunkOverlap());
            }
            if (recursive.separators() != null) {
                recursiveBuilder.addAllSeparators(recursive.separators());
            }
            // The DTO constant name must match a protobuf constant name exactly. A mismatch
            // records an error under the dotted field path and leaves the default strategy, but
            // conversion goes on.
            if (recursive.keepStrategy() != null) {
                try {
                    recursiveBuilder.setKeepStrategy(
                            lanvivio.v1.Common.ChunkingConfig.SeparatorKeepStrategy.valueOf(
                                    recursive.keepStrategy().name()
                            )
                    );
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.recursive.keepStrategy", "Unknown keep strategy: " + recursive.keepStrategy());
                }
            }
            if (recursive.separatorIsRegex() != null) {
                recursiveBuilder.setSeparatorIsRegex(recursive.separatorIsRegex());
            }
            if (recursive.lengthMeasurement() != null) {
                try {
                    recursiveBuilder.setLengthMeasurement(
                            lanvivio.v1.Common.ChunkingConfig.LengthMeasurement.valueOf(
                                    recursive.lengthMeasurement().name()
                            )
                    );
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.recursive.lengthMeasurement", "Unknown length measurement: " + recursive.lengthMeasurement());
                }
            }

            // The recursive message is set even when some of its fields failed validation, so
            // callers must check errors before using the returned config.
            builder.setRecursive(recursiveBuilder.build());
        }

        // Same rules as the recursive branch: null fields keep protobuf defaults, and an unknown
        // length measurement is recorded in errors.
        if (config.sentence() != null) {
            var sentence = config.sentence();
            var sentenceBuilder = lanvivio.v1.Common.ChunkingConfig.SentenceChunking.newBuilder();

            if (sentence.maxChunkSize() != null) {
                sentenceBuilder.setMaxChunkSize(sentence.maxChunkSize());
            }
            if (sentence.minChunkSize() != null) {
                sentenceBuilder.setMinChunkSize(sentence.minChunkSize());
            }
            if (sentence.enableLanguageDetection() != null) {
                sentenceBuilder.setEnableLanguageDetection(sentence.enableLanguageDetection());
            }
            if (sentence.lengthMeasurement() != null) {
                try {
                    sentenceBuilder.setLengthMeasurement(
                            lanvivio.v1.Common.ChunkingConfig.LengthMeasurement.valueOf(
                                    sentence.lengthMeasurement().name()
                            )
                    );
                } catch (IllegalArgumentException e) {
                    errors.add("chunkingConfig.sentence.lengthMeasurement", "Unknown length measurement: " + sentence.lengthMeasurement());
                }
            }

            builder.setSentence(sentenceBuilder.build());
        }

        // A built message is returned in every case; the errors collector is the only signal that
        // the DTO held enum names with no protobuf match.
        return builder.build();
    }
}
