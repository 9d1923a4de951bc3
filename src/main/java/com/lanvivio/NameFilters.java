/*
 * Wraps the stripped filter in percent signs; a null filter throws from strip(), and a blank one
 * gives "%%", matching every name.
 */
package com.lanvivio;

/**
 * Turns a user-supplied name filter into the ILIKE pattern the repositories match display names
 * against: surrounding whitespace is dropped and the text may occur anywhere in the name.
 */
public final class NameFilters {

    private NameFilters() {}

    /**
     * "report" gives "%report%". LIKE wildcards typed by the caller (% and _) keep their meaning.
     */
    public static String normalize(String nameFilter) {
        return "%" + nameFilter.strip() + "%";
    }
}
