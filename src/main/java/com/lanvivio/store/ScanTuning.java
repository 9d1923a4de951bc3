/*
 * Pairs a double score with a ResourceRecord through get accessors.
 */
package com.lanvivio.store;

public record ScanTuning(
    double score,
    ResourceRecord pointer
) {
  public double getScore() {
    return score;
  }

  public ResourceRecord getPointer() {
    return pointer;
  }
}
