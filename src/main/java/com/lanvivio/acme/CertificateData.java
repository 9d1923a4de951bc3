package com.lanvivio.acme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Immutable data structure representing ACME certificate materials for a domain.
 *
 * <p>This record encapsulates all persistent certificate state:
 * <ul>
 *   <li>Private key for the certificate (PEM format)</li>
 *   <li>Full certificate chain including leaf and intermediates (PEM format)</li>
 *   <li>Optional metadata (e.g., domains covered, expiration)</li>
 * </ul>
 *
 * <p>Compact canonical constructor:</p>
 * <ul>
 *   <li>Enforces non-null key and chain via {@link Objects#requireNonNull}</li>
 *   <li>Validates private key (cannot be blank)</li>
 *   <li>Validates certificate chain (cannot be blank)</li>
 *   <li>Throws {@link IllegalArgumentException} if any invariant is violated</li>
 * </ul>
 *
 * @see AcmeStorage
 */
public record CertificateData(
		
    /**
     * Private key for the certificate in PEM format.
     *
     * <p>Supports RSA (PKCS#1 or PKCS#8) and ECDSA (EC PARAMETERS or PKCS#8)
     * private keys. Must not be blank or whitespace-only.</p>
     */
    String privateKeyPem,

    /**
     * Full certificate chain in PEM format.
     * <p>Must be a concatenation of certificates starting with the leaf certificate and including any intermediates.</p>
     * <p>Must not be blank or whitespace-only.</p>
     */
    String certificateChainPem,

    /**
     * Optional metadata about the certificate.
     * <p>May include keys such as:</p>
     * <ul>
     *   <li>{@code "domains"} - Comma-separated SANs (e.g., {@code "example.com,*.example.com"})</li>
     *   <li>{@code "expires_at"} - Expiration timestamp (ISO 8601)</li>
     * </ul>
     */
    @Nullable Map<String, String> metadata
    
) {
  public CertificateData {
    // The null checks run first, so a null throws NullPointerException naming the parameter
    // instead of failing inside isBlank.
    Objects.requireNonNull(privateKeyPem, "privateKeyPem");
    Objects.requireNonNull(certificateChainPem, "certificateChainPem");
    
    final List<String> errors = new ArrayList<>();

    // isBlank is true for both empty and whitespace-only strings, for example "" and "\n  ".
    if (privateKeyPem.isBlank()) errors.add("CertificateData.privateKeyPem cannot be blank");
    if (certificateChainPem.isBlank()) errors.add("CertificateData.certificateChainPem cannot be blank");

    // Both problems are collected, so one exception reports each broken field on its own line.
    // metadata is not checked and may be null.
    if (!errors.isEmpty()) throw new IllegalArgumentException(String.join("\n", errors));
  }
  
  /**
   * Returns the private key in PEM format.
   *
   * @return the private key PEM string (never null)
   */
  @Override
  public String privateKeyPem() { return privateKeyPem; }
  
  /**
   * Returns the certificate chain in PEM format.
   *
   * @return the certificate chain PEM string (never null)
   */
  @Override
  public String certificateChainPem() { return certificateChainPem; }
  
  /**
   * Returns optional metadata about the certificate.
   *
   * @return metadata map or {@code null} if omitted
   */
  @SuppressWarnings("NullableProblems")
  @Override
  public @Nullable Map<String, String> metadata() { return metadata; }

}
