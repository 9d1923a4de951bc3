/*
 * Wraps the single argument of char_length, after FilterValidator has checked that there is
 * exactly one, and dispatches it to visitCharLength.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * char_length(argument).
 */
public record CharLengthExpression(Expression argument) implements Expression {

  public Expression getExpression() {
    return argument;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitCharLength(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitCharLength(this);
  }
}
