/*
 * Pairs an array expression with an index expression and dispatches to visitArrayElement of either
 * visitor. Trailing field-path indexes such as tags[0] produce it, with the index as a number
 * literal.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * array[index]: the zero-based element of a jsonb array.
 */
public record ArrayElement(Expression array, Expression index) implements Expression {

  public Expression getArray() {
    return array;
  }

  public Expression getIndex() {
    return index;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitArrayElement(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitArrayElement(this);
  }
}
