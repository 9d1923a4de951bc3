/*
 * Holds an n-gram string of fewer than six code points and lists the n-gram with its successively
 * shorter prefixes.
 */
package ai.melteria.lingua.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Ngram {
    private final String value;

    public Ngram(String value) {
        // Counts code points, not chars, so a surrogate pair counts as one; the empty string, with
        // 0 code points, is accepted.
        int length = value.codePointCount(0, value.length());
        if (length < 0 || length >= 6) {
            throw new IllegalArgumentException("length " + length + " of ngram '" + value + "' is not in range 0..6");
        }
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Example: "abc" yields "abc", "ab", "a"; an empty value yields an empty list.
     */
    public List<Ngram> rangeOfLowerOrderNgrams() {
        List<Ngram> out = new ArrayList<Ngram>();
        String current = value;
        while (!current.isEmpty()) {
            out.add(new Ngram(current));
            // Steps back one code point, so a trailing surrogate pair is removed whole and never
            // split.
            int newLength = current.offsetByCodePoints(current.length(), -1);
            current = current.substring(0, newLength);
        }
        return out;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ngram other)) {
            return false;
        }
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
