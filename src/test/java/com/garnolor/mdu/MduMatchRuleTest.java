/*
 * Checks how a single match rule scores a candidate against a pivot. Each test builds a
 * one-partition step with the MduFixture helpers, binds it with model and takes its only runtime
 * match rule. Judging by these asserts, match returns -1.0 for no match and 0 or a positive scaled
 * distance for a match. The cases cover exact tests, absolute and relative limits, empty values,
 * and rule expressions that read a named measure.
 */
package com.garnolor.mdu;

import static com.garnolor.mdu.MduFixture.keyRule;
import static com.garnolor.mdu.MduFixture.measure;
import static com.garnolor.mdu.MduFixture.model;
import static com.garnolor.mdu.MduFixture.partition;
import static com.garnolor.mdu.MduFixture.rec;
import static com.garnolor.mdu.MduFixture.test;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasure;
import org.junit.jupiter.api.Test;

class MduMatchRuleTest {

    /** The runtime of one match rule in a bound one-partition step. */
    private static IMduMatchRule runtime(MduMatchRule rule, MatchingMeasure... measures) {
        MdUnify step = new MdUnify();
        step.setPartitions(new MduPartition[]{partition(null, keyRule("name", rule))});
        step.setMatchingMeasures(measures);
        // The step has one partition, one key rule and one match rule, so each index 0 reaches the
        // rule built above.
        return model(step).getPartitions()[0].getKeyRules()[0].getMatchRules()[0];
    }

    private static double score(MduMatchTest test, String x, String y) {
        // The two records differ only in name. false keeps exact tests evaluated rather than
        // skipped.
        return runtime(MduFixture.rule(null, null, test)).match(rec(1, x, null, null, null), rec(2, y, null, null, null), false);
    }

    @Test
    void exactTestScoresZeroOrMinusOne() {
        MduMatchTest t = test("name", "equality", 3.0, false, false);
        assertEquals(0.0, score(t, "Ann", "Ann"));
        assertEquals(-1.0, score(t, "Ann", "Anna"));
        // omitExact skips exact tests, which the keys have already matched.
        assertEquals(0.0, runtime(MduFixture.rule(null, null, t)).match(rec(1, "Ann", null, null, null), rec(2, "Bob", null, null, null), true));
    }

    @Test
    void limitDividesDistanceByLimit() {
        MduMatchTest t = test("name", "levenshtein", 2.0, false, false);
        // abcd and abed are one edit apart, and 1 / 2 gives 0.5. abcd and wxyz are four apart,
        // which is over the limit of 2, so the result is -1.0. With no limit the raw distance
        // comes back, so abcd and abef give 2.0.
        assertEquals(0.5, score(t, "abcd", "abed"));
        assertEquals(-1.0, score(t, "abcd", "wxyz"));
        assertEquals(2.0, score(test("name", "levenshtein", null, false, false), "abcd", "abef"));
    }

    @Test
    void relativeScalesByLongerString() {
        // A limit of 0.5 with length 4 allows a distance of 2.
        MduMatchTest t = test("name", "levenshtein", 0.5, true, false);
        assertEquals(0.5, score(t, "abcd", "abed"));
        // abcd to a needs three edits, which is more than the two allowed.
        assertEquals(-1.0, score(t, "abcd", "a"));
        // Two empty strings give no length to scale by and score as no match.
        assertEquals(-1.0, score(t, "", ""));
        // With no limit the distance is divided by the longer length: 1 / 4 = 0.25.
        assertEquals(0.25, score(test("name", "levenshtein", null, true, false), "abcd", "abed"));
    }

    @Test
    void allowEmptyValuePassesNullsToTheFunction() {
        // By default a null value is no match even under equality. With allowEmptyValue the nulls
        // reach the function, so null against null is 0, and null against Ann is still -1.
        assertEquals(-1.0, score(test("name", "equality", null, false, false), null, null));
        assertEquals(0.0, score(test("name", "equality", null, false, true), null, null));
        assertEquals(-1.0, score(test("name", "equality", null, false, true), null, "Ann"));
    }

    @Test
    void ruleExpressionReadsPivotCandidateAndMeasures() {
        // The expression reads columns through the pivot and candidate prefixes and reads the
        // measure by its name, gap.
        IMduMatchRule r = runtime(MduFixture.rule(null, "pivot.city = candidate.city and gap <= 2"),
                measure("gap", "abs(pivot.age - candidate.age)"));
        IRecord pivot = rec(1, "A", "Oslo", 30, null);
        // The ages are 32 and 30, a gap of 2, so the rule passes. A gap of 3 fails, and so does a
        // different city at the same age.
        assertEquals(0.0, r.match(rec(2, "B", "Oslo", 32, null), pivot, false));
        assertEquals(-1.0, r.match(rec(2, "B", "Oslo", 33, null), pivot, false));
        assertEquals(-1.0, r.match(rec(2, "B", "Bergen", 30, null), pivot, false));
        // A null city makes the expression null, which is no match.
        assertEquals(-1.0, r.match(rec(2, "B", null, 30, null), pivot, false));
    }
}
