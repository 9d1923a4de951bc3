package com.lanvivio.retrieval.embedding;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.EmbedderStore;
import com.lanvivio.store.DistributionType2;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.tokens.EmbedderFactory;
import com.lanvivio.tokens.EmbeddingTaskType;
import com.lanvivio.vector.Float32Vector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.tinylog.Logger;

/**
 * Database-backed implementation of QueryEmbedder that loads embedder configurations from the metadata store and delegates
 * embedding generation to appropriate inference service clients.
 *
 * <p>
 * This implementation provides the bridge between the metadata store (embedder configurations) and the inference service
 * (embedding generation), handling error cases.
 * </p>
 */
public final class DatabaseQueryEmbedder implements QueryEmbedder {
  /** JDBC data source for database connectivity. */
  private final DataSource ds;
  /** Factory for creating inference service clients. */
  private final EmbedderFactory client2Factory;

  /**
   * Dependencies required for DatabaseQueryEmbedder instantiation.
   *
   * @param ds
   *          JDBC data source for metadata store access
   * @param client
   *          factory for creating inference service clients
   */
  public record Dependencies(DataSource ds, EmbedderFactory client) {}

  /**
   * Creates a new database query embedder with the specified dependencies.
   *
   * @param deps
   *          the required dependencies
   */
  public DatabaseQueryEmbedder(Dependencies deps) {
    this.ds = deps.ds();
    this.client2Factory = deps.client();
  }

  /** Embeds the query text, throwing if loading the embedder or embedding fails. */
  @Override
  public Float32Vector embed(UUID embedderId, String text) throws Exception {
    // Turns an error Result into a plain Exception with only the message, so callers cannot tell
    // not-found from internal errors.
    Result2<Float32Vector> vector = embedQuery(embedderId, text);
    if (vector.isError())
      throw new Exception(vector.getError().getMessage());
    return vector.getValue();
  }

  /**
   * Embeds query text using the specified embedder configuration from the metadata store.
   *
   * <p>
   * This method loads embedder configuration from the metadata store, creates appropriate inference clients, and returns the
   * generated Float32Vector embedding.
   * </p>
   *
   * @param embedderId
   *          the ID of the embedder to use for query embedding
   * @param query
   *          the query text to embed
   * @return the computed embedding vector, or an error if the embedder is missing or embedding fails
   */
  public Result2<Float32Vector> embedQuery(UUID embedderId, String query) {
    // Load embedder configuration from metadata store.
    Result2<EmbedderConfig> cfgR = loadEmbedder(embedderId);
    // Errors from loading the config are passed on unchanged, so a not-found error reaches the
    // caller as not-found.
    if (cfgR.isError())
      return Result2.error(cfgR.getError());
    EmbedderConfig cfg = cfgR.getValue();

    // Create appropriate inference client based on embedder configuration.
    Result2<Embedder2> clientResult = client2Factory.getEmbedderForSpec(cfg);
    // The inference client is built before the distribution type is checked, so a factory failure
    // is reported even when the type is unsupported.
    if (clientResult.isError()) {
      Logger.error("Failed to create inference client for embedder {}: {}", embedderId, clientResult.getError().getMessage());
      // The log keeps the detailed cause; the caller only gets this generic internal error.
      return Result2.error(ServiceError.internal("Failed to create inference client"));
    }
    Embedder2 client = clientResult.getValue();

    // Delegate embedding computation to inference client.
    if(cfg.getDistributionType() == DistributionType2.DENSE) {
      // The dense path uses embed and the sparse path uses embedSparse, both with the QUERY task
      // type.
      var vectorResult = client.embed(EmbeddingTaskType.QUERY,query);
      if (vectorResult.isError()) {
        Logger.error("Dense embedding failed for embedder {}: {}", embedderId, vectorResult.getError().getMessage());
        return Result2.error(ServiceError.internal("Dense embedding failed"));
      }
      var vectors = vectorResult.getValue();
      // An empty list counts as an error. If several vectors come back, only the first is used.
      if (vectors.isEmpty()) {
        Logger.error("No embedding vectors returned for embedder {}", embedderId);
        return Result2.error(ServiceError.internal("No embedding vectors returned"));
      }
      return Result2.success(vectors.getFirst());
    } else if(cfg.getDistributionType() == DistributionType2.SPARSE) {
      var vectorResult = client.embedSparse(EmbeddingTaskType.QUERY,query);
      if (vectorResult.isError()) {
        Logger.error("Sparse embedding failed for embedder {}: {}", embedderId, vectorResult.getError().getMessage());
        return Result2.error(ServiceError.internal("Sparse embedding failed"));
      }
      var vectors = vectorResult.getValue();
      if (vectors.isEmpty()) {
        Logger.error("No embedding vectors returned for embedder {}", embedderId);
        return Result2.error(ServiceError.internal("No embedding vectors returned"));
      }
      return Result2.success(vectors.getFirst());
    } else {
      // Any type other than DENSE or SPARSE is rejected as an invalid argument, without calling
      // the client.
      Logger.error("Unsupported distribution type for embedder {}: {}", embedderId, cfg.getDistributionType());
      return Result2.error(ServiceError.invalidArgument("Unsupported distribution type"));
    }
  }

  /**
   * Loads an embedder configuration from the metadata store by ID.
   *
   * @param embedderId
   *          the ID of the embedder to load
   * @return the embedder configuration, or an error if it does not exist or a database error occurs
   */
  private Result2<EmbedderConfig> loadEmbedder(UUID embedderId) {
    // The connection is held only for the lookup and is closed before the inference call.
    try(final Connection conn = ds.getConnection()){
      var cfgR = EmbedderStore.findById(conn, embedderId);
      if (cfgR.isError()) {
        Logger.error("Database error loading embedder {}: {}", embedderId, cfgR.getError().getMessage());
        return Result2.error(cfgR.getError());
      }
      // A lookup that succeeds but finds no row becomes a not-found error.
      if (cfgR.getValue().isEmpty()) {
        Logger.error("Embedder not found: {}", embedderId);
        return Result2.error(ServiceError.notFound("Embedder not found"));
      }
      return Result2.success(cfgR.getValue().get());
    } catch (SQLException e) {
      Logger.error(e, "Database error while loading embedder {}", embedderId);
      return Result2.error(e);
    }
  }

}
