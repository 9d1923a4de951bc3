/*
 * Lists the REST-facing ways to measure chunk length and maps each one to the store enum with the
 * same name and back again.
 */
package com.lanvivio.rest.dto;

import com.lanvivio.store.LengthMeasurement2;

import io.javalin.openapi.OpenApiDescription;

@OpenApiDescription("Strategy for measuring chunk length during text splitting")
public enum LengthMeasurement {
    CHARACTER_COUNT,
    TOKEN_COUNT,
    CUSTOM;

    public LengthMeasurement2 toDb() {
        return switch (this) {
            case CHARACTER_COUNT -> LengthMeasurement2.CHARACTER_COUNT;
            case TOKEN_COUNT -> LengthMeasurement2.TOKEN_COUNT;
            case CUSTOM -> LengthMeasurement2.CUSTOM;
        };
    }

    /**
     * A null argument makes the switch throw NullPointerException, and every store constant must
     * have a case here or compilation fails.
     */
    public static LengthMeasurement fromDb(final LengthMeasurement2 dbMeasurement) {
        return switch (dbMeasurement) {
            case CHARACTER_COUNT -> CHARACTER_COUNT;
            case TOKEN_COUNT -> TOKEN_COUNT;
            case CUSTOM -> CUSTOM;
        };
    }
}
