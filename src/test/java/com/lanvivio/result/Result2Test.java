/*
 * Checks that Result2.fromException turns an exception into an INTERNAL error that keeps the same
 * exception as its cause and its message. It also checks that map on a failed result carries that
 * same error object into the new result type.
 */
package com.lanvivio.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class Result2Test {

    @Test
    void exceptionBecomesInternalErrorKeepingCauseAndMapPassesFailureOn() {
        SQLException cause = new SQLException("connection reset");
        Result2<Integer> failed = Result2.fromException(cause);

        assertTrue(failed.isError());
        assertEquals(ErrorCode.INTERNAL, failed.getError().getCode());
        assertSame(cause, failed.getError().getCause());
        assertEquals("connection reset", failed.getError().getMessage());

        // Mapping a failure gives a failure of the new type holding the identical error instance,
        // checked with assertSame.
        Result2<String> mapped = failed.map(String::valueOf);
        assertSame(failed.getError(), mapped.getError());
        // getValue on a failure throws IllegalStateException, while getOrElse returns the fallback
        // given instead.
        assertThrows(IllegalStateException.class, mapped::getValue);
        assertEquals("fallback", mapped.getOrElse("fallback"));
    }
}
