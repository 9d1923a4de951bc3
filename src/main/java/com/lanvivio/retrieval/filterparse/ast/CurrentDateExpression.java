/*
 * Holds no state. FilterValidator creates one only for current_date() with zero arguments, and it
 * only dispatches to visitCurrentDate.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * current_date().
 */
public record CurrentDateExpression() implements Expression {

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitCurrentDate(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitCurrentDate(this);
  }
}
