package com.lanvivio.vector;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jdk.incubator.vector.FloatVector;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * A dense vector implementation that stores all float values in a float array.
 * Supports efficient operations using optimized dot product and other linear algebra operations.
 */
public class DenseFloat32Vector implements Float32Vector {
    
  private static final long serialVersionUID = 1L;
  
  /**
   * Every constructor fills a new array, and getValues and toArray return copies. set still
   * mutates in place, which changes equals and hashCode.
   */
  private float[] values;
    
  /**
   * Creates a new dense vector with the specified dimension, initialized to zeros.
   * @param dimension the dimension of the vector
   */
  public DenseFloat32Vector(int dimension) {
    // Only this constructor, randomGaussian and truncate reject non-positive sizes. The array and
    // list constructors accept length 0.
    if (dimension <= 0) {
      throw new IllegalArgumentException("Dimension must be positive");
    }
    this.values = new float[dimension];
  }
  
  /**
   * Creates a new dense vector from a float array.
   * @param values the float array
   */
  public DenseFloat32Vector(float[] values) {
    if (values == null) {
      throw new IllegalArgumentException("Values array cannot be null");
    }
    this.values = Arrays.copyOf(values, values.length);
  }
  
  /**
   * Creates a new dense vector from a Float list.
   * Converts Float objects to primitive float values.
   * @param values the list of float values
   * @throws IllegalArgumentException if values is null
   */
  public DenseFloat32Vector(List<Float> values) {
    if (values == null) {
      throw new IllegalArgumentException("Values list cannot be null");
    }
    this.values = new float[values.size()];
    for (int i = 0; i < values.size(); i++) {
      // A null element fails with NullPointerException when it is unboxed.
      this.values[i] = values.get(i);
    }
  }
  
  /**
   * Creates a new dense vector from the first {@code newDimension} values of an array,
   * zero-padded if the array is shorter.
   * @param values the source array
   * @param newDimension the target dimension
   */
  public DenseFloat32Vector(float[] values, int newDimension) {
    if (values == null) {
      throw new IllegalArgumentException("Values array cannot be null");
    }
    // Arrays.copyOf truncates or zero-pads: [1,2,3] with 5 gives [1,2,3,0,0], and with 2 gives
    // [1,2]. A negative size throws NegativeArraySizeException.
    this.values = Arrays.copyOf(values, newDimension);
  }
  
  /**
   * Creates a new dense vector with random values sampled from a standard normal distribution.
   * Values are sampled using {@link java.util.Random#nextGaussian()} with mean 0.0 and standard deviation 1.0.
   * 
   * @param dimension the dimension of the vector (must be positive)
   * @return a new DenseFloat32Vector with gaussian random values
   * @throws IllegalArgumentException if dimension is not positive
   */
  public static DenseFloat32Vector randomGaussian(int dimension) {
    return randomGaussian(dimension, new Random());
  }
  
  /**
   * Creates a new dense vector with random values sampled from a standard normal distribution.
   * Values are sampled using the provided Random instance with mean 0.0 and standard deviation 1.0.
   * 
   * @param dimension the dimension of the vector (must be positive)
   * @param random the Random instance to use for sampling
   * @return a new DenseFloat32Vector with gaussian random values
   * @throws IllegalArgumentException if dimension is not positive or random is null
   */
  public static DenseFloat32Vector randomGaussian(int dimension, Random random) {
    if (dimension <= 0) {
      throw new IllegalArgumentException("Dimension must be positive, got: " + dimension);
    }
    if (random == null) {
      throw new IllegalArgumentException("Random instance cannot be null");
    }
    
    float[] values = new float[dimension];
    for (int i = 0; i < dimension; i++) {
      values[i] = (float) random.nextGaussian();
    }
    return new DenseFloat32Vector(values);
  }
  
  /**
   * Creates a new vector with the specified dimension, truncated or zero-padded.
   * 
   * @param newDimension the target dimension (must be positive)
   * @return a new DenseFloat32Vector with the target dimension
   * @throws IllegalArgumentException if newDimension is invalid
   */
  @Override
  public DenseFloat32Vector truncate(int newDimension) {
    if (newDimension <= 0) {
      throw new IllegalArgumentException("Target dimension must be positive, got: " + newDimension);
    }
    
    return new DenseFloat32Vector(this.values, newDimension);
  }
  
  @Override
  public int dimension() {
    return values.length;
  }
  
  @Override
  public float get(int index) {
    return values[index];
  }
  
  @Override
  public void set(int index, float value) {
    values[index] = value;
  }
  
  /**
   * Returns a defensive copy of the underlying float array.
   * @return copy of the values
   */
  public float[] getValues() {
    return Arrays.copyOf(values, values.length);
  }
  
  @Override
  public float dot(Float32Vector other) {
    // Dimensions are checked before dispatch, so every branch below sees equal lengths.
    if (this.values.length != other.dimension()) {
      throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
    }
    
    if (other instanceof DenseFloat32Vector) {
      return dotProduct(this.values, ((DenseFloat32Vector) other).values);
    } else if (other instanceof SparseFloat32Vector) {
      // Delegate to sparse vector's method
      return other.dot(this.values);
    }
    
    // Default implementation for other Float32Vector types
    return dot(other.toArray());
  }

  @Override
  public float dot(float[] otherValues) {
    if (this.values.length != otherValues.length) {
      throw new IllegalArgumentException("Cannot compute dot product of vectors with different dimensions");
    }

    return dotProduct(this.values, otherValues);
  }
  
  @Override
  public float[] toArray() {
    return Arrays.copyOf(values, values.length);
  }
  
  @Override
  public float norm() {
    // The sum of squares is accumulated in double by dotProduct and narrowed to float only after
    // the square root.
    return (float) Math.sqrt(dotProduct(this.values, this.values));
  }
  
  /**
   * Vector addition.
   * @param other the other vector
   * @return a new vector representing the sum
   * @throws IllegalArgumentException if vectors have different dimensions
   */
  public DenseFloat32Vector add(DenseFloat32Vector other) {
    if (this.values.length != other.values.length) {
      throw new IllegalArgumentException("Cannot add vectors with different dimensions");
    }
    
    float[] result = new float[values.length];
    addArrays(this.values, other.values, result);

    return new DenseFloat32Vector(result);
  }
  
  /**
   * Vector subtraction.
   * @param other the other vector
   * @return a new vector representing the difference
   * @throws IllegalArgumentException if vectors have different dimensions
   */
  public DenseFloat32Vector subtract(DenseFloat32Vector other) {
    if (this.values.length != other.values.length) {
      throw new IllegalArgumentException("Cannot subtract vectors with different dimensions");
    }

    float[] result = new float[values.length];
    subtractArrays(this.values, other.values, result);

    return new DenseFloat32Vector(result);
  }
  
  /**
   * Scalar multiplication.
   * @param scalar the scalar value
   * @return a new vector representing the scaled vector
   */
  public DenseFloat32Vector scale(float scalar) {
    float[] result = new float[values.length];
    scaleArrays(this.values, scalar, result);

    return new DenseFloat32Vector(result);
  }
  
  /**
   * Converts this dense vector to a sparse vector.
   * @param epsilon threshold for considering a value as zero (values with absolute value < epsilon are ignored)
   * @return a new sparse vector with only the significant values
   */
  public SparseFloat32Vector sparsify(float epsilon) {
    // First pass: count non-epsilon elements to avoid ArrayList overhead
    int nonZeroCount = 0;
    for (float value : values) {
      // A value is kept when |v| >= epsilon, so epsilon 0 keeps explicit zeros. NaN fails the
      // comparison and is dropped. Both passes use the same test, so the counts agree.
      if (Math.abs(value) >= epsilon) {
        nonZeroCount++;
      }
    }
    
    // Second pass: direct array filling 
    int[] indices = new int[nonZeroCount];
    float[] nonZeroValues = new float[nonZeroCount];
    int arrayIndex = 0;
    
    for (int i = 0; i < values.length; i++) {
      if (Math.abs(values[i]) >= epsilon) {
        indices[arrayIndex] = i;
        nonZeroValues[arrayIndex] = values[i];
        arrayIndex++;
      }
    }
    // Indices are filled in increasing order and the original dimension is preserved.
    return new SparseFloat32Vector(indices, nonZeroValues, values.length);
  }
  
  /**
   * The lane count depends on the hardware, so summation order and the last bits of dotProduct can
   * differ between machines.
   */
  private static final VectorSpecies<Float> SPECIES = FloatVector.SPECIES_PREFERRED;

  /**
   * Computes the dot product of two float arrays using FloatVector for optimization.
   * 
   * @param a the first array
   * @param b the second array
   * @return the dot product of the two arrays
   * @throws IllegalArgumentException if arrays are null or have different lengths
   */
  private static float dotProduct(float[] a, float[] b) {
        if (a == null || b == null) {
            throw new IllegalArgumentException("Input arrays cannot be null.");
        }
        if (a.length != b.length) {
            throw new IllegalArgumentException("Input arrays must have the same length.");
        }
        
        // Empty input
        if (a.length == 0) {
            return 0f;
        }

        // Use double precision for accumulation
        double sum = 0.0;
        int i = 0;
        int vectorSize = a.length;
        // loopBound rounds down to a multiple of the lane count. With 8 lanes and 21 elements it
        // is 16, and the scalar loop handles the last 5.
        int loopBound = SPECIES.loopBound(vectorSize);

        // Vectorized part - process chunks that fit in SIMD registers
        for (; i < loopBound; i += SPECIES.length()) {
            FloatVector v1 = FloatVector.fromArray(SPECIES, a, i);
            FloatVector v2 = FloatVector.fromArray(SPECIES, b, i);
            // Products and the per-chunk lane sum are in float, and only the running total is
            // double. Tail products are computed in double.
            FloatVector vprod = v1.mul(v2);
            sum += vprod.reduceLanes(VectorOperators.ADD);
        }

        // Scalar "tail" part - process remaining elements
        for (; i < vectorSize; i++) {
            sum += (double) a[i] * b[i];
        }

        return (float) sum;
    }
  
  /**
   * Callers guarantee that a, b and result have equal lengths. These helpers do not check.
   */
  private static void addArrays(float[] a, float[] b, float[] result) {
    int i = 0;
    int vectorSize = a.length;
    int loopBound = SPECIES.loopBound(vectorSize);

    for (; i < loopBound; i += SPECIES.length()) {
        FloatVector v1 = FloatVector.fromArray(SPECIES, a, i);
        FloatVector v2 = FloatVector.fromArray(SPECIES, b, i);
        v1.add(v2).intoArray(result, i);
    }
    
    // Handle tail elements
    for (; i < vectorSize; i++) {
        result[i] = a[i] + b[i];
    }
  }
  
  private static void subtractArrays(float[] a, float[] b, float[] result) {
    int i = 0;
    int vectorSize = a.length;
    int loopBound = SPECIES.loopBound(vectorSize);

    for (; i < loopBound; i += SPECIES.length()) {
        FloatVector v1 = FloatVector.fromArray(SPECIES, a, i);
        FloatVector v2 = FloatVector.fromArray(SPECIES, b, i);
        v1.sub(v2).intoArray(result, i);
    }
    
    // Handle tail elements
    for (; i < vectorSize; i++) {
        result[i] = a[i] - b[i];
    }
  }
  
  private static void scaleArrays(float[] a, float scalar, float[] result) {
    int i = 0;
    int vectorSize = a.length;
    int loopBound = SPECIES.loopBound(vectorSize);
    FloatVector vscalar = FloatVector.broadcast(SPECIES, scalar);

    for (; i < loopBound; i += SPECIES.length()) {
        FloatVector v1 = FloatVector.fromArray(SPECIES, a, i);
        v1.mul(vscalar).intoArray(result, i);
    }

    for (; i < vectorSize; i++) {
        result[i] = a[i] * scalar;
    }
  }
  
  /**
   * Arrays.equals compares floats like Float.equals, so NaN equals NaN and 0.0 differs from -0.0.
   * A sparse vector with the same values is never equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof DenseFloat32Vector)) return false;
    
    DenseFloat32Vector other = (DenseFloat32Vector) obj;
    return Arrays.equals(values, other.values);
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DenseFloat32Vector(dim=").append(values.length).append(", values=[");
    // At most the first 10 values are printed, followed by "..." when more exist.
    int maxDisplay = Math.min(values.length, 10);
    for (int i = 0; i < maxDisplay; i++) {
      if (i > 0) sb.append(", ");
      sb.append(values[i]);
    }
    if (values.length > maxDisplay) {
      sb.append(", ...");
    }
    sb.append("])");
    return sb.toString();
  }
}
