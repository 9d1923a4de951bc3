/*
 * Extension states stored as their constant names; unknown text makes valueOf throw.
 */
package com.lanvivio.store;

public enum ExtensionStatus {
  ACTIVE,
  INACTIVE,
  DISABLED,
;

  public String wireName() {
    return name();
  }

  public static ExtensionStatus fromWireName(String wireName) {
    return valueOf(wireName);
  }
}
