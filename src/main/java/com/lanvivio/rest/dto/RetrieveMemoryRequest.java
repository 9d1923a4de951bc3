/*
 * Carries the body of a semantic memory-retrieval call: the query message, optional context items,
 * the spaces to search with per-embedder weights and filters, a result size, two fetch flags, HNSW
 * tuning and a post-processor. The canonical record constructor takes all eight components. A
 * shorter constructor takes only the message and spaces and fills the rest with defaults.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Request body for semantic memory retrieval with optional embedder weight overrides.")
@OpenApiName("RetrieveMemoryRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.class)
public record RetrieveMemoryRequest(
        @OpenApiDescription("Primary query/message for semantic search.") @OpenApiExample("How do I implement vector search?") @OpenApiRequired @OpenApiStringValidation(minLength = "1", maxLength = "10000") @Nullable String message,
        @OpenApiDescription("Optional context items (text or binary) to provide additional context for the search.") @OpenApiExample(objects = {
                @OpenApiExampleProperty(objects = @OpenApiExampleProperty(name = "text", value = "Focus on implementation details")),
                @OpenApiExampleProperty(objects = @OpenApiExampleProperty(name = "binary", objects = {
                        @OpenApiExampleProperty(name = "contentType", value = "image/png"),
                        @OpenApiExampleProperty(name = "data", value = "base64data...")
                }))
        }) @OpenApiNullable @Nullable List<ContextItem> context,
        @OpenApiDescription("List of spaces to search with optional per-embedder weight overrides.") @OpenApiExample(objects = {
                @OpenApiExampleProperty(objects = {
                        @OpenApiExampleProperty(name = "spaceId", value = "550e8400-e29b-41d4-a716-446655440000"),
                        @OpenApiExampleProperty(name = "embedderWeights", objects = @OpenApiExampleProperty(objects = {
                                @OpenApiExampleProperty(name = "embedderId", value = "550e8400-e29b-41d4-a716-446655440001"),
                                @OpenApiExampleProperty(name = "weight", value = "1.5")
                        })),
                        @OpenApiExampleProperty(name = "filter", value = "lower(CAST(val('$.primaryLocation.city') AS TEXT)) = 'manila'")
                })
        }) @OpenApiRequired @Nullable List<SpaceKey> spaceKeys,
        @OpenApiDescription("Maximum number of memories to retrieve.") @OpenApiExample("10") @OpenApiNullable @Nullable Integer requestedSize,
        @OpenApiDescription("Whether to include full Memory objects in the response.") @OpenApiExample("true") @OpenApiNullable @Nullable Boolean fetchMemory,
        @OpenApiDescription("Whether to include memory content in the response. Requires fetchMemory=true.") @OpenApiExample("false") @OpenApiNullable @Nullable Boolean fetchMemoryContent,
        @OpenApiDescription("Optional request-level HNSW tuning overrides. Advanced usage; available on POST retrieve.") @OpenApiExample(objects = {
                @OpenApiExampleProperty(name = "efSearch", value = "200"),
                @OpenApiExampleProperty(name = "iterativeScan", value = "ITERATIVE_SCAN_RELAXED_ORDER"),
                @OpenApiExampleProperty(name = "maxScanTuples", value = "20000"),
                @OpenApiExampleProperty(name = "scanMemMultiplier", value = "2.5")
        }) @OpenApiNullable @Nullable HnswOptions hnsw,
        @OpenApiDescription("Optional post-processor configuration to transform retrieval results.") @OpenApiExample(objects = {
                @OpenApiExampleProperty(name = "name", value = "ChatPostProcessor"),
                @OpenApiExampleProperty(name = "config", objects = {
                        @OpenApiExampleProperty(name = "model", value = "gpt-4"),
                        @OpenApiExampleProperty(name = "temperature", value = "0.7")
                })
        }) @OpenApiNullable @Nullable PostProcessor postProcessor
) {
    // Convenience constructor for a bare query over the given spaces. context becomes an empty
    // list rather than null. requestedSize, fetchMemory, fetchMemoryContent, hnsw and
    // postProcessor all stay null, so their defaults are left to whatever code reads the request.
    public RetrieveMemoryRequest(String message, List<SpaceKey> spaceKeys) {
        // Arguments are positional and must follow the component order: message, context,
        // spaceKeys, requestedSize, fetchMemory, fetchMemoryContent, hnsw, postProcessor. Adding
        // or reordering a component requires updating this call. Collections.emptyList() is
        // immutable, so code that tries to add to this request's context gets
        // UnsupportedOperationException.
        this(message, Collections.emptyList(), spaceKeys, null, null, null, null, null);
    }
}
