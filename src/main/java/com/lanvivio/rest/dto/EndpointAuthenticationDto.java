/*
 * Defines the JSON and OpenAPI shape of the credentials used to authenticate with an upstream
 * provider. A kind selector sits alongside one optional sub-record per strategy, plus free-form
 * labels capped at twenty entries in the schema. The annotations only shape the generated schema,
 * and the records run no checks of their own. So kind is schema-required yet nullable in Java, and
 * no code here ties apiKey or gcpAdc to the chosen kind. For an API key, the secret can be given
 * inline or through a nested secret reference.
 */
package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDefault;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiObjectValidation;
import io.javalin.openapi.OpenApiRequired;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * DTO representing EndpointAuthentication.
 */
@OpenApiName("EndpointAuthentication")
@OpenApiDescription("Structured credential payload describing how LanviVio should authenticate with an upstream provider.")
public record EndpointAuthenticationDto(
        @OpenApiRequired
        @OpenApiDescription("Selected credential strategy")
        @Nullable CredentialKind kind,

        @OpenApiNullable
        @OpenApiDescription("Configuration when kind is CREDENTIAL_KIND_API_KEY")
        @Nullable ApiKeyAuthDto apiKey,

        @OpenApiNullable
        @OpenApiDescription("Configuration when kind is CREDENTIAL_KIND_GCP_ADC")
        @Nullable GcpAdcAuthDto gcpAdc,

        @OpenApiObjectValidation(maxProperties = "20")
        @OpenApiNullable
        @OpenApiDescription("Optional annotations to aid operators (e.g., \"owner=vertex\")")
        @Nullable Map<String, String> labels
) {

    @OpenApiDescription("Credential kinds supported for upstream endpoint authentication.")
    public enum CredentialKind {
        /**
         * Declared first, so it has ordinal zero; it names no strategy, and neither sub-record is
         * documented for it.
         */
        CREDENTIAL_KIND_UNSPECIFIED,
        /**
         * Documented as the case in which the apiKey field is filled.
         */
        CREDENTIAL_KIND_API_KEY,
        /**
         * Documented as the case in which the gcpAdc field is filled.
         */
        CREDENTIAL_KIND_GCP_ADC
    }

    /**
     * Stores every field, including null, exactly as given. The Authorization default for
     * headerName and the exclusivity of inlineSecret and secretRef appear only in the generated
     * schema.
     */
    @OpenApiName("ApiKeyAuth")
    @OpenApiDescription("Configuration for classic API-key authentication.")
    public record ApiKeyAuthDto(
            @OpenApiNullable
            @OpenApiExample("sk-1234567890abcdef")
            @OpenApiDescription("Secret stored directly in LanviVio (mutually exclusive with secretRef)")
            @Nullable String inlineSecret,

            @OpenApiNullable
            @OpenApiDescription("Reference to an external secret manager entry (mutually exclusive with inlineSecret)")
            @Nullable SecretReferenceDto secretRef,

            @OpenApiNullable
            @OpenApiExample("Authorization")
            @OpenApiDescription("Desired HTTP header to carry the credential (defaults to Authorization)")
            @OpenApiDefault("Authorization")
            @Nullable String headerName,

            @OpenApiNullable
            @OpenApiExample("Bearer ")
            @OpenApiDescription("Optional prefix prepended to the secret (e.g., \"Bearer \")")
            @Nullable String prefix
    ) {
    }

    @OpenApiName("SecretReference")
    public record SecretReferenceDto(
            @OpenApiRequired
            @OpenApiExample("vault://path/to/secret")
            @OpenApiDescription("URI identifying where the secret can be resolved (e.g., vault://, env://)")
            String uri,

            @OpenApiObjectValidation(maxProperties = "10")
            @OpenApiNullable
            @OpenApiDescription("Optional metadata to help resolvers decode the secret (e.g., {\"encoding\":\"base64\"})")
            @Nullable Map<String, String> hints
    ) {
    }

    /**
     * The scopes list itself and its elements may each be null; per the schema text, an empty list
     * means the default cloud-platform scope.
     */
    @OpenApiName("GcpAdcAuth")
    @OpenApiDescription("Configuration for Google Application Default Credentials (ADC).")
    public record GcpAdcAuthDto(
            @OpenApiNullable
            @OpenApiExample("[\"https://www.googleapis.com/auth/cloud-platform\"]")
            @OpenApiDescription("Additional OAuth scopes. Empty list falls back to the default cloud-platform scope.")
            @Nullable List<@Nullable String> scopes,

            @OpenApiNullable
            @OpenApiExample("my-quota-project")
            @OpenApiDescription("Optional quota project used for billing")
            @Nullable String quotaProjectId
    ) {
    }
}
