/*
 * Record for the JSON body that updates an LLM: endpoint and model settings, credentials, context
 * length, modalities, capabilities, default sampling, client configuration and labels, all
 * optional.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * All fields are nullable, so an omitted property stays null. maxContextLength is a boxed Integer,
 * so 0 is not the same as absent, and a null supportedModalities is not the same as an empty list.
 * clientConfig maps names to untyped Object values, so nested JSON objects, arrays, numbers and
 * strings all fit, and their types are only known at runtime. capabilities and
 * defaultSamplingParams are nested records sent as whole objects. For example, {"displayName":"x"}
 * gives a request whose other fourteen fields are null.
 */
@OpenApiDescription("Request body for updating an LLM. replaceLabels and mergeLabels are mutually exclusive.")
@OpenApiName("UpdateLLMRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Llm.UpdateLLMRequest.class)
public record UpdateLLMRequest(
        @OpenApiDescription("User-facing name of the LLM") @OpenApiNullable @Nullable String displayName,
        @OpenApiDescription("Description of the LLM") @OpenApiNullable @Nullable String description,
        @OpenApiDescription("API endpoint URL") @OpenApiNullable @Nullable String endpointUrl,
        @OpenApiDescription("API path for completion requests") @OpenApiNullable @Nullable String apiPath,
        @OpenApiDescription("Model identifier") @OpenApiNullable @Nullable String modelIdentifier,
        @OpenApiDescription("Structured credential payload used for upstream authentication") @OpenApiNullable @Nullable EndpointAuthenticationDto credentials,
        @OpenApiDescription("Version information") @OpenApiNullable @Nullable String version,
        @OpenApiDescription("Monitoring endpoint URL") @OpenApiNullable @Nullable String monitoringEndpoint,
        @OpenApiDescription("Maximum context length in tokens") @OpenApiNullable @Nullable Integer maxContextLength,
        @OpenApiDescription("Supported content modalities") @OpenApiNullable @Nullable List<Modality> supportedModalities,
        @OpenApiDescription("Capabilities of the LLM") @OpenApiNullable @Nullable LLMCapabilities capabilities,
        @OpenApiDescription("Default sampling parameters") @OpenApiNullable @Nullable LLMSamplingParams defaultSamplingParams,
        @OpenApiDescription("Provider-specific client configuration") @OpenApiNullable @Nullable Map<String, Object> clientConfig,
        @OpenApiDescription("Labels that replace all existing labels") @OpenApiNullable @Nullable Map<String, String> replaceLabels,
        @OpenApiDescription("Labels merged into the existing labels") @OpenApiNullable @Nullable Map<String, String> mergeLabels
) {
}
