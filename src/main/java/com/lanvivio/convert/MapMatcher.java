package com.lanvivio.convert;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility for matching maps where all key-value pairs in the expected map must exist
 * in the actual map (but the actual map can have additional entries).
 *
 * <h3>Matching Semantics</h3>
 *
 * <p>For map matching: all expected entries must exist in the actual map with equal values.
 * The actual map can contain additional entries beyond those in the expected map.
 *
 * <h3>Null Handling</h3>
 *
 * <ul>
 *   <li>Both null: match (true)
 *   <li>Actual null, expected non-empty: no match (false)
 *   <li>Actual non-null, expected null/empty: match (true)
 *   <li>Both non-null: all expected entries must match
 * </ul>
 */
public final class MapMatcher {
    private MapMatcher() {
        // Utility class
    }

    /**
     * Checks if the actual map contains all key-value pairs from the expected map.
     *
     * @param actual the map to check against
     * @param expected the map containing required key-value pairs
     * @return true if all expected key-value pairs exist in the actual map
     */
    public static boolean matches(@Nullable Map<String, String> actual, @Nullable Map<String, String> expected) {
        // Handle null/empty cases
        if (actual == null || expected == null || expected.isEmpty()) {
            // If expected is empty/null, there's nothing to check, so match
            return expected == null || expected.isEmpty();
        }

        // Check if all expected entries exist in actual with matching values
        for (var entry : expected.entrySet()) {
            String key = entry.getKey();
            String expectedValue = entry.getValue();

            // Values are compared with equals, so matching is exact and case-sensitive. The loop
            // stops at the first missing or differing entry.
            if (!actual.containsKey(key) || !actual.get(key).equals(expectedValue)) {
                return false;
            }
        }

        return true;
    }
}
