/*
 * Tree node that keeps a parenthesized subexpression; getExpression returns it, and both accept
 * methods hand the node itself to visitParenthesized.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * An expression written in parentheses.
 */
public record Parenthesized(Expression inner) implements Expression {

  public Expression getExpression() {
    return inner;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitParenthesized(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitParenthesized(this);
  }
}
