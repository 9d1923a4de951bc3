package com.lanvivio.acme;

/// Typed exception for ACME operations.
///
/// Wraps ACME-specific errors with context about the operation that failed.
/// All sensitive data (private keys, account credentials) must be redacted from
/// error messages to prevent accidental exposure in logs or API responses.
public class AcmeException extends RuntimeException {

    /// Creates an ACME exception with a message.
    ///
    /// @param message error message (must not contain sensitive data)
    public AcmeException(final String message) {
        // The message is returned by getMessage() and can reach logs, so it must not contain key
        // material.
        super(message);
    }

    /// Creates an ACME exception with a message and cause.
    ///
    /// @param message error message (must not contain sensitive data)
    /// @param cause underlying exception cause
    public AcmeException(final String message, final Throwable cause) {
        // The cause is kept for the stack trace; its own message is logged with it.
        super(message, cause);
    }
}
