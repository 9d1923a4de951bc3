/*
 * Holds one piece of retrieval context as either text or binary content. Two convenience
 * constructors fill one slot and leave the other null, and isValid reports whether exactly one
 * slot is set.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiIgnore;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.OpenApiOneOfProperties;
import io.javalin.openapi.OpenApiRequiredProperties;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * The oneOf annotations only shape the generated schema. Callers that need the either-or rule must
 * call isValid themselves.
 */
@OpenApiDescription("Context item with either text or binary content.")
@OpenApiName("ContextItem")
@OpenApiByFields(Visibility.PUBLIC)
@OpenApiOneOfProperties({@OpenApiRequiredProperties("text"), @OpenApiRequiredProperties("binary")})
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.ContextItem.class)
public record ContextItem(
        @OpenApiDescription("Text content for this context item.") @OpenApiExample("Please focus on implementation details.") @OpenApiNullable
        @Nullable String text,

        @OpenApiDescription("Binary content for this context item.") @OpenApiNullable
        @Nullable BinaryContent binary) {
    
    // Passing null here builds an item with both slots null, which isValid rejects.
    public ContextItem(String text) {
        this(text, null);
    }
    
    // Passing null here also leaves both slots null, so isValid returns false.
    public ContextItem(BinaryContent content) {
        this(null, content);
    }
    
    // The ignore marker keeps this method from appearing as a property in the generated schema.
    @OpenApiIgnore
    public boolean isValid() {
        // This is an exclusive-or test on presence. Text "a" with no binary gives true, and both
        // set or both null gives false. An empty string still counts as present text.
        return (text != null && binary == null) || (text == null && binary != null);
    }
}
