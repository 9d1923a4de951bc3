/*
 * Carries the JSON body for creating an embedder. Every component is nullable in Java, even those
 * the OpenAPI annotations mark as required, and there is no compact constructor. So the record
 * accepts missing or out-of-range values, and the required, length, size and uuid-format markers
 * only describe the generated schema. Defaults stated in descriptions, such as TEXT for
 * supportedModalities or the provider-specific apiPath, are documented here but not applied: an
 * absent field stays null in the record.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDefault;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiExampleProperty;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The schema limits are: displayName must be 1 to 255 characters, labels may hold at most 20
 * entries, and ownerId and embedderId must be UUID-formatted. The supportedModalities default is
 * given in raw form, so it is emitted as a JSON array rather than a quoted string. The credentials
 * example is a nested object with a kind and an apiKey holding an inlineSecret, which mirrors the
 * shape EndpointAuthenticationDto is expected to take in JSON. Its description notes that some
 * SaaS providers need credentials, but nothing in this record enforces that per providerType.
 */
@OpenApiDescription("Request body for creating a new Embedder. An Embedder represents a configuration for vectorizing content.")
@OpenApiName("EmbedderCreationRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(EmbedderOuterClass.CreateEmbedderRequest.class)
public record CreateEmbedderRequest(
        @OpenApiDescription("User-facing name of the embedder") 
        @OpenApiExample("OpenAI Ada-2") 
        @OpenApiRequired 
        @OpenApiStringValidation(minLength = "1", maxLength = "255") 
        @Nullable String displayName,

        @OpenApiDescription("Description of the embedder") 
        @OpenApiExample("OpenAI's text embedding model with 1536 dimensions") 
        @OpenApiNullable 
        @Nullable String description,

        @OpenApiDescription("Type of embedding provider") 
        @OpenApiExample("OPENAI") 
        @OpenApiRequired 
        @Nullable ProviderType providerType,
        @OpenApiDescription("API endpoint URL") 
        @OpenApiExample("https://api.openai.com/v1") 
        @OpenApiRequired
        @Nullable String endpointUrl,

        @OpenApiDescription("API path for embeddings request (defaults: Cohere /v2/embed, TEI /embed, others /embeddings)")
        @OpenApiExample("/embeddings")
        @OpenApiNullable
        @Nullable String apiPath,

        @OpenApiDescription("Model identifier") 
        @OpenApiExample("text-embedding-3-small") 
        @OpenApiRequired
        @Nullable String modelIdentifier,

        @OpenApiDescription("Output vector dimensions") 
        @OpenApiExample("1536") 
        @OpenApiRequired
        @Nullable Integer dimensionality,

        @OpenApiDescription("Type of embedding distribution (DENSE or SPARSE)") 
        @OpenApiExample("DENSE") 
        @OpenApiRequired
        @Nullable DistributionType distributionType,

        @OpenApiDescription("Maximum input sequence length") 
        @OpenApiExample("8192") 
        @OpenApiNullable 
        @Nullable Integer maxSequenceLength,

        @OpenApiDescription("Supported content modalities (defaults to TEXT if not provided)") 
        @OpenApiExample("[\"TEXT\", \"IMAGE\"]")
        @OpenApiDefault(raw = "[\"TEXT\"]")
        @OpenApiNullable
        @Nullable List<Modality> supportedModalities,

        @OpenApiDescription("Structured credential payload describing how to authenticate with the provider." +
                " Required for SaaS providers such as COHERE, JINA, and VOYAGE; optional for local or proxy providers.")
        @OpenApiExample(objects = {
                @OpenApiExampleProperty(name = "kind", value = "CREDENTIAL_KIND_API_KEY"),
                @OpenApiExampleProperty(name = "apiKey", objects = {
                        @OpenApiExampleProperty(name = "inlineSecret", value = "sk-example-api-key")
                })
        })
        @OpenApiNullable
        @Nullable EndpointAuthenticationDto credentials,

        @OpenApiDescription("User-defined labels for categorization") 
        @OpenApiExample("{\"environment\": \"production\", \"team\": \"nlp\"}") 
        @OpenApiObjectValidation(maxProperties = "20") 
        @OpenApiNullable 
        @Nullable Map<String, String> labels,

        @OpenApiDescription("Version information") 
        @OpenApiExample("1.0.0") 
        @OpenApiNullable 
        @Nullable String version,

        @OpenApiDescription("Monitoring endpoint URL") 
        @OpenApiExample("https://monitoring.example.com/embedders/status") 
        @OpenApiNullable 
        @Nullable String monitoringEndpoint,

        @OpenApiDescription("Optional owner ID. If not provided, derived from the authentication context. Requires CREATE_EMBEDDER_ANY permission if specified.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String ownerId,

        @OpenApiDescription("Optional client-provided UUID for idempotent creation. If not provided, server generates a new UUID. Returns ALREADY_EXISTS if ID is already in use.")
        @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
        @OpenApiNullable
        @OpenApiStringValidation(format = "uuid")
        @Nullable String embedderId) {
}
