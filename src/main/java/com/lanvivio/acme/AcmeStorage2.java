package com.lanvivio.acme;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

/// Storage abstraction for ACME operations using Result types.
///
/// This interface provides a Result-based alternative to direct use of {@link AcmeStorage},
/// enabling consistent error handling throughout the ACME subsystem.
///
/// All methods return {@link Result2} wrapping {@link ServiceError} on failure,
/// allowing callers to handle errors without exceptions.
///
/// Example usage:
/// {@snippet :
/// AcmeStorage2 storage = new AcmeStorage2(storageDir, directoryUrl);
///
/// // Save account data
/// ServiceError saveResult = storage.saveAccount(accountData);
/// if (!saveResult.isSuccess()) {
///   Logger.error("Failed to save account: {}", saveResult.getMessage());
///   return;
/// }
///
/// // Load account data
/// Result2<Optional<AccountData>> loadResult = storage.loadAccount();
/// if (loadResult.isSuccess()) {
///   Optional<AccountData> account = loadResult.getValue();
///   if (account.isPresent()) {
///     // Use account data
///   }
/// } else {
///   ServiceError error = loadResult.getError();
///   Logger.error("Failed to load account: {}", error.getMessage());
/// }
/// }
///
/// @param storageDir base directory for ACME storage
/// @param directoryUrl ACME directory URL (used to namespace storage)
public record AcmeStorage2(
    Path storageDir,
    String directoryUrl
) {
    /// Compact constructor with validation.
    public AcmeStorage2 {
        // Both values are passed unchanged to every AcmeStorage call. This record holds no other
        // state, so two instances with equal fields address the same storage.
        Objects.requireNonNull(storageDir, "storageDir");
        Objects.requireNonNull(directoryUrl, "directoryUrl");
    }

    /// Saves ACME account data to persistent storage.
    ///
    /// Stores the account URL and private key PEM for persistence across restarts.
    ///
    /// @param data account data to persist
    /// @return {@link ServiceError#ok()} on success, or an error describing what went wrong
    public ServiceError saveAccount(final AccountData data) {
        // Returns AcmeStorage's result unchanged; nothing here catches or converts failures.
        return AcmeStorage.saveAccount(storageDir, directoryUrl, data);
    }

    /// Loads ACME account data from persistent storage.
    ///
    /// @return result containing account data if found, empty optional if account doesn't exist,
    ///         or failure with {@link ServiceError} on I/O error
    public Result2<Optional<AccountData>> loadAccount() {
        // Success with an empty Optional means no saved account. Callers must check isSuccess()
        // and then isPresent().
        return AcmeStorage.loadAccount(storageDir, directoryUrl);
    }

    /// Stores an ACME certificate.
    ///
    /// Delegates to {@link AcmeStorage#saveCertificate(Path, String, String, CertificateData)}.
    ///
    /// @param domain primary domain name
    /// @param certificate certificate data to persist
    /// @return {@link ServiceError#ok()} on success, or an error describing what went wrong
    public ServiceError storeCertificate(final String domain, final CertificateData certificate) {
        // The name differs from the target: store here maps to saveCertificate.
        return AcmeStorage.saveCertificate(storageDir, directoryUrl, domain, certificate);
    }

    /// Loads an ACME certificate.
    ///
    /// Delegates to {@link AcmeStorage#loadCertificate(Path, String, String)}.
    ///
    /// @param domain primary domain name
    /// @return result containing certificate data if found.
    ///         Success with empty optional if certificate is not found.
    ///         Failure with {@link ServiceError} if the domain parameter is invalid or an I/O error occurred
    public Result2<Optional<CertificateData>> loadCertificate(final String domain) {
        return AcmeStorage.loadCertificate(storageDir, directoryUrl, domain);
    }

    /// Deletes an ACME certificate from storage.
    ///
    /// @param domain primary domain name
    /// @return {@link ServiceError#ok()} on success, or an error describing what went wrong
    public ServiceError deleteCertificate(final String domain) {
        // Returns AcmeStorage's ServiceError unchanged.
        return AcmeStorage.deleteCertificate(storageDir, directoryUrl, domain);
    }

    /// Stores an HTTP-01 challenge token.
    ///
    /// Delegates to {@link AcmeStorage#saveChallengeToken(Path, String, String, String)}.
    ///
    /// @param token challenge token
    /// @param value challenge token value (authorization)
    /// @return {@link ServiceError#ok()} on success, or an error describing what went wrong
    public ServiceError storeChallengeToken(final String token, final String value) {
        // store here maps to AcmeStorage.saveChallengeToken.
        return AcmeStorage.saveChallengeToken(storageDir, directoryUrl, token, value);
    }

    /// Loads an HTTP-01 challenge token.
    ///
    /// Delegates to {@link AcmeStorage#loadChallengeToken(Path, String, String)}.
    ///
    /// @param token challenge token
    /// @return result containing token value if found.
    ///         Success with empty optional if token not found.
    ///         Failure with {@link ServiceError} if token format is invalid or an I/O error occurred.
    public Result2<Optional<String>> loadChallengeToken(final String token) {
        // A missing token is a success with an empty Optional, not a failure.
        return AcmeStorage.loadChallengeToken(storageDir, directoryUrl, token);
    }

    /// Removes an HTTP-01 challenge token.
    ///
    /// Delegates to {@link AcmeStorage#deleteChallengeToken(Path, String, String)}.
    ///
    /// @param token challenge token
    /// @return {@link ServiceError#ok()} on success, or an error describing what went wrong
    public ServiceError removeChallengeToken(final String token) {
        // remove here maps to AcmeStorage.deleteChallengeToken.
        return AcmeStorage.deleteChallengeToken(storageDir, directoryUrl, token);
    }
}
