package com.lanvivio.license.signing;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Helper methods for canonicalizing protobuf payloads and producing signatures using the JCA
 * registry. Deterministic serialization ensures that the exact same bytes are computed before
 * signing or verifying.
 */
  public final class LicenseSignatures {

    /** Utility class, no instances. */
    private LicenseSignatures() {}

    /**
     * Serializes the proto message deterministically and returns the resulting bytes.
     *
     * @param message the protobuf payload that needs to be canonicalized
     * @return deterministic serialized bytes
     */
    public static byte[] serialize(final Message message) {

      // The computed size only pre-sizes the buffer, avoiding growth copies.
      final var size = message.getSerializedSize();
      final var buffer = new ByteArrayOutputStream(size);
      final var output = CodedOutputStream.newInstance(buffer);
      // Must be set before writeTo. Signer and verifier both rely on it so that map fields come
      // out in a fixed order and produce identical bytes.
      output.useDeterministicSerialization();

      try {
        message.writeTo(output);
        // CodedOutputStream buffers internally; without the flush the returned bytes could be
        // truncated.
        output.flush();

      } catch (IOException e) {
        // Turns the checked IOException into an unchecked exception, so callers see no
        // IOException.
        throw new IllegalStateException("Failed to serialize protobuf message deterministically", e);
      }

      return buffer.toByteArray();
    }

    /**
     * Signs the supplied payload using the provided algorithm and private key.
     *
     * @param payload the license payload message
     * @param algorithm the signature algorithm to apply
     * @param privateKey the private key that owns the matching public key
     * @return raw signature bytes (not Base64 encoded)
     */
    public static byte[] sign(
        final Message payload,
        final SignatureAlgorithm algorithm,
        final PrivateKey privateKey) {

      // Only ED25519 is accepted; any other value throws before any serialization or JCA work.
      if (algorithm != SignatureAlgorithm.ED25519) {
        throw new UnsupportedOperationException(
            "Signing algorithm not yet implemented: " + algorithm);
      }

      final var serialized = serialize(payload);

      try {
        final var signature = java.security.Signature.getInstance(algorithm.getJcaName());
        signature.initSign(privateKey);
        signature.update(serialized);
        // Raw signature bytes; for Ed25519 this is 64 bytes.
        return signature.sign();

      } catch (GeneralSecurityException e) {
        throw new IllegalStateException("Failed to sign payload", e);
      }

    }


    /**
     * Verifies the signature of the supplied payload.
     *
     * @param payload the license payload message
     * @param algorithm signature algorithm used when the license was issued
     * @param signature raw signature bytes
     * @param publicKey public key that can validate the signature
     * @return {@code true} if the signature matches the payload
     */
    public static boolean verify(
        final Message payload,
        final SignatureAlgorithm algorithm,
        final byte[] signature,
        final PublicKey publicKey) {

      // Same restriction as sign: only ED25519 passes.
      if (algorithm != SignatureAlgorithm.ED25519) {
        throw new UnsupportedOperationException(
            "Verification algorithm not yet implemented: " + algorithm);
      }

      final var serialised = serialize(payload);

      try {

        final var verifier = java.security.Signature.getInstance(algorithm.getJcaName());
        // A key the Ed25519 verifier cannot use raises InvalidKeyException, which ends up wrapped
        // below.
        verifier.initVerify(publicKey);
        verifier.update(serialised);
        // A mismatch returns false. A SignatureException from this call is caught below and
        // surfaces as IllegalStateException instead.
        return verifier.verify(signature);

      } catch (final GeneralSecurityException e) {
        throw new IllegalStateException("Failed to verify signature", e);
      }

    }

  }
