/*
 * Holds a space's stored fields and builds the SpaceOuterClass.Space message from them. Each
 * embedding and the chunking strategy convert themselves through their own toProto. The getters
 * expose selected components.
 */
package com.lanvivio.store;

import com.google.common.collect.ImmutableList;

import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.convert2.TimestampConverter;

import lanvivio.v1.SpaceOuterClass;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Record of a space.
 */
public record SpaceRecord(
		UUID id,
		UUID ownerId,
		String name,
		@Nullable
		Map<String, String> labels,
		ImmutableList<SpaceEmbedding> embedders,
		boolean publicRead,
		@Nullable
		ChunkingStrategy chunkingConfig,
		AuditInfo audit
) {
	/**
	 * Convert to protobuf Space.
	 */
	public SpaceOuterClass.Space toProto() {
		// The audit info must be non-null, since its four fields are read unconditionally.
		final SpaceOuterClass.Space.Builder proto = SpaceOuterClass.Space.newBuilder()
				.setSpaceId(IdGenerator.toProtoId(this.id))
				.setOwnerId(IdGenerator.toProtoId(this.ownerId))
				.setName(this.name)
				.setPublicRead(this.publicRead)
				.setCreatedAt(TimestampConverter.toTimestamp(this.audit.getCreatedAt()))
				.setUpdatedAt(TimestampConverter.toTimestamp(this.audit.getUpdatedAt()))
				.setCreatedById(IdGenerator.toProtoId(this.audit.getCreatedById()))
				.setUpdatedById(IdGenerator.toProtoId(this.audit.getUpdatedById()));

		// Labels are nullable; null simply adds no labels.
		if (this.labels != null) {
			proto.putAllLabels(this.labels);
		}

		// Unlike labels, embedders are not null-checked; they are appended in list order to the
		// repeated field.
		for (final SpaceEmbedding embedder : this.embedders) {
			proto.addSpaceEmbedders(embedder.toProto());
		}
		// Without a chunking strategy the default chunking config stays unset in the message.
		if (this.chunkingConfig != null) {
			proto.setDefaultChunkingConfig(this.chunkingConfig.toProto());
		}

		return proto.build();
	}

	public UUID getId() {
		return id;
	}

	public UUID getOwnerId() {
		return ownerId;
	}

	public ImmutableList<SpaceEmbedding> getEmbedders() {
		return embedders;
	}

	public boolean isPublicRead() {
		return publicRead;
	}

	public @Nullable ChunkingStrategy getChunkingConfig() {
		return chunkingConfig;
	}
}
