package com.lanvivio.license.signing;

import ai.melteria.lanvivio.licensing.v1.License;

/**
 * Enumerates the signature algorithms supported by the licensing subsystem. The enum keeps track of
 * the JCA names that must be used when creating {@link java.security.Signature} instances as well
 * as the protobuf representation stored in the {@link License} payload.
 */
  public enum SignatureAlgorithm {
    /**
     * Arguments are the JCA Signature name, the key algorithm name and the protobuf value written
     * into the License.
     */
    ED25519("Ed25519", "Ed25519", License.SigAlg.ED25519),
    RSA_PSS_SHA256("RSASSA-PSS", "RSA", License.SigAlg.RSA_PSS_SHA256),
    ECDSA_P256_SHA256("SHA256withECDSA", "EC", License.SigAlg.ECDSA_P256_SHA256);

    private final String jcaName;
    private final String keyAlgorithm;
    private final License.SigAlg protoAlgorithm;

    SignatureAlgorithm(String jcaName, String keyAlgorithm, License.SigAlg protoAlgorithm) {
      this.jcaName = jcaName;
      this.keyAlgorithm = keyAlgorithm;
      this.protoAlgorithm = protoAlgorithm;
    }

    public String getJcaName() {
      return this.jcaName;
    }

    public String getKeyAlgorithm() {
      return this.keyAlgorithm;
    }

    public License.SigAlg getProtoAlgorithm() {
      return this.protoAlgorithm;
    }

    /**
     * Resolves an algorithm from the protobuf enum.
     *
     * @param protoAlgorithm value read from the serialized {@link License}
     * @return the matching {@link SignatureAlgorithm}
     * @throws IllegalArgumentException if the proto enum is unspecified or unrecognized
     */
    public static SignatureAlgorithm fromProto(License.SigAlg protoAlgorithm) {
      // A null argument throws NullPointerException from the switch. UNRECOGNIZED is what protobuf
      // yields for a wire value unknown to this build, so such files are rejected here.
      return switch (protoAlgorithm) {
        case ED25519 -> ED25519;
        case RSA_PSS_SHA256 -> RSA_PSS_SHA256;
        case ECDSA_P256_SHA256 -> ECDSA_P256_SHA256;
        case SIGALG_UNSPECIFIED, UNRECOGNIZED -> throw new IllegalArgumentException(
            "Unsupported signature algorithm: " + protoAlgorithm);
      };
    }
  }
