package com.lanvivio.rest.dto;

import lanvivio.v1.MemoryOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import org.jspecify.annotations.Nullable;

/**
 * DTO representing HnswOptions.
 * HNSW search tuning options that can be set on RetrieveMemoryRequest.
 */
@OpenApiDescription("Optional request-level overrides for pgvector HNSW search settings. Unset fields inherit server defaults.")
@OpenApiName("HnswOptions")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(MemoryOuterClass.RetrieveMemoryRequest.HnswOptions.class)
public record HnswOptions(
    @OpenApiNullable
    @OpenApiExample("200")
    @OpenApiDescription("HNSW candidate list size (1..1000).")
    @Nullable Integer efSearch,
    
    @OpenApiNullable
    @OpenApiExample("ITERATIVE_SCAN_RELAXED_ORDER")
    @OpenApiDescription("HNSW iterative scan mode. Use POST retrieve for this advanced tuning control.")
    @Nullable HnswIterativeScan iterativeScan,
    
    @OpenApiNullable
    @OpenApiExample("20000")
    @OpenApiDescription("Maximum tuples to scan during iterative filtering (1..2147483647).")
    @Nullable Integer maxScanTuples,
    
    @OpenApiNullable
    @OpenApiExample("2.5")
    @OpenApiDescription("Multiplier on work_mem for iterative scanning (1.0..1000.0).")
    @Nullable Double scanMemMultiplier
) {}
