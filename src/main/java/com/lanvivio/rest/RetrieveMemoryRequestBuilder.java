/*
 * Converts REST retrieval input into the protobuf RetrieveMemoryRequest, either from a JSON body
 * DTO or from flat query-string values. Both entry points follow the same pattern. Each creates a
 * ValidationErrors collector and a protobuf builder, and passes both to helpers that check one
 * part of the input. A helper records each problem under a field path such as
 * "spaceKeys[1].spaceId" and moves on to the next entry. A single throwIfPresent call at the end
 * then reports every problem at once instead of only the first. The query-string path always
 * attaches a chat post-processor, while the DTO path attaches one only when the body supplies it.
 */
package com.lanvivio.rest;

import com.lanvivio.convert.ProtoMapper;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.BinaryContent;
import com.lanvivio.rest.dto.ContextItem;
import com.lanvivio.rest.dto.EmbedderWeight;
import com.lanvivio.rest.dto.HnswIterativeScan;
import com.lanvivio.rest.dto.HnswOptions;
import com.lanvivio.rest.dto.PostProcessor;
import com.lanvivio.rest.dto.RetrieveMemoryRequest;
import com.lanvivio.rest.dto.SpaceKey;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.google.common.base.Splitter;
import com.google.protobuf.ByteString;

import lanvivio.v1.MemoryOuterClass;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class RetrieveMemoryRequestBuilder {
    /**
     * Field paths used as the first argument to errors.add, so each error message is tied to the
     * request field that caused it.
     */
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SPACE_KEYS = "spaceKeys";
    private static final String KEY_CONTEXT = "context";
    private static final String KEY_REQUESTED_SIZE = "requestedSize";
    private static final String KEY_FETCH_MEMORY_CONTENT = "fetchMemoryContent";
    private static final String KEY_POST_PROCESSOR = "postProcessor";
    private static final String KEY_SPACE_IDS = "spaceIds";
    private static final String KEY_PP_RERANKER_ID = "postProcessorRerankerId";
    private static final String KEY_PP_LLM_ID = "postProcessorLlmId";
    private static final String KEY_PP_RELEVANCE_THRESHOLD = "postProcessorRelevanceThreshold";
    private static final String KEY_PP_LLM_TEMP = "postProcessorLlmTemp";
    private static final String KEY_PP_MAX_RESULTS = "postProcessorMaxResults";

    private RetrieveMemoryRequestBuilder() {
    }

    /**
     * Requires a non-blank message and at least one space key; every other field is optional and
     * is copied only when present. Invalid list entries are skipped while their siblings are still
     * processed, but because errors are thrown before build, a partly filled builder is never
     * returned.
     */
    public static MemoryOuterClass.RetrieveMemoryRequest fromDto(RetrieveMemoryRequest request)
            throws ValidationException {
        final ValidationErrors errors = new ValidationErrors();
        final MemoryOuterClass.RetrieveMemoryRequest.Builder builder = MemoryOuterClass.RetrieveMemoryRequest.newBuilder();

        final String message = request.message();
        // Whitespace-only text counts as missing, and the message is stored trimmed, so "  hi " is
        // sent as "hi".
        if (message == null || message.trim().isEmpty()) {
            errors.add(KEY_MESSAGE, "Message field is required");
        } else {
            builder.setMessage(message.trim());
        }

        final List<SpaceKey> spaceKeys = request.spaceKeys();
        if (spaceKeys == null || spaceKeys.isEmpty()) {
            errors.add(KEY_SPACE_KEYS, "At least one space key is required");
        } else {
            addSpaceKeys(spaceKeys, builder, errors, KEY_SPACE_KEYS);
        }

        final List<ContextItem> context = request.context();
        if (context != null) {
            addContextItems(context, builder, errors, KEY_CONTEXT);
        }

        // Zero or negative sizes are ignored without an error and leave the field unset, unlike
        // null, which is simply absent.
        if (request.requestedSize() != null && request.requestedSize() > 0) {
            builder.setRequestedSize(request.requestedSize());
        }

        if (request.fetchMemory() != null) {
            builder.setFetchMemory(request.fetchMemory());
        }

        if (request.fetchMemoryContent() != null) {
            builder.setFetchMemoryContent(request.fetchMemoryContent());
        }

        // The cross-check runs after both flags are copied and rejects only
        // fetchMemoryContent=true when fetchMemory is null or false. For example,
        // fetchMemoryContent=true with fetchMemory=null adds an error, while
        // fetchMemoryContent=false passes whatever fetchMemory holds.
        if (request.fetchMemoryContent() != null && request.fetchMemoryContent()) {
            if (request.fetchMemory() == null || !request.fetchMemory()) {
                errors.add(KEY_FETCH_MEMORY_CONTENT, "fetchMemoryContent=true requires fetchMemory=true");
            }
        }

        // The HNSW block is set whenever the DTO object exists, even if all of its members are
        // null, which yields an empty HnswOptions message.
        if (request.hnsw() != null) {
            addHnswOptions(request.hnsw(), builder);
        }

        final PostProcessor postProcessor = request.postProcessor();
        if (postProcessor != null) {
            addPostProcessor(postProcessor, builder, errors);
        }

        // This must stay after every check so that all collected problems are reported together;
        // build is reached only when no errors were recorded.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Every value arrives as raw text and is parsed here. Unlike fromDto, space IDs are optional:
     * a missing or blank spaceIds parameter produces no space keys and no error.
     */
    public static MemoryOuterClass.RetrieveMemoryRequest fromQueryParams(QueryParams params)
            throws ValidationException {
        final ValidationErrors errors = new ValidationErrors();
        final MemoryOuterClass.RetrieveMemoryRequest.Builder builder = MemoryOuterClass.RetrieveMemoryRequest.newBuilder();

        final String message = params.message();
        if (message == null || message.trim().isEmpty()) {
            errors.add(KEY_MESSAGE, "Message parameter is required");
        } else {
            builder.setMessage(message.trim());
        }

        // The query string has a single filter, so it is normalized once and applied to every
        // space key built below.
        final String filter = normalizeFilter(params.filter());
        final String rawSpaceIds = params.spaceIds();
        if (rawSpaceIds != null && !rawSpaceIds.trim().isEmpty()) {
            // The splitter trims each token and drops empty ones, so the index counts only
            // non-empty tokens. For example, "a,,bad" reports "bad" as spaceIds[1], not
            // spaceIds[2].
            final Iterable<String> tokens = Splitter.on(',')
                    .trimResults()
                    .omitEmptyStrings()
                    .split(rawSpaceIds);
            int index = 0;
            for (String token : tokens) {
                if (token == null || token.isEmpty()) {
                    index++;
                    continue;
                }
                // An unparsable token is recorded and skipped, and the remaining tokens are still
                // converted.
                final Result2<ByteString> spaceIdResult = convertHexToUuidBytes(token);
                if (spaceIdResult.isFailure()) {
                    errors.add(KEY_SPACE_IDS + "[" + index + "]", "Invalid space ID format: " + token);
                    index++;
                    continue;
                }
                final MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.Builder spaceKeyBuilder
                        = MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
                        .setSpaceId(spaceIdResult.getValue());
                if (filter != null) {
                    spaceKeyBuilder.setFilter(filter);
                }
                builder.addSpaceIds(spaceKeyBuilder.build());
                index++;
            }
        }

        // Integer.parseInt does not trim, so " 5" fails and adds an error. A numeric value of zero
        // or below is silently ignored, so the error message appears only for text that does not
        // parse.
        final String requestedSizeParam = params.requestedSize();
        if (requestedSizeParam != null) {
            try {
                final int requestedSize = Integer.parseInt(requestedSizeParam);
                if (requestedSize > 0) {
                    builder.setRequestedSize(requestedSize);
                }
            } catch (NumberFormatException e) {
                errors.add(KEY_REQUESTED_SIZE, "Invalid requestedSize: must be a positive integer");
            }
        }

        final String fetchMemoryParam = params.fetchMemory();
        if (fetchMemoryParam != null) {
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // text, including "1" or "yes", becomes false and never adds an error.
            builder.setFetchMemory(Boolean.parseBoolean(fetchMemoryParam));
        }

        final String fetchMemoryContentParam = params.fetchMemoryContent();
        if (fetchMemoryContentParam != null) {
            builder.setFetchMemoryContent(Boolean.parseBoolean(fetchMemoryContentParam));
        }

        // Called unconditionally, so every query-string request carries the chat post-processor,
        // with or without config.
        addChatPostProcessor(params, builder, errors);

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Each item's path includes its list index. Null items and items rejected by isValid are
     * recorded and skipped, so they never reach the builder.
     */
    private static void addContextItems(List<ContextItem> context,
                                        MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
                                        ValidationErrors errors,
                                        String path) {
        for (int i = 0; i < context.size(); i++) {
            final ContextItem item = context.get(i);
            final String itemPath = path + "[" + i + "]";
            if (item == null) {
                errors.add(itemPath, "Context item cannot be null");
                continue;
            }
            if (!item.isValid()) {
                errors.add(itemPath, "Context item must have exactly one of 'text' or 'binary' content");
                continue;
            }

            final MemoryOuterClass.RetrieveMemoryRequest.ContextItem.Builder contextItemBuilder
                    = MemoryOuterClass.RetrieveMemoryRequest.ContextItem.newBuilder();
            // Text is checked first, so binary is read only when text is null.
            if (item.text() != null) {
                contextItemBuilder.setText(item.text());
            } else if (item.binary() != null) {
                final BinaryContent binary = item.binary();
                // The content type is checked after trimming but stored exactly as given.
                if (binary.contentType() == null || binary.contentType().trim().isEmpty()) {
                    errors.add(itemPath + ".binary.contentType", "Binary content type is required");
                    continue;
                }
                if (binary.data() == null || binary.data().trim().isEmpty()) {
                    errors.add(itemPath + ".binary.data", "Binary content data is required");
                    continue;
                }
                final byte[] decodedData;
                try {
                    // The basic Base64 decoder throws IllegalArgumentException for characters
                    // outside the standard alphabet, such as line breaks or the URL-safe '-' and
                    // '_'. That exception is turned into a field error.
                    decodedData = Base64.getDecoder().decode(binary.data());
                } catch (IllegalArgumentException e) {
                    errors.add(itemPath + ".binary.data", "Invalid base64 data in binary context item");
                    continue;
                }
                contextItemBuilder.setBinary(MemoryOuterClass.RetrieveMemoryRequest.BinaryContent.newBuilder()
                        .setContentType(binary.contentType())
                        .setData(ByteString.copyFrom(decodedData))
                        .build());
            }

            builder.addContext(contextItemBuilder.build());
        }
    }

    /**
     * Each space key is validated on its own. A key with a null, blank or unparsable spaceId is
     * skipped entirely, and the error message echoes the untrimmed input.
     */
    private static void addSpaceKeys(List<SpaceKey> spaceKeys,
                                     MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
                                     ValidationErrors errors,
                                     String path) {
        for (int i = 0; i < spaceKeys.size(); i++) {
            final SpaceKey spaceKey = spaceKeys.get(i);
            final String spaceKeyPath = path + "[" + i + "]";
            if (spaceKey == null) {
                errors.add(spaceKeyPath, "Space key cannot be null");
                continue;
            }

            final String spaceId = spaceKey.spaceId();
            if (spaceId == null || spaceId.trim().isEmpty()) {
                errors.add(spaceKeyPath + ".spaceId", "Space ID is required for each space key");
                continue;
            }

            final Result2<ByteString> spaceIdResult = convertHexToUuidBytes(spaceId.trim());
            if (spaceIdResult.isFailure()) {
                errors.add(spaceKeyPath + ".spaceId", "Invalid space ID format: " + spaceId);
                continue;
            }

            final MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.Builder spaceKeyBuilder
                    = MemoryOuterClass.RetrieveMemoryRequest.SpaceKey.newBuilder()
                    .setSpaceId(spaceIdResult.getValue());

            // Invalid weights are skipped individually, but their space key is still added with
            // the remaining weights; the recorded errors still stop the request at throwIfPresent.
            final List<EmbedderWeight> embedderWeights = spaceKey.embedderWeights();
            if (embedderWeights != null) {
                for (int j = 0; j < embedderWeights.size(); j++) {
                    final EmbedderWeight weight = embedderWeights.get(j);
                    final String weightPath = spaceKeyPath + ".embedderWeights[" + j + "]";
                    if (weight == null) {
                        errors.add(weightPath, "Embedder weight cannot be null");
                        continue;
                    }
                    final String embedderId = weight.embedderId();
                    final Double weightValue = weight.weight();
                    // Only null is rejected here. A blank embedderId goes on to parsing and fails
                    // there with the format message instead.
                    if (embedderId == null || weightValue == null) {
                        errors.add(weightPath, "Embedder ID and weight are required for embedder weights");
                        continue;
                    }
                    final Result2<ByteString> embedderIdResult = convertHexToUuidBytes(embedderId.trim());
                    if (embedderIdResult.isFailure()) {
                        errors.add(weightPath, "Invalid embedder ID format: " + embedderId);
                        continue;
                    }
                    // The weight is narrowed from double to float, so the stored value is the
                    // nearest float; for example, 0.1 becomes about 0.100000001.
                    spaceKeyBuilder.addEmbedderWeights(MemoryOuterClass.RetrieveMemoryRequest.EmbedderWeight.newBuilder()
                            .setEmbedderId(embedderIdResult.getValue())
                            .setWeight(weightValue.floatValue())
                            .build());
                }
            }

            // Blank filters are dropped, and non-blank filters are stored trimmed.
            if (spaceKey.filter() != null && !spaceKey.filter().isBlank()) {
                spaceKeyBuilder.setFilter(spaceKey.filter().trim());
            }

            builder.addSpaceIds(spaceKeyBuilder.build());
        }
    }

    /**
     * A missing name returns early, so no post-processor is set. A config that fails conversion
     * adds an error, yet the named post-processor is still set; throwIfPresent prevents that
     * request from being built.
     */
    private static void addPostProcessor(PostProcessor postProcessor,
                                         MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
                                         ValidationErrors errors) {
        if (postProcessor.name() == null || postProcessor.name().trim().isEmpty()) {
            errors.add("postProcessor.name", "Post-processor name is required");
            return;
        }
        final MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.Builder postProcessorBuilder
                = MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.newBuilder()
                .setName(postProcessor.name().trim());
        if (postProcessor.config() != null) {
            try {
                // Any exception from mapToStruct is caught, and its message is placed in the field
                // error.
                postProcessorBuilder.setConfig(ProtoMapper.mapToStruct(postProcessor.config()));
            } catch (Exception e) {
                errors.add("postProcessor.config", "Invalid post-processor config: " + e.getMessage());
            }
        }
        builder.setPostProcessor(postProcessorBuilder.build());
    }

    /**
     * Each non-null option is copied one at a time. The iterative-scan enum is mapped case by case
     * to the protobuf constant with the same name.
     */
    private static void addHnswOptions(HnswOptions hnsw,
                                       MemoryOuterClass.RetrieveMemoryRequest.Builder builder) {
        final MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.Builder hnswBuilder
                = MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.newBuilder();
        if (hnsw.efSearch() != null) {
            hnswBuilder.setEfSearch(hnsw.efSearch());
        }
        if (hnsw.maxScanTuples() != null) {
            hnswBuilder.setMaxScanTuples(hnsw.maxScanTuples());
        }
        if (hnsw.scanMemMultiplier() != null) {
            hnswBuilder.setScanMemMultiplier(hnsw.scanMemMultiplier());
        }
        if (hnsw.iterativeScan() != null) {
            final HnswIterativeScan value = hnsw.iterativeScan();
            switch (value) {
                case ITERATIVE_SCAN_OFF -> hnswBuilder.setIterativeScan(
                        MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.IterativeScan.ITERATIVE_SCAN_OFF);
                case ITERATIVE_SCAN_RELAXED_ORDER -> hnswBuilder.setIterativeScan(
                        MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.IterativeScan.ITERATIVE_SCAN_RELAXED_ORDER);
                case ITERATIVE_SCAN_STRICT_ORDER -> hnswBuilder.setIterativeScan(
                        MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.IterativeScan.ITERATIVE_SCAN_STRICT_ORDER);
                case ITERATIVE_SCAN_UNSPECIFIED -> hnswBuilder.setIterativeScan(
                        MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.IterativeScan.ITERATIVE_SCAN_UNSPECIFIED);
                default -> {
                    // Any other value leaves the iterative scan unset.
                }
            }
        }
        builder.setHnsw(hnswBuilder.build());
    }

    /**
     * Builds the config map from the pp* query parameters using snake_case keys. Each entry is
     * added only when its parameter is non-blank and parses. Reranker and LLM IDs are validated as
     * hex UUIDs and stored as the string IdGenerator.toUuidString produces from the parsed bytes,
     * not as the raw parameter.
     */
    private static void addChatPostProcessor(QueryParams params,
                                             MemoryOuterClass.RetrieveMemoryRequest.Builder builder,
                                             ValidationErrors errors) {
        final Map<String, Object> config = new HashMap<>();

        final String rerankerId = params.ppRerankerId();
        if (rerankerId != null && !rerankerId.trim().isEmpty()) {
            final Result2<ByteString> rerankerIdResult = convertHexToUuidBytes(rerankerId.trim());
            if (rerankerIdResult.isFailure()) {
                errors.add(KEY_PP_RERANKER_ID, "Invalid " + KEY_PP_RERANKER_ID + " format: " + rerankerId);
            } else {
                config.put("reranker_id", IdGenerator.toUuidString(rerankerIdResult.getValue()));
            }
        }

        final String llmId = params.ppLlmId();
        if (llmId != null && !llmId.trim().isEmpty()) {
            final Result2<ByteString> llmIdResult = convertHexToUuidBytes(llmId.trim());
            if (llmIdResult.isFailure()) {
                errors.add(KEY_PP_LLM_ID, "Invalid " + KEY_PP_LLM_ID + " format: " + llmId);
            } else {
                config.put("llm_id", IdGenerator.toUuidString(llmIdResult.getValue()));
            }
        }

        final String relevanceThreshold = params.ppRelevanceThreshold();
        if (relevanceThreshold != null && !relevanceThreshold.trim().isEmpty()) {
            try {
                // Double.parseDouble ignores surrounding whitespace and accepts forms such as
                // "1e-1", "NaN" and "Infinity", so only other text adds an error.
                config.put("relevance_threshold", Double.parseDouble(relevanceThreshold));
            } catch (NumberFormatException e) {
                errors.add(KEY_PP_RELEVANCE_THRESHOLD,
                        "Invalid " + KEY_PP_RELEVANCE_THRESHOLD + ": must be a valid number");
            }
        }

        final String llmTemp = params.ppLlmTemp();
        if (llmTemp != null && !llmTemp.trim().isEmpty()) {
            try {
                config.put("llm_temp", Double.parseDouble(llmTemp));
            } catch (NumberFormatException e) {
                errors.add(KEY_PP_LLM_TEMP, "Invalid " + KEY_PP_LLM_TEMP + ": must be a valid number");
            }
        }

        final String maxResults = params.ppMaxResults();
        if (maxResults != null && !maxResults.trim().isEmpty()) {
            try {
                // Unlike the double fields, max_results goes through Integer.parseInt, which
                // rejects surrounding whitespace and decimals such as "5.0".
                config.put("max_results", Integer.parseInt(maxResults));
            } catch (NumberFormatException e) {
                errors.add(KEY_PP_MAX_RESULTS, "Invalid " + KEY_PP_MAX_RESULTS + ": must be a valid integer");
            }
        }

        final String chronologicalResort = params.ppChronologicalResort();
        if (chronologicalResort != null && !chronologicalResort.trim().isEmpty()) {
            // Boolean parsing cannot fail, so any non-blank value other than "true" stores false.
            config.put("chronological_resort", Boolean.parseBoolean(chronologicalResort));
        }

        // The post-processor name is fixed. Config is attached only when at least one parameter
        // produced an entry, so a request with no pp* parameters still carries the name alone.
        final MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.Builder postProcessorBuilder
                = MemoryOuterClass.RetrieveMemoryRequest.PostProcessor.newBuilder()
                .setName("com.lanvivio.retrieval.postprocess.ChatPostProcessorFactory");
        if (!config.isEmpty()) {
            postProcessorBuilder.setConfig(ProtoMapper.mapToStruct(config));
        }
        builder.setPostProcessor(postProcessorBuilder.build());
    }

    /**
     * Collapses null and whitespace-only input to null, so callers need a single null check before
     * applying the filter.
     */
    @Nullable
    private static String normalizeFilter(@Nullable String filter) {
        if (filter == null) {
            return null;
        }
        final String trimmed = filter.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Wraps IdGenerator.parseHexUuid so callers receive a protobuf ByteString. Failures pass the
     * original error through unchanged, and on success the bytes are copied into the ByteString.
     */
    private static Result2<ByteString> convertHexToUuidBytes(String hexString) {
        final Result2<byte[]> result = IdGenerator.parseHexUuid(hexString);
        if (result.isFailure()) {
            return Result2.failure(result.getError());
        }
        return Result2.success(ByteString.copyFrom(result.getValue()));
    }

    /**
     * Holds every query parameter as raw nullable text. Parsing and validation all happen in
     * fromQueryParams, which treats a null component as not supplied.
     */
    public record QueryParams(@Nullable String message,
                              @Nullable String spaceIds,
                              @Nullable String filter,
                              @Nullable String requestedSize,
                              @Nullable String fetchMemory,
                              @Nullable String fetchMemoryContent,
                              @Nullable String ppRerankerId,
                              @Nullable String ppLlmId,
                              @Nullable String ppRelevanceThreshold,
                              @Nullable String ppLlmTemp,
                              @Nullable String ppMaxResults,
                              @Nullable String ppChronologicalResort) {
    }
}
