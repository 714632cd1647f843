/*
 * Wraps a recording IEdgeConnector in MduDedupConnector. Pairs reach the recorder only when
 * process is called, each distinct pair at most once, matches before assigns, ordered by ids and
 * rule. A second process call forwards nothing new but still reaches the wrapped connector.
 */
package com.garnolor.mdu.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.model.elements.data.IRecord;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MduDedupConnectorTest {

    /** Records what reaches it as "m" or "a" + sourceId/targetId/ruleIdx@quality. */
    private static class Recorder implements IEdgeConnector {
        /**
         * Descriptions of the pairs forwarded so far, in arrival order.
         */
        final List<String> seen = new ArrayList<>();
        int processed;

        private void add(String kind, MatchPair p) {
            seen.add(kind + p.sourceId + "/" + p.targetId + "/" + p.ruleIdx + "@" + p.quality);
        }

        public void addRematchRecord(RecEntry rec) {}

        public void addGroupRecord(RecEntry rec) {}

        public void addMatchPair(MatchPair pair) {
            add("m", pair);
        }

        public void addAssignPair(MatchPair pair) {
            add("a", pair);
        }

        public void process(IConnectorOutput output) {
            processed++;
        }

        public void reset() {}

        public void close() {}

        public boolean isCompatible(IRecord orec, IRecord trec) {
            return true;
        }
    }

    private static MatchPair mp(long sourceId, long targetId, int rule, double quality) {
        // Every pair has source 1, target 2 and target gid 7, so only ids, rule and quality vary.
        return new MatchPair(1, 2, sourceId, targetId, 7, quality, rule);
    }

    @Test
    void passesEachDistinctPairOnceInIdentityOrderBeforeProcessing() throws Exception {
        Recorder rec = new Recorder();
        MduDedupConnector dedup = new MduDedupConnector(rec, null);
        dedup.addMatchPair(mp(2, 1, 0, 0.5));
        dedup.addMatchPair(mp(1, 3, 1, 0.25));
        // The repeat of 2/1/0 at 0.75 is not forwarded; only the 0.5 pair reaches the recorder.
        dedup.addMatchPair(mp(2, 1, 0, 0.75));
        // 1/3 with rule 0 is a distinct pair from 1/3 with rule 1, so both are kept.
        dedup.addMatchPair(mp(1, 3, 0, 0.5));
        dedup.addAssignPair(mp(2, 1, 0, 0.125));
        dedup.addAssignPair(mp(2, 1, 0, 0.5));
        dedup.process(null);
        // Nothing is forwarded before process. Then 1/3 comes before 2/1, and rule 0 comes before
        // rule 1 even though it was added later. Of the two assigns only the one at 0.125 arrives.
        assertEquals(List.of("m1/3/0@0.5", "m1/3/1@0.25", "m2/1/0@0.5", "a2/1/0@0.125"), rec.seen);
        // The wrapped connector's process runs once per call on the dedup connector.
        assertEquals(1, rec.processed);
        dedup.process(null);
        assertEquals(4, rec.seen.size(), "forwarded pairs are not sent again");
        dedup.close();
    }
}
