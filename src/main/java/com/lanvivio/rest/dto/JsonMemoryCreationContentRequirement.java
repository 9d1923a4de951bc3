package com.lanvivio.rest.dto;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiOneOfProperties;
import io.javalin.openapi.OpenApiRequiredProperties;

/**
 * Marker schema that makes the JSON memory-creation branch require exactly one inline content field.
 */
@OpenApiName("JsonMemoryCreationContentRequirement")
@OpenApiDescription("Application/json memory creation requires exactly one of originalContent or originalContentB64.")
@OpenApiOneOfProperties({
    // oneOf with one required name per branch, so a body carrying both fields, or neither, fails
    // this schema.
    @OpenApiRequiredProperties("originalContent"),
    @OpenApiRequiredProperties("originalContentB64")
})
public final class JsonMemoryCreationContentRequirement {
}
