package com.lanvivio.license.signing;

import ai.melteria.lanvivio.licensing.v1.License;

/**
 * Verifies the signature on serialized {@link License} file.
 */
  public final class LicenseVerifier {

    /**
     * Verifies the signature on the supplied {@link License}.
     *
     * @param licenseFile the parsed file payload
     * @param key the signing key that matches the algorithm stored in the file
     * @return {@code true} if the signature should be considered valid
     */
    public boolean verify(
        final License licenseFile,
        final SigningKey key) {

      // An unspecified or unrecognized algorithm throws IllegalArgumentException here rather than
      // returning false.
      final var algorithm = SignatureAlgorithm.fromProto(licenseFile.getSigAlg());
      final var signatureBytes = licenseFile.getSignature().toByteArray();

      // Verification re-serializes the parsed payload deterministically and checks the signature
      // against those bytes. Only the key's public half is used.
      return LicenseSignatures.verify(
          licenseFile.getPayload(),
          algorithm,
          signatureBytes,
          key.getPublicKey());

    }

  }
