package com.garnolor.mdu.spark;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.mdu.StandaloneMduPersistence;
import com.garnolor.mdu.proc.MatchPair;
import com.garnolor.mdu.proc.RecEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assign a unique group ID to all records in the group, and update user's
 * group and record IDs based on the best matching pair of records.
 */
public class MduBasicGroupFinalizer {
    private final StandaloneMduPersistence persistence;
    private final List<String> mrNames;

    public MduBasicGroupFinalizer(StandaloneMduPersistence persistence, List<String> mrNames) {
        this.persistence = persistence;
        this.mrNames = mrNames;
    }

    /**
     * Finalize a group of records.
     * @param recs collection of records to finalize
     * @param pairs collection of match pairs, containing record ID and group ID of involved records
     * @return group ID, or -1L if the records shall not form a group
     */
    public long processGroup(Collection<RecEntry> recs, Collection<MatchPair> pairs) {
        Map<Long, MatchPairRef> pairMap = new HashMap<>();
        MatchPair bestAssign = null;
        for(MatchPair pair : pairs) {
            // The assignment pair that sorts lowest under compareTo decides the single group ID
            // for the whole group.
            if(pair.targetGid >= 0 && (bestAssign == null || bestAssign.compareTo(pair) > 0)) {
                bestAssign = pair;
            }
        }
        // -1 when no pair assigns to an existing group.
        long bestAssignGid = bestAssign == null ? -1L : bestAssign.targetGid;

        for(MatchPair pair : pairs) {
            long gid = pair.targetGid;
            // Assignments to any other group are dropped, and an assignment counts only for its
            // source record.
            if(gid >= 0) {
                if(gid == bestAssignGid) {
                    putBestPair(pairMap, pair.source, pair, true);
                }
            } else {
                // A plain match counts for both of its records.
                putBestPair(pairMap, pair.source, pair, false);
                putBestPair(pairMap, pair.target, pair, false);
            }
        }
        for(RecEntry re : recs) {
            MatchPairRef ref = pairMap.get(re.recOrd);
            IRecord rec = re.rec;
            // Records with no collected pair are left unchanged; the others get bestAssignGid,
            // which is -1 when only plain matches exist.
            if(ref != null) {
                MatchPair mp = ref.matchPair;
                // The counterpart ID is taken from whichever end of the pair this record is not.
                persistence.setMatchInfo(rec, mp.quality,
                        re.recOrd == mp.source ? mp.targetId : mp.sourceId,
                        mrNames.get(mp.ruleIdx));
                persistence.setGroupId(rec, bestAssignGid);
            }
        }
        return bestAssignGid;
    }

    /**
     * Put record to best-pair collection according to current knowledge.
     * @param pairMap best-pair collector
     * @param key record ID to collect best pair for
     * @param pair new candidate for record
     * @param isAssign true if the pair is record-group assignment pair, false if match or assignment-assignment pair
     * (in which case the two records are not assigned to the same group yet)
     */
    private static void putBestPair(Map<Long, MatchPairRef> pairMap, Long key, MatchPair pair, boolean isAssign) {
        // For assignments an equal quality replaces the stored pair, so the later one wins; other
        // pairs replace it only when strictly lower under compareTo.
        MatchPairRef ref = pairMap.get(key);
        if(ref == null) {
            pairMap.put(key, new MatchPairRef(pair));
        } else if(isAssign ? pair.compareQuality(ref.matchPair) <= 0 : pair.compareTo(ref.matchPair) < 0) {
            ref.matchPair = pair;
        }
    }

    /**
     * Reference to a selected record pair.
     */
    private static class MatchPairRef {
        protected MatchPair matchPair;
        protected MatchPairRef(MatchPair matchPair) {
            this.matchPair = matchPair;
        }
    }
}
