package com.lanvivio.store;

/** Vector distance metrics with their SQL operators and sort direction. */
public enum DistanceMetric {
  /**
   * Each metric pairs an SQL operator with its result ordering.
   */
  L2("<->", false),
  INNER_PRODUCT("<#>", false),
  COSINE("<=>", false);

  private final String operator;
  private final boolean descending;

  DistanceMetric(String operator, boolean descending) {
    this.operator = operator;
    this.descending = descending;
  }

  public String getOperator() {
    return operator;
  }

  public boolean isDescending() {
    return descending;
  }

  /**
   * L2, INNER_PRODUCT and COSINE all sort ASC.
   */
  public String getSortOrder() {
    return isDescending() ? "DESC" : "ASC";
  }
}
