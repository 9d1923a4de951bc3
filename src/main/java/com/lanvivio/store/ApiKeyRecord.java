/*
 * Holds an API key's stored fields and turns them into the Apikey.ApiKey protobuf message. The
 * no-argument toProto uses the current time; toProto(now) copies ids, prefix and audit fields,
 * then asks resolveStatus for the status, so an active key past expiry is reported as inactive.
 * The key hash is not written into the message.
 */
package com.lanvivio.store;

import com.google.protobuf.ByteString;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.Apikey;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Record of an API key.
 */
public record ApiKeyRecord(
		UUID id,
		UUID userId,
		String keyPrefix,
		ByteString keyHash,
		String status,
		Map<String, String> labels,
		@Nullable Instant expiresAt,
		@Nullable Instant lastUsedAt,
		AuditInfo audit
) {

	public UUID getId() {
		return this.id;
	}

	/**
	 * Returns the effective status considering expiration.
	 */
	public String resolveStatus(final Instant now) {
		// If expired, return INACTIVE
		if ("ACTIVE".equalsIgnoreCase(this.status) &&
				this.expiresAt != null &&
				this.expiresAt.isBefore(now)) {
			// Example: status "active", expiresAt 10:00 and now 10:01 give "INACTIVE"; an
			// expiresAt equal to now is not before it, so the key stays active.
			return "INACTIVE";
		}
		// Returned as stored, with its case unchanged, and possibly null.
		return this.status;
	}

	/**
	 * Converts this ApiKeyRecord to ApiKey proto.
	 */
	public Apikey.ApiKey toProto() {
		return toProto(Instant.now());
	}

	/**
	 * Converts this ApiKeyRecord to ApiKey proto using provided instant.
	 */
	public Apikey.ApiKey toProto(final Instant now) {

		final Apikey.ApiKey.Builder proto = Apikey.ApiKey.newBuilder()
				.setApiKeyId(IdGenerator.toProtoId(this.id))
				.setUserId(IdGenerator.toProtoId(this.userId))
				.setKeyPrefix(this.keyPrefix)
				.setCreatedAt(TimestampConverter.toTimestamp(this.audit.getCreatedAt()))
				.setUpdatedAt(TimestampConverter.toTimestamp(this.audit.getUpdatedAt()))
				.setCreatedById(IdGenerator.toProtoId(this.audit.getCreatedById()))
				.setUpdatedById(IdGenerator.toProtoId(this.audit.getUpdatedById()));

		// Set status (with expiration check)
		final String effectiveStatus = resolveStatus(now);
		// A null status leaves the message's status unset.
		if (effectiveStatus != null) {
			// Locale.ROOT keeps upper-casing the same under any default locale, so "active" maps
			// to ACTIVE; any other string becomes STATUS_UNSPECIFIED.
			switch (effectiveStatus.toUpperCase(Locale.ROOT)) {
				case "ACTIVE" -> proto.setStatus(Apikey.ApiKeyStatus.ACTIVE);
				case "INACTIVE" -> proto.setStatus(Apikey.ApiKeyStatus.INACTIVE);
				default -> proto.setStatus(Apikey.ApiKeyStatus.STATUS_UNSPECIFIED);
			}
		}

		if (this.labels != null) {
			proto.putAllLabels(this.labels);
		}
		// Optional timestamps are set only when present, so absent ones stay unset rather than
		// becoming epoch values.
		if (this.expiresAt != null) {
			proto.setExpiresAt(TimestampConverter.toTimestamp(this.expiresAt));
		}
		if (this.lastUsedAt != null) {
			proto.setLastUsedAt(TimestampConverter.toTimestamp(this.lastUsedAt));
		}

		return proto.build();
	}
}
