/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere):
 * CSV escaping, handed on to commons-lang.
 */
package com.torrotix.commons.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * CSV helpers.
 */
public final class CSVUtil {

    private CSVUtil() {
    }

    /**
     * Escapes a value for a CSV field: a value holding a comma, a quote or a line break is quoted,
     * its quotes doubled.
     *
     * @param value the value to escape
     * @return the CSV field
     */
    public static String escapeValue(String value) {
        return StringEscapeUtils.escapeCsv(value);
    }
}
