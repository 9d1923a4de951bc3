/*
 * Describes the outgoing JSON shape of an embedder, marked as the counterpart of the protobuf
 * Embedder message. Its public components are documented for OpenAPI field by field. It carries
 * the endpoint and model settings, the vector shape, optional credentials and the creation and
 * update audit fields.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Only providerType, maxSequenceLength, supportedModalities and credentials are nullable. Every
 * other component is documented as required, so clients may rely on it being present, and a mapper
 * that leaves one null breaks that documented contract. createdAt and updatedAt are milliseconds
 * since the epoch held as boxed Long. dimensionality is the documented number of vector
 * dimensions.
 */
@OpenApiDescription("Embedder configuration information")
@OpenApiName("EmbedderResponse")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.Embedder.class)
public record EmbedderResponse(
        @OpenApiDescription("ID of the embedder") @OpenApiRequired String embedderId,
        @OpenApiDescription("User-facing name of the embedder") @OpenApiRequired String displayName,
        @OpenApiDescription("Description of the embedder") @OpenApiRequired String description,
        @OpenApiDescription("Type of embedding provider") @OpenApiNullable @Nullable ProviderType providerType,
        @OpenApiDescription("API endpoint URL") @OpenApiRequired String endpointUrl,
        @OpenApiDescription("API path for embedding requests") @OpenApiRequired String apiPath,
        @OpenApiDescription("Model identifier") @OpenApiRequired String modelIdentifier,
        @OpenApiDescription("Number of vector dimensions") @OpenApiRequired Integer dimensionality,
        @OpenApiDescription("Type of embedding distribution") @OpenApiRequired DistributionType distributionType,
        @OpenApiDescription("Maximum input length") @OpenApiNullable @Nullable Integer maxSequenceLength,
        @OpenApiDescription("Supported content modalities") @OpenApiNullable @Nullable List<Modality> supportedModalities,
        @OpenApiDescription("Structured credential payload used for upstream authentication") @OpenApiNullable @Nullable EndpointAuthenticationDto credentials,
        @OpenApiDescription("User-defined labels") @OpenApiRequired Map<String, String> labels,
        @OpenApiDescription("Version information") @OpenApiRequired String version,
        @OpenApiDescription("Monitoring endpoint URL") @OpenApiRequired String monitoringEndpoint,
        @OpenApiDescription("Owner of the embedder") @OpenApiRequired String ownerId,
        @OpenApiDescription("Creation timestamp (milliseconds since epoch)") @OpenApiRequired Long createdAt,
        @OpenApiDescription("Last update timestamp (milliseconds since epoch)") @OpenApiRequired Long updatedAt,
        @OpenApiDescription("ID of the user who created the embedder") @OpenApiRequired String createdById,
        @OpenApiDescription("ID of the user who last updated the embedder") @OpenApiRequired String updatedById
) {
}
