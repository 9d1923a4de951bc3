/*
 * Tree node for a substring call. The source string is always present, while the start position
 * and the length are Optionals that are empty when the call leaves them out. Both accept methods
 * dispatch to visitSubstring.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.Optional;

/**
 * substring(string), substring(string, from) or substring(string, from, for).
 */
public record SubstringExpression(
    Expression string, Optional<Expression> fromPosition, Optional<Expression> forLength)
    implements Expression {

  public Expression getString() {
    return string;
  }

  public Optional<Expression> getFromPosition() {
    return fromPosition;
  }

  public Optional<Expression> getForLength() {
    return forLength;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitSubstring(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitSubstring(this);
  }
}
