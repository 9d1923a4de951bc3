package com.lanvivio.rest.dto;

import lanvivio.v1.RerankerOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * REST-friendly response DTO for listing rerankers.
 *
 * <p>This DTO wraps a list of reranker configurations, providing a consistent
 * response structure for the list rerankers endpoint. It contains all matching
 * rerankers based on the query parameters in the request.</p>
 *
 * @see RerankerResponse
 */
@OpenApiDescription("Response containing a list of rerankers")
@OpenApiName("ListRerankersResponse")
@OpenApiByFields(value = Visibility.PUBLIC)
@ProtobufEquivalent(RerankerOuterClass.ListRerankersResponse.class)
public record ListRerankersResponse(
        @OpenApiDescription("List of reranker configurations")
        @OpenApiRequired
        List<RerankerResponse> rerankers) {}
