package com.lanvivio.store;

/** Iterative scan modes with their setting values. */
public enum IterativeScanSetting {
  /**
   * getValue returns these lowercase strings. Renaming a constant leaves its setting value
   * unchanged.
   */
  OFF("off"),
  RELAXED_ORDER("relaxed_order");

  private final String value;

  IterativeScanSetting(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
