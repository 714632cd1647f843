// Stand-in for the platform's ArrayUtil: printing arrays by content.
package com.garnolor.dqc.commons.util;

import java.util.Arrays;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** Arrays (also nested and primitive ones) by content, e.g. "[1, [a, b]]"; null as "null"; others by toString. */
    public static String toString(Object array) {
        String s = Arrays.deepToString(new Object[] {array});
        return s.substring(1, s.length() - 1);
    }
}
