/*
 * Embeds a list of texts by sending batches to an EmbeddingClient and, when a batch fails with an
 * error the ConstraintDetector classes as a constraint error, asks the BatchSplitter to reshape
 * the unfinished batches and tries again. Texts become TextItems carrying their original index and
 * are first cut into fixed-size runs; each round passes the previous batches and the last
 * constraint exception to splitBatches. Vectors are stored by that index, so output order follows
 * input order however batches are regrouped. Any other error ends the call at once, and running
 * out of rounds returns an INVALID_ARGUMENT failure.
 */
package com.lanvivio.embed;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.tokens.Embedder2;
import com.lanvivio.batch.BatchSplitter;
import com.lanvivio.vector.DenseFloat32Vector;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Adaptive batch embedder that automatically adjusts batch sizes and constraints
 * based on provider feedback.
 */
public final class AdaptiveBatchEmbedder {

  /**
   * Lets selectLogSink return Logger::info or Logger::error as one value with the same
   * message-and-arguments shape.
   */
  @FunctionalInterface
  private interface LogSink {
    void log(String message, Object... args);
  }

  private final EmbeddingClient delegate;
  private final BatchSplitter batcher;
  private final ConstraintDetector constraintDetector;
  /**
   * Size of the contiguous runs the input is first cut into; the splitter may resize them in any
   * round.
   */
  private final int initialMaxBatchSize;
  /**
   * Upper bound on rounds of split-then-dispatch, counting the first.
   */
  private final int maxAdaptiveAttempts;

  public AdaptiveBatchEmbedder(
      final EmbeddingClient delegate,
      final BatchSplitter batcher,
      final ConstraintDetector constraintDetector,
      final int initialMaxBatchSize,
      final int maxAdaptiveAttempts
  ) {
    // A zero size would make partitionBatches advance by 0 and never finish.
    if (initialMaxBatchSize <= 0) {
      throw new IllegalArgumentException("initialMaxBatchSize must be positive");
    }
    if (maxAdaptiveAttempts <= 0) {
      throw new IllegalArgumentException("maxAdaptiveAttempts must be positive");
    }
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.batcher = Objects.requireNonNull(batcher, "batcher");
    this.constraintDetector = Objects.requireNonNull(constraintDetector, "constraintDetector");
    this.initialMaxBatchSize = initialMaxBatchSize;
    this.maxAdaptiveAttempts = maxAdaptiveAttempts;
  }

  /**
   * Performs adaptive batch embedding with automatic constraint discovery and retry.
   *
   * @param texts input texts to embed
   * @param progressCallback optional progress callback
   * @return result containing embeddings or error
   */
  public Result2<List<DenseFloat32Vector>> embedAdaptively(
      final List<@Nullable String> texts,
      final Embedder2.@Nullable ProgressCallback progressCallback
  ) {
    Objects.requireNonNull(texts, "texts");
    // Empty input succeeds without calling the splitter or the client.
    if (texts.isEmpty()) {
      return Result2.success(Collections.emptyList());
    }

    final BatchSplitter.TextItem[] items = toTextItems(texts);
    final ImmutableList<BatchSplitter.TextItem[]> initialBatches = partitionBatches(items, initialMaxBatchSize);
    
    final int totalItems = items.length;
    final DenseFloat32Vector[] results = new DenseFloat32Vector[totalItems];
    int processedItems = 0;
    final Stopwatch stopwatch = Stopwatch.createStarted();
    
    Logger.info("Starting adaptive embedding for {} items", totalItems);
    
    List<BatchSplitter.TextItem[]> currentBatches = initialBatches;
    // Null on the first round, which the splitter contract reads as the first attempt.
    Exception lastError = null;
    
    for (int attempt = 1; attempt <= maxAdaptiveAttempts; attempt++) {
      // Every round, the first included, goes through the splitter, so even the initial partition
      // can be reshaped.
      final List<BatchSplitter.TextItem[]> workingBatches =
          batcher.splitBatches(currentBatches, lastError);
      
      // The splitter returning nothing ends the loop and skips to the success return.
      if (workingBatches.isEmpty()) {
        Logger.debug("No batches to process during adaptive attempt {}", attempt);
        break;
      }
      
      Logger.info("Adaptive attempt {}/{}: processing {} batches", 
          attempt, maxAdaptiveAttempts, workingBatches.size());
      
      List<BatchSplitter.TextItem[]> failedBatches = new ArrayList<>();
      Exception failureToPropagate = null;
      
      for (int i = 0; i < workingBatches.size(); i++) {
        final BatchSplitter.TextItem[] batch = workingBatches.get(i);
        Logger.debug("Processing batch {}/{} ({} items)", i + 1, workingBatches.size(), batch.length);
        final Stopwatch batchTimer = Stopwatch.createStarted();
        
        // textsOf keeps batch order, so vectors.get(j) pairs with batch[j].
        final var embedResult = delegate.embed(textsOf(batch));
        if (!embedResult.isError()) {
          batchTimer.stop();
          final long batchDurationMs = batchTimer.elapsed(TimeUnit.MILLISECONDS);
          final List<DenseFloat32Vector> vectors = embedResult.getValue();
          for (int j = 0; j < batch.length; j++) {
            // A batch holding items 4, 5 and 6 writes results[4], results[5] and results[6].
            results[batch[j].index()] = vectors.get(j);
          }
          processedItems += batch.length;
          // For 30 of 120 items this gives "25.0"; Locale.US keeps the decimal point a dot.
          final String progressPercentage = String.format(Locale.US, "%.1f",
              (100.0 * processedItems / totalItems));
          Logger.info("✓ Batch {}/{} completed ({} items, {}ms) - Progress: {}/{} ({}%)",
              i + 1, workingBatches.size(), batch.length, batchDurationMs, processedItems, totalItems,
              progressPercentage);
          
          // Update progress callback
          if (progressCallback != null) {
            // Elapsed time runs from the start of the whole call, not from this batch.
            final long elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            progressCallback.onProgress(batch.length, processedItems, totalItems, elapsedMs);
          }
        } else {
          batchTimer.stop();
          final long batchDurationMs = batchTimer.elapsed(TimeUnit.MILLISECONDS);
          final ServiceError status = embedResult.getError();
          // On a constraint error the failing batch and every later batch of this round are
          // queued; batches that already succeeded this round are kept and not resent. With five
          // batches and the third failing, batches 3, 4 and 5 are queued.
          if (constraintDetector.isConstraintError(status)) {
            Logger.warn("✗ Batch {}/{} failed ({} items, {}ms): {} - will retry with adjusted batches",
                i + 1, workingBatches.size(), batch.length, batchDurationMs,
                status.getMessage());
            failedBatches.add(batch);
            // This exception becomes the error the splitter sees next round.
            failureToPropagate = constraintDetector.toException(status);
            
            // Add remaining batches to failed list for reprocessing
            for (int j = i + 1; j < workingBatches.size(); j++) {
              failedBatches.add(workingBatches.get(j));
            }
            Logger.debug("Queued {} remaining batches for reprocessing after constraint failure", 
                workingBatches.size() - i - 1);
            break;
          } else {
            // Non-constraint error - fail immediately
            final LogSink logSink = selectLogSink(status);
            logSink.log("✗ Batch {}/{} failed permanently ({} items, {}ms): {}",
                i + 1, workingBatches.size(), batch.length, batchDurationMs,
                Objects.requireNonNullElse(status.getMessage(), "Unknown error"));
            return Result2.failure(status);
          }
        }
      }
      
      // No queued batches means every item got a vector this round.
      if (failedBatches.isEmpty()) {
        Logger.debug("All batches completed successfully during adaptive attempt {}", attempt);
        break;
      }
      
      // Failures remain after the final round, so the last constraint message is wrapped in the
      // returned error.
      if (attempt == maxAdaptiveAttempts) {
        Logger.info("Failed to process batches after {} adaptive attempts. Last error: {}", 
            maxAdaptiveAttempts, failureToPropagate != null ? failureToPropagate.getMessage() : "unknown");
        return Result2.failure(ServiceError.create(
            ErrorCode.INVALID_ARGUMENT,
            "Failed to process batches after " + maxAdaptiveAttempts
                + " adaptive attempts. Last error: "
                + (failureToPropagate != null ? failureToPropagate.getMessage() : "unknown")));
      }
      
      // Only queued batches carry forward; finished items are not embedded again.
      currentBatches = failedBatches;
      lastError = failureToPropagate;
      Logger.info("Retrying {} batches after adaptive resize", failedBatches.size());
    }
    
    stopwatch.stop();
    final long totalDurationMs = stopwatch.elapsed(TimeUnit.MILLISECONDS);
    Logger.info("Adaptive embedding completed: {}/{} items in {}ms",
        processedItems, totalItems, totalDurationMs);
    // Copies the index-ordered array into a mutable list.
    final List<DenseFloat32Vector> embeddings = new ArrayList<>(results.length);
    embeddings.addAll(Arrays.asList(results));
    return Result2.success(embeddings);
  }

  /**
   * Converts the supplied texts into batch items.
   *
   * @param texts input texts
   * @return batch item representation
   */
  private static BatchSplitter.TextItem[] toTextItems(final List<@Nullable String> texts) {
    // Position i in texts becomes the item's index and its slot in results.
    final BatchSplitter.TextItem[] items = new BatchSplitter.TextItem[texts.size()];
    for (int i = 0; i < texts.size(); i++) {
      items[i] = new BatchSplitter.TextItem(i, texts.get(i));
    }
    return items;
  }

  /**
   * Partitions the provided items into contiguous batches of at most
   * {@code batchSize} entries.
   *
   * @param items source text items
   * @param batchSize maximum size of each batch
   * @return immutable list of batches
   */
  private static ImmutableList<BatchSplitter.TextItem[]> partitionBatches(
      final BatchSplitter.TextItem[] items,
      final int batchSize
  ) {
    if (items.length == 0) {
      return ImmutableList.of();
    }
    final ImmutableList.Builder<BatchSplitter.TextItem[]> builder = ImmutableList.builder();
    // Ten items with size 4 yield [0,4), [4,8) and [8,10).
    for (int start = 0; start < items.length; start += batchSize) {
      builder.add(Arrays.copyOfRange(items, start, Math.min(start + batchSize, items.length)));
    }
    return builder.build();
  }

  /**
   * Collects the text values for a batch, preserving order.
   *
   * @param batch batch items
   * @return list of text values
   */
  private static List<String> textsOf(final BatchSplitter.TextItem[] batch) {
    final List<String> texts = new ArrayList<>(batch.length);
    for (final BatchSplitter.TextItem item : batch) {
      // Null texts are passed through as null list elements.
      texts.add(item.text());
    }
    return texts;
  }

  /**
   * Selects an appropriate logging sink based on the retryability of the error.
   *
   * @param status failure status
   * @return logging sink to use
   */
  private static LogSink selectLogSink(final @Nullable ServiceError status) {
    // A null status is logged at error level.
    if (status != null && status.isRetryable()) {
      return Logger::info;
    }
    return Logger::error;
  }
}
