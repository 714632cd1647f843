/*
 * Checks the three orderings of MatchPair: the natural compareTo, COMP_GLOB and compareQuality.
 * assertSortsBack reverses a list given in ascending order and sorts it again, so each expected
 * list shows the intended ascending order.
 */
package com.garnolor.mdu.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class MatchPairTest {

    private static MatchPair mp(long sourceId, long targetId, long targetGid, double quality, int rule, boolean eq) {
        // source and target are fixed at 0, so only the fields under test differ.
        return new MatchPair(0, 0, sourceId, targetId, targetGid, quality, rule, eq);
    }

    private static void assertSortsBack(List<MatchPair> expected, java.util.Comparator<MatchPair> comp) {
        List<MatchPair> list = new ArrayList<>(expected);
        Collections.reverse(list);
        // List.sort(null) falls back to the natural ordering, compareTo.
        list.sort(comp);
        assertEquals(expected, list);
    }

    @Test
    void compareToOrdersByQualityThenRuleThenEqualGidsThenSourceId() {
        // Pairs sort by quality first (0.1 before 0.2), then by rule 1 before 2. Next a pair with
        // equal gids comes before one without, and last source id 9 comes before 10.
        assertSortsBack(List.of(mp(9, 0, 0, 0.1, 5, false), mp(9, 0, 0, 0.2, 1, false), mp(9, 0, 0, 0.2, 2, true),
            mp(9, 0, 0, 0.2, 2, false), mp(10, 0, 0, 0.2, 2, false)), null);
    }

    @Test
    void compGlobPutsPositiveTargetGroupsFirstThenQualityRuleAndTargetId() {
        // The pair with target gid 1 comes first despite its quality of 0.9. The rest sort by
        // quality, then rule, then target id, and gids 0 and -1 are treated alike.
        assertSortsBack(List.of(mp(0, 9, 1, 0.9, 9, false), mp(0, 9, 0, 0.1, 2, false), mp(0, 9, -1, 0.2, 0, false),
            mp(0, 9, 0, 0.2, 1, false), mp(0, 10, 0, 0.2, 1, false)), MatchPair.COMP_GLOB);
    }

    @Test
    void compareQualityLooksAtQualityThenRuleOnly() {
        MatchPair a = mp(1, 2, 3, 0.5, 2, true);
        // Higher quality compares greater. At equal quality the higher rule index compares
        // greater, so rule 2 sorts above rule 1 and below rule 3.
        assertEquals(1, a.compareQuality(mp(0, 0, 0, 0.4, 7, false)));
        assertEquals(-1, a.compareQuality(mp(0, 0, 0, 0.6, 0, false)));
        assertEquals(-1, Integer.signum(a.compareQuality(mp(0, 0, 0, 0.5, 3, false))));
        assertEquals(1, Integer.signum(a.compareQuality(mp(0, 0, 0, 0.5, 1, false))));
        // Ids, gids and the equal-gids flag are ignored, so equal quality and rule give 0.
        assertEquals(0, a.compareQuality(mp(8, 8, 8, 0.5, 2, false)));
    }
}
