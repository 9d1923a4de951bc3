package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

/**
 * DTO representing HnswIterativeScan enum.
 * Iterative scan modes for HNSW index search.
 */
@OpenApiDescription("Iterative scan modes for HNSW index search.")
@OpenApiName("HnswIterativeScan")
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.IterativeScan.class)
public enum HnswIterativeScan {
    ITERATIVE_SCAN_UNSPECIFIED,
    ITERATIVE_SCAN_OFF,
    ITERATIVE_SCAN_RELAXED_ORDER,
    ITERATIVE_SCAN_STRICT_ORDER
}
