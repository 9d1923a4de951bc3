package com.lanvivio.rest.dto;

import lanvivio.v1.Llm;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiRequired;
import io.javalin.openapi.Visibility;

import java.util.List;

/**
 * REST-friendly response DTO for listing LLMs.
 *
 * <p>This DTO wraps a list of LLM configurations, providing a consistent
 * response structure for the list LLMs endpoint. It contains all matching
 * LLMs based on the query parameters in the request.</p>
 *
 * @see LLMResponse
 */
@OpenApiDescription("Response containing a list of LLM configurations")
@OpenApiName("ListLLMsResponse")
@OpenApiByFields(value = Visibility.PUBLIC)
@ProtobufEquivalent(Llm.ListLLMsResponse.class)
public record ListLLMsResponse(
        @OpenApiDescription("List of LLM configurations matching the request filters")
        @OpenApiRequired
        List<LLMResponse> llms) {}
