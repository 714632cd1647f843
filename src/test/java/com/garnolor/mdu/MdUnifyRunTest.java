/*
 * Runs MdUnify end to end over small record lists built with MduKit helpers. It checks master ids,
 * the match columns written on matched records and the proposal rows. Cases include fresh and kept
 * master ids, the rematch and isolate flags, the keeper selection rule, constraint rules, and one
 * large key group that must group like several small ones. Results go through byId and groups, so
 * the assertions rest on ids and grouping and not on output order.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.tasks.common.components.OrderBy;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static com.garnolor.mdu.MduKit.*;
import static org.junit.jupiter.api.Assertions.*;

class MdUnifyRunTest {

    @Test
    void matchingRecordsShareANewMasterIdAndAKeylessRecordGetsItsOwn() throws Exception {
        // Records 1 and 2 differ only slightly in name, record 3 is another person, and record 4
        // has no city.
        Map<Long, IRecord> out = byId(run(step(), List.of(rec(1, "John Smith", "Boston", 1980),
                rec(2, "Jon Smith", "Boston", 1980), rec(3, "Mary Jones", "Boston", 1975),
                rec(4, "Anna Lee", null, 1985)), "out").get("out"));
        // The record without a city is numbered 100 before the two key groups get 101 and 102.
        assertEquals(100L, num(out.get(4L), MASTER));
        assertEquals(num(out.get(1L), MASTER), num(out.get(2L), MASTER));
        assertEquals(Set.of(101L, 102L), Set.of(num(out.get(1L), MASTER), num(out.get(3L), MASTER)));
        assertEquals("same", out.get(2L).internalGet(RULE));
        assertEquals(0.5, ((BigDecimal) out.get(2L).internalGet(Q)).doubleValue());
        // Each matched record names the other as related, while record 3, with no match, has
        // neither a rule name nor a related id.
        assertEquals(1L, num(out.get(2L), REL));
        assertEquals(2L, num(out.get(1L), REL));
        assertNull(out.get(3L).internalGet(RULE));
        assertNull(out.get(3L).internalGet(REL));
    }

    /**
     * Three records under one key, where Mary and Marie are close in name and Peter is far from
     * both.
     */
    private static List<IRecord> marys() {
        return List.of(rec(1, "Mary Jones", "Boston", 1975), rec(2, "Marie Jones", "Boston", 1975),
                rec(3, "Peter Brown", "Boston", 1990));
    }

    @Test
    void proposalRuleGivesProposalRowsAndKeepsGroupsApart() throws Exception {
        MdUnify s = step(rule("similar", test("name", "jaroWinkler", 0.2)));
        Map<String, List<IRecord>> res = run(s, marys(), "out", "proposals");
        Map<Long, IRecord> out = byId(res.get("out"));
        // step() alone does not merge Mary and Marie, so the proposal rule adds rows without
        // joining groups.
        assertEquals(3, groups(out.values()).size());
        List<IRecord> props = res.get("proposals");
        assertEquals(2, props.size());
        IRecord p = props.stream().filter(r -> num(r, 1) == 1L).findFirst().orElseThrow();
        // Columns 0 to 4 hold the key rule name, the record, the related record and both master
        // ids.
        assertEquals(List.of("k", 1L, 2L, num(out.get(1L), MASTER), num(out.get(2L), MASTER)),
                List.of(p.internalGet(0), num(p, 1), num(p, 2), num(p, 3), num(p, 4)));
        // Columns 6 to 8 hold the rule name, the proposal-rule flag and the constraint-issue flag.
        assertEquals(List.of("similar", true, false), List.of(p.internalGet(6), p.internalGet(7), p.internalGet(8)));

        // Without a proposals endpoint the result has no proposals entry, and the groups are
        // unchanged.
        res = run(s, marys(), "out");
        assertNull(res.get("proposals"));
        assertEquals(3, groups(res.get("out")).size());
    }

    @Test
    void keptRecordKeepsItsIdAndANewMatchingRecordJoinsIt() throws Exception {
        // The kept id must hold both with default properties and with
        // matching.showConnectedRelation set.
        keptRecordKeepsItsIdAndANewMatchingRecordJoinsIt(new Properties());
        Properties props = new Properties();
        props.setProperty("matching.showConnectedRelation", "true");
        keptRecordKeepsItsIdAndANewMatchingRecordJoinsIt(props);
    }

    private static void keptRecordKeepsItsIdAndANewMatchingRecordJoinsIt(Properties props) throws Exception {
        // Record 1 enters with master id 7 and record 2 with none.
        Map<Long, IRecord> out = byId(run(props, step(), List.of(set(rec(1, "John Smith", "Boston", 1980), MASTER, 7L),
                rec(2, "Jon Smith", "Boston", 1980)), "out").get("out"));
        assertEquals(7L, num(out.get(1L), MASTER));
        assertEquals(7L, num(out.get(2L), MASTER));
        assertEquals("same", out.get(2L).internalGet(RULE));
        assertEquals(1L, num(out.get(2L), REL));
        // Only the record that joins gets a rule name; the kept record does not.
        assertNull(out.get(1L).internalGet(RULE));
    }

    @Test
    void rematchFlagMatchesARecordAgainAndIsolateFlagKeepsItAlone() throws Exception {
        // With the rematch flag, record 1 gives up its old id 7 and joins record 2's group 8.
        IRecord r1 = set(set(rec(1, "John Smith", "Boston", 1980), MASTER, 7L), REMATCH, true);
        Map<Long, IRecord> out = byId(run(step(), List.of(r1, set(rec(2, "Jon Smith", "Boston", 1980), MASTER, 8L)),
                "out").get("out"));
        assertEquals(8L, num(out.get(1L), MASTER));

        // With the isolate flag, record 1 stays alone even though its name matches record 2.
        r1 = set(rec(1, "John Smith", "Boston", 1980), ISOLATE, true);
        out = byId(run(step(), List.of(r1, rec(2, "Jon Smith", "Boston", 1980)), "out").get("out"));
        assertEquals(Set.of(Set.of(1L), Set.of(2L)), groups(out.values()));
        assertNull(out.get(1L).internalGet(RULE));
    }

    @Test
    void keeperSelectionRuleDecidesWhichOldIdAnOrphanGroupKeeps() throws Exception {
        MdUnify s = step();
        // By default the group keeps 7, record 1's old id. Ordering by id descending makes record
        // 2 the keeper, so the group keeps 8.
        assertEquals(Set.of(7L), masters(s));
        OrderBy ob = new OrderBy();
        ob.setExpression(ex("id"));
        ob.setDescending(true);
        s.setKeeperSelectionRule(new OrderBy[]{ob});
        assertEquals(Set.of(8L), masters(s));
    }

    private static Set<Long> masters(MdUnify s) throws Exception {
        // Both records carry an old id and the rematch flag, so the merged group must pick one of
        // 7 and 8.
        List<IRecord> out = run(s, List.of(set(set(rec(1, "John Smith", "Boston", 1980), MASTER, 7L), REMATCH, true),
                set(set(rec(2, "Jon Smith", "Boston", 1980), MASTER, 8L), REMATCH, true)), "out").get("out");
        return Set.copyOf(List.of(num(out.get(0), MASTER), num(out.get(1), MASTER)));
    }

    @Test
    void differentConstraintValuesKeepMatchingRecordsApartWithAProposal() throws Exception {
        MdUnify s = step();
        MduConstraintRule cr = new MduConstraintRule();
        cr.setName("grp");
        cr.setValue(ex("grp"));
        s.getPartitions()[0].setConstraintRules(new MduConstraintRule[]{cr});
        // Records 1 and 3 share the value A and match; record 2 matches both but carries B, so it
        // stays in a group of its own.
        Map<String, List<IRecord>> res = run(s, List.of(set(rec(1, "John Smith", "Boston", 1980), GRP, "A"),
                set(rec(2, "Jon Smith", "Boston", 1980), GRP, "B"), set(rec(3, "John Smith", "Boston", 1980), GRP, "A")),
                "out", "proposals");
        assertEquals(Set.of(Set.of(1L, 3L), Set.of(2L)), groups(res.get("out")));
        IRecord p = res.get("proposals").stream().filter(r -> num(r, 1) == 1L).findFirst().orElseThrow();
        // The row for record 1 names record 2 and is flagged as a constraint issue, not as coming
        // from a proposal rule.
        assertEquals(List.of(2L, false, true), List.of(num(p, 2), p.internalGet(7), p.internalGet(8)));
        // 1-3 and 2-4 form two groups, 3-4 then joins them, and 2 alone matches the kept record 5.
        assertEquals(Set.of(Set.of(1L, 2L, 3L, 4L, 5L)), groups(run(s, List.of(rec(1, "Jon", "Boston", 1980),
                rec(2, "Johnsy", "Boston", 1980), rec(3, "John", "Boston", 1980), rec(4, "Johns", "Boston", 1980),
                set(rec(5, "Johnsyy", "Boston", 1980), MASTER, 7L)), "out").get("out")));
    }

    /** Four name clusters of 30 records each, in one key group or, for plain matching, one key group per cluster. */
    private static List<IRecord> clusters(boolean oneKey) {
        String[][] names = {{"Smith", "Smyth"}, {"Jones", "Jonas"}, {"Brown", "Browne"}, {"Weber", "Webber"}};
        List<IRecord> out = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            // i % 4 picks the cluster and i / 4 % 2 alternates its spellings, so records 1, 5 and
            // 9 are Smith, Smyth and Smith. The city is X for all records or C0 to C3 by cluster.
            out.add(rec(i + 1, names[i % 4][i / 4 % 2], oneKey ? "X" : "C" + i % 4, 1980));
        }
        return out;
    }

    @Test
    void largeKeyGroupGivesTheGroupsOfPlainMatching() throws Exception {
        // With one city per cluster, plain matching gives four groups of 30.
        Set<Set<Long>> plain = groups(run(step(), clusters(false), "out").get("out"));
        assertEquals(4, plain.size());
        assertTrue(plain.stream().allMatch(g -> g.size() == 30));
        // A single shared key must give the same four groups, with and without
        // matching.showConnectedRelation.
        assertEquals(plain, groups(run(step(), clusters(true), "out").get("out")));
        Properties props = new Properties();
        props.setProperty("matching.showConnectedRelation", "true");
        assertEquals(plain, groups(run(props, step(), clusters(true), "out").get("out")));
    }
}
