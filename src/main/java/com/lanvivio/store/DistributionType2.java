/*
 * Two-value enum whose wire text is the constant name, parsed back through valueOf.
 */
package com.lanvivio.store;

public enum DistributionType2 {
  DENSE,
  SPARSE,
;

  public String wireName() {
    return name();
  }

  public static DistributionType2 fromWireName(String wireName) {
    return valueOf(wireName);
  }
}
