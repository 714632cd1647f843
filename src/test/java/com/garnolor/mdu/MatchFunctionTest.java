/*
 * Tests custom match functions declared on an MdUnify step. Each test builds a function with
 * MduFixture.function, binds the step, fetches the function by name from the step's match function
 * provider and evaluates it through createRuntime(...).evaluate(x, y, -1). The tests show how
 * lookup treats case and spaces, how a boolean expression maps to a score, and that a numeric
 * expression yields its own value. They also cover what happens when a custom name clashes with a
 * standard function.
 */
package com.garnolor.mdu;

import static com.garnolor.dqc.commons.type.DataTypeEnum.INTEGER;
import static com.garnolor.dqc.commons.type.DataTypeEnum.STRING;
import static com.garnolor.mdu.MduFixture.bind;
import static com.garnolor.mdu.MduFixture.function;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MatchFunctionTest {

    /** A bound step with these custom functions. */
    private static MdUnify step(MatchFunction... functions) {
        MdUnify step = new MdUnify();
        step.setMatchFunctions(functions);
        return bind(step);
    }

    @Test
    void booleanFunctionScoresZeroOnTrue() {
        // The padded, upper-case name shows that lookup trims the name and ignores its case.
        IMatchFunction f = step(function("sameStart", STRING, "substr(x, 0, 2) = substr(y, 0, 2)"))._getMfp().getMatchFunction(" SAMESTART ");
        assertEquals(IMatchFunction.Type.BOOLEAN, f.resType());
        IMatchFunction.IEval eval = f.createRuntime(f.argType(), null);
        // "abc" and "abd" share their first two characters, so the test scores 0.0. A false result
        // and a null argument both score -1.0.
        assertEquals(0.0, eval.evaluate("abc", "abd", -1));
        assertEquals(-1.0, eval.evaluate("abc", "xbc", -1));
        assertEquals(-1.0, eval.evaluate(null, "xbc", -1));
    }

    @Test
    void numericFunctionGivesItsValue() {
        MatchFunction gap = function("gap", INTEGER, "abs(x - y)");
        IMatchFunction f = step(gap)._getMfp().getMatchFunction("gap");
        assertEquals(IMatchFunction.Type.ABSOLUTE, f.resType());
        // abs(5 - 3) gives 2.0.
        assertEquals(2.0, f.createRuntime(f.argType(), null).evaluate(5, 3, -1));
        // The type is read again from the same fetched function after the bean changes, so it
        // follows later edits to the definition.
        gap.setNormalized(true);
        assertEquals(IMatchFunction.Type.NORMALIZED, f.resType());
    }

    @Test
    void customNameOverridesStandardFunction() {
        MatchFunction custom = function("Levenshtein", STRING, "x = y");
        MdUnify step = step(custom);
        assertSame(custom, step._getMfp().getMatchFunction("levenshtein"));
        // The list keeps the standard spelling, once.
        assertEquals(List.of("equality", "editDistance", "levenshtein", "hamming", "jaroWinkler"),
                new ArrayList<>(new MatchFunctionProvider.ListProvider().getValues(null, step, null)));
    }

    @Test
    void uncompilableFunctionNeverMatches() {
        // "x +" does not compile, yet the function still resolves as BOOLEAN and scores -1.0 even
        // for equal arguments.
        IMatchFunction f = step(function("broken", STRING, "x +"))._getMfp().getMatchFunction("broken");
        assertEquals(IMatchFunction.Type.BOOLEAN, f.resType());
        assertEquals(-1.0, f.createRuntime(f.argType(), null).evaluate("a", "a", -1));
    }
}
