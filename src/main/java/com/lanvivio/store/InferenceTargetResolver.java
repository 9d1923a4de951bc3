/*
 * Turns a batch of UUIDs into typed inference targets. Each ID is looked up as an embedder, a
 * reranker and an LLM over one connection taken from the data source, and every hit is wrapped in
 * a ResolvedTarget keyed by ID. resolveTargets does the work, while resolveTargetIds and
 * resolveTarget adapt arrays and single IDs to it. SQL failures and unknown IDs come back as
 * Result2 errors rather than exceptions.
 */
package com.lanvivio.store;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert2.SqlErrors;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

/** Batch helper that resolves embedder, reranker and LLM identifiers. */
public final class InferenceTargetResolver {
  private final DataSource dataSource;

  public InferenceTargetResolver(DataSource dataSource) {
    this.dataSource = Objects.requireNonNull(dataSource);
  }

  /** Resolved inference resource containing an embedder, reranker or LLM payload. */
  public record ResolvedTarget(
      UUID targetId,
      TargetType2 targetType,
      Optional<EmbedderConfig> embedderOptional,
      Optional<RerankerConfig> rerankerOptional,
      Optional<LlmConfig> llmOptional) {

    /**
     * Rejects null components but does not check that the populated Optional matches targetType.
     * The from* factories guarantee that match by filling exactly the one slot for their type.
     */
    public ResolvedTarget {
      Objects.requireNonNull(targetId, "targetId must not be null");
      Objects.requireNonNull(targetType, "targetType must not be null");
      Objects.requireNonNull(embedderOptional, "embedder optional must not be null");
      Objects.requireNonNull(rerankerOptional, "reranker optional must not be null");
      Objects.requireNonNull(llmOptional, "llm optional must not be null");
    }

    /** Returns whichever ownerId (embedder, reranker, or LLM) is populated. */
    public @Nullable UUID ownerId() {
      // Checks the slots in embedder, reranker, LLM order and returns the first non-null owner, or
      // null when no slot yields one.
      return embedderOptional
          .map(EmbedderConfig::getOwnerId)
          .or(() -> rerankerOptional.map(RerankerConfig::getOwnerId))
          .or(() -> llmOptional.map(LlmConfig::ownerId))
          .orElse(null);
    }

    /** Provider enum name resolved from the underlying target. */
    public String provider() {
      // Uses targetType to pick the slot and calls get on it, so a record whose type and populated
      // Optional disagree throws NoSuchElementException. The three accessors below share this
      // rule.
      return switch (targetType) {
        case EMBEDDER -> embedderOptional.get().getProviderType().name();
        case RERANKER -> rerankerOptional.get().getProviderType().name();
        case LLM -> llmOptional.get().getProviderType().name();
      };
    }

    /** Model identifier resolved from the underlying target. */
    public String modelName() {
      return switch (targetType) {
        case EMBEDDER -> embedderOptional.get().getModelIdentifier();
        case RERANKER -> rerankerOptional.get().getModelIdentifier();
        case LLM -> llmOptional.get().getModelIdentifier();
      };
    }

    /** Endpoint URL resolved from the underlying target. */
    public String endpointUrl() {
      return switch (targetType) {
        case EMBEDDER -> embedderOptional.get().getEndpointUrl();
        case RERANKER -> rerankerOptional.get().getEndpointUrl();
        case LLM -> llmOptional.get().getEndpointUrl();
      };
    }

    /** API path resolved from the underlying target. */
    public String apiPath() {
      return switch (targetType) {
        case EMBEDDER -> embedderOptional.get().getApiPath();
        case RERANKER -> rerankerOptional.get().getApiPath();
        case LLM -> llmOptional.get().getApiPath();
      };
    }

    public static ResolvedTarget fromEmbedder(EmbedderConfig embedder) {
      return new ResolvedTarget(
          embedder.getId(),
          TargetType2.EMBEDDER,
          Optional.of(embedder),
          Optional.empty(),
          Optional.empty());
    }

    public static ResolvedTarget fromReranker(RerankerConfig reranker) {
      return new ResolvedTarget(
          reranker.getId(),
          TargetType2.RERANKER,
          Optional.empty(),
          Optional.of(reranker),
          Optional.empty());
    }

    public static ResolvedTarget fromLlm(LlmConfig llm) {
      return new ResolvedTarget(
          llm.getId(),
          TargetType2.LLM,
          Optional.empty(),
          Optional.empty(),
          Optional.of(llm));
    }
  }

  /** Discriminator for resolved inference targets. */
  public enum TargetType2 {
    EMBEDDER,
    RERANKER,
    LLM
  }

  /**
   * Resolves the provided identifiers into {@link ResolvedTarget} entries indexed by ID.
   *
   * <p>The distinct identifiers are looked up as embedders, rerankers and LLMs; any IDs that
   * match none of them result in a {@code NOT_FOUND} error.
   */
  public Result2<Map<UUID, ResolvedTarget>> resolveTargets(Iterable<UUID> targetIds) {
    Objects.requireNonNull(targetIds, "targetIds must not be null");

    // uniqueIds drops repeats while keeping first-seen order, and orderedIds mirrors it so the
    // missing-ID report follows the caller's order. For example, [a, b, a, c] becomes [a, b, c].
    List<UUID> orderedIds = new ArrayList<>();
    Set<UUID> uniqueIds = new LinkedHashSet<>();

    for (UUID value : targetIds) {
      // A null anywhere fails the whole batch before any database work.
      if (value == null) {
        return Result2.error(ServiceError.invalidArgument("Target IDs must not contain null"));
      }
      if (uniqueIds.add(value)) {
        orderedIds.add(value);
      }
    }

    // Empty input succeeds with an empty map without opening a connection.
    if (orderedIds.isEmpty()) {
      return Result2.success(Map.of());
    }

    try (Connection connection = dataSource.getConnection()) {
      // The three lookups run in sequence on the same connection. The first store error is
      // returned, and the later lookups are skipped.
      Result2<Map<UUID, EmbedderConfig>> embedderResult =
          EmbedderStore.findByIds(connection, uniqueIds);
      if (embedderResult.isError()) {
        return Result2.error(embedderResult.getError());
      }

      Result2<Map<UUID, RerankerConfig>> rerankerResult =
          RerankerDao.findByIds(connection, uniqueIds);
      if (rerankerResult.isError()) {
        return Result2.error(rerankerResult.getError());
      }

      Result2<Map<UUID, LlmConfig>> llmResult =
          LlmRepository.findByIds(connection, uniqueIds);
      if (llmResult.isError()) {
        return Result2.error(llmResult.getError());
      }

      // Results are merged in embedder, reranker, LLM order. If one ID exists in more than one
      // table, the later put wins and the entry resolves as the reranker or LLM.
      Map<UUID, ResolvedTarget> resolved = new LinkedHashMap<>();
      embedderResult
          .getValue()
          .values()
          .forEach(embedder -> resolved.put(embedder.getId(), ResolvedTarget.fromEmbedder(embedder)));
      rerankerResult
          .getValue()
          .values()
          .forEach(
              reranker -> resolved.put(reranker.getId(), ResolvedTarget.fromReranker(reranker)));
      llmResult
          .getValue()
          .values()
          .forEach(llm -> resolved.put(llm.getId(), ResolvedTarget.fromLlm(llm)));

      // The size comparison works because every resolved key comes from the stores' answers for
      // uniqueIds. For example, asking for a, b, c with only a and b found gives NOT_FOUND listing
      // [c].
      if (resolved.size() < uniqueIds.size()) {
        List<UUID> missing = new ArrayList<>();
        for (UUID id : orderedIds) {
          if (!resolved.containsKey(id)) {
            missing.add(id);
          }
        }
        return Result2.error(
            ServiceError.notFound("No inference resource found for IDs: " + missing));
      }

      // The map is wrapped read-only and keeps the merge order, not the input order.
      return Result2.success(Collections.unmodifiableMap(resolved));
    } catch (SQLException ex) {
      // Connection or statement failures are turned into an error result by SqlErrors.failed.
      return SqlErrors.failed(ex);
    }
  }

  /** Convenience overload that accepts an array of IDs. */
  public Result2<Map<UUID, ResolvedTarget>> resolveTargetIds(UUID... ids) {
    // A null array gives an invalid-argument error. Null elements inside the array are rejected
    // later by resolveTargets.
    if (ids == null) {
      return Result2.error(ServiceError.invalidArgument("Target IDs must not be null"));
    }
    ArrayList<UUID> values = new ArrayList<>(ids.length);
    Collections.addAll(values, ids);
    return resolveTargets(values);
  }

  /** Resolves a single identifier, returning {@code NOT_FOUND} when missing. */
  public Result2<ResolvedTarget> resolveTarget(UUID targetId) {
    // A null targetId becomes a singleton list holding null, which yields the invalid-argument
    // error from resolveTargets.
    Result2<Map<UUID, ResolvedTarget>> resolved =
        resolveTargets(Collections.singletonList(targetId));
    if (resolved.isError()) {
      return Result2.error(resolved.getError());
    }
    // On success the map must contain targetId, since any unresolved ID already produced
    // NOT_FOUND. The null check only guards that rule.
    return Result2.success(
        Objects.requireNonNull(resolved.getValue().get(targetId), "Resolved target missing"));
  }
}
