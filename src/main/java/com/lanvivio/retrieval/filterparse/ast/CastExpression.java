/*
 * Pairs the expression being cast with a CastTarget, whose SQL name and jOOQ type come from
 * FilterValidator's fixed cast table, and dispatches to visitCast.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * CAST(expression AS type).
 */
public record CastExpression(Expression expression, CastTarget castTarget) implements Expression {

  public Expression getExpression() {
    return expression;
  }

  public CastTarget getCastTarget() {
    return castTarget;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitCast(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitCast(this);
  }
}
