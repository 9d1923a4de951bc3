/*
 * Wraps an optional EndpointAuthentication and answers null-tolerant questions about it, passing
 * block extraction on to EndpointAuthenticationUtil.
 */
package com.lanvivio.credentials;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

/**
 * Credential payload wrapping {@link Credentials.EndpointAuthentication}, exposing helpers for
 * checking the credential kind and retrieving the concrete auth block safely.
 */
public record EndpointCredentials(
    Credentials.@Nullable EndpointAuthentication authentication) {

  /**
   * Decides by the kind enum, not by which auth block is populated, and is false when there is no
   * authentication.
   */
  public boolean isApiKey() {
    if (authentication() == null) {
      return false;
    }
    return authentication().getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_API_KEY;
  }

  public boolean isGcpAdc() {
    if (authentication() == null) {
      return false;
    }
    return authentication().getKind() == Credentials.CredentialKind.CREDENTIAL_KIND_GCP_ADC;
  }

  /**
   * Returns the inline secret whenever the api_key block is set; the kind field is not consulted.
   */
  @Nullable
  public String getApiKeySecret() {
    if (authentication == null) {
      return null;
    }

    return EndpointAuthenticationUtil.getApiKeySecret(authentication);
  }

  public Credentials.@Nullable GcpAdcAuth getGcpAdcAuth() {
    if (authentication == null) {
      return null;
    }

    return EndpointAuthenticationUtil.getGcpAdcAuth(authentication);
  }
}
