package com.lanvivio.vector;

import java.util.Arrays;
import java.util.Objects;

/**
 * A sparse implementation of Float32Vector that only stores non-zero values. Uses arrays to store
 * the indices and values of non-zero elements.
 *
 * <p>Key features: 1. Memory-efficient: Only stores non-zero values and their indices 2. Sorted
 * indices: Indices are maintained in sorted order 3. Efficient operations: Binary search for index
 * lookup, merge-like operations for dot/add
 */
public class SparseFloat32Vector implements Float32Vector {

  private static final long VERSION = 1L;

  /**
   * Only the first nonZeroCount slots of indices and values hold data. Later slots are spare
   * capacity or stale after a removal, and every reader stops at nonZeroCount.
   */
  private int[] indices; // Sorted array of indices where values are non-zero
  private float[] values; // Values at those indices
  private int nonZeroCount; // Number of non-zero elements
  private int dimension; // Total vector dimension

  /**
   * Creates a new sparse vector with default initial capacity.
   *
   * @param dimension The total dimension of the vector
   */
  public SparseFloat32Vector(int dimension) {
    // Default capacity is 10 non-zero slots; the arrays grow on demand in ensureCapacity.
    this(10, dimension);
  }

  /**
   * Creates a new sparse vector with initial capacity.
   *
   * @param initialCapacity Initial capacity for non-zero elements
   * @param dimension The total dimension of the vector
   */
  public SparseFloat32Vector(int initialCapacity, int dimension) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Initial capacity must be non-negative");
    }
    if (dimension <= 0) {
      throw new IllegalArgumentException("Dimension must be positive");
    }

    this.indices = new int[initialCapacity];
    this.values = new float[initialCapacity];
    this.nonZeroCount = 0;
    this.dimension = dimension;
  }

  /**
   * Creates a sparse vector from existing indices and values arrays.
   *
   * @param indices Indices of non-zero elements
   * @param values Values at those indices
   * @param dimension Total dimension of the vector
   */
  public SparseFloat32Vector(int[] indices, float[] values, int dimension) {
    if (indices.length != values.length) {
      throw new IllegalArgumentException("Indices and values arrays must have the same length");
    }
    if (dimension <= 0) {
      throw new IllegalArgumentException("Dimension must be positive");
    }

    // Copies keep later changes to the caller's arrays from affecting this vector.
    this.indices = Arrays.copyOf(indices, indices.length);
    this.values = Arrays.copyOf(values, values.length);
    this.nonZeroCount = indices.length;
    this.dimension = dimension;

    // Ensure indices are sorted
    sortIndices();
  }

  @Override
  public int dimension() {
    return dimension;
  }

  public int getNonZeroCount() {
    return nonZeroCount;
  }

  @Override
  public float get(int index) {
    if (index < 0 || index >= dimension) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Dimension: " + dimension);
    }

    // binarySearch relies on the first nonZeroCount slots of indices being sorted ascending.
    int position = binarySearch(index);
    if (position >= 0) {
      return values[position];
    }
    return 0.0f;
  }

  @Override
  public void set(int index, float value) {
    if (index < 0 || index >= dimension) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Dimension: " + dimension);
    }

    // value == 0.0f also holds for -0.0f, so negative zero is removed or never stored. NaN
    // compares unequal to zero and is stored.
    int position = binarySearch(index);
    if (position >= 0) {
      // Index already exists
      if (value == 0.0f) {
        // Remove entry if value is zero
        removeAt(position);
      } else {
        // Update value
        values[position] = value;
      }
    } else {
      // Index doesn't exist
      if (value != 0.0f) {
        // Insert new value
        int insertionPoint = -position - 1;
        // For example, with indices [2, 5, 9] and index 6, binarySearch returns -3, so the entry
        // goes in at position 2.
        insert(insertionPoint, index, value);
      }
    }
  }

  @Override
  public float dot(Float32Vector other) {
    if (dimension != other.dimension()) {
      throw new IllegalArgumentException(
          "Cannot compute dot product of vectors with different dimensions");
    }

    // Sparse-with-sparse merges the two non-zero lists in O(nnzA + nnzB) with no dense array.
    // Other implementations go through toArray, which allocates dimension floats.
    if (other instanceof SparseFloat32Vector sparseOther) {
      return dotSparse(sparseOther);
    }
    // Fall back to array-based dot product
    return dot(other.toArray());
  }

  private float dotSparse(SparseFloat32Vector other) {
    float sum = 0.0f;
    int thisPos = 0;
    int otherPos = 0;

    // Use merge-like algorithm since both arrays are sorted
    while (thisPos < nonZeroCount && otherPos < other.nonZeroCount) {
      // Advance whichever side has the smaller index. Only matching indices contribute, since the
      // other side is zero there.
      if (this.indices[thisPos] < other.indices[otherPos]) {
        thisPos++;
      } else if (this.indices[thisPos] > other.indices[otherPos]) {
        otherPos++;
      } else {
        // Same index, multiply the values
        sum = Math.fma(this.values[thisPos], other.values[otherPos], sum);
        thisPos++;
        otherPos++;
      }
    }

    return sum;
  }

  @Override
  public float dot(float[] other) {
    if (dimension != other.length) {
      throw new IllegalArgumentException(
          "Cannot compute dot product of vectors with different dimensions");
    }

    float sum = 0.0f;
    for (int i = 0; i < nonZeroCount; i++) {
      // Math.fma rounds once per term instead of once for the multiply and again for the add.
      sum = Math.fma(values[i], other[indices[i]], sum);
    }

    return sum;
  }

  @Override
  public float norm() {
    float sum = 0.0f;

    for (int i = 0; i < nonZeroCount; i++) {
      sum = Math.fma(values[i], values[i], sum);
    }

    return (float) Math.sqrt(sum);
  }

  @Override
  public float[] toArray() {
    // Unset positions keep the array default of 0.0f.
    float[] array = new float[dimension];

    for (int i = 0; i < nonZeroCount; i++) {
      array[indices[i]] = values[i];
    }

    return array;
  }

  public SparseFloat32Vector add(SparseFloat32Vector other) {
    if (this.dimension != other.dimension) {
      throw new IllegalArgumentException("Cannot add vectors with different dimensions");
    }

    // Worst case: all indices from both vectors are unique
    int maxSize = this.nonZeroCount + other.nonZeroCount;
    int[] resultIndices = new int[maxSize];
    float[] resultValues = new float[maxSize];
    int resultCount = 0;

    // Merge-like algorithm (both vectors are sorted)
    int thisPos = 0;
    int otherPos = 0;

    // The loop runs until both lists are drained. The short-circuit tests ensure an exhausted
    // side's index is never read.
    while (thisPos < nonZeroCount || otherPos < other.nonZeroCount) {
      if (otherPos >= other.nonZeroCount
          || (thisPos < nonZeroCount && indices[thisPos] < other.indices[otherPos])) {
        // Add from this vector
        resultIndices[resultCount] = indices[thisPos];
        resultValues[resultCount] = values[thisPos];
        resultCount++;
        thisPos++;
      } else if (thisPos >= nonZeroCount
          || (otherPos < other.nonZeroCount && indices[thisPos] > other.indices[otherPos])) {
        // Add from other vector
        resultIndices[resultCount] = other.indices[otherPos];
        resultValues[resultCount] = other.values[otherPos];
        resultCount++;
        otherPos++;
      } else {
        // Both have same index, sum the values
        float sum = values[thisPos] + other.values[otherPos];
        // Dropping sums that cancel to zero keeps stored zeros out of the result. For example, 1.5
        // + -1.5 at the same index yields no entry.
        if (sum != 0.0f) {
          resultIndices[resultCount] = indices[thisPos];
          resultValues[resultCount] = sum;
          resultCount++;
        }
        thisPos++;
        otherPos++;
      }
    }

    // Trim arrays to actual size
    int[] trimmedIndices = Arrays.copyOf(resultIndices, resultCount);
    float[] trimmedValues = Arrays.copyOf(resultValues, resultCount);

    // Result indices are already ascending, so the constructor's sort makes no moves.
    return new SparseFloat32Vector(trimmedIndices, trimmedValues, this.dimension);
  }

  public int[] getIndices() {
    // Trimmed copies hide spare capacity, and callers cannot change this vector through them.
    return Arrays.copyOf(indices, nonZeroCount);
  }

  public float[] getValues() {
    return Arrays.copyOf(values, nonZeroCount);
  }

  private int binarySearch(int index) {
    int low = 0;
    int high = nonZeroCount - 1;

    while (low <= high) {
      // The unsigned shift keeps the midpoint correct even if low + high exceeds
      // Integer.MAX_VALUE.
      int mid = (low + high) >>> 1;
      int midVal = indices[mid];

      if (midVal < index) {
        low = mid + 1;
      } else if (midVal > index) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // Same encoding as Arrays.binarySearch, -(insertion point + 1), which is always negative when
    // the key is absent.
    return -(low + 1); // key not found
  }

  /**
   * position must be in [0, nonZeroCount]. ensureCapacity runs first, so the shift by one cannot
   * run past the array end.
   */
  private void insert(int position, int index, float value) {
    // Ensure capacity
    ensureCapacity(nonZeroCount + 1);

    // Make room for new element
    System.arraycopy(indices, position, indices, position + 1, nonZeroCount - position);
    System.arraycopy(values, position, values, position + 1, nonZeroCount - position);

    // Insert new element
    indices[position] = index;
    values[position] = value;
    nonZeroCount++;
  }

  private void removeAt(int position) {
    // Shift elements
    System.arraycopy(indices, position + 1, indices, position, nonZeroCount - position - 1);
    System.arraycopy(values, position + 1, values, position, nonZeroCount - position - 1);
    // The old last slot keeps a stale copy after the shift; it lies beyond nonZeroCount and is
    // ignored.
    nonZeroCount--;
  }

  private void ensureCapacity(int minCapacity) {
    if (minCapacity > indices.length) {
      // Doubling amortizes inserts. The max covers capacity 0, where doubling gives 0 and
      // minCapacity 1 is used.
      int newCapacity = Math.max(indices.length * 2, minCapacity);
      indices = Arrays.copyOf(indices, newCapacity);
      values = Arrays.copyOf(values, newCapacity);
    }
  }

  /**
   * Each value moves with its index, so pairs stay aligned. The sort is stable, so equal indices
   * keep their input order.
   */
  private void sortIndices() {
    // Simple insertion sort for small arrays
    for (int i = 1; i < nonZeroCount; i++) {
      int currentIndex = indices[i];
      float currentValue = values[i];

      int j = i;
      while (j > 0 && indices[j - 1] > currentIndex) {
        indices[j] = indices[j - 1];
        values[j] = values[j - 1];
        j--;
      }

      indices[j] = currentIndex;
      values[j] = currentValue;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SparseFloat32Vector)) return false;

    SparseFloat32Vector other = (SparseFloat32Vector) o;

    // Capacity is not compared; only the first nonZeroCount entries count.
    if (nonZeroCount != other.nonZeroCount || dimension != other.dimension) {
      return false;
    }

    for (int i = 0; i < nonZeroCount; i++) {
      // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching the
      // bit-based Arrays.hashCode used in hashCode.
      if (indices[i] != other.indices[i]
          || Float.compare(values[i], other.values[i]) != 0) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(nonZeroCount, dimension);
    // Hashing only trimmed copies keeps equal vectors with different spare capacity on the same
    // hash.
    result = 31 * result + Arrays.hashCode(Arrays.copyOf(indices, nonZeroCount));
    result = 31 * result + Arrays.hashCode(Arrays.copyOf(values, nonZeroCount));
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SparseFloat32Vector(dim=").append(dimension);
    sb.append(", nonZeros=").append(nonZeroCount).append(", elements=[");

    for (int i = 0; i < nonZeroCount; i++) {
      if (i > 0) sb.append(", ");
      sb.append(indices[i]).append(":").append(values[i]);
    }

    sb.append("])");
    return sb.toString();
  }

  @Override
  public SparseFloat32Vector truncate(int targetDimension) {
    if (targetDimension < 0) throw new IllegalArgumentException("targetDimension must be >= 0");
    // Create new sparse vector with same cardinality capacity but smaller dimension
    SparseFloat32Vector result = new SparseFloat32Vector(nonZeroCount, targetDimension);
    int keep = 0;
    while (keep < nonZeroCount && indices[keep] < targetDimension) keep++;

    // Copy data as-is (indices remain the same for dimensions <= targetDimension)
    System.arraycopy(indices, 0, result.indices, 0, keep);
    System.arraycopy(values, 0, result.values, 0, keep);
    result.nonZeroCount = keep;

    return result;
  }
}
