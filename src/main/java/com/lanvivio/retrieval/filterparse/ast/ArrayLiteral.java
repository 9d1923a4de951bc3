/*
 * Holds an array literal's elements in source order and passes them to visitArrayLiteral of either
 * visitor.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.List;

/**
 * [e1, e2, ...], translated to a jsonb array.
 */
public record ArrayLiteral(List<Expression> elements) implements Expression {

  /**
   * List.copyOf makes an unmodifiable copy and rejects null elements; it also accepts the empty
   * list that [] produces.
   */
  public ArrayLiteral {
    elements = List.copyOf(elements);
  }

  public List<Expression> getElements() {
    return elements;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitArrayLiteral(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitArrayLiteral(this);
  }
}
