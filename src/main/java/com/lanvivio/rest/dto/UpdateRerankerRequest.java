/*
 * Record for the JSON body that updates a reranker: endpoint and model settings, credentials,
 * modalities and labels, all optional, with a check on the label strategy.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * All eleven fields are nullable, so an omitted property reads as null. A null supportedModalities
 * list means none was sent, while an empty list is a value in its own right. credentials is a
 * structured EndpointAuthenticationDto.
 */
@OpenApiDescription("Request body for updating a reranker. replaceLabels and mergeLabels are mutually exclusive.")
@OpenApiName("UpdateRerankerRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.UpdateRerankerRequest.class)
public record UpdateRerankerRequest(
        @OpenApiDescription("User-facing name of the reranker") @OpenApiNullable @Nullable String displayName,
        @OpenApiDescription("Description of the reranker") @OpenApiNullable @Nullable String description,
        @OpenApiDescription("API endpoint URL") @OpenApiNullable @Nullable String endpointUrl,
        @OpenApiDescription("API path for reranking requests") @OpenApiNullable @Nullable String apiPath,
        @OpenApiDescription("Model identifier") @OpenApiNullable @Nullable String modelIdentifier,
        @OpenApiDescription("Structured credential payload used for upstream authentication") @OpenApiNullable @Nullable EndpointAuthenticationDto credentials,
        @OpenApiDescription("Version information") @OpenApiNullable @Nullable String version,
        @OpenApiDescription("Monitoring endpoint URL") @OpenApiNullable @Nullable String monitoringEndpoint,
        @OpenApiDescription("Supported content modalities") @OpenApiNullable @Nullable List<Modality> supportedModalities,
        @OpenApiDescription("Labels that replace all existing labels") @OpenApiNullable @Nullable Map<String, String> replaceLabels,
        @OpenApiDescription("Labels merged into the existing labels") @OpenApiNullable @Nullable Map<String, String> mergeLabels
) {

    /**
     * replaceLabels and mergeLabels are alternatives.
     *
     * @throws IllegalArgumentException if both are given
     */
    public void validateLabelStrategy() {
        // It throws only when both maps are non-null; with one or neither it passes, and an empty
        // map counts as given. For example, replaceLabels {"a":"1"} together with mergeLabels {}
        // throws, while replaceLabels {} on its own passes. The check reads only the two label
        // maps, so passing it says nothing about the other fields.
        if (replaceLabels != null && mergeLabels != null) {
            throw new IllegalArgumentException("Cannot specify both replaceLabels and mergeLabels");
        }
    }
}
