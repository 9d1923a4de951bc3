package com.lanvivio.acme;

import java.nio.file.Path;
import java.util.Optional;

import com.lanvivio.result.Result2;

/// Abstraction for loading ACME HTTP-01 challenge tokens.
///
/// This interface enables {@link Http01ChallengeServer} to read challenge tokens purely
/// from disk, maintaining consistency with the filesystem-based architecture used for
/// certificates and account data.
///
/// Implementations should delegate to {@link AcmeStorage} for filesystem access,
/// ensuring that all token reads occur through the persistent storage layer.
///
/// Thread-safety: implementations must be safe for concurrent invocations from web threads.
public interface ChallengeTokenLoader {

    /// Loads a challenge token from persistent storage.
    ///
    /// @param storageDir base directory for ACME storage
    /// @param directoryUrl ACME directory URL used to namespace storage
    /// @param token ACME challenge token identifier from the request path
    /// @return success with token value if found, empty if not found, or failure with error
    Result2<Optional<String>> loadToken(Path storageDir, String directoryUrl, String token);
}
