/*
 * Record for the JSON body that updates an embedder: endpoint and model settings, credentials,
 * size limits, modalities and labels, all optional.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Every field is a nullable reference type, so an omitted property reads as null and can be told
 * apart from a value that was sent. dimensionality and maxSequenceLength are boxed Integer, so 0
 * is a real value and not the same as absent, and a null supportedModalities list is not the same
 * as an empty one. credentials is a structured EndpointAuthenticationDto, not a string. For a body
 * like {"mergeLabels":{"env":"prod"}}, only mergeLabels is non-null.
 */
@OpenApiDescription("Request body for updating an embedder. replaceLabels and mergeLabels are mutually exclusive.")
@OpenApiName("EmbedderUpdateRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.UpdateEmbedderRequest.class)
public record UpdateEmbedderRequest(
        @OpenApiDescription("User-facing name of the embedder") @OpenApiNullable @Nullable String displayName,
        @OpenApiDescription("Description of the embedder") @OpenApiNullable @Nullable String description,
        @OpenApiDescription("API endpoint URL") @OpenApiNullable @Nullable String endpointUrl,
        @OpenApiDescription("API path for embedding requests") @OpenApiNullable @Nullable String apiPath,
        @OpenApiDescription("Model identifier") @OpenApiNullable @Nullable String modelIdentifier,
        @OpenApiDescription("Structured credential payload used for upstream authentication") @OpenApiNullable @Nullable EndpointAuthenticationDto credentials,
        @OpenApiDescription("Version information") @OpenApiNullable @Nullable String version,
        @OpenApiDescription("Monitoring endpoint URL") @OpenApiNullable @Nullable String monitoringEndpoint,
        @OpenApiDescription("Number of vector dimensions") @OpenApiNullable @Nullable Integer dimensionality,
        @OpenApiDescription("Maximum input length") @OpenApiNullable @Nullable Integer maxSequenceLength,
        @OpenApiDescription("Supported content modalities") @OpenApiNullable @Nullable List<Modality> supportedModalities,
        @OpenApiDescription("Labels that replace all existing labels") @OpenApiNullable @Nullable Map<String, String> replaceLabels,
        @OpenApiDescription("Labels merged into the existing labels") @OpenApiNullable @Nullable Map<String, String> mergeLabels
) {
}
