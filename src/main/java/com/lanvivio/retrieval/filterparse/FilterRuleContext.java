/*
 * Turns ANTLR's untyped tree walk into typed callbacks. ParseTreeWalker calls enterRule and
 * exitRule on every context it visits, and each generated context inherits these overrides. The
 * overrides match the runtime context class and call the FilterListener overload declared for that
 * class. The enter and exit lists name the same classes, so a listener sees matching pairs. A
 * context class not listed falls to the default branch and produces no typed callback.
 */
package com.lanvivio.retrieval.filterparse;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Superclass of every FilterParser context (grammar option contextSuperClass). The parser is
 * generated without a listener of its own, so this hands ParseTreeWalker's enterRule and exitRule
 * to the FilterListener overload of the context's type; other listeners get only the
 * every-rule callbacks.
 */
public class FilterRuleContext extends ParserRuleContext {
	/**
	 * Both constructors only pass through to ParserRuleContext, so generated contexts that extend
	 * this class keep the base handling of parent and invokingState.
	 */
	public FilterRuleContext() { }

	public FilterRuleContext(ParserRuleContext parent, int invokingState) {
		super(parent, invokingState);
	}

	@Override
	public void enterRule(ParseTreeListener listener) {
		// The pattern binds l as a FilterListener; any other listener has no typed overload to
		// call, so the method returns.
		if (!(listener instanceof FilterListener l)) {
			return;
		}
		// Each case binds c with the exact context type, so l.enter(c) resolves at compile time to
		// the overload for that class rather than to a general one.
		switch (this) {
			case FilterParser.FilterContext c -> l.enter(c);
			case FilterParser.OrExprContext c -> l.enter(c);
			case FilterParser.AndExprContext c -> l.enter(c);
			case FilterParser.NotExprContext c -> l.enter(c);
			case FilterParser.ParenExprContext c -> l.enter(c);
			case FilterParser.PredicateContext c -> l.enter(c);
			case FilterParser.ComparisonContext c -> l.enter(c);
			case FilterParser.InListContext c -> l.enter(c);
			case FilterParser.BetweenContext c -> l.enter(c);
			case FilterParser.LikeContext c -> l.enter(c);
			case FilterParser.IsNullContext c -> l.enter(c);
			case FilterParser.ExistsContext c -> l.enter(c);
			case FilterParser.ContainsContext c -> l.enter(c);
			case FilterParser.FunctionCallContext c -> l.enter(c);
			case FilterParser.ArgumentListContext c -> l.enter(c);
			case FilterParser.OperandContext c -> l.enter(c);
			case FilterParser.FieldPathContext c -> l.enter(c);
			case FilterParser.PathSegmentContext c -> l.enter(c);
			case FilterParser.ArrayIndexContext c -> l.enter(c);
			case FilterParser.ValueListContext c -> l.enter(c);
			case FilterParser.LiteralContext c -> l.enter(c);
			case FilterParser.StringLiteralContext c -> l.enter(c);
			case FilterParser.NumberLiteralContext c -> l.enter(c);
			case FilterParser.BooleanLiteralContext c -> l.enter(c);
			case FilterParser.NullLiteralContext c -> l.enter(c);
			case FilterParser.ComparisonOperatorContext c -> l.enter(c);
			case FilterParser.IdentifierContext c -> l.enter(c);
			case FilterParser.CastContext c -> l.enter(c);
			case FilterParser.TypeNameContext c -> l.enter(c);
			case FilterParser.ArrayLiteralContext c -> l.enter(c);
			case FilterParser.ObjectLiteralContext c -> l.enter(c);
			// A switch over this non-sealed type needs a default; any context class not listed
			// above reaches it and gets no enter callback.
			default -> { }
		}
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		if (!(listener instanceof FilterListener l)) {
			return;
		}
		// Same classes as in enterRule. FilterValidator's tree builder does all its work in exit
		// callbacks, so a context not listed here would leave its values on the builder's stack
		// unreduced.
		switch (this) {
			case FilterParser.FilterContext c -> l.exit(c);
			case FilterParser.OrExprContext c -> l.exit(c);
			case FilterParser.AndExprContext c -> l.exit(c);
			case FilterParser.NotExprContext c -> l.exit(c);
			case FilterParser.ParenExprContext c -> l.exit(c);
			case FilterParser.PredicateContext c -> l.exit(c);
			case FilterParser.ComparisonContext c -> l.exit(c);
			case FilterParser.InListContext c -> l.exit(c);
			case FilterParser.BetweenContext c -> l.exit(c);
			case FilterParser.LikeContext c -> l.exit(c);
			case FilterParser.IsNullContext c -> l.exit(c);
			case FilterParser.ExistsContext c -> l.exit(c);
			case FilterParser.ContainsContext c -> l.exit(c);
			case FilterParser.FunctionCallContext c -> l.exit(c);
			case FilterParser.ArgumentListContext c -> l.exit(c);
			case FilterParser.OperandContext c -> l.exit(c);
			case FilterParser.FieldPathContext c -> l.exit(c);
			case FilterParser.PathSegmentContext c -> l.exit(c);
			case FilterParser.ArrayIndexContext c -> l.exit(c);
			case FilterParser.ValueListContext c -> l.exit(c);
			case FilterParser.LiteralContext c -> l.exit(c);
			case FilterParser.StringLiteralContext c -> l.exit(c);
			case FilterParser.NumberLiteralContext c -> l.exit(c);
			case FilterParser.BooleanLiteralContext c -> l.exit(c);
			case FilterParser.NullLiteralContext c -> l.exit(c);
			case FilterParser.ComparisonOperatorContext c -> l.exit(c);
			case FilterParser.IdentifierContext c -> l.exit(c);
			case FilterParser.CastContext c -> l.exit(c);
			case FilterParser.TypeNameContext c -> l.exit(c);
			case FilterParser.ArrayLiteralContext c -> l.exit(c);
			case FilterParser.ObjectLiteralContext c -> l.exit(c);
			default -> { }
		}
	}
}
