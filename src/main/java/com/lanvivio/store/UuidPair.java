package com.lanvivio.store;

import java.util.UUID;

/** Container for a pair of UUIDs. */
public record UuidPair(UUID firstId, UUID secondId) {}
