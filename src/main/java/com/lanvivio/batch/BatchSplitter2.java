package com.lanvivio.batch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/// Batch splitter that splits embedding batches according to the constraint derived from an error.
///
/// This class works with text items as input, using the sealed [BatchStrategy] hierarchy to
/// determine splitting strategy at runtime. For token-based strategies each text is paired with
/// its estimated token count to enable bin-packing and constraint handling.
///
/// @see BatchStrategy
/// @see TokenLimitConstraint
/// @see BatchSizeLimit
/// @see ReductionLimit
/// @see ConstraintFactory
public class BatchSplitter2 implements BatchSplitter {
  /**
   * Used by the no-argument constructor. A higher ratio overestimates tokens, so token-based
   * splits produce smaller batches.
   */
  private static final double DEFAULT_TOKENS_PER_CHAR = 0.55;
  private final double tokensPerChar;

  public BatchSplitter2() {
    this(DEFAULT_TOKENS_PER_CHAR);
  }

  public BatchSplitter2(double tokensPerChar) {
    // The ratio must be positive because truncateToTokens divides by it. Zero or a negative value
    // would make every estimate meaningless.
    if (tokensPerChar <= 0) {
      throw new IllegalArgumentException("tokensPerChar must be positive");
    }
    this.tokensPerChar = tokensPerChar;
  }

  /// Splits a batch into smaller chunks based on an error.
  ///
  /// Applies the appropriate splitting strategy based on the error. The returned result
  /// always represents the current full working set of batches using previous batch size
  /// as part of the split calculation.
  ///
  /// @param previousBatch the original batch that caused an exception
  /// @param e the exception that occurred during processing
  /// @return array of smaller sub-batches, or the original batch if no exception is given
  /// @throws IllegalArgumentException if previousBatch is null or empty
  @Override
  public List<TextItem[]> splitBatches(@Nullable List<TextItem[]> previousBatch, @Nullable Exception e) {
    if (previousBatch == null || previousBatch.isEmpty()) {
      throw new IllegalArgumentException("previousBatch cannot be null or empty");
    }

    // With no error there is nothing to split, so the caller's list is returned as is and not
    // flattened.
    if (e == null) {
      return previousBatch;
    }

    // Flatten the full working set so every split reflects the current attempt.
    List<TextItem> allItems = new ArrayList<>();
    int maxHistoricalBatchSize = 0;
    for (TextItem[] batch : previousBatch) {
      // Null batches, null items and blank texts are dropped here, so they never reach a later
      // split or retry.
      if (batch == null) {
        continue;
      }

      // Only non-blank items count toward the historical size. A batch made mostly of blanks
      // therefore does not raise the base used by the reduction strategy.
      int validItemsInBatch = 0;
      for (TextItem item : batch) {
        if (item != null && item.text() != null && !item.text().trim().isEmpty()) {
          allItems.add(item);
          validItemsInBatch++;
        }
      }
      if (validItemsInBatch > 0) {
        maxHistoricalBatchSize = Math.max(maxHistoricalBatchSize, validItemsInBatch);
      }
    }
    // If every item was null or blank, the result is an empty list rather than an exception.
    if (allItems.isEmpty()) {
      return new ArrayList<>();
    }
    // Only EmbeddingException carries a status code. Any other exception is classified by its
    // message alone, with a null code.
    Integer errorCode = (e instanceof EmbeddingException ee) ? ee.getStatusCode() : null;
    BatchStrategy strategy = ConstraintFactory.fromError(errorCode, e.getMessage());
    return splitByStrategy(allItems, strategy, maxHistoricalBatchSize);
  }

  /// Dispatches splitting to the appropriate strategy based on constraint type.
  @SuppressWarnings("unchecked")
  private List<TextItem[]> splitByStrategy(List<TextItem> items, BatchStrategy strategy, int previousMaxBatchSize) {
    if (items.isEmpty()) {
      return new ArrayList<>();
    }
    // Each cast relies on the strategy reporting the kind that matches its own class. A class
    // returning another kind would fail here with ClassCastException.
    return switch (strategy.kind()) {
      case TOKEN_BASED ->
          splitByTokens(items, (TokenLimitConstraint) strategy);

      case BATCH_SIZE -> splitByBatchSize(items, (BatchSizeLimit) strategy);

      case UNKNOWN_SIZE -> splitByGenericSize(items, (ReductionLimit) strategy, previousMaxBatchSize);
    };
  }

  /// Splits items using token-based constraints.
  ///
  /// Splits items into batches using a bin-packing algorithm that respects the token limit.
  /// Items exceeding the limit are truncated. Uses densest-first bin packing.
  ///
  /// @param items the list of text items to split
  /// @param constraint the token-based constraint containing token limits
  /// @return array of sub-batches that respect the token limit
  private List<TextItem[]> splitByTokens(List<TextItem> items, TokenLimitConstraint constraint) {
    int tokenLimit = constraint.getMaxTokens();
    if (items.isEmpty()) {
      return new ArrayList<>();
    }
    List<SizedItem> processedItems = new ArrayList<>();
    for (TextItem item : items) {
      // Oversize texts are truncated rather than rejected. The original index is kept, so the
      // shortened text stays tied to its input position.
      int tokenCount = estimateTokens(item.text());
      if (tokenCount > tokenLimit) {
        String truncated = truncateToTokens(item.text(), tokenLimit);
        // The count is re-estimated from the truncated text. For example, with a limit of 1000 and
        // a ratio of 0.55, the text is cut to 1636 chars, which estimates to ceil(899.8) = 900
        // tokens, under the limit.
        int truncatedTokenCount = estimateTokens(truncated);
        processedItems.add(new SizedItem(new TextItem(item.index(), truncated), truncatedTokenCount));
      } else {
        processedItems.add(new SizedItem(item, tokenCount));
      }
    }
    // Packing sorts by size, so the batches do not keep input order. Each item still carries its
    // index.
    List<List<SizedItem>> bins = packIntoBins(tokenLimit, processedItems);

    List<TextItem[]> batches = new ArrayList<>();
    for (List<SizedItem> bin : bins) {
      List<TextItem> binItems = new ArrayList<>();
      for (SizedItem sizedItem : bin) {
        binItems.add(sizedItem.item);
      }
      batches.add(binItems.toArray(new TextItem[0]));
    }
    return batches;
  }

  /// Splits items using batch size constraints.
  ///
  /// Splits items into batches respecting batch size limits only.
  /// Uses simple sequential chunking.
  ///
  /// @param items the list of text items to split
  /// @param constraint the batch size limit containing the maximum number of items per batch
  /// @return array of sub-batches, each containing at most the specified batch size
  private List<TextItem[]> splitByBatchSize(List<TextItem> items, BatchSizeLimit constraint) {
    int maxBatchSize = constraint.getMaxBatchSize();
    List<TextItem[]> batches = new ArrayList<>();

    Logger.debug("Chunking {} items into batches of max size {}", items.size(), maxBatchSize);

    // Sequential chunks keep input order, and only the last chunk may be short. For example, 2500
    // items with a max of 900 give 900, 900 and 700.
    for (int i = 0; i < items.size(); i += maxBatchSize) {
      int end = Math.min(i + maxBatchSize, items.size());
      List<TextItem> subList = items.subList(i, end);
      batches.add(subList.toArray(new TextItem[0]));
    }

    Logger.debug("Created {} batches from {} items", batches.size(), items.size());
    return batches;
  }

  /// Splits items using generic size-based reduction.
  ///
  /// Applies a reduction factor to the previous maximum batch size to determine a reduced target
  /// batch size. This ensures that the batch size decreases in an exponential manner as multiple
  /// iterations occur.
  ///
  /// @param items the list of text items to split
  /// @param constraint the generic size constraint with reduction factor
  /// @param previousMaxBatchSize the maximum batch size observed from previous attempts (0 if not tracking)
  /// @return array of sub-batches calculated based on the reduction factor
  private List<TextItem[]> splitByGenericSize(List<TextItem> items, ReductionLimit constraint, int previousMaxBatchSize) {
    if (items.isEmpty()) {
      return new ArrayList<>();
    }

    int totalItems = items.size();
    // Use previous max batch size if available, otherwise start with total items.
    int baseBatchSize = previousMaxBatchSize > 0 ? previousMaxBatchSize : totalItems;

    // Calculate reduced batch size based on base size and reduction factor.
    int reducedBatchSize = Math.max(1, (int) Math.ceil(baseBatchSize * constraint.getReductionFactor()));

    // If reduction would result in same size as base, ensure at least some reduction.
    if (reducedBatchSize >= baseBatchSize) {
      // This branch is reached only for small bases. For example, a base of 2 with a factor of
      // 0.75 gives ceil(1.5) = 2, which is halved to 1. A base of 1 stays at 1, so single items
      // are retried alone.
      reducedBatchSize = Math.max(1,  baseBatchSize / 2);
    }
    Logger.debug("Applying generic size constraint: totalItems={}, reductionFactor={}, previousMaxBatchSize={}, targetSize={}",
        totalItems, constraint.getReductionFactor(), baseBatchSize, reducedBatchSize);

    List<TextItem[]> batches = new ArrayList<>();

    for (int i = 0; i < totalItems; i += reducedBatchSize) {
      int end = Math.min(i + reducedBatchSize, totalItems);
      List<TextItem> subList = items.subList(i, end);
      batches.add(subList.toArray(new TextItem[0]));
    }
    Logger.debug("Created {} batches from {} items using generic size constraint", batches.size(), totalItems);
    return batches;
  }

  // Record pairing an item with its pre-computed token count
  private record SizedItem(TextItem item, Integer tokenCount) {}

  // Bin implementation that tracks remaining capacity for bin packing
  private static final class SizedBin {
    final List<SizedItem> items;
    int remainingCapacity;

    SizedBin(int capacity) {
      this.items = new ArrayList<>();
      this.remainingCapacity = capacity;
    }

    void add(SizedItem item) {
      items.add(item);
      remainingCapacity -= item.tokenCount;
    }
  }

  // Packs sized items into bins using densest-first bin packing.
  private static List<List<SizedItem>> packIntoBins(int capacity, List<SizedItem> items) {
    // First-fit decreasing: each item goes into the first bin with room for it. An item larger
    // than the capacity gets a bin of its own.
    if (items.isEmpty()) {
      return new ArrayList<>();
    }

    // Sort items in decreasing order by their pre-computed token count (densest first)
    List<SizedItem> sorted = new ArrayList<>(items);
    // Sorts descending by token count, so the largest items open bins first.
    sorted.sort((a, b) -> Integer.compare(b.tokenCount, a.tokenCount));

    List<SizedBin> bins = new ArrayList<>();

    // Process each item in sorted order
    for (SizedItem item : sorted) {
      boolean packed = false;

      // First-fit with sorted items gives us densest-first behavior
      for (SizedBin bin : bins) {
        if (bin.remainingCapacity >= item.tokenCount) {
          bin.add(item);
          packed = true;
          break;
        }
      }

      // Create new bin if no good fit found
      if (!packed) {
        SizedBin newBin = new SizedBin(capacity);
        newBin.add(item);
        bins.add(newBin);
      }
    }

    // Convert bins to immutable collections
    List<List<SizedItem>> result = new ArrayList<>();
    for (SizedBin bin : bins) {
      // Each bin list is wrapped as unmodifiable, but the outer list stays mutable.
      result.add(Collections.unmodifiableList(bin.items));
    }

    return result;
  }

  private @Nullable String truncateToTokens(@Nullable String text, int maxTokens) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    // The 0.9 margin keeps the re-estimate under maxTokens. For example, 1000 / 0.55 = 1818.18,
    // times 0.9 gives 1636 chars.
    int maxChars = (int) ((maxTokens / tokensPerChar) * 0.9);
    if (text.length() <= maxChars) {
      return text;
    }
    String truncated = text.substring(0, maxChars);
    int lastSpace = truncated.lastIndexOf(' ');
    // Cuts back to a word boundary only when the last space falls in the final 20% of the window.
    // A long unbroken word then does not lose most of the text.
    if (lastSpace > maxChars * 0.8) {
      truncated = truncated.substring(0, lastSpace);
    }
    // trim can shorten the text further, which is why the caller estimates tokens after this call.
    return truncated.trim();
  }

  private int estimateTokens(@Nullable String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }
    // ceil makes any non-empty text count at least one token. For example, 10 chars times 0.55 is
    // 5.5, which becomes 6.
    return (int) Math.ceil(text.length() * tokensPerChar);
  }

  /**
   * Internal bin class for first-fit bin packing of integers.
   */
  private static final class IntBin {
    final List<Integer> values;
    int remainingCapacity;

    IntBin(int capacity) {
      this.values = new ArrayList<>();
      this.remainingCapacity = capacity;
    }

    void add(int value) {
      values.add(value);
      remainingCapacity -= value;
    }
  }

  /**
   * Packs a collection of integers into bins using the first-fit decreasing algorithm.
   *
   * @param capacity the capacity of each sub-list
   * @param items the collection of integers to be partitioned
   * @return immutable list of immutable integer lists
   * @throws NullPointerException if items is null
   * @throws IllegalArgumentException if any item is non-positive or exceeds capacity, or if
   *     capacity <= 0
   */
  public static List<List<Integer>> packIntegers(int capacity, List<Integer> items) {
    // The validation below guarantees every item fits an empty bin, so remainingCapacity never
    // goes negative.
    Objects.requireNonNull(items, "items");
    if (capacity <= 0) {
      throw new IllegalArgumentException("capacity must be > 0");
    }

    // Validate items and convert to list for processing
    List<Integer> validItems = new ArrayList<>(items.size());
    for (Integer w : items) {
      if (w == null || w <= 0) {
        throw new IllegalArgumentException("all items must be positive integers");
      }
      if (w > capacity) {
        throw new IllegalArgumentException("item " + w + " exceeds capacity " + capacity);
      }
      validItems.add(w);
    }

    // Sort in decreasing order for better bin packing efficiency
    validItems.sort(Comparator.reverseOrder());

    // Use first-fit decreasing algorithm
    List<IntBin> bins = new ArrayList<>();

    for (int item : validItems) {
      boolean placed = false;

      // Try to place in existing bins (first-fit)
      for (IntBin bin : bins) {
        if (bin.remainingCapacity >= item) {
          bin.add(item);
          placed = true;
          break;
        }
      }

      // Create new bin if no fit found
      if (!placed) {
        IntBin newBin = new IntBin(capacity);
        newBin.add(item);
        bins.add(newBin);
      }
    }

    // Convert to final result
    List<List<Integer>> result = new ArrayList<>(bins.size());
    for (IntBin bin : bins) {
      result.add(Collections.unmodifiableList(bin.values));
    }

    // Both the outer list and every inner list are unmodifiable.
    return Collections.unmodifiableList(result);
  }
}
