package com.lanvivio.vector;

import java.io.Serializable;

/**
 * Interface for vectors that store single-precision floating-point values.
 */
public interface Float32Vector extends Serializable {
  
  /**
   * Returns the dimension of this vector.
   * @return the number of elements in this vector
   */
  int dimension();
  
  /**
   * Returns the value at the specified index.
   * @param index the index of the element to retrieve
   * @return the float value at the specified index
   * @throws IndexOutOfBoundsException if the index is out of bounds
   */
  float get(int index);
  
  /**
   * Sets the value at the specified index.
   * @param index the index of the element to set
   * @param value the value to set
   * @throws IndexOutOfBoundsException if the index is out of bounds
   */
  void set(int index, float value);
  
  
  /**
   * Computes the dot product of this vector with another Float32Vector.
   * @param other the other vector
   * @return the dot product
   * @throws IllegalArgumentException if the vectors have different dimensions
   */
  float dot(Float32Vector other);
  
  /**
   * Computes the dot product of this vector with a dense float array.
   * @param values the values array
   * @return the dot product
   * @throws IllegalArgumentException if the vectors have different dimensions
   */
  float dot(float[] values);
  
  /**
   * Converts this vector to a dense float array.
   * @return a float array representation of this vector
   */
  float[] toArray();
  
  /**
   * Computes the L2 norm (Euclidean norm) of this vector.
   * @return the L2 norm
   */
  float norm();
  
  /**
   * Creates a copy of this vector with the specified dimension.
   * @param newDimension the target dimension (must be positive)
   * @return a new vector with the target dimension
   * @throws IllegalArgumentException if newDimension is invalid
   */
  Float32Vector truncate(int newDimension);
}
