/*
 * Walks a filter expression tree before translation to find each val() call whose single argument
 * is a string literal, and assigns every distinct path a generated column slot. Each visitor
 * method forwards to its child expressions, so paths nested anywhere in the tree are found. The
 * same object is the slot registry: slots stay in insertion order and are numbered metadata_0,
 * metadata_1 and so on by a counter. val() translation looks slots up by exact path text, so this
 * walk must finish over the tree first.
 */
package com.lanvivio.retrieval.jooq;

import com.lanvivio.retrieval.filterparse.ast.ArrayElement;
import com.lanvivio.retrieval.filterparse.ast.ArrayLiteral;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation;
import com.lanvivio.retrieval.filterparse.ast.CaseExpression;
import com.lanvivio.retrieval.filterparse.ast.CastExpression;
import com.lanvivio.retrieval.filterparse.ast.CharLengthExpression;
import com.lanvivio.retrieval.filterparse.ast.CurrentDateExpression;
import com.lanvivio.retrieval.filterparse.ast.CurrentTimeExpression;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.ExpressionVisitor;
import com.lanvivio.retrieval.filterparse.ast.ExtractExpression;
import com.lanvivio.retrieval.filterparse.ast.FunctionCall;
import com.lanvivio.retrieval.filterparse.ast.IsNull;
import com.lanvivio.retrieval.filterparse.ast.LikeExpression;
import com.lanvivio.retrieval.filterparse.ast.Literal;
import com.lanvivio.retrieval.filterparse.ast.Literal.LiteralType;
import com.lanvivio.retrieval.filterparse.ast.Parenthesized;
import com.lanvivio.retrieval.filterparse.ast.SubstringExpression;
import com.lanvivio.retrieval.filterparse.ast.TrimExpression;
import com.lanvivio.retrieval.filterparse.ast.UnaryOperation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public final class PathCollector implements ExpressionVisitor, SlotRegistry {

    /**
     * Keyed by the exact path text; a repeated path maps to its existing slot and insertion order
     * follows first discovery.
     */
    private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
    /**
     * Advanced only when a new path is registered, so column numbers run without gaps.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public void visitNode(Expression expression) {
        expression.accept(this);
    }

  @Override
  public Collection<Slot> allSlots() {
    // Returns the map's live values view in first-seen order.
    return slots.values();
  }

  @Override
  public Optional<Slot> findSlot(String path) {
    return Optional.ofNullable(slots.get(path));
  }

  @Override
  public Slot slotFor(String path) {
    // With paths "$.a", "$.b", "$.a", the first gets metadata_0, the second metadata_1, and the
    // third reuses metadata_0 without advancing the counter.
    return slots.computeIfAbsent(path, p -> new Slot(p, "metadata_" + counter.getAndIncrement()));
  }

  @Override
  public void visitBinaryOperation(BinaryOperation operation) {
    operation.left().accept(this);
    operation.right().accept(this);
  }

  @Override
  public void visitUnaryOperation(UnaryOperation operation) {
    operation.operand().accept(this);
  }

  @Override
  public void visitFunctionCall(FunctionCall functionCall) {
    // Other shapes of val() register nothing here; the translator rejects them later.
    if (functionCall.named("val") && functionCall.arguments().size() == 1) {
      Expression first = functionCall.firstArgument();
      if (first instanceof Literal literal && literal.type() == LiteralType.STRING) {
        slotFor(literal.value());
      }
    }
    // Arguments are still visited so that val() calls nested inside other calls are found; the
    // literal itself is a no-op.
    for (Expression arg : functionCall.arguments()) {
      arg.accept(this);
    }
  }

  @Override
  public void visitLiteral(Literal literal) {
    // Literals don't contribute to JSONPath slot discovery
  }

  @Override
  public void visitParenthesized(Parenthesized parenthesized) {
    parenthesized.inner().accept(this);
  }

  @Override
  public void visitIsNull(IsNull isNull) {
    isNull.operand().accept(this);
  }

  @Override
  public void visitCase(CaseExpression caseExpression) {
    caseExpression.subject().accept(this);
    for (Expression branch : caseExpression.branches()) {
      branch.accept(this);
    }
  }

  @Override
  public void visitCast(CastExpression cast) {
    cast.expression().accept(this);
  }

  @Override
  public void visitExtract(ExtractExpression extract) {
    extract.source().accept(this);
  }

  @Override
  public void visitCurrentDate(CurrentDateExpression currentDate) {
    // No expressions to visit in CURRENT_DATE
  }

  @Override
  public void visitCurrentTime(CurrentTimeExpression currentTime) {
    // No expressions to visit in CURRENT_TIME
  }

  @Override
  public void visitCharLength(CharLengthExpression charLength) {
    charLength.argument().accept(this);
  }

  @Override
  public void visitSubstring(SubstringExpression substring) {
    substring.string().accept(this);
    // Optional FROM and FOR parts are visited only when present.
    substring.fromPosition().ifPresent(e -> e.accept(this));
    substring.forLength().ifPresent(e -> e.accept(this));
  }

  @Override
  public void visitLike(LikeExpression like) {
    like.value().accept(this);
    like.pattern().accept(this);
  }

  @Override
  public void visitTrim(TrimExpression trim) {
    // Optional trim characters are visited before the string, though order does not change which
    // slots exist.
    trim.characters().ifPresent(c -> c.accept(this));
    trim.string().accept(this);
  }

  @Override
  public void visitArrayLiteral(ArrayLiteral arrayLiteral) {
    for (Expression element : arrayLiteral.elements()) {
      element.accept(this);
    }
  }

  @Override
  public void visitArrayElement(ArrayElement arrayElement) {
    arrayElement.array().accept(this);
    arrayElement.index().accept(this);
  }
}
