/*
 * Turns a filter string into a FilterParser parse tree, converting every lexer or parser syntax
 * error into a checked FilterParseException instead of letting ANTLR print the error and recover.
 * isValid layers FilterValidator's semantic check on top and reduces both kinds of failure to
 * false.
 */
package com.lanvivio.retrieval.filterparse;

import com.lanvivio.retrieval.filterparse.ast.FilterValidator;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.tinylog.Logger;

public class FilterParsing {

    public static FilterParser.FilterContext parse(String filterString) throws FilterParseException {
        // Whitespace-only input such as "   " is rejected here too, because trim() leaves an empty
        // string.
        if (filterString == null || filterString.trim().isEmpty()) {
            throw new FilterParseException("Filter expression cannot be null or empty");
        }

        try {
            // Create lexer and parser with error listeners
            var input = CharStreams.fromString(filterString);
            var lexer = new FilterLexer(input);
            // Dropping the default console listener before adding the throwing one makes the first
            // lexer error abort the parse rather than print and continue.
            lexer.removeErrorListeners();
            lexer.addErrorListener(new ThrowingErrorListener());

            var tokens = new CommonTokenStream(lexer);
            var parser = new FilterParser(tokens);
            parser.removeErrorListeners();
            parser.addErrorListener(new ThrowingErrorListener());

            // Parse and return the top-level filter context
            return parser.filter();

        }  catch (FilterSyntaxException ex) {
          // The syntax exception is unchecked, so it must be caught before the generic handler
          // below. Its cause is the RecognitionException, which ANTLR may pass as null, hence the
          // two constructors.
          String message = ex.getMessage() != null ? ex.getMessage() : "Filter parse error";

          var cause = ex.getCause();
          if (cause == null) {
              throw new FilterParseException(message);
          } else {
              throw new FilterParseException(message, cause);
          }
      } catch (Exception e) {
            throw new FilterParseException("Unexpected error during parsing: " + e.getMessage(), e);
        }
    }

    /**
     * A null or blank string returns false, since parse throws for it. Exceptions from
     * FilterValidator other than these two still propagate.
     */
    public static boolean isValid(String filterString) {
        try {
            var ctx = parse(filterString);
            FilterValidator.validate(ctx);
            return true;
        } catch (FilterParseException e) {
            Logger.debug("Filter expression validation failed for '{}': {}", filterString,
                    e.getMessage());
            return false;
        } catch (IllegalStateException e) {
            Logger.debug("Filter expression semantic validation failed for '{}': {}", filterString,
                    e.getMessage());
            return false;
        }
    }

    private static class ThrowingErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(
                Recognizer<?, ?> recognizer,
                Object offendingSymbol,
                int line,
                int charPositionInLine,
                String msg,
                RecognitionException e) {
            throw new FilterSyntaxException(
                    String.format("Parse error at line %d, position %d: %s", line, charPositionInLine, msg),
                    e);
        }
    }
}
