/*
 * Enum of content modalities an endpoint supports, declaring its OpenAPI schema and its protobuf
 * pairing next to the constants.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * Paired with the protobuf Modality; the constants are its names without the MODALITY_ prefix.
 */
@OpenApiDescription("Content modality an endpoint supports")
@OpenApiName("Modality")
@ProtobufEquivalent(Common.Modality.class)
public enum Modality {
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO
}
