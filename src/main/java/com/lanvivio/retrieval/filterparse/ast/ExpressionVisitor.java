/*
 * Declares one method per node record, and each record's void accept calls exactly one of them. A
 * new node type therefore needs a matching method here.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * Visitor over the filter syntax tree that returns nothing; implementations walk the children
 * they need.
 */
public interface ExpressionVisitor {

  void visitBinaryOperation(BinaryOperation operation);

  void visitUnaryOperation(UnaryOperation operation);

  void visitFunctionCall(FunctionCall functionCall);

  void visitLiteral(Literal literal);

  void visitParenthesized(Parenthesized parenthesized);

  void visitIsNull(IsNull isNull);

  /**
   * Receives IN with a value list; QueryVisitor handles the same node as visitInList.
   */
  void visitCase(CaseExpression caseExpression);

  void visitCast(CastExpression cast);

  void visitExtract(ExtractExpression extract);

  void visitCurrentDate(CurrentDateExpression currentDate);

  void visitCurrentTime(CurrentTimeExpression currentTime);

  void visitCharLength(CharLengthExpression charLength);

  void visitSubstring(SubstringExpression substring);

  /**
   * Receives the position() node LikeExpression; LIKE and ILIKE operators arrive as
   * BinaryOperation instead.
   */
  void visitLike(LikeExpression like);

  void visitTrim(TrimExpression trim);

  void visitArrayLiteral(ArrayLiteral arrayLiteral);

  void visitArrayElement(ArrayElement arrayElement);
}
