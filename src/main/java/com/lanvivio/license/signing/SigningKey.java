package com.lanvivio.license.signing;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

/** Encapsulates a signing key pair alongside its identifier and algorithm. */
  public record SigningKey(
      String keyId,
      SignatureAlgorithm algorithm,
      PrivateKey privateKey,
      PublicKey publicKey
  ) {

    /**
     * All four components are required, so a null fails at construction with a
     * NullPointerException naming the component.
     */
    public SigningKey {
      Objects.requireNonNull(keyId, "keyId");
      Objects.requireNonNull(algorithm, "algorithm");
      Objects.requireNonNull(privateKey, "privateKey");
      Objects.requireNonNull(publicKey, "publicKey");
    }

    /**
     * {@return the identifier for this key}
     */
    public String getKeyId() {
      return this.keyId;
    }

    /**
     * {@return the signature algorithm backed by this key}
     */
    public SignatureAlgorithm getAlgorithm() {
      return this.algorithm;
    }

    /**
     * {@return the private key used for signing}
     */
    public PrivateKey getPrivateKey() {
      return this.privateKey;
    }

    /**
     * {@return the public key used for verification}
     */
    public PublicKey getPublicKey() {
      return this.publicKey;
    }
  }
