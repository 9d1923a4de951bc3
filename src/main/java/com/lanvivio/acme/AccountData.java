package com.lanvivio.acme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/// ACME account data for persistence.
///
/// Stores the minimal information required to restore an ACME account session,
/// including the private key in PEM format and the account URL
/// returned by the ACME directory (e.g., Let's Encrypt).
///
/// NEVER expose this data in logs or error messages.
///
/// @param privateKeyPem private key in PEM format
/// @param accountUrl ACME account URL from server response
/// @param metadata optional provider-specific metadata
public record AccountData(
    /** Private key in PEM format */
    String privateKeyPem,

    /** ACME account URL returned by server (e.g., Let's Encrypt) */
    String accountUrl,

    /// Optional provider-specific metadata.
    /// Maps metadata keys to values. May be null if no metadata is needed.
    @Nullable Map<String, String> metadata
) {
    /// Compact constructor with validation.
    /// Accumulates validation errors where possible to provide comprehensive feedback.
    public AccountData {
        // Null arguments fail at once with NullPointerException. Only the blank checks below are
        // collected.
        Objects.requireNonNull(privateKeyPem, "privateKeyPem");
        Objects.requireNonNull(accountUrl, "accountUrl");

        List<String> errors = new ArrayList<>();

        // isBlank() also rejects whitespace-only values such as "  ".
        if (privateKeyPem.isBlank()) {
            errors.add("AccountData.privateKeyPem cannot be blank");
        }

        if (accountUrl.isBlank()) {
            errors.add("AccountData.accountUrl cannot be blank");
        }

        // If both fields are blank, one exception carries both messages, one per line.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join("\n", errors));
        }
    }
}
