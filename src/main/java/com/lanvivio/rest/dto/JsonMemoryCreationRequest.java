package com.lanvivio.rest.dto;

import io.javalin.openapi.AllOf;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * Canonical JSON-mode memory creation view for OpenAPI.
 *
 * Combines {@link CreateMemoryRequest} with {@link JsonMemoryCreationContentRequirement}.
 */
@OpenApiName("JsonMemoryCreationRequest")
@OpenApiDescription("Application/json memory creation request. Exactly one inline content field "
    + "must be present; originalContentRef remains optional provenance metadata.")
@AllOf({
  // allOf merges CreateMemoryRequest's properties with the oneOf content rule; this class declares
  // no fields of its own.
  CreateMemoryRequest.class,
  JsonMemoryCreationContentRequirement.class
})
public final class JsonMemoryCreationRequest {
}
