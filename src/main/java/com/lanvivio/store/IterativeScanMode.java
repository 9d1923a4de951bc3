/*
 * Iterative scan modes, each holding the lower-case text that getWireValue returns.
 */
package com.lanvivio.store;

public enum IterativeScanMode {
  OFF("off"),
  STRICT_ORDER("strict_order"),
  RELAXED_ORDER("relaxed_order");

  private final String wireValue;

  IterativeScanMode(String wireValue) {
    this.wireValue = wireValue;
  }

  public String getWireValue() {
    return wireValue;
  }
}
