/*
 * Puts a payload, the algorithm's proto value, a key id and signature bytes into one immutable
 * License message. It takes the signature as given and does not verify it.
 */
package com.lanvivio.license.codec;

import ai.melteria.lanvivio.licensing.v1.License;
import ai.melteria.lanvivio.licensing.v1.LicensePayload;

import com.lanvivio.license.signing.SignatureAlgorithm;
import com.google.protobuf.ByteString;

/** Builder utility for assembling signed {@link License} envelopes. */
public final class LicenseBuilder {

  private LicenseBuilder() {}

  /**
   * Builds a signed license envelope bundling a payload, signature algorithm, key identifier, and
   * signature bytes.
   */
  public static License build(
      LicensePayload payload, SignatureAlgorithm sigAlg, String keyId, byte[] signature) {
    // copyFrom copies the array, so later changes to signature do not alter the built license.
    return License.newBuilder()
        .setPayload(payload)
        .setSigAlg(sigAlg.getProtoAlgorithm())
        .setKeyId(keyId)
        .setSignature(ByteString.copyFrom(signature))
        .build();
  }
}
