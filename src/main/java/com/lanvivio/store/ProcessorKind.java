package com.lanvivio.store;

public enum ProcessorKind {
  JAVA_PROCESSOR;

  /**
   * The wire name is exactly the constant name, so renaming a constant changes the wire format.
   */
  public String wireName() {
    return name();
  }

  /**
   * valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
   */
  public static ProcessorKind fromWireName(String value) {
    return ProcessorKind.valueOf(value);
  }
}
