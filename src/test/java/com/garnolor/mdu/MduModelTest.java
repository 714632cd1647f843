/*
 * Checks what MduModel derives from a configured step. The first test lists the columns, with
 * their runtime types, that the partition condition, the match parts and the whole step read. The
 * second shows that a when expression of false removes a partition or a match rule, while the
 * parts that remain keep their place.
 */
package com.garnolor.mdu;

import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.FLOAT;
import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.INTEGER;
import static com.garnolor.dqc.commons.type.runtime.RuntimeDataType.STRING;
import static com.garnolor.mdu.MduFixture.ew;
import static com.garnolor.mdu.MduFixture.keyRule;
import static com.garnolor.mdu.MduFixture.measure;
import static com.garnolor.mdu.MduFixture.model;
import static com.garnolor.mdu.MduFixture.partition;
import static com.garnolor.mdu.MduFixture.rec;
import static com.garnolor.mdu.MduFixture.rule;
import static com.garnolor.mdu.MduFixture.test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.tasks.common.components.OrderBy;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasure;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MduModelTest {

    @Test
    void columnMapsListWhatEachPartReads() {
        MduPartition p = partition("city <> 'X'", keyRule("upper(name)",
                rule(null, "pivot.age = candidate.age and gap < 5", test("name", "levenshtein", 2.0, false, false))));
        OrderBy keeper = new OrderBy();
        keeper.setExpression(ew("score"));
        p.setKeeperSelectionRule(new OrderBy[]{keeper});
        MdUnify step = new MdUnify();
        step.setPartitions(new MduPartition[]{p});
        // The measure reads id on both pivot and candidate, so id appears only among the required
        // columns.
        step.setMatchingMeasures(new MatchingMeasure[]{measure("gap", "abs(pivot.id - candidate.id)")});
        MduModel model = model(step);

        // Only the partition condition reads city.
        assertEquals(Map.of("city", STRING), model.getPartitionColumns());
        // Row 0 columns of keys and rules; candidate.age is row 1 and the measure row 2.
        assertEquals(Map.of("name", STRING, "age", INTEGER), model.getMatchColumns());
        // Required adds the keeper order and the measures' pivot columns, not the partition condition.
        assertEquals(Map.of("name", STRING, "age", INTEGER, "score", FLOAT, "id", INTEGER), model.getRequiredColumns());
    }

    @Test
    void falseWhenDropsPartitionOrRule() {
        MdUnify step = new MdUnify();
        // Partition 0 has the condition false. In partition 1 the first rule's expression is false
        // and the second's is 1 = 1.
        step.setPartitions(new MduPartition[]{partition("false", keyRule("name")),
                partition(null, keyRule("name", rule("false", null), rule("1 = 1", null)))});
        MduModel model = model(step);

        // Partition 0 is removed entirely, leaving one partition.
        assertEquals(1, model.getPartitions().length);
        // The key rule uses name as its key, so the record Ann yields a key ending in Ann.
        IMduKeyRule kr = model.getPartitions()[0].getKeyRules()[0];
        // The rule with expression false is dropped and the 1 = 1 rule remains.
        assertEquals(1, kr.getMatchRules().length);
        // The kept partition keeps its original index in the key prefix.
        assertArrayEquals(new String[]{"1:0:0:Ann"}, kr.getRecordKeys(rec(1, "Ann", null, null, null)));
    }
}
