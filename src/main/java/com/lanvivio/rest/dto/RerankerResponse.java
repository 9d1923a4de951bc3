/*
 * Describes a configured reranker as returned over the REST API. It is an immutable record whose
 * seventeen components become JSON fields. Through @OpenApiByFields(Visibility.PUBLIC), those
 * components also become the properties of the generated OpenAPI schema. Each component's
 * annotations supply that schema's description, example, required flag, nullability and uuid
 * string format. @ProtobufEquivalent names the Reranker protobuf message as the record's
 * counterpart.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@OpenApiDescription("Reranker configuration information")
@OpenApiName("RerankerResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.Reranker.class)
public record RerankerResponse(
        @OpenApiDescription("Unique identifier of the reranker") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @OpenApiStringValidation(format = "uuid") String rerankerId,
        @OpenApiDescription("User-facing name of the reranker") @OpenApiExample("BGE Cross-Encoder Reranker") @OpenApiRequired String displayName,
        @OpenApiDescription("Description of the reranker") @OpenApiExample("BAAI BGE reranker for cross-encoder semantic ranking") @OpenApiNullable @Nullable String description,
        @OpenApiDescription("Type of reranking provider") @OpenApiExample("TEI") @OpenApiRequired @Nullable ProviderType providerType,
        @OpenApiDescription("API endpoint URL") @OpenApiExample("http://bge.reranker.example:8010") @OpenApiRequired String endpointUrl,
        @OpenApiDescription("API path for reranking request") @OpenApiExample("/rerank") @OpenApiRequired @Nullable String apiPath,
        @OpenApiDescription("Model identifier") @OpenApiExample("BAAI/bge-reranker-base") @OpenApiRequired String modelIdentifier,
        @OpenApiDescription("Supported content modalities") @OpenApiNullable List<Modality> supportedModalities,
        @OpenApiDescription("Structured credential payload used for upstream authentication") @OpenApiNullable @Nullable EndpointAuthenticationDto credentials,
        @OpenApiDescription("User-defined labels for categorization") @OpenApiExample("{\"environment\": \"production\", \"team\": \"search\"}") @OpenApiNullable Map<String,String> labels,
        @OpenApiDescription("Version information") @OpenApiExample("1.0.0") @OpenApiNullable @Nullable String version,
        @OpenApiDescription("Monitoring endpoint URL") @OpenApiExample("https://monitoring.example.com/rerankers/status") @OpenApiNullable @Nullable String monitoringEndpoint,
        @OpenApiDescription("Owner ID of the reranker") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @OpenApiStringValidation(format = "uuid") String ownerId,
        @OpenApiDescription("Creation timestamp (milliseconds since epoch)") @OpenApiExample("1617293472000") @OpenApiRequired Long createdAt,
        @OpenApiDescription("Last update timestamp (milliseconds since epoch)") @OpenApiExample("1617293472000") @OpenApiRequired Long updatedAt,
        @OpenApiDescription("ID of the user who created the reranker") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @OpenApiStringValidation(format = "uuid") String createdById,
        @OpenApiDescription("ID of the user who last updated the reranker") @OpenApiExample("550e8400-e29b-41d4-a716-446655440000") @OpenApiRequired @OpenApiStringValidation(format = "uuid") String updatedById
) {
}
