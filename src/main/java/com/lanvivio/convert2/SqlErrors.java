/*
 * Translates SQLExceptions into ServiceError values, mapping PostgreSQL integrity-constraint
 * SQLStates to specific error kinds and everything else to an internal error. toServiceError first
 * searches the exception graph for a PSQLException, then fromPostgres picks the kind by SQLState
 * and fills in the constraint or column through describeField. The remaining public helpers
 * inspect only the exception passed in, without walking its chain, to test for a unique violation
 * on a named constraint.
 */
package com.lanvivio.convert2;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.ServerErrorMessage;

public final class SqlErrors {

    private SqlErrors() {}

    public static ServiceError toServiceError(SQLException e) {
        SQLException cause = findPsqlCause(e);
        if (cause instanceof PSQLException psql) {
            return fromPostgres(psql);
        }
        // Reached when no PSQLException turns up anywhere in the chain, and the message is taken
        // from the outer exception.
        return ServiceError.internal("Database error: " + e.getMessage(), e);
    }

    public static <T> Result2<T> failed(SQLException e) {
        return Result2.failure(toServiceError(e));
    }

    private static ServiceError fromPostgres(PSQLException e) {
        String sqlState = e.getSQLState();
        ServerErrorMessage message = e.getServerErrorMessage();
        // Unique, foreign key, not-null and check violations map to alreadyExists,
        // failedPrecondition, invalidArgument and invalidArgument. Any other SQLState, null
        // included, falls through to internal, and putting the constant on the left keeps a null
        // SQLState from throwing.
        if (PSQLState.UNIQUE_VIOLATION.getState().equals(sqlState)) {
            String constraint = describeField(message, ServerErrorMessage::getConstraint);
            return ServiceError.alreadyExists(String.format("Duplicate entry (constraint: %s)", constraint));
        }
        if (PSQLState.FOREIGN_KEY_VIOLATION.getState().equals(sqlState)) {
            String constraint = describeField(message, ServerErrorMessage::getConstraint);
            return ServiceError.failedPrecondition(String.format("Foreign key constraint violation: %s", constraint));
        }
        if (PSQLState.NOT_NULL_VIOLATION.getState().equals(sqlState)) {
            String column = describeField(message, ServerErrorMessage::getColumn);
            return ServiceError.invalidArgument(String.format("Required field is null: %s", column));
        }
        if (PSQLState.CHECK_VIOLATION.getState().equals(sqlState)) {
            String constraint = describeField(message, ServerErrorMessage::getConstraint);
            return ServiceError.invalidArgument(String.format("Check constraint violation: %s", constraint));
        }
        return ServiceError.internal("Database error: " + e.getMessage(), e);
    }

    // Walks the chained and causal exceptions (breadth first) looking for a PostgreSQL exception.
    private static SQLException findPsqlCause(SQLException e) {
        ArrayDeque<SQLException> queue = new ArrayDeque<>();
        // Identity comparison lets a cycle among causes or next exceptions end the walk instead of
        // looping.
        Set<SQLException> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(e);
        while (!queue.isEmpty()) {
            SQLException current = queue.removeFirst();
            if (!seen.add(current)) {
                continue;
            }
            if (current instanceof PSQLException) {
                return current;
            }
            SQLException next = current.getNextException();
            if (next != null) {
                queue.add(next);
            }
            // A cause that is not an SQLException ends that branch of the search.
            if (current.getCause() instanceof SQLException cause) {
                queue.add(cause);
            }
        }
        // With no PostgreSQL exception found, the original comes back and the caller's instanceof
        // check sends it to the internal-error path.
        return e;
    }

    public static boolean isUniqueViolation(SQLException e) {
        // Only the exception itself is checked, so a PSQLException held as a cause or next
        // exception gives false here.
        if (e instanceof PSQLException psql) {
            return PSQLState.UNIQUE_VIOLATION.getState().equals(psql.getSQLState());
        }
        return false;
    }

    public static Optional<String> constraintName(SQLException exception) {
        if (exception instanceof PSQLException psql) {
            ServerErrorMessage message = psql.getServerErrorMessage();
            if (message == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(message.getConstraint());
        }
        return Optional.empty();
    }

    public static boolean hasConstraint(SQLException exception, String constraintName) {
        if (!isUniqueViolation(exception)) {
            return false;
        }
        // Example: a unique violation on constraint users_email_key matches "users_email_key",
        // while a foreign key violation naming the same constraint returns false at the check
        // above.
        return constraintName(exception).filter(constraintName::equals).isPresent();
    }

    private static String describeField(@Nullable ServerErrorMessage message, Function<ServerErrorMessage, @Nullable String> accessor) {
        if (message == null) {
            return "unknown";
        }
        String value = accessor.apply(message);
        // A missing server message or field yields "unknown", giving for example "Duplicate entry
        // (constraint: unknown)".
        return value != null ? value : "unknown";
    }
}
