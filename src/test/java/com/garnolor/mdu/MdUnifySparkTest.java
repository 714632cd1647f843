/*
 * Checks that a Spark run through StepRunner.runSpark gives the same groups and the same master
 * ids, 100 to 102, as a local run of the same records. It also checks that an existing master id
 * is kept on Spark and taken by a new record that matches it.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.runner.StepRunner;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import static com.garnolor.mdu.MduKit.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MdUnifySparkTest {

    /**
     * Uses a new runner with default properties on each call; the Spark path returns only the
     * output records.
     */
    private static List<IRecord> spark(MdUnify s, List<IRecord> recs) throws Exception {
        return new StepRunner(new Properties()).runSpark(s, FMT, recs);
    }

    @Test
    void sparkRunGivesTheGroupsOfTheLocalRunAndKeepsAKeptId() throws Exception {
        List<IRecord> recs = List.of(rec(1, "John Smith", "Boston", 1980), rec(2, "Jon Smith", "Boston", 1980),
                rec(3, "Mary Jones", "Boston", 1975), rec(4, "Anna Lee", null, 1985));
        List<IRecord> out = spark(step(), recs);
        assertEquals(groups(run(step(), recs, "out").get("out")), groups(out));
        assertEquals(Set.of(100L, 101L, 102L), out.stream().map(r -> num(r, MASTER)).collect(Collectors.toSet()));

        // Record 1 enters with master id 7, and record 2 must join it under that id.
        Map<Long, IRecord> kept = byId(spark(step(), List.of(set(rec(1, "John Smith", "Boston", 1980), MASTER, 7L),
                rec(2, "Jon Smith", "Boston", 1980))));
        assertEquals(7L, num(kept.get(1L), MASTER));
        assertEquals(7L, num(kept.get(2L), MASTER));
    }
}
