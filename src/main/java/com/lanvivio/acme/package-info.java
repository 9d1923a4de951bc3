@NullMarked
package com.lanvivio.acme;

import org.jspecify.annotations.NullMarked;

/// ACME protocol implementation.
///
/// This package provides ACME integration for automated TLS certificate provisioning:
///
/// ## Storage
///
/// {@link com.lanvivio.acme.AcmeStorage} storage for account data,
/// certificates, and challenge tokens
