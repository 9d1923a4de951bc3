package com.lanvivio.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * A generated abstractive reply with relevance information.
 */
@OpenApiDescription("Generated abstractive reply with relevance information")
@OpenApiName("AbstractReply")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryEvent.AbstractReply.class)
public record AbstractReply(
    @OpenApiDescription("Generated abstractive reply text")
    @OpenApiExample("Based on the retrieved memories, the recommended approach is to use vector similarity search combined with keyword filtering for optimal results.")
    @OpenApiRequired
    String text,
    
    @OpenApiDescription("Relevance score for this reply (0.0 to 1.0)")
    @OpenApiExample("0.85")
    @OpenApiRequired
    Double relevanceScore,
    
    @OpenApiDescription("Optional result set ID linking this abstract to a specific result set")
    @OpenApiExample("550e8400-e29b-41d4-a716-446655440000")
    @OpenApiNullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String resultSetId
) {}
