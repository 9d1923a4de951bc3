/*
 * Tree node for a trim call whose components are ordered side, characters, string, unlike the
 * argument order of the call; getTrimSide, getTrimCharacters and getSource return them. Empty
 * Optionals mean the call omitted that part. Both accept methods dispatch to visitTrim.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.Optional;

/**
 * trim(string), trim(string, characters) or trim(string, characters, side).
 */
public record TrimExpression(
    Optional<TrimSide> side, Optional<Expression> characters, Expression string)
    implements Expression {

  public enum TrimSide { LEADING, TRAILING, BOTH }

  public Optional<TrimSide> getTrimSide() {
    return side;
  }

  public Optional<Expression> getTrimCharacters() {
    return characters;
  }

  public Expression getSource() {
    return string;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitTrim(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitTrim(this);
  }
}
