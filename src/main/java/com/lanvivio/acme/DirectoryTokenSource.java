/*
 * Rejects any null argument with a NullPointerException that names the parameter, then delegates
 * challenge-token lookup to AcmeStorage.
 */
package com.lanvivio.acme;

import com.lanvivio.result.Result2;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Loads challenge tokens kept under a storage directory. */
public final class DirectoryTokenSource implements ChallengeTokenLoader {

  @Override
  public Result2<Optional<String>> loadToken(Path storageDir, String directoryUrl, String token) {
    Objects.requireNonNull(storageDir, "storageDir");
    Objects.requireNonNull(directoryUrl, "directoryUrl");
    Objects.requireNonNull(token, "token");
    // The result and its empty Optional come straight from AcmeStorage, with no caching or
    // translation added here.
    return AcmeStorage.loadChallengeToken(storageDir, directoryUrl, token);
  }
}
