// Stand-in for the platform's CastUtil: which value types convert to which.
package com.garnolor.dqc.expressions.cast;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public final class CastUtil {
    private CastUtil() {
    }

    /** True when equal, when to is ANY or STRING, when from is NULL, or between the numeric types. */
    public static boolean isConvertable(RuntimeDataType from, RuntimeDataType to) {
        return from.equals(to) || to.isAny() || to.isString() || from.isNull() || from.isNumeric() && to.isNumeric();
    }
}
