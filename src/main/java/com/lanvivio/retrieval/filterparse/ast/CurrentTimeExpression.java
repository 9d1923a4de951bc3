/*
 * Carries the optional precision of current_time. It is empty when no argument is given; otherwise
 * it is an integer constant that FilterValidator has checked fits exactly in an int.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.Optional;

/**
 * current_time() or current_time(precision).
 */
public record CurrentTimeExpression(Optional<Integer> precision) implements Expression {

  public Optional<Integer> getPrecision() {
    return precision;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitCurrentTime(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitCurrentTime(this);
  }
}
