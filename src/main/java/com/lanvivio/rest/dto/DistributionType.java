/*
 * Names the two kinds of embedding output, dense or sparse, and mirrors the protobuf
 * DistributionType enum constant by constant.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.EmbedderOuterClass;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

@OpenApiDescription("Type of embedding distribution produced by the embedder")
@OpenApiName("DistributionType")
@ProtobufEquivalent(EmbedderOuterClass.DistributionType.class)
public enum DistributionType {
    DENSE,
    SPARSE
}
