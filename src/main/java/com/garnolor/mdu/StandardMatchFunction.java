/*
 * Provides the built-in comparison functions for matching. The subclasses of the abstract class
 * compare strings and return ABSOLUTE integer distances; a non-negative max bounds the distance,
 * and -1 means the bound was exceeded. EQUALITY and JAROWINKLER implement IMatchFunction directly.
 * EQUALITY returns 0 or -1 for values of any type, and JAROWINKLER returns a NORMALIZED value of 1
 * minus the Jaro-Winkler proximity.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.StringDistanceFunctions;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.model.environment.IProcessContext;

public abstract class StandardMatchFunction implements IMatchFunction {

    public static final IMatchFunction EQUALITY = new IMatchFunction() {

        @Override
        public Type resType() {
            return Type.BOOLEAN;
        }

        @Override
        public String getName() {
            return "equality";
        }

        @Override
        public IEval createRuntime(RuntimeDataType argType, IProcessContext pc) {
            // Ignores max: equal values give 0, and anything else gives -1.
            return (x, y, max) -> ObjectUtils.objectsEqual(x, y) ? 0 : -1;
        }

        @Override
        public RuntimeDataType argType() {
            return RuntimeDataType.valueOf(DataTypeEnum.ANY);
        }

    };

    public static final IMatchFunction EDISTANCE = new StandardMatchFunction("editDistance") {
        @Override
        protected int eval(String x, String y, int max) {
            // A negative max means unbounded, so the plain distance is computed. Otherwise the
            // bounded variant runs and any result above max becomes -1.
            if (max >= 0) {
                return adjustResult(StringDistanceFunctions.editDistance(x, y, max), max);
            }
            return StringDistanceFunctions.editDistance(x, y);
        }
    };

    public static final IMatchFunction HAMMING = new StandardMatchFunction("hamming") {
        @Override
        protected int eval(String x, String y, int max) {
            // The full Hamming distance is always computed and only then compared with max; for
            // example, max 2 with distance 3 gives -1.
            int d = StringDistanceFunctions.hamming(x, y);
            return max >= 0 && d > max ? -1 : d;
        }
    };

    public static final IMatchFunction LEVENSHTEIN = new StandardMatchFunction("levenshtein") {
        @Override
        protected int eval(String x, String y, int max) {
            if (max >= 0) {
                return adjustResult(StringDistanceFunctions.levenshtein(x, y, max), max);
            }
            return StringDistanceFunctions.levenshtein(x, y);
        }
    };

    public static final IMatchFunction JAROWINKLER = new IMatchFunction() {

        @Override
        public Type resType() {
            return Type.NORMALIZED;
        }

        @Override
        public String getName() {
            return "jaroWinkler";
        }

        @Override
        public IEval createRuntime(RuntimeDataType argType, IProcessContext pc) {
            // Passes 0.7 and 4 to the proximity function as given and ignores max. Subtracting the
            // proximity from 1 makes a larger result mean less alike.
            return (x, y, max) -> 1d - StringDistanceFunctions.jaroWinklerProximity((String) x, (String) y, 0.7d, 4);
        }

        @Override
        public RuntimeDataType argType() {
            return RuntimeDataType.valueOf(DataTypeEnum.STRING);
        }

    };

    private final String name;

    private StandardMatchFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public RuntimeDataType argType() {
        return RuntimeDataType.valueOf(DataTypeEnum.STRING);
    }

    @Override
    public Type resType() {
        return Type.ABSOLUTE;
    }

    /**
     * A result over the limit maps to -1: res 3 with max 2 gives -1, and res 2 gives 2.
     */
    private static int adjustResult(int res, int max) {
        return res > max ? -1 : res;
    }

    @Override
    public IEval createRuntime(RuntimeDataType argType, IProcessContext pc) {
        // Casts both arguments to String, in line with the STRING argType that these subclasses
        // report.
        return (x, y, max) -> eval((String) x, (String) y, max);
    }

    protected abstract int eval(String x, String y, int max);

}
