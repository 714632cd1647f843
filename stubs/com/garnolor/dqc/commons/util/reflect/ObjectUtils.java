// Stand-in for the platform's ObjectUtils: null-safe object helpers.
package com.garnolor.dqc.commons.util.reflect;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** value, or def when value is null. */
    public static Object nvl(Object value, Object def) {
        return value != null ? value : def;
    }
}
