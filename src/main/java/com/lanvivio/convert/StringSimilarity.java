package com.lanvivio.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * String similarity utilities based on edit distance (Levenshtein).
 *
 * <p>Operates on Unicode code points (not Java chars) to avoid broken surrogates for non-BMP
 * characters (e.g., emoji).
 *
 * <p>Design notes / invariants: - {@link #distance} and {@link #boundedDistance} reject null
 * arguments; the other public methods return a default result for null input. - Comparisons are
 * case-sensitive.
 */
public final class StringSimilarity {

  private StringSimilarity() {}

  /**
   * Compute Levenshtein edit distance between two strings (no threshold).
   *
   * <p>Edit operations: insertion, deletion, substitution.
   *
   * @param a first string (must not be null)
   * @param b second string (must not be null)
   * @return number of edits required to transform {@code a} into {@code b}; {@code 0} if equal
   * @throws NullPointerException if either argument is null
   */
  public static int distance(CharSequence a, CharSequence b) {
    return boundedDistance(a, b, -1);
  }

  /**
   * Compute Levenshtein edit distance with an optional upper bound.
   *
   * <p>If {@code maxDistance >= 0} and the true distance exceeds it, returns {@code -1}.
   *
   * @param a first string (must not be null)
   * @param b second string (must not be null)
   * @param maxDistance maximum acceptable distance; {@code <0} disables bounding
   * @return the exact distance, or {@code -1} if it exceeds the bound
   * @throws NullPointerException if either argument is null
   */
  public static int boundedDistance(CharSequence a, CharSequence b, int maxDistance) {
    if (a == null || b == null) {
      throw new NullPointerException("a/b");
    }
    // Fast path: equal content needs no code-point decoding and no table allocation.
    if (a == b || a.toString().contentEquals(b)) return 0;

    // Works on code points, so a non-BMP character such as an emoji counts as one edit, not two
    // surrogate edits.
    final int[] ca = a.toString().codePoints().toArray();
    final int[] cb = b.toString().codePoints().toArray();
    final int m = ca.length, n = cb.length;

    // Trivial cases
    if (m == 0) return (maxDistance < 0 || n <= maxDistance) ? n : -1;
    if (n == 0) return (maxDistance < 0 || m <= maxDistance) ? m : -1;

    // Early abandon: if length difference > maxDistance, impossible to be within bound.
    if (maxDistance >= 0 && Math.abs(m - n) > maxDistance) return -1;

    // Ensure we iterate the smaller dimension inside to reduce memory (use two rows).
    // If n > m, swap so inner loop uses the shorter string.
    final int[] A;
    final int[] B;
    final int rows, cols;
    // Swapping is safe because edit distance is symmetric. Columns become min(m, n), so each row
    // array holds min(m, n) + 1 ints.
    if (n <= m) {
      A = ca;
      rows = m;
      B = cb;
      cols = n;
    } else {
      A = cb;
      rows = n;
      B = ca;
      cols = m;
    }

    // Two-row DP (current & previous)
    int[] prev = new int[cols + 1];
    int[] curr = new int[cols + 1];

    // Initialize prev: distance from empty A prefix -> B prefixes
    for (int j = 0; j <= cols; j++) prev[j] = j;

    // Worked example: "kitten" vs "sitting" ends with prev[cols] = 3, from two substitutions and
    // one insertion.
    for (int i = 1; i <= rows; i++) {
      curr[0] = i; // distance for empty B prefix
      // Track per-row minimum for optional bounding
      int rowMin = curr[0];
      final int ai = A[i - 1];

      for (int j = 1; j <= cols; j++) {
        final int cost = (ai == B[j - 1]) ? 0 : 1;
        final int del = prev[j] + 1; // deletion
        final int ins = curr[j - 1] + 1; // insertion
        final int sub = prev[j - 1] + cost; // substitution
        int v = Math.min(Math.min(del, ins), sub);
        curr[j] = v;
        if (v < rowMin) rowMin = v;
      }

      // Row minima never decrease from one row to the next, because every cell derives from
      // earlier cells plus a non-negative cost. Once a whole row exceeds the bound, the final cell
      // must exceed it too.
      if (maxDistance >= 0 && rowMin > maxDistance) {
        // No completion can be within maxDistance.
        return -1;
      }

      // Swap rows for next iteration
      int[] tmp = prev;
      prev = curr;
      curr = tmp;
    }

    // After the final swap, prev holds the last computed row.
    int dist = prev[cols];
    // Still needed because a row minimum within the bound does not guarantee that the last cell is
    // within it.
    return (maxDistance >= 0 && dist > maxDistance) ? -1 : dist;
  }

  /**
   * Normalized similarity in {@code [0,1]} derived from edit distance.
   *
   * <p>Formula: {@code 1 - distance / max(len(a), len(b))}. Returns {@code 1.0} when the strings
   * are equal; {@code 0.0} if either is null.
   */
  public static double similarity(@Nullable CharSequence a, @Nullable CharSequence b) {
    if (a == null || b == null) return 0.0;
    if (a == b || a.toString().contentEquals(b)) return 1.0;

    int maxLen =
        Math.max(Character.codePointCount(a, 0, a.length()), Character.codePointCount(b, 0, b.length())); // code points
    if (maxLen == 0) return 1.0;
    int d = distance(a, b);
    // Example: "kitten" vs "sitting" gives 1 - 3/7, about 0.571.
    return 1.0 - (double) d / maxLen;
  }

  /**
   * Find the best matching candidate within a maximum edit distance.
   *
   * <p>Ties are resolved by input order (first wins).
   *
   * @param s query string
   * @param candidates candidate list (nulls skipped)
   * @param maxDistance inclusive max edit distance for acceptance (use {@code < 0} to ignore bound)
   * @return the best candidate, or {@code null} if none within bound
   */
  public static @Nullable String closestMatch(
      @Nullable String s, @Nullable Iterable<String> candidates, int maxDistance) {
    if (s == null || candidates == null) return null;

    String best = null;
    int bestDist = Integer.MAX_VALUE;

    for (String cand : candidates) {
      if (cand == null) continue;
      int d = boundedDistance(s, cand, maxDistance);
      // Strict less-than keeps the earliest candidate among equal distances. With a negative
      // maxDistance every non-null candidate qualifies, so null comes back only when there is
      // none.
      if (d >= 0 && d < bestDist) {
        best = cand;
        bestDist = d;
      }
    }
    return best;
  }

  /**
   * Return all candidates within a maximum edit distance, sorted by ascending distance (stable for
   * ties).
   *
   * @param s query string
   * @param candidates candidate list (nulls skipped)
   * @param maxDistance inclusive max edit distance for acceptance (use {@code < 0} to ignore bound)
   * @return sorted list of matches; empty if none
   */
  public static List<String> matchesWithin(
      String s, Iterable<String> candidates, int maxDistance) {
    if (s == null || candidates == null) return List.of();

    List<Map.Entry<String, Integer>> hits = new ArrayList<>();
    for (String cand : candidates) {
      if (cand == null) continue;
      int d = boundedDistance(s, cand, maxDistance);
      if (d >= 0) {
        hits.add(Map.entry(cand, d));
      }
    }
    // List.sort is stable, so equal distances keep their input order.
    hits.sort(Map.Entry.comparingByValue());
    return hits.stream().map(Map.Entry::getKey).collect(Collectors.toList());
  }
}
