package com.garnolor.mdu.spark;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.io.data.grouping.UnionFind;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.environment.IAlgorithmContext;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.ISparkRuntime;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;
import com.garnolor.mdu.IMduKeyRule;
import com.garnolor.mdu.IMduMatchRule;
import com.garnolor.mdu.IMduModel;
import com.garnolor.mdu.IMduPartitionRuntime;
import com.garnolor.mdu.MdUnify;
import com.garnolor.mdu.MduModel;
import com.garnolor.mdu.MduStandaloneBindings;
import com.garnolor.mdu.StandaloneMduPersistence;
import com.garnolor.mdu.proc.E2EMatcher;
import com.garnolor.mdu.proc.IE2EMatcher;
import com.garnolor.mdu.proc.MatchPair;
import com.garnolor.mdu.proc.RecEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Provides the Spark runtime that matches records according to MDU configuration.
 */
public class MdUnifySparkRuntime implements ISparkRuntime {
    /**
     * 16 MiB (16,777,216), passed with the temporary file provider to every UnionFind created
     * here.
     */
    private static final int UFMEMORY = 16 * 1024 * 1024;
    private final IProcessContext pc;
    private final ITemporaryFileProvider tfp;
    private final StandaloneMduPersistence persistence;
    private final long masterIdOffset;
    private final IMduPartitionRuntime[] partitions;
    private final MatchRuleWorker[][][] matchRuleWorkers;
    private final List<String> mrNames = new ArrayList<>();
    private final MduBasicGroupFinalizer finalizer;

    public MdUnifySparkRuntime(MdUnify cfg, IRecordFormat fmt, IAlgorithmContext ac) {
        this.pc = ac.getProcessContext();
        this.tfp = pc.getFileSystem().getTemporaryFileProvider();

        IMduModel model = new MduModel(cfg, fmt, pc);
        MduStandaloneBindings saBinds = cfg.getStandaloneBindings();
        this.persistence = new StandaloneMduPersistence(saBinds, fmt);
        this.masterIdOffset = persistence.getNextGroupId();

        this.partitions = model.getPartitions();
        this.matchRuleWorkers = new MatchRuleWorker[partitions.length][][];
        for (int i = 0; i < partitions.length; i++) {
            IMduKeyRule[] krs = partitions[i].getKeyRules();
            matchRuleWorkers[i] = new MatchRuleWorker[krs.length][];
            for (int j = 0; j < krs.length; j++) {
                IMduMatchRule[] mrs = krs[j].getMatchRules();
                matchRuleWorkers[i][j] = new MatchRuleWorker[mrs.length];
                for (int k = 0; k < mrs.length; k++) {
                    matchRuleWorkers[i][j][k] = new MatchRuleWorker(mrs[k]);
                }
            }
        }
        // Every worker is built above, so mrNames already holds each name a pair's rule index can
        // point to.
        this.finalizer = new MduBasicGroupFinalizer(persistence, mrNames);
    }

    /**
     * Produces a collection of record keys for the given record.
     */
    @Override
    public Collection<RecordKey> getRecordKeys(IRecord rec) {
        // Isolated records get no keys and take no part in matching.
        if(persistence.isIsolated(rec)) {
            return null;
        }
        // Only the first accepting partition yields keys, so a record is matched within one
        // partition only.
        for (int i = 0; i < partitions.length; i++) {
            if (partitions[i].isAcceptable(rec)) {
                Collection<RecordKey> out = new ArrayList<>();
                IMduKeyRule[] keyRules = partitions[i].getKeyRules();
                for(int j = 0; j < keyRules.length; j++) {
                    for(String key : keyRules[j].getRecordKeys(rec)) {
                        // The partition and key-rule indices select the match rule workers in
                        // processGroup.
                        out.add(new RecordKey(i, j, key));
                    }
                }
                return out;
            }
        }
        // Also null when no partition accepts the record.
        return null;
    }

    @Override
    public Iterator<IPair<Long, MatchPair>> processGroups(
            Iterator<IPair<RecordKey, Iterable<IndexedRecord>>> groups) throws Exception {
        // One union-find spans all groups of this call, so records linked through different record
        // keys end up in one component.
        UnionFind uf = new UnionFind(UFMEMORY, tfp);
        try {
            Collection<MatchPair> pairs = new ArrayList<>();
            while(groups.hasNext()) {
                IPair<RecordKey, Iterable<IndexedRecord>> pair = groups.next();
                processGroup(pair._1(), pair._2(), pairs, uf);
            }
            // Roots are looked up only after every group has been unioned, because a later group
            // can still merge two components; all pairs of one connected component then share the
            // same key.
            Collection<IPair<Long, MatchPair>> out = new ArrayList<>(pairs.size());
            for(MatchPair mp : pairs) {
                out.add(new Pair<Long, MatchPair>(uf.find(mp.source), mp));
            }
            return out.iterator();
        } finally {
            uf.close();
        }
    }

    public Iterator<IPair<Long, MatchPair>> processGroup(
            RecordKey rk, Iterable<IndexedRecord> recs) throws Exception {
        // This variant keeps its own union-find, so components reach only as far as this single
        // group.
        UnionFind uf = new UnionFind(UFMEMORY, tfp);
        try {
            Collection<MatchPair> pairs = new ArrayList<>();
            processGroup(rk, recs, pairs, uf);
            Collection<IPair<Long, MatchPair>> out = new ArrayList<>(pairs.size());
            for(MatchPair mp : pairs) {
                out.add(new Pair<Long, MatchPair>(uf.find(mp.source), mp));
            }
            return out.iterator();
        } finally {
            uf.close();
        }
    }

    /**
     * Processes the given group of records and performs all the match steps.
     * @param rk record key
     * @param recs collection of records with this key
     * @param pairs match results
     * @param uf union-find for results.
     * @throws Exception on error
     */
    private void processGroup(RecordKey rk, Iterable<IndexedRecord> recs, Collection<MatchPair> pairs,
            UnionFind uf) throws Exception {
        MatchRuleWorker[] mrws = matchRuleWorkers[rk.partition][rk.keyRule];
        // Fresh lists per call keep records of different record keys from being matched against
        // each other.
        MatchRuleData[] mrds = new MatchRuleData[mrws.length];
        for(int i = 0; i < mrds.length; i++) {
            mrds[i] = new MatchRuleData(mrws[i]);
        }
        for(IndexedRecord ir : recs) {
            RecEntry re = createRecEntry(ir);
            for(MatchRuleData mrd : mrds) {
                mrd.add(re);
            }
        }
        // Matching starts only after every record has been sorted into each rule's lists.
        for(MatchRuleData mrd : mrds) {
            mrd.match(pairs, uf);
        }
    }

    /**
     * Unite groups and prepare re-mapping of group IDs.
     * @param groups collection of group IDs that shall be united
     * @return iterator over list of group ID mappings (old ID -> new ID)
     */
    @Override
    public Iterator<IPair<Long, Long>> unionGroups(Iterator<IPair<Long, Collection<Long>>> groups) throws IOException {
        UnionFind uf = new UnionFind(UFMEMORY, tfp);
        Collection<Long> mapped = new HashSet<>();
        // Every ID of an input group is united with the first one; a group with a single ID adds
        // nothing to the result.
        while(groups.hasNext()) {
            IPair<Long, Collection<Long>> group = groups.next();
            Long first = null;
            boolean more = false;
            for(Long gid : group._2()) {
                if(first == null) {
                    first = gid;
                } else {
                    uf.union(first, gid);
                    more = true;
                    mapped.add(gid);
                }
            }
            if(more) {
                mapped.add(first);
            }
        }
        Collection<IPair<Long, Long>> out = new ArrayList<>(mapped.size());
        // Only IDs whose root differs are emitted. Example: groups {1,2} and {2,3} link 1, 2 and
        // 3, and the two that are not the root map to it; an ID shared by several groups is
        // reported once.
        for(Long gid : mapped) {
            long gidl = gid;
            long map = uf.find(gidl);
            if(map != gidl) {
                out.add(new Pair<Long, Long>(gid, map));
            }
        }
        uf.close();
        return out.iterator();
    }

    /**
     * Prepare a finalized partition of records to be stored to the output.
     * Assign new group IDs, and refresh standalone-persistence match data in user fields.
     * @param irecs record entries
     * @param ipairs match pairs
     * @return true group of records to be stored
     */
    @Override
    public IPair<Long, Collection<SparkRecord>> finalizeGroup(Iterable<IndexedRecord> irecs, Iterable<MatchPair> ipairs) {
        Collection<RecEntry> recs = new ArrayList<>();
        Collection<MatchPair> pairs = new ArrayList<>();
        irecs.forEach(ir -> recs.add(createRecEntry(ir)));
        ipairs.forEach(mp -> pairs.add(mp));
        // -1 when the group holds no assignment pair.
        Long groupId = finalizer.processGroup(recs, pairs);
        Collection<SparkRecord> out = new ArrayList<>(recs.size());
        // irecs is iterated a second time, so it must allow repeated iteration; the returned
        // records are the same objects handed to the finalizer.
        irecs.forEach(ir -> out.add(ir.rec));
        return new Pair<Long,Collection<SparkRecord>>(groupId, out);
    }

    @Override
    public void setGroupId(Collection<SparkRecord> recs, long sequence) {
        // Example: with a next group ID of 1000 read at construction, sequence 5 gives group ID
        // 1005.
        long groupId = sequence + masterIdOffset;
        for(SparkRecord rec : recs) {
            persistence.setGroupId(rec, groupId);
        }
    }

    /**
     * Create record entry from indexed record data.
     * @param irec indexed record
     * @return record entry
     */
    private RecEntry createRecEntry(IndexedRecord irec) {
        IRecord rec = irec.rec;
        long pid = persistence.getId(rec);
        long gid = persistence.getGroupId(rec);
        // A record with a group ID of zero or below, or one marked for rematch, is put on the list
        // that gets matched; the rest serve only as match targets.
        return new RecEntry(irec.idx, pid, gid, rec, gid <= 0 || persistence.isRematch(rec));
    }

    /**
     * Processed data for one MDU match rule.
     */
    protected static class MatchRuleData {
        protected final List<RecEntry> recs2match = new ArrayList<>(100);
        protected final List<RecEntry> recs4match = new ArrayList<>(100);
        protected final MatchRuleWorker worker;

        public  MatchRuleData(MatchRuleWorker worker) {
            this.worker = worker;
        }

        protected void add(RecEntry re) {
            worker.add(re, recs2match, recs4match);
        }

        protected void match(Collection<MatchPair> pairs, UnionFind uf) throws Exception {
            worker.match(pairs, uf, recs2match, recs4match);
            // Cleared after matching, so the lists never carry records over into another match.
            recs2match.clear();
            recs4match.clear();
        }
    }

    /**
     * Provides processing for one MDU match rule.
     */
    protected class MatchRuleWorker {
        private final IMduMatchRule rule;
        private final int mrni;

        public MatchRuleWorker(IMduMatchRule rule) {
            this.rule = rule;
            // The index is read before the name is appended, so it is this rule's position in
            // mrNames and becomes the rule index of every pair the worker produces.
            this.mrni = MdUnifySparkRuntime.this.mrNames.size();
            MdUnifySparkRuntime.this.mrNames.add(rule.getName());
        }

        /**
         * Add a record into record lists for this match rule.
         * @param re record entry
         * @param recs2match list to contain the record if it shall be matched against master dataset
         * @param recs4match list for records that are matched against others only
         */
        public void add(RecEntry re, List<RecEntry> recs2match, List<RecEntry> recs4match) {
            // Records the rule does not apply to are left out of both lists.
            if(rule.isApplicable(re.rec)) {
                if(re.rematch) {
                    recs2match.add(re);
                } else {
                    recs4match.add(re);
                }
            }
        }

        /**
         * Process the accumulated data for match rule.
         * Match the records in the two lists, and store results to the pair storage.
         * @param pairs match pair result storage
         * @param uf partial results for group membership
         * @param recs2match list of records not in master set
         * @param recs4match list of records that are matched against others only.
         * @throws Exception on error
         */
        public void match(Collection<MatchPair> pairs, UnionFind uf,
                List<RecEntry> recs2match, List<RecEntry> recs4match) throws Exception {
            // With nothing to rematch no pairs are produced, even if other records apply to this
            // rule.
            if(!recs2match.isEmpty()) {
                IE2EMatcher.IMatchClient eval = new IE2EMatcher.IMatchClient() {
                    @Override
                    public double evaluate(IRecord source, IRecord target) {
                        return rule.match(source, target, false);
                    }

                    @Override
                    public void addMatch(RecEntry source, RecEntry target, double quality) throws IOException {
                        // -1 marks a plain match; the finalizer treats any target group ID of zero
                        // or more as an assignment to that group.
                        addPair(source, target, quality, -1L);
                    }

                    @Override
                    public void addAssign(RecEntry source, RecEntry target, double quality) throws IOException {
                        addPair(source, target, quality, target.groupId);
                    }

                    private void addPair(RecEntry source, RecEntry target, double quality, long gid) throws IOException {
                        MatchPair pair = new MatchPair(source.recOrd, target.recOrd, source.recId, target.recId, gid, quality, mrni);
                        pairs.add(pair);
                        // Each pair also unites its two records, so the caller can key the pair by
                        // the root of its component.
                        uf.union(source.recOrd, target.recOrd);
                    }
                };

                IE2EMatcher matcher = new E2EMatcher(eval);
                matcher.process(recs2match, recs4match);
            }
        }
    }

    /**
     * Identifiable record.
     */
    public static class IndexedRecord {
        public final Long idx;
        public final SparkRecord rec;
        public IndexedRecord(Long idx, SparkRecord rec) {
            this.idx = idx;
            this.rec = rec;
        }

        @Override
        public String toString() {
            return idx + ":" + rec;
        }
    }

    /**
     * Key identifying a group of records to be processed in the last phase
     * of matching data in one partition.
     */
    public static class RecordKey implements Comparable<RecordKey> {
        public final int partition;
        public final int keyRule;
        public final String key;

        public RecordKey(int partition, int keyRule, String key) {
            this.partition = partition;
            this.keyRule = keyRule;
            this.key = key;
        }

        @Override
        public int compareTo(RecordKey o) {
            // Orders by partition, then key rule, then key. The subtraction cannot overflow
            // because both are array indices and never negative; key must not be null here or in
            // hashCode and equals.
            int c = partition - o.partition;
            if(c == 0) {
                c = keyRule - o.keyRule;
            }
            if(c == 0) {
                c = key.compareTo(o.key);
            }
            return c;
        }

        @Override
        public int hashCode() {
            return partition * 31 + keyRule * 17 + key.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof RecordKey) {
                RecordKey rk = (RecordKey)obj;
                return partition == rk.partition && keyRule == rk.keyRule && key.equals(rk.key);
            }
            return false;
        }

        @Override
        public String toString() {
            return partition + ":" + keyRule + ":" + key;
        }
    }
}
