/*
 * Pairs a required space id with an optional filter expression for vector search.
 */
package com.lanvivio.retrieval.hits;

import com.lanvivio.retrieval.filterparse.ast.Expression;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Vector search input for one space and its optional filter expression.
 *
 */
public record SpaceFilter(UUID spaceId, Optional<Expression> filter) {

  public SpaceFilter {
    Objects.requireNonNull(spaceId, "spaceId");
    // A null Optional is normalized to empty, so filter() never returns null. A null spaceId
    // throws NullPointerException naming it.
    filter = filter == null ? Optional.empty() : filter;
  }

  public static SpaceFilter of(UUID spaceId) {
    return new SpaceFilter(spaceId, Optional.empty());
  }

  public static SpaceFilter of(UUID spaceId, Expression filter) {
    // Optional.of throws NullPointerException for a null filter, so use of(spaceId) for the
    // unfiltered case.
    return new SpaceFilter(spaceId, Optional.of(filter));
  }

  public UUID spaceId() {
    return spaceId;
  }

  public Optional<Expression> filter() {
    return filter;
  }
}
