/*
 * Reads the API-key and GCP ADC blocks out of an EndpointAuthentication and checks that a provider
 * gets the credentials it needs, returning null or an ok ServiceError when nothing applies.
 * validateForProvider demands an API key only for COHERE, JINA and VOYAGE, passing these to
 * validateApiKey. Every other provider is accepted, and validateForModality accepts any input.
 */
package com.lanvivio.credentials;

import com.lanvivio.store.ProviderType2;

import com.lanvivio.result.ServiceError;

import lanvivio.v1.Credentials;

import org.jspecify.annotations.Nullable;

/**
 * Utilities for inspecting and validating endpoint authentication configurations so providers and dialers can make
 * simple decisions without repeating the proto traversal.
 */
public final class EndpointAuthenticationUtil {

  private EndpointAuthenticationUtil() {
  }

  public static @Nullable String getApiKeySecret(
      final Credentials.@Nullable EndpointAuthentication authentication) {
    if (authentication == null) {
      return null;
    }
    if (authentication.hasApiKey()) {
      final Credentials.ApiKeyAuth apiKey = authentication.getApiKey();
      // A key configured without an inline secret yields null, the same as having no key at all.
      return apiKey.hasInlineSecret() ? apiKey.getInlineSecret() : null;
    }
    return null;
  }

  public static ServiceError validateForProvider(
      final Credentials.@Nullable EndpointAuthentication authentication,
      final ProviderType2 provider) {
    return switch (provider) {
      // The enum name goes into the error text, e.g. "COHERE provider requires API key
      // credentials".
      case COHERE, JINA, VOYAGE -> validateApiKey(authentication, provider.name());
      default -> ServiceError.ok();
    };
  }

  /**
   * Validates credentials for a provider modality; every configuration is currently accepted.
   */
  public static ServiceError validateForModality(
      final Credentials.@Nullable EndpointAuthentication authentication,
      final ProviderType2 providerType) {
    return ServiceError.ok();
  }

  public static Credentials.@Nullable GcpAdcAuth getGcpAdcAuth(
      final Credentials.@Nullable EndpointAuthentication authentication) {
    if (authentication == null) {
      return null;
    }
    if (authentication.hasGcpAdc()) {
      return authentication.getGcpAdc();
    }
    return null;
  }

  private static ServiceError validateApiKey(
      final Credentials.@Nullable EndpointAuthentication authentication,
      final String providerName) {
    // Two messages separate a missing api_key block from a key whose inline secret is absent or
    // blank. A secret of only spaces gets the inline-secret error.
    if (authentication != null && authentication.hasApiKey()) {
      final Credentials.ApiKeyAuth apiKey = authentication.getApiKey();
      if (apiKey.hasInlineSecret() && !apiKey.getInlineSecret().isBlank()) {
        return ServiceError.ok();
      }
      return ServiceError.invalidArgument(providerName + " provider requires an inline API key secret");
    }
    return ServiceError.invalidArgument(providerName + " provider requires API key credentials");
  }
}
