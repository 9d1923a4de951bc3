package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.OpenApiStringValidation;
import io.javalin.openapi.Visibility;

/**
 * DTO representing EndpointInfo (Ping response).
 * Resolved endpoint metadata for ping responses.
 */
@OpenApiDescription("Resolved endpoint metadata for ping responses")
@OpenApiName("PingEndpointInfo")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(Ping.EndpointInfo.class)
public record EndpointInfo(
    @OpenApiRequired
    @OpenApiExample("EMBEDDER")
    @OpenApiDescription("Resolved resource type")
    TargetType targetType,
    
    @OpenApiRequired
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiDescription("Target resource ID (UUID)")
    @OpenApiStringValidation(format = "uuid")
    String targetId,
    
    @OpenApiRequired
    @OpenApiExample("https://api.openai.com/v1/embeddings")
    @OpenApiDescription("Fully resolved endpoint URL used for the probe")
    String resolvedEndpoint,
    
    @OpenApiRequired
    @OpenApiExample("OPENAI")
    @OpenApiDescription("Provider name backing the resource")
    String provider,
    
    @OpenApiRequired
    @OpenApiExample("text-embedding-3-small")
    @OpenApiDescription("Provider-specific model identifier")
    String modelIdentifier
) {}
