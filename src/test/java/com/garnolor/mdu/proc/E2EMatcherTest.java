/*
 * Feeds 100 records with equal names to E2EMatcher and checks that every unordered pair is
 * reported exactly once, which is 100 × 99 / 2 = 4950 pairs.
 */
package com.garnolor.mdu.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class E2EMatcherTest {

    @Test
    void cachedMatchingOfEqualRecordsReportsEachPairOnce() throws Exception {
        StandardRecordFormat fmt = new StandardRecordFormat();
        fmt.addColumn(new ColumnInfo(DataTypeEnum.STRING, "name", AccessMode.RW));
        fmt.lock();
        List<RecEntry> recs = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Record order and id are both i, the group is 0 and the rematch flag is set,
            // following the RecEntry field order used in SerializersTest.
            recs.add(new RecEntry(i, i, 0, new ArrayRecord(fmt, new Object[]{"a"}), true));
        }
        List<String> pairs = new ArrayList<>();
        new E2EMatcher(new IE2EMatcher.IMatchClient() {
            public double evaluate(IRecord a, IRecord b) {
                // Returns 1 for equal names and -1 otherwise; here every name is "a", so every
                // pair matches.
                return a.internalGet(0).equals(b.internalGet(0)) ? 1 : -1;
            }

            public void addMatch(RecEntry a, RecEntry b, double q) {
                // Each pair is written low-high, so a report of a-b and a later b-a would collide
                // in the set below.
                pairs.add(Math.min(a.recOrd, b.recOrd) + "-" + Math.max(a.recOrd, b.recOrd));
            }

            public void addAssign(RecEntry a, RecEntry b, double q) {
            }
        }).process(recs, List.of());
        // The set size and the list size are both 4950, so no pair was reported twice.
        assertEquals(4950, new HashSet<>(pairs).size());
        assertEquals(4950, pairs.size());
    }
}
