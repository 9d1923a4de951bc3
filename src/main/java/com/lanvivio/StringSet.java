/*
 * Mutable wrapper over a HashSet of strings; add returns this so calls can be chained.
 */
package com.lanvivio;

import java.util.HashSet;
import java.util.Set;

public class StringSet {
    private final Set<String> values = new HashSet<>();

    public StringSet add(String value) {
        values.add(value);
        return this;
    }

    public boolean contains(String value) {
        return values.contains(value);
    }
}
