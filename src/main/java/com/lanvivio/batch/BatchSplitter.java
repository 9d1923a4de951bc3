package com.lanvivio.batch;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Splits and resizes embedding batches based on provider constraint errors.
 */
public interface BatchSplitter {

  /**
   * Computes the next set of batches to process given a previous set and an optional error.
   *
   * @param previous batches processed before the error
   * @param error    latest error encountered (or {@code null} on first attempt)
   * @return ordered list of batches that should be dispatched next
   */
  List<TextItem[]> splitBatches(@Nullable List<TextItem[]> previous, @Nullable Exception error);

  /**
   * Represents a single text input paired with its original index.
   *
   * @param index original position within the embedding request
   * @param text  textual payload (may be {@code null})
   */
  record TextItem(int index, @Nullable String text) {}
}
