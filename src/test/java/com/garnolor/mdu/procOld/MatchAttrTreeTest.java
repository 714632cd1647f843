/*
 * Checks that MatchAttrTree caches a result keyed only on the record positions read through a
 * MatRecord. A later record with equal values at those positions is expected to get the stored
 * result, a record that differs there gets null, and reset drops what was cached.
 */
package com.garnolor.mdu.procOld;

import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.IRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MatchAttrTreeTest {

    private static IRecord rec(Object... values) {
        return new ArrayRecord(null, values);
    }

    @Test
    void cachedResultAnswersARecordAgreeingOnThePositionsRead() {
        MatchAttrTree tree = new MatchAttrTree();
        MatchAttrTree.MatRecord m = tree.getRecord(rec(1, "John", "Boston", 1980));
        // Only positions 1 and 2 ("John", "Boston") are read, so only they should key the result
        // set below.
        m.internalGet(1);
        m.internalGet(2);
        tree.setResult(m, 1, 7, 0.25);

        // This record differs at positions 0 and 3, which were never read, so it should still get
        // id 1, gid 7 and mq 0.25.
        MatchAttrTree.MatResult r = tree.findResult(rec(2, "John", "Boston", 1999));
        assertEquals(1, r.id);
        assertEquals(7, r.gid);
        assertEquals(0.25, r.mq);
        // Position 2 differs here ("Denver" against "Boston"), so no result is expected.
        assertNull(tree.findResult(rec(3, "John", "Denver", 1980)));
        tree.reset();
        assertNull(tree.findResult(rec(2, "John", "Boston", 1999)));
    }
}
