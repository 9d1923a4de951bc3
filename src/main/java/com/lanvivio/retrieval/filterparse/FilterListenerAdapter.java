/*
 * Gives an empty body for every callback of FilterListener and for the four generic
 * ParseTreeListener hooks, so a subclass can override only the contexts it cares about and inherit
 * no-ops for the rest. No state is kept, so an instance carries nothing from one walk to the next
 * unless a subclass adds fields.
 */
package com.lanvivio.retrieval.filterparse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FilterListenerAdapter implements FilterListener {
	/**
	 * When a walk starts at the tree returned by FilterParsing.parse, FilterContext is the root,
	 * so callbacks made for it come before and after those of every nested context; that makes
	 * this pair the place for per-expression setup and teardown.
	 */
	@Override public void enter(FilterParser.FilterContext ctx) { }
	@Override public void exit(FilterParser.FilterContext ctx) { }

	@Override public void enter(FilterParser.OrExprContext ctx) { }
	@Override public void exit(FilterParser.OrExprContext ctx) { }

	@Override public void enter(FilterParser.AndExprContext ctx) { }
	@Override public void exit(FilterParser.AndExprContext ctx) { }

	@Override public void enter(FilterParser.NotExprContext ctx) { }
	@Override public void exit(FilterParser.NotExprContext ctx) { }

	@Override public void exit(FilterParser.ParenExprContext ctx) { }
	@Override public void enter(FilterParser.ParenExprContext ctx) { }

	@Override public void enter(FilterParser.PredicateContext ctx) { }
	@Override public void exit(FilterParser.PredicateContext ctx) { }

	@Override public void exit(FilterParser.ComparisonContext ctx) { }
	@Override public void enter(FilterParser.ComparisonContext ctx) { }

	@Override public void exit(FilterParser.InListContext ctx) { }
	@Override public void enter(FilterParser.InListContext ctx) { }

	@Override public void exit(FilterParser.BetweenContext ctx) { }
	@Override public void enter(FilterParser.BetweenContext ctx) { }

	@Override public void exit(FilterParser.LikeContext ctx) { }
	@Override public void enter(FilterParser.LikeContext ctx) { }

	@Override public void enter(FilterParser.IsNullContext ctx) { }
	@Override public void exit(FilterParser.IsNullContext ctx) { }

	@Override public void enter(FilterParser.ExistsContext ctx) { }
	@Override public void exit(FilterParser.ExistsContext ctx) { }

	@Override public void enter(FilterParser.ContainsContext ctx) { }
	@Override public void exit(FilterParser.ContainsContext ctx) { }

	@Override public void enter(FilterParser.FunctionCallContext ctx) { }
	@Override public void exit(FilterParser.FunctionCallContext ctx) { }

	@Override public void enter(FilterParser.ArgumentListContext ctx) { }
	@Override public void exit(FilterParser.ArgumentListContext ctx) { }

	@Override public void enter(FilterParser.OperandContext ctx) { }
	@Override public void exit(FilterParser.OperandContext ctx) { }

	@Override public void enter(FilterParser.FieldPathContext ctx) { }
	@Override public void exit(FilterParser.FieldPathContext ctx) { }

	@Override public void exit(FilterParser.PathSegmentContext ctx) { }
	@Override public void enter(FilterParser.PathSegmentContext ctx) { }

	@Override public void exit(FilterParser.ArrayIndexContext ctx) { }
	@Override public void enter(FilterParser.ArrayIndexContext ctx) { }

	@Override public void exit(FilterParser.ValueListContext ctx) { }
	@Override public void enter(FilterParser.ValueListContext ctx) { }

	@Override public void exit(FilterParser.LiteralContext ctx) { }
	@Override public void enter(FilterParser.LiteralContext ctx) { }

	@Override public void exit(FilterParser.StringLiteralContext ctx) { }
	@Override public void enter(FilterParser.StringLiteralContext ctx) { }

	@Override public void exit(FilterParser.NumberLiteralContext ctx) { }
	@Override public void enter(FilterParser.NumberLiteralContext ctx) { }

	@Override public void exit(FilterParser.BooleanLiteralContext ctx) { }
	@Override public void enter(FilterParser.BooleanLiteralContext ctx) { }

	@Override public void exit(FilterParser.NullLiteralContext ctx) { }
	@Override public void enter(FilterParser.NullLiteralContext ctx) { }

	@Override public void exit(FilterParser.ComparisonOperatorContext ctx) { }
	@Override public void enter(FilterParser.ComparisonOperatorContext ctx) { }

	@Override public void enter(FilterParser.IdentifierContext ctx) { }
	@Override public void exit(FilterParser.IdentifierContext ctx) { }

	@Override public void enter(FilterParser.CastContext ctx) { }
	@Override public void exit(FilterParser.CastContext ctx) { }

	@Override public void exit(FilterParser.TypeNameContext ctx) { }
	@Override public void enter(FilterParser.TypeNameContext ctx) { }

	@Override public void enter(FilterParser.ArrayLiteralContext ctx) { }
	@Override public void exit(FilterParser.ArrayLiteralContext ctx) { }

	@Override public void enter(FilterParser.ObjectLiteralContext ctx) { }
	@Override public void exit(FilterParser.ObjectLiteralContext ctx) { }

	/**
	 * ANTLR's ParseTreeWalker calls enterEveryRule for each rule node just before that node's
	 * rule-specific dispatch, and exitEveryRule just after its exit dispatch, so overriding these
	 * sees every context regardless of type.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * visitTerminal receives each token leaf in the order the walker reaches it, and
	 * visitErrorNode receives nodes the parser inserted during error recovery.
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	@Override public void visitErrorNode(ErrorNode node) { }
}
