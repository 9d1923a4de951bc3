/*
 * Null-tolerant helpers for a byte array's length and SHA-256 hash: a null array gives null from
 * lengthOf and digestOrNull, while sha256 needs a non-null array and a security provider name.
 */
package com.lanvivio.convert2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.jspecify.annotations.Nullable;

public final class Digests {
    private Digests() {}

    public static @Nullable Long lengthOf(byte @Nullable [] bytes) {
        return bytes == null ? null : (long) bytes.length;
    }

    public static byte @Nullable [] digestOrNull(byte @Nullable [] bytes, String securityProvider) {
        return bytes == null ? null : sha256(bytes, securityProvider);
    }

    public static byte[] sha256(byte[] bytes, String securityProvider) {
        try {
            // The lookup is tied to the named provider, so an unknown provider and a provider
            // without SHA-256 both end as IllegalStateException.
            MessageDigest digest = MessageDigest.getInstance("SHA-256", securityProvider);
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new IllegalStateException("SHA-256 digest algorithm not available", e);
        }
    }
}
