/*
 * Checks which names an expression may use depending on its configuration path, by compiling text
 * with getCompilerFor(path) and reading the result type. Match function expressions see only x and
 * y, typed by their own function's argument type. Measures see pivot and candidate records, and
 * rule expressions also see measures by name. All other paths see the input columns by bare name,
 * and a name outside its scope fails with IllegalArgumentException.
 */
package com.garnolor.mdu;

import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.BOOLEAN;
import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.FLOAT;
import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.INTEGER;
import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.STRING;
import static com.garnolor.mdu.MduFixture.bind;
import static com.garnolor.mdu.MduFixture.function;
import static com.garnolor.mdu.MduFixture.measure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasure;
import org.junit.jupiter.api.Test;

class MdUnifyCompilerTest {
    private final MdUnify step = new MdUnify();

    MdUnifyCompilerTest() {
        // The tests address these by index: 0 is the STRING function f and 1 is the INTEGER
        // function g.
        step.setMatchFunctions(new MatchFunction[]{function("f", DataTypeEnum.STRING, "x = y"), function("g", DataTypeEnum.INTEGER, "x - y")});
        step.setMatchingMeasures(new MatchingMeasure[]{measure("gap", "abs(pivot.age - candidate.age)")});
        bind(step);
    }

    private RuntimeDataType type(String path, String text) {
        return step.getCompilerFor(path).compile(text).getType();
    }

    @Test
    void functionsSeeTheirOwnXAndY() {
        assertEquals(STRING, type("/matchFunctions/0/expression", "x + y"));
        assertEquals(INTEGER, type("/matchFunctions/1/expression", "x + y"));
        assertThrows(IllegalArgumentException.class, () -> type("/matchFunctions/0/expression", "name"));
    }

    @Test
    void measuresSeePivotAndCandidate() {
        assertEquals(STRING, type("/matchingMeasures/0/expression", "pivot.name + candidate.city"));
        assertThrows(IllegalArgumentException.class, () -> type("/matchingMeasures/0/expression", "name"));
    }

    @Test
    void matchingAndProposalRulesAlsoSeeTheMeasures() {
        for (String rules : new String[]{"matchingRules", "proposalRules"}) {
            // The step has no partitions, yet these paths compile, so the scope is chosen by the
            // shape of the path and not by which rules exist.
            assertEquals(BOOLEAN, type("/partitions/0/rules/1/" + rules + "/2/expression", "pivot.age > candidate.age and gap < 3"));
        }
        assertThrows(IllegalArgumentException.class, () -> type("/partitions/0/rules/0/matchingRules/0/expression", "name"));
    }

    @Test
    void otherPathsSeeTheInputByBareNames() {
        // score is FLOAT in the fixture format, and score * 2 stays FLOAT.
        assertEquals(FLOAT, type("/partitions/0/when", "score * 2"));
        // A test column is resolved against the input, and age is INTEGER there.
        assertEquals(INTEGER, type("/partitions/0/rules/0/matchingRules/0/tests/0/column", "age"));
        assertThrows(IllegalArgumentException.class, () -> type("/partitions/0/when", "pivot.score"));
    }
}
