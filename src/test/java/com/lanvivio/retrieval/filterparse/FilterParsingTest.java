package com.lanvivio.retrieval.filterparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.retrieval.filterparse.ast.ArrayElement;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation.BinaryOperator;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.FilterValidator;
import com.lanvivio.retrieval.filterparse.ast.FunctionCall;
import com.lanvivio.retrieval.filterparse.ast.Literal;
import com.lanvivio.retrieval.filterparse.ast.UnaryOperation;

import org.junit.jupiter.api.Test;

class FilterParsingTest {

    private static Expression tree(String filter) throws FilterParseException {
        return FilterValidator.validate(FilterParsing.parse(filter));
    }

    @Test
    void andBindsTighterThanOrAndBetweenKeepsItsOwnAnd() throws Exception {
        var or = (BinaryOperation) tree("a IS NULL OR b BETWEEN 1 AND 2 AND NOT c IS NULL");
        assertEquals(BinaryOperator.OR, or.operator());
        var and = (BinaryOperation) or.right();
        assertEquals(BinaryOperator.AND, and.operator());
        var between = (BinaryOperation) and.left();
        assertEquals(BinaryOperator.GREATER_EQUAL, ((BinaryOperation) between.left()).operator());
        assertEquals(BinaryOperator.LESS_EQUAL, ((BinaryOperation) between.right()).operator());
        assertTrue(and.right() instanceof UnaryOperation);
    }

    @Test
    void fieldPathsReadMetadataThroughValWithTrailingIndexesAsArrayElements() throws Exception {
        var comparison = (BinaryOperation) tree("doc.parts[1].tags[0] = 'x'");
        var element = (ArrayElement) comparison.left();
        var val = (FunctionCall) element.array();
        assertTrue(val.named("val"));
        assertEquals("$.\"doc\".\"parts\"[1].\"tags\"", ((Literal) val.firstArgument()).value());
        assertEquals("0", ((Literal) element.index()).value());
        assertEquals("it's", ((Literal) ((BinaryOperation) tree("a = 'it''s'")).right()).value());
    }

    @Test
    void syntaxErrorsAreParseExceptionsWithTheirPosition() {
        var e = assertThrows(FilterParseException.class, () -> FilterParsing.parse("category = "));
        assertTrue(e.getMessage().startsWith("Parse error at line 1, position 11"), e.getMessage());
        assertThrows(FilterParseException.class, () -> FilterParsing.parse("  "));
        assertFalse(FilterParsing.isValid("a = 1 ) OR"));
    }

    @Test
    void validatorRejectsUnknownFunctionsAndCastTypes() throws Exception {
        assertTrue(FilterParsing.isValid("upper(category) = 'A' AND exists('$.x')"));
        assertFalse(FilterParsing.isValid("nosuch(category) = 1"));
        assertThrows(IllegalStateException.class, () -> tree("CAST(a AS money) = 1"));
        assertThrows(IllegalStateException.class, () -> tree("substring(a, 1, 2, 3) = 'x'"));
    }
}
