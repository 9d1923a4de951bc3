package com.lanvivio.store;

/** Conflict handling mode for writes. */
public enum ConflictMode {
  UPSERT,
  FAIL_ON_CONFLICT
}
