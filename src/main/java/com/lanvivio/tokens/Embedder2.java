package com.lanvivio.tokens;

import com.lanvivio.result.Result2;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents an embedding model.
 */
public interface Embedder2 {

  /**
   * Embeds the supplied text strings.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  Result2<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      String... text);

  /**
   * Embeds the supplied text strings using the specified task type.
   *
   * <p>Providers that do not support task types may ignore the parameter.
   */
  default Result2<List<DenseFloat32Vector>> embed(
      EmbeddingTaskType taskType,
      @Nullable ProgressCallback progressCallback,
      String... text) {
    // The default drops taskType. An implementation that honors task types must override this
    // overload.
    return embed(progressCallback, text);
  }

  /**
   * Embeds the supplied text strings.
   *
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  default Result2<List<DenseFloat32Vector>> embed(String... text) {
    // Passes NO_OP, so implementations reached through this overload never see a null callback.
    return embed(NO_OP, text);
  }

  /**
   * Embeds the supplied text strings using the specified task type.
   */
  default Result2<List<DenseFloat32Vector>> embed(
      EmbeddingTaskType taskType,
      String... text) {
    // Routes through the task-type overload with NO_OP, so an override of that overload still
    // applies.
    return embed(taskType, NO_OP, text);
  }

  /**
   * Embeds the supplied iterable if text strings.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  default Result2<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> text){
    // The iterable is read in one pass and fully consumed before embedding starts.
    final var list = new ArrayList<String>();
    for (var item : text) {
      // Null items stay as null entries so result positions still line up with input positions.
      list.add(item != null ? item.toString() : null);
    }
    // An empty iterable becomes a zero-length array passed on unchanged.
    return embed(progressCallback, list.toArray(new String[0]));
  }

  /**
   * Embeds the supplied iterable if text strings.
   *
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  default Result2<List<DenseFloat32Vector>> embed(
      Iterable<? extends CharSequence> text) {
    // A List is both an Iterable and a Collection; Java picks the more specific Collection
    // overload, so this one only sees non-Collection iterables.
    return embed(NO_OP, text);
  }

  /**
   * Embeds the supplied iterable of text strings using the specified task type.
   *
   * <p>Providers that do not support task types may ignore the parameter.
   */
  default Result2<List<DenseFloat32Vector>> embed(
      EmbeddingTaskType taskType,
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> text) {
    // Same copy as the overload without a task type; null items remain null entries.
    final var list = new ArrayList<String>();
    for (var item : text) {
      list.add(item != null ? item.toString() : null);
    }
    return embed(taskType, progressCallback, list.toArray(new String[0]));
  }

  /**
   * Embeds the supplied collection of text strings.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  default Result2<List<DenseFloat32Vector>> embed(
      @Nullable ProgressCallback progressCallback,
      Collection<? extends CharSequence> text){
    // The array is sized from size() up front. A collection that grows while iterating throws
    // ArrayIndexOutOfBoundsException; one that shrinks leaves trailing nulls.
    final var array = new String[text.size()];
    int i = 0;
    for (var item : text) {
      // Null items stay null so the output stays aligned with the input.
      array[i++] = item != null ? item.toString() : null;
    }
    return embed(progressCallback, array);
  }

  /**
   * Embeds the supplied collection of text strings.
   *
   * @param text the text strings to embed
   * @return success containing a list of embeddings aligned one-to-one with {@code text}, or a
   *     failure {@link Result2}
   */
  default Result2<List<DenseFloat32Vector>> embed(Collection<? extends CharSequence> text){
    // NO_OP keeps the callback non-null for implementations.
    return embed(NO_OP, text);
  }

  /**
   * Embeds the supplied text strings and returns sparse vectors.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  Result2<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      String... text);

  /**
   * Embeds the supplied text strings using the specified task type and returns sparse
   * vectors.
   *
   * <p>Providers that do not support task types may ignore the parameter.
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      EmbeddingTaskType taskType,
      @Nullable ProgressCallback progressCallback,
      String... text) {
    // The default drops taskType. A sparse implementation that honors it must override this
    // overload.
    return embedSparse(progressCallback, text);
  }

  /**
   * Embeds the supplied text strings and returns sparse vectors.
   *
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(String... text) {
    // Uses NO_OP, so the abstract method receives a non-null callback.
    return embedSparse(NO_OP, text);
  }

  /**
   * Embeds the supplied text strings using the specified task type and returns sparse vectors.
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      EmbeddingTaskType taskType,
      String... text) {
    // Routes through the task-type overload so overrides of it take effect.
    return embedSparse(taskType, NO_OP, text);
  }

  /**
   * Embeds the supplied iterable of text strings and returns sparse vectors.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> text) {
    // A single pass over the iterable; null items are kept as null entries to preserve alignment.
    final var list = new ArrayList<String>();
    for (var item : text) {
      list.add(item != null ? item.toString() : null);
    }
    return embedSparse(progressCallback, list.toArray(new String[0]));
  }

  /**
   * Embeds the supplied iterable of text strings and returns sparse vectors.
   *
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(Iterable<? extends CharSequence> text) {
    return embedSparse(NO_OP, text);
  }

  /**
   * Embeds the supplied iterable of text strings using the specified task type and returns sparse
   * vectors.
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      EmbeddingTaskType taskType,
      @Nullable ProgressCallback progressCallback,
      Iterable<? extends CharSequence> text) {
    // Same copy as above; the result count and order follow the input.
    final var list = new ArrayList<String>();
    for (var item : text) {
      list.add(item != null ? item.toString() : null);
    }
    return embedSparse(taskType, progressCallback, list.toArray(new String[0]));
  }

  /**
   * Embeds the supplied collection of text strings and returns sparse vectors.
   *
   * @param progressCallback optional callback that is notified as vectors are produced
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      @Nullable ProgressCallback progressCallback,
      Collection<? extends CharSequence> text) {
    // Sized from size() before iterating; the collection must not change size during the loop.
    final var array = new String[text.size()];
    int i = 0;
    for (var item : text) {
      array[i++] = item != null ? item.toString() : null;
    }
    return embedSparse(progressCallback, array);
  }

  /**
   * Embeds the supplied collection of text strings and returns sparse vectors.
   *
   * @param text the text strings to embed
   * @return success containing a list of sparse embeddings aligned one-to-one with {@code text},
   *     or a failure {@link Result2}
   */
  default Result2<List<SparseFloat32Vector>> embedSparse(
      Collection<? extends CharSequence> text) {
    // Resolves here instead of the Iterable overload for any Collection argument.
    return embedSparse(NO_OP, text);
  }

  /**
   * A no-op implementation that does nothing.
   */
  ProgressCallback NO_OP = (_, _, _, _) -> {};

  /**
   * Receives progress updates while embedding.
   */
  interface ProgressCallback {
    /**
     * Called with incremental status while embedding is in progress.
     *
     * @param batchSize number of values in the batch just embedded
     * @param completed number of text values whose embeddings have been produced
     * @param total     total number of text values
     * @param elapsedMs milliseconds elapsed since embedding started
     */
    void onProgress(int batchSize, int completed, int total, long elapsedMs);
  }

}
