package com.lanvivio.store;

public enum MediaType2 {
  TEXT,
  IMAGE,
  AUDIO,
  VIDEO,
;

  public String wireName() {
    return name();
  }

  /**
   * Accepts only exact, case-sensitive constant names. Anything else throws.
   */
  public static MediaType2 fromWireName(String wireName) {
    return valueOf(wireName);
  }
}
