// Stand-in for the platform's StringUtil: string helpers.
package com.garnolor.dqc.commons.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** The trimmed string, or null for null or blank input. */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
