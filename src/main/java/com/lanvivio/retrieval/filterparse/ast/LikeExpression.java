/*
 * This is the node for position(), whatever its name suggests. FilterValidator builds it with the
 * function's second argument as the value and the first as the pattern.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * position(pattern, value): the 1-based position of pattern within value, 0 when absent.
 */
public record LikeExpression(Expression value, Expression pattern) implements Expression {

  /**
   * getSubstring returns the pattern and getString returns the value.
   */
  public Expression getSubstring() {
    return pattern;
  }

  public Expression getString() {
    return value;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    // QueryVisitor handles this node as visitPosition, while ExpressionVisitor handles it as
    // visitLike.
    return visitor.visitPosition(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitLike(this);
  }
}
