package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.io.data.grouping.KeyJoiner;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.mdu.MduUnionFind;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * See {@link IEdgeConnector}. Updates union find with edges, stores rematch records and edges (match pairs) in order given.<br>
 * <br> 
 * When finalizing, group records by component. Process every group individually:
 * <ul>
 * <li>Set group id is determined by the best assign pair (with some targetGid).</li>
 * <li>Records in group will get (probably) multiple matches. The best one is kept for every record.</li>
 * </ul>
 *
 */
class MduBasicConnector implements IEdgeConnector {
    private static final Comparator<Long> LC = ComparableComparator.INSTANCE;
    
    /** Matchpair comparator, possible nulls */
    private static final Comparator<MatchPair> MPCOMP = new Comparator<MatchPair>() {
        @Override
        public int compare(MatchPair o1, MatchPair o2) {
            if (o1 == null) return o2 == null ? 0 : 1;
            if (o2 == null) return -1;
            return o1.compareTo(o2);
        }
    };
    
    
    
    // --- attributes ---
    /** How to serialize {@link #rematchRecords} */
    private final ISerializer<RecEntry> reSer;
    /** Settings */
    private final IPerformanceSettings ps;
    /** Temporary file provider */
    private final ITemporaryFileProvider tfp;
    /** Final merging union find */
    private final MduUnionFind unionFind;
    /** All records to rematch */
    private final IObjectStore<RecEntry> rematchRecords;
    /** All matpairs */
    private final IObjectStore<MatchPair> matchPairs;
    /** Use the connected relation (original) group processing instead of the simple one? */
    private final boolean useConnRel;
    
    
    
    // --- init ---
    
    /**
     * Init solver
     * @param reSer how to serialize records to rematch
     * @param ps performance settings
     * @param tfp temporary file provider 
     */
    public MduBasicConnector(ISerializer<RecEntry> reSer, IPerformanceSettings ps, ITemporaryFileProvider tfp) throws NoSuchAlgorithmException {
        this.reSer = reSer; this.ps = ps; this.tfp = tfp;
        // 1 << 24 is 16,777,216.
        this.unionFind = new MduUnionFind(1 << 24, tfp);
        this.rematchRecords = new ObjectStore<RecEntry>(10000, true, reSer, tfp);
        this.matchPairs = new ObjectStore<>(100000, true, MatchPair.SERIALIZER, tfp);
        // Defaults to false, which selects processGroupSimple.
        this.useConnRel = ps.getRuntimeProperties().getBooleanProperty("matching.showConnectedRelation", false);
    }
    
    
    
    // --- API ---
    
    @Override
    public void addRematchRecord(RecEntry re) throws IOException {
        rematchRecords.write(re);
    }

    @Override
    public void addGroupRecord(RecEntry re) throws IOException {
        // group records are not stored
    }

    @Override
    public synchronized void addMatchPair(MatchPair pair) throws IOException {
        // Only match pairs connect components. Assign pairs are grouped by their source's root
        // alone. Union and write happen under the same lock, so concurrent callers cannot
        // interleave them.
        unionFind.union(pair.source, pair.target);
        this.matchPairs.write(pair);
    }

    @Override
    public synchronized void addAssignPair(MatchPair pair) throws IOException {
        this.matchPairs.write(pair);
    }

    
    @Override
    public void process(IConnectorOutput output) throws Exception {
        // joiner groups by component id
        KeyJoiner<Long, Object> finalJoiner = new KeyJoiner<Long, Object>(LC, Serialize.LONG, new ISerializer[] { reSer, MatchPair.SERIALIZER, MatchPair.SERIALIZER }, ps, tfp);
        
        // 1. read all rematch records, group them by root component id
        rematchRecords.rewind();
        RecEntry re; 
        while ((re = rematchRecords.read()) != null) {
            // Roots are read only after all pairs were added. A union performed later could change
            // a record's root and split its group.
            Long group = unionFind.getRoot(re.recOrd);
            finalJoiner.write(0, group, re);
        }
        // The store is reset once its content is held by the joiner.
        rematchRecords.reset();
        
        // 2. read all match pairs, group them by root component id
        matchPairs.rewind();
        MatchPair mp;
        while ((mp = matchPairs.read()) != null) {
            Long group = unionFind.getRoot(mp.source);
            // index 1 / 2 is decision if its match pair (no target gid specified) or assign pair
            finalJoiner.write(mp.targetGid > 0 ? 2 : 1, group, mp);
        }
        matchPairs.reset();
        
        // 3. for every group (ordered by component ids)...process it and output all records
        finalJoiner.rewind();
        final Long[] groupKeyA = new Long[1];
        KeyJoiner.Group<Object>[] jg;
        // Groups come in ascending component id order (LC). The key written to groupKeyA is not
        // used.
        try {
            while ((jg = finalJoiner.nextGroup(groupKeyA)) != null) {
                processGroup(output, jg[0], jg[1], jg[2]);
            }
        } finally {
            finalJoiner.close();
        }
    }
    
    
    /**
     * Process one component.
     * 
     * @param output where to output decisions
     * @param group group records
     * @param mpairs {@link MatchPair}s
     * @param apairs assign pairs
     * @throws Exception on error
     */
    private void processGroup(IConnectorOutput output, KeyJoiner.Group<Object> group, KeyJoiner.Group<Object> mpairs, KeyJoiner.Group<Object> apairs) throws Exception {
        if (useConnRel) 
            processGroupOrig(output, group, mpairs, apairs);
        else
            processGroupSimple(output, group, mpairs, apairs);
    }
    
    
    /**
     * Process one component. Simple algorithm that only stores the best pair for every record.
     * 
     * @param output where to output decisions
     * @param group group records
     * @param mpairs {@link MatchPair}s
     * @param apairs assign pairs
     * @throws Exception on error
     */
    private void processGroupSimple(IConnectorOutput output, KeyJoiner.Group<Object> group, KeyJoiner.Group<Object> mpairs, KeyJoiner.Group<Object> apairs) throws Exception {
        Map<Long, RecAndPair> recMap = new HashMap<Long, RecAndPair>(1000);
        
        // 1. add all records to map, includes null pairs
        while (group.hasNext()) {
            // Records are keyed by recOrd, so a duplicate ordinal keeps only the last record read.
            RecEntry re = (RecEntry) group.next();
            recMap.put(re.recOrd, new RecAndPair(re));
        }
        
        // 2. find the best matching pair among assign pairs
        MatchPair bestAssign = null;
        long groupId = 0;
        while (apairs.hasNext()) {
            MatchPair mp = (MatchPair) apairs.next();
            // Strictly lower pairs replace the current best, so on ties the first assign pair read
            // wins. The winner's targetGid becomes the group id, which stays 0 when the component
            // has no assign pairs.
            if (bestAssign != null && bestAssign.compareTo(mp) <= 0)     // lowest accepted
                continue;
            bestAssign = mp;
            groupId = mp.targetGid;
        }
        // The assign stream has been consumed by the search above and must be rewound for the
        // second pass.
        apairs.rewind();

        // 3. assign pairs to the chosen group are kept, the others are output as unmatched
        while (apairs.hasNext()) {
            MatchPair mp = (MatchPair) apairs.next();
            // Every assign pair's source is expected to be among the group records, because
            // recMap.get is dereferenced without a check.
            if (mp.targetGid == groupId) 
                recMap.get(mp.source).updateBest(mp);
            else
                output.outputUnmatched(mp.sourceId, mp.targetId, mp.targetGid, mp.quality, mp.ruleIdx, false);
        }
        
        // 4. process all matches, update currently best matching pair for every record
        while (mpairs.hasNext()) {
            MatchPair mp = (MatchPair) mpairs.next();
            // Both ends of a match pair compete for it, so one pair can be the best for two
            // records.
            recMap.get(mp.source).updateBest(mp);
            recMap.get(mp.target).updateBest(mp);
        }
        
        // 5. convert map to array, update matched records (that have best match), output at the end
        RecEntry[] recs = new RecEntry[recMap.size()]; int p = 0;
        for (RecAndPair rp : recMap.values()) {
            RecEntry re = rp.re;
            MatchPair best = rp.best;
            if (best != null)
                assignMatch(re, best);
            recs[p++] = re;
        }
        // The group id is 0 when no assign pair was found.
        output.outputGroup(groupId, recs); 
    }
    
    /** Record and pair for processing and updating to the best pair */
    private static class RecAndPair {
        /** Record */
        protected final RecEntry re;
        /** Current best pair */
        protected MatchPair best = null;
        
        protected RecAndPair(RecEntry re) {
            this.re = re;
        }
        
        protected void updateBest(MatchPair mp) {
            // Only a strictly better pair replaces the current one, so among equal pairs the
            // earliest one read is kept. This uses COMP_GLOB, not compareTo as in the assign
            // search.
            if (best == null || MatchPair.COMP_GLOB.compare(best, mp) > 0)
                best = mp; // first (lowest) best match counts
        }
    }
    
    
    
    /**
     * Process one component. Stores all match and assign pairs of the component and processes them together.
     * 
     * @param output where to output decisions
     * @param group group records
     * @param mpairs {@link MatchPair}s
     * @param apairs assign pairs
     * @throws Exception on error
     */
    private void processGroupOrig(IConnectorOutput output, KeyJoiner.Group<Object> group, KeyJoiner.Group<Object> mpairs, KeyJoiner.Group<Object> apairs) throws Exception {
        Collection<MatchPair> pairs = new ArrayList<MatchPair>(100000);
        // Group sizes are assumed to fit an int and a single array.
        RecEntry[] recs = new RecEntry[(int)group.size()]; int i = 0;
        while (group.hasNext())
            recs[i++] = (RecEntry) group.next();
        while (apairs.hasNext())
            pairs.add((MatchPair) apairs.next());
        while (mpairs.hasNext()) 
            pairs.add((MatchPair) mpairs.next());
        
        processGroup(output, recs, pairs);
    }
    
    
    /**
     * Process one group (component)
     * @param output where to write output
     * @param groupArr group records
     * @param pairs pairs in group
     * @throws Exception on error during output
     */
    private void processGroup(IConnectorOutput output, RecEntry[] groupArr, Collection<MatchPair> pairs) throws Exception {
        // 1. find assigned gid - that is the lowest markpair with someone assigned. Put others to unmatched
        MatchPair[] pairArr = pairs.toArray(new MatchPair[pairs.size()]);
        // Pairs are sorted best first, so the first assign pair met fixes assignGid. Assign pairs
        // to any other gid are then output as unmatched.
        Arrays.sort(pairArr,  MatchPair.COMP_GLOB);
        long assignGid = 0;
        int pc = 0;
        for (int i = 0; i < pairArr.length; i++) {
            MatchPair mp = pairArr[i];
            if (mp.targetGid > 0) {
                if (assignGid == 0)
                    assignGid = mp.targetGid;
                if (mp.targetGid != assignGid) {
                    output.outputUnmatched(mp.sourceId, mp.targetId, mp.targetGid, mp.quality, mp.ruleIdx, false);
                    continue;
                }
            }
            // Kept pairs are compacted to the front, and pc counts them. Entries at pc and beyond
            // are stale and must not be read.
            pairArr[pc++] = mp;
        }
        
        // 2. main algorithm, assign matches to records
        if (useConnRel) {
            processGroup2(groupArr, pairArr, pc);
        } else {
            processGroup1(groupArr, pairArr, pc);
        }
        
        // 3. assign final GID and output
        output.outputGroup(assignGid, groupArr);
    }   
    
    
    /**
     * Process a group. Mark all matched records properly
     * 
     * @param group group to process
     * @param pairs pairs to process
     * @param pc pair count
     */
    private void processGroup1(RecEntry[] group, MatchPair[] pairs, int pc) throws Exception {
        for (int i = 0; i < group.length; i++) {
            RecEntry re = group[i]; 
            for (int j = 0; j < pc; j++) {
                MatchPair mp = pairs[j];
                if (mp == null) continue; // already used
                if (mp.source == re.recOrd)
                    assignMatch(re, mp);
                pairs[j] = null;
            }
        }
    }
    
    
    /**
     * Process a group. Mark all matched records properly, using a union find over the sorted pairs.
     * 
     * @param group group to process
     * @param pairs pairs to process
     * @param pc pair count
     */
    private void processGroup2(RecEntry[] group, MatchPair[] pairs, int pc) throws Exception {
        // pairs with index in record array
        final int[] srcIdx = new int[pc];
        final int[] tgtIdx = new int[pc];
        for (int i = 0; i < pc; i++) {
            MatchPair mp = pairs[i];
            // getIdx returns group.length when the ordinal is negative or not in the group.
            srcIdx[i] = getIdx(group, mp.source);
            tgtIdx[i] = getIdx(group, mp.target);
        }
        
        // get clusters up so one edge per record
        SimpleUnionFind uf = new SimpleUnionFind();
        for (int i = 0; i < pc; i++) {
            int six = srcIdx[i];
            int tix = tgtIdx[i];
            // When union returns false the pair is nulled and ignored from here on. When it
            // returns true, an unmatched source takes the pair and keeps it for the second pass;
            // otherwise the target takes it and the pair is consumed.
            if (uf.union(six, tix)) {
                RecEntry sre = group[six];
                MatchPair mp = pairs[i];
                if (sre.ruleIdx < 0)    // source not matched yet
                    assignMatch(sre, mp);
                else {
                    if (tix < group.length)     // an assign pair's target is not in the group
                        assignMatch(group[tix], mp);
                    pairs[i] = null;
                }
            } else {
                pairs[i] = null;
            }
        }
            
        // remaining pairs assign targets that are not matched yet
        for (int i = 0; i < pc; i++) {
            MatchPair mp = pairs[i];
            if (mp == null || tgtIdx[i] == group.length) continue; 
            RecEntry re = group[tgtIdx[i]];
            if (re.ruleIdx < 0)
                assignMatch(re, mp);
        }
    }
    
    
    /** Mark match in a record, given match pair */
    private static void assignMatch(RecEntry re, MatchPair mp) {
        re.ruleIdx = mp.ruleIdx;
        re.quality = mp.quality;                
        // relatedId always points to the other side of the pair. A record that is the pair's
        // target gets sourceId.
        re.relatedId = re.recOrd == mp.source ? mp.targetId : mp.sourceId;
    }
    
    /** Find index of a record with given ordinal in group */
    private static int getIdx(RecEntry[] group, long ord) {
        if (ord >= 0)
            for (int i = 0; i < group.length; i++)
                if (group[i].recOrd == ord)
                    return i;
        return group.length;
    }
    
    
    @Override
    public boolean isCompatible(IRecord rec1, IRecord rec2) {
        // Every pair of records is accepted as compatible.
        return true;
    }


    @Override
    public void reset() throws IOException {
        // All three stores are reset so the connector can be filled again.
        unionFind.reset();
        rematchRecords.reset();
        matchPairs.reset();
    }


    @Override
    public void close() throws IOException {
        unionFind.close();
        rematchRecords.close();
        matchPairs.close();
    }
}
