package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.environment.IProcessContext;

/**
 * A function compares two values of argType. resType says how to read the number that evaluate
 * returns. Any negative result means no match, whatever the type. For example, the
 * expression-based MatchFunction returns 0.0 for a true boolean and -1.0 for false.
 */
public interface IMatchFunction {
    enum Type {
        BOOLEAN, // compare records with the boolean result: true => match
        ABSOLUTE, // compare records with numeric result: 0 => perfect match, >0 => the more the worse
        NORMALIZED // compare records with numeric result: 1 => perfect match, <1 => the less the worse
    }

    /**
     * Interface of the runtime evaluation of the match function.
     */
    interface IEval {

        /**
         * Evaluates the function on the single pair of values.
         *
         * @param x value A
         * @param y value B
         * @param max limit of the result, negative for none
         * @return match quality or <0 for "not a match"
         */
        double evaluate(Object x, Object y, int max);
    }

    /**
     * Gets the descriptive name of the function.
     * @return function name
     */
    String getName();

    /**
     * Gets the data type of the function's argument.
     * @return argument data type
     */
    RuntimeDataType argType();

    /**
     * Detects the result type of the function.
     * @return function result type
     */
    Type resType();

    /**
     * creates instance of the function evaluation.
     *
     * @param argType argument data type
     * @param pc process context
     * @return instance of the function evaluation
     */
    IEval createRuntime(RuntimeDataType argType, IProcessContext pc);

}
