/*
 * Holds the parameters of a space listing, which the list handler gathers from the query string
 * and hands to SpaceRequestBuilder.fromListDto.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Common;
import lanvivio.v1.SpaceOuterClass;

import io.javalin.openapi.OpenApiByFields;
import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;
import io.javalin.openapi.OpenApiNullable;
import io.javalin.openapi.Visibility;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * maxResults is documented as 0 to 1000, but the record does not enforce that range. A null
 * component means not set.
 */
@OpenApiDescription("Parameters for listing spaces")
@OpenApiName("ListSpacesRequest")
@OpenApiByFields(Visibility.PUBLIC)
@ProtobufEquivalent(SpaceOuterClass.ListSpacesRequest.class)
public record ListSpacesRequest(
        @OpenApiDescription("Only spaces of this owner (UUID)") @OpenApiNullable @Nullable String ownerId,
        @OpenApiDescription("Only spaces carrying all these labels") @OpenApiNullable @Nullable Map<String, String> labelSelectors,
        @OpenApiDescription("Only spaces whose name matches this filter") @OpenApiNullable @Nullable String nameFilter,
        @OpenApiDescription("Maximum number of spaces in one page (0 to 1000)") @OpenApiNullable @Nullable Integer maxResults,
        @OpenApiDescription("Token of the page to return") @OpenApiNullable @Nullable String nextToken,
        @OpenApiDescription("Field to sort by") @OpenApiNullable @Nullable String sortBy,
        @OpenApiDescription("Sort direction") @OpenApiNullable @Nullable SortOrder sortOrder
) {

    /** Sort direction of a space listing. */
    public enum SortOrder {
        /**
         * The constant names are the only accepted sortOrder query values, because the list
         * handler upper-cases the input and calls valueOf.
         */
        ASCENDING,
        DESCENDING;

        /**
         * The switch expression has no default branch, so adding a constant without a mapping here
         * fails to compile instead of silently sending a wrong order.
         */
        public Common.SortOrder toProtoSortOrder() {
            return switch (this) {
                case ASCENDING -> Common.SortOrder.ASCENDING;
                case DESCENDING -> Common.SortOrder.DESCENDING;
            };
        }
    }
}
