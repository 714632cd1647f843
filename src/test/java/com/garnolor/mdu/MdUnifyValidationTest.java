/*
 * Validates MdUnify configurations with StepRunner.validate over MduKit's format and compares the
 * whole message list, in order. Each message gives the severity, a message key, the bracketed
 * arguments or null, and the configuration path. The tests start from a valid step(), break parts
 * of it and check the resulting errors. They also cover a warning for proposal rules without a
 * proposals endpoint, and the names offered by the function list provider.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.runner.StepRunner;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static com.garnolor.mdu.MduKit.*;
import static org.junit.jupiter.api.Assertions.*;

class MdUnifyValidationTest {
    /**
     * Path prefix of the first test of the first matching rule in the first key rule.
     */
    private static final String TEST = "/partitions/0/rules/0/matchingRules/0/tests/0/";

    private static List<String> validate(MdUnify s, String... outs) {
        return new StepRunner(new Properties()).validate(s, FMT, outs);
    }

    @Test
    void unknownFunctionAndNegativeLimitAreErrors() {
        MdUnify s = step();
        MduMatchTest t = s.getPartitions()[0].getRules()[0].getMatchingRules()[0].getTests()[0];
        // The unchanged step gives no messages, so every later message comes from the edits.
        assertEquals(List.of(), validate(s, "out"));
        t.setFunction("noSuch");
        t.setLimit(-1.0);
        // The limit error comes before the function error although the function is set first, so
        // message order follows the validator and not the order of the edits.
        assertEquals(List.of("ERROR mdu.limitInvalid null " + TEST + "limit",
                "ERROR mdu.invalidTestFunction [noSuch] " + TEST + "function"), validate(s, "out"));
    }

    @Test
    void hostChecksRequiredPropertiesAndExpressions() {
        MdUnify s = step();
        MduKeyRule key = s.getPartitions()[0].getRules()[0];
        MduMatchRule r = key.getMatchingRules()[0];
        r.setExpression(ex("pivot.name = candidate.nmae"));
        s.getPartitions()[0].setWhen(ex("year + 1"));
        r.getTests()[0].setColumn(null);
        key.setKeys(new ExpressionWrapper[]{ex("ctiy")});
        // year + 1 is INTEGER where a partition condition must be BOOLEAN, and a test column that
        // is set to null is reported as required.
        assertEquals(List.of("ERROR validator.invalid_expression [unknown name ctiy] /partitions/0/rules/0/keys/0",
                "ERROR validator.invalid_expression [unknown name candidate.nmae] /partitions/0/rules/0/matchingRules/0/expression",
                "ERROR validator.element_required [column] " + TEST + "column",
                "ERROR validator.invalid_expression_type [INTEGER, [BOOLEAN]] /partitions/0/when"), validate(s, "out"));
        // With no partitions, only the required error remains.
        s.setPartitions(null);
        assertEquals(List.of("ERROR validator.element_required [partitions] /partitions"), validate(s, "out"));
    }

    @Test
    void proposalRulesWarnWithoutAConnectedProposalsEndpoint() {
        MdUnify s = step(rule("similar", test("name", "jaroWinkler", 0.2)));
        assertEquals(List.of("WARNING mdu.unusedProposals null /partitions/0/rules/0/proposalRules"), validate(s, "out"));
        // Connecting "proposals" removes the warning.
        assertEquals(List.of(), validate(s, "out", "proposals"));
    }

    @Test
    void listProviderListsStandardAndCustomFunctions() {
        MatchFunction mine = new MatchFunction();
        mine.setName("mine");
        MatchFunction eq = new MatchFunction();
        eq.setName("EQUALITY");
        MdUnify s = step();
        // EQUALITY differs from the standard equality only by case, so the list shows it once, in
        // the standard spelling, and adds only mine after the five standard names.
        s.setMatchFunctions(new MatchFunction[]{mine, eq});
        MatchFunctionProvider.ListProvider lp = new MatchFunctionProvider.ListProvider();
        assertEquals(List.of("equality", "editDistance", "levenshtein", "hamming", "jaroWinkler", "mine"),
                List.copyOf(lp.getValues("function", s, TEST + "function")));
        // Without a step the provider offers nothing.
        assertTrue(lp.getValues("function", null, null).isEmpty());
    }
}
