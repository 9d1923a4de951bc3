package com.lanvivio.store;

/**
 * A search hit together with its score.
 */
public record ScoredHit(
  /** The score for this hit. */
  double score,
  /** The hit data. */
  Hit hit) {
  /**
   * Get-style accessors mirror the record components for callers expecting getter names.
   */
  public double getScore() {
    return score;
  }

  public Hit getHit() {
    return hit;
  }
}
