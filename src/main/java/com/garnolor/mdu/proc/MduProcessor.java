/*
 * Assigns group ids to input records by matching them against each other and against persisted
 * records. processRecord sends each record to the first partition that accepts it; records that no
 * partition takes, or that have no keys, go to a separate no-key path. Outside no-match mode,
 * records that keep an existing group are output at once. The rest are output by process(), whose
 * stages run in a fixed order: match, assign, no-key stage 1, group fetch, orphans, no-key stage
 * 2, proposals. The shared protectedGids set collects group ids already kept, so no orphan
 * component or no-key record reuses them. setPersistence must be called before processRecord,
 * process or reset, since all of them use the persistence.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.properties.IRuntimeProperties;
import com.garnolor.dqc.commons.runtime.RuntimeProperties;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.io.data.grouping.IKeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyJoiner;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.io.sorting.Sorter;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.components.OrderByRuntime;
import com.garnolor.mdu.IMduKeyRule;
import com.garnolor.mdu.IMduLogging;
import com.garnolor.mdu.IMduMatchRule;
import com.garnolor.mdu.IMduModel;
import com.garnolor.mdu.IMduPartitionRuntime;
import com.garnolor.mdu.IMduPersistence;
import com.garnolor.mdu.IMduProcessor;
import com.garnolor.mdu.IMduProcessorOutput;
import com.garnolor.mdu.MduConstraintRuleRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Imlementation of MDU algorithm. Works as state machine while record is passed to processRecord, when process is
 * called/triggered then execution subflow finds matches, connected components, proposals, etc. and applies results
 * to IMduProcessorOutput
 *
 */
public class MduProcessor implements IMduProcessor {
    /**
     * Runtime property names for the three parallelism levels; a value above zero lets getExecutor
     * run that level on the thread pool.
     */
    private static final String PAR_PARTITIONS = "mduPartitionParallelism";
    private static final String PAR_KEYS = "mduKeyParallelism";
    private static final String PAR_MATCH = "mduMatchParallelism";
    /**
     * Estimated comparison count at or above which a match rule with exact types first splits its
     * bucket by exact values; read from the runtime property, default 10000.
     */
    private static final long MATCH_EXACT_LIMIT = RuntimeProperties.getIntProperty("mdUseExactLimit", 10000);
    /**
     * Nanoseconds per second; the timing logs divide by it with integer division, so they report
     * whole seconds.
     */
    private static final long NANOS = 1000_000_000L;

    private final IMduProcessorOutput output;
    private final IPerformanceSettings ps;
    private final ITemporaryFileProvider tfp;
    private final IMduLogging log;

    /**
     * geSer wraps reSer, and reSer wraps the format's record serializer, so the constructor must
     * build them in that order.
     */
    private final ISerializer<RecEntry> reSer;
    private final ISerializer<GrpEntry> geSer;
    /**
     * Ids seen in this run; a repeated id makes processRecord throw.
     */
    private final IdSet inputIds;
    /**
     * Group ids kept by at least one record in this run. Orphan components and rematch records
     * without keys must not take these. Partition workers share the set, and submitRecord locks it
     * while adding.
     */
    private final IdSet protectedGids;
    /**
     * Rematch records that already have a group id but no keys; stage 1 decides some of them and
     * moves the rest to rematchNoKeys2 for stage 2.
     */
    private final IObjectStore<RecEntry> rematchNoKeys1;
    private final IObjectStore<RecEntry> rematchNoKeys2;

    /**
     * One worker per model partition, in model order; that order decides which partition gets a
     * record.
     */
    private final PartitionWorker[] pws;
    private final ExecutorService executorService;

    /**
     * Parallelism settings read once in the constructor; 0, the default, keeps that level
     * sequential.
     */
    private final int parPartitions;
    private final int parKeyRules;
    private final int parMatchRules;

    /**
     * Stays null until setPersistence; noMatchMode is copied from it there.
     */
    private IMduPersistence persistence = null;
    private boolean noMatchMode;

    /**
     * Counts records given a new single group id in no-match mode; process logs it.
     */
    private final AtomicLong cNoMatchNoGid = new AtomicLong();
    /**
     * Records that no partition accepted, and records flagged isolated, counted for the process
     * log.
     */
    private long cInputNoPartition;
    private long cInputIsolated;

    /**
     * create
     *
     * @param model  MDU model
     * @param fmt    input/output format
     * @param output output callback
     * @param ps     performance settings
     * @param pc     process context
     * @param logger logger
     * @throws Exception
     */
    public MduProcessor(IMduModel model, IRecordFormat fmt, IMduProcessorOutput output, IPerformanceSettings ps, IProcessContext pc, ILogger logger) throws Exception {
        this.output = output;
        this.ps = ps;
        this.tfp = pc.getFileSystem().getTemporaryFileProvider();
        log = new MduLogging(logger);

        // The serializers are built before the partition workers, because the inner worker classes
        // read reSer, geSer, ps and tfp from this object when they are constructed.
        ISerializer<IRecord> rSer = fmt.serializer();
        reSer = new RecEntry.Serializer(rSer);
        geSer = new GrpEntry.Serializer(reSer);
        inputIds = new IdSet(tfp);
        protectedGids = new IdSet(tfp);
        rematchNoKeys1 = new ObjectStore<RecEntry>(10000, reSer, tfp);
        rematchNoKeys2 = new ObjectStore<RecEntry>(10000, reSer, tfp);

        // Each worker gets its own sub-logger named by its partition index; the workers' fetchers
        // are created later, in setPersistence.
        IMduPartitionRuntime[] prs = model.getPartitions();
        pws = new PartitionWorker[prs.length];
        for (int i = 0; i < prs.length; i++) {
            pws[i] = new PartitionWorker(prs[i], logger.createSubLogger("Part" + i));
        }
        // A single cached pool backs every ParallelExecutor at all three levels; dispose shuts it
        // down.
        executorService = Executors.newCachedThreadPool();

        IRuntimeProperties rp = ps.getRuntimeProperties();
        parPartitions = getParProperty(rp, PAR_PARTITIONS, "partitions");
        parKeyRules = getParProperty(rp, PAR_KEYS, "key rules");
        parMatchRules = getParProperty(rp, PAR_MATCH, "matching rules");
    }

    /**
     * Reads an int property, defaulting to 0, and logs whether it enables parallel work.
     * getExecutor only checks whether the value is above zero.
     */
    private int getParProperty(IRuntimeProperties rp, final String key, final String msg) {
        int out = rp.getIntProperty(key, 0);
        log.log("parallel processing of " + msg + (out > 0 ? ": true" : ": false"));
        return out;
    }

    @Override
    public void setPersistence(IMduPersistence persistence) {
        this.persistence = persistence;
        noMatchMode = persistence.isNoMatchMode();
        for (PartitionWorker pw : pws) {
            pw.init();
        }
    }

    @Override
    public boolean isPersistenceSet() {
        return persistence != null;
    }

    @Override
    public void processRecord(IRecord rec) throws Exception {
        long id = persistence.getId(rec);
        if (id != IMduPersistence.NOID && !inputIds.set(id)) {
            throw new IllegalStateException("duplicate input id " + id);
        }
        if (!persistence.isIsolated(rec)) {
            for (PartitionWorker pw : pws) {
                if (pw.processRecord(id, rec)) {
                    return;
                }
            }
            cInputNoPartition++;
        } else {
            cInputIsolated++;
        }
        processNoKey(rec, id);
    }

    @Override
    public void process() throws Exception {
        if (noMatchMode) {
            log.log("no match mode, no gid", cNoMatchNoGid.get());
            return;
        }
        log.log("no partition", cInputNoPartition);
        log.log("isolated", cInputIsolated);
        // One group fetcher is shared by every partition's orphan output and by no-key stage 1; it
        // is fetched only once, below, after both have added their group ids.
        IMduPersistence.IFetcher<Long> groupFetcher = persistence.createGroupFetcher();
        // The first waitFor makes sure every partition has finished expansion, which adds to
        // protectedGids through submitRecord, before any partition's assign step checks that set
        // for orphans.
        IExecutor ex = getExecutor(pws.length, parPartitions);
        for (PartitionWorker pw : pws) {
            ex.execute(() -> {
                pw.processMatch();
            });
        }
        ex.waitFor();
        for (PartitionWorker pw : pws) {
            ex.execute(() -> {
                pw.processAssign(groupFetcher);
            });
        }
        ex.waitFor();
        log.log("process no keys, stage 1");
        processNoKeys1(groupFetcher);
        // Group ids of all records the fetcher returns for the queued ids become protected, so
        // processOrphans and stage 2 treat those groups as still held.
        groupFetcher.fetchRecords((id, record) -> {
            protectedGids.set(persistence.getGroupId(record));
        });
        // Orphans and proposals run sequentially per partition, because processOrphans reads and
        // writes the shared protectedGids without locking.
        for (PartitionWorker pw : pws) {
            pw.processOrphans();
        }
        log.log("process no keys, stage 2");
        processNoKeys2();
        if (output.useProposals()) {
            for (PartitionWorker pw : pws) {
                pw.processProposals();
            }
        }
    }

    /**
     * Stage 1 for rematch records without keys. If another record already keeps the old group, the
     * record leaves it with a new single group id and cleared match info. Otherwise its group id
     * is queued on the group fetcher and the decision waits for stage 2.
     */
    private void processNoKeys1(IMduPersistence.IFetcher<Long> groupFetcher) throws Exception {
        // Clears any leftover content from stage 2 before this pass refills it; the stage 1 store
        // is rewound for reading and emptied once it has been drained.
        rematchNoKeys2.reset();
        rematchNoKeys1.rewind();
        RecEntry ru;
        while ((ru = rematchNoKeys1.read()) != null) {
            if (protectedGids.contains(ru.groupId)) {
                persistence.setMatchInfo(ru.rec, -1, -1, null);
                persistence.setGroupId(ru.rec, persistence.getNextSingleGroupId());
                output.output(ru.rec);
            } else {
                groupFetcher.addFetchKeys(new Long[]{ru.groupId});
                rematchNoKeys2.write(ru);
            }
        }
        rematchNoKeys1.reset();
    }

    /**
     * Stage 2 runs after the group fetch and the orphan pass have protected more group ids. A
     * record whose old group is now protected gets a new single group id; otherwise it keeps its
     * old id. Match info is cleared either way.
     */
    private void processNoKeys2() throws Exception {
        rematchNoKeys2.rewind();
        RecEntry ru;
        while ((ru = rematchNoKeys2.read()) != null) {
            if (protectedGids.contains(ru.groupId)) {
                persistence.setGroupId(ru.rec, persistence.getNextSingleGroupId());
            }
            persistence.setMatchInfo(ru.rec, -1, -1, null);
            output.output(ru.rec);
        }
        rematchNoKeys2.reset();
    }

    @Override
    public void reset() throws Exception {
        persistence.reset();
        for (PartitionWorker pw : pws) {
            pw.reset();
        }
        rematchNoKeys1.reset();
        rematchNoKeys2.reset();
        protectedGids.reset();
        inputIds.reset();

        cInputIsolated = cInputNoPartition = 0L;
        cNoMatchNoGid.set(0L);
    }

    @Override
    public void dispose() throws IOException {
        executorService.shutdownNow();
        for (PartitionWorker pw : pws) {
            pw.close();
        }
        rematchNoKeys1.close();
        rematchNoKeys2.close();
        protectedGids.close();
        inputIds.close();
    }

    @Override
    public String[] getKeys(IRecord rec) {
        for (PartitionWorker pw : pws) {
            Collection<String> keys = pw.getKeys(rec);
            if (keys != null) {
                return keys.toArray(new String[keys.size()]);
            }
        }
        return null;
    }

    /**
     * Handles records that never reach a partition's connector. In no-match mode, and whenever the
     * record has no group id, it gets a new single id if needed and is output. A rematch record
     * with a group id is held for the no-key stages with recOrd 0. Any other record keeps its
     * group, which becomes protected.
     */
    private void processNoKey(IRecord rec, long id) throws Exception {
        long gid = persistence.getGroupId(rec);
        if (noMatchMode) {
            if (gid <= 0) {
                persistence.setGroupId(rec, persistence.getNextSingleGroupId());
                cNoMatchNoGid.incrementAndGet();
            }
            output.output(rec);
        } else if (gid <= 0) {
            persistence.setGroupId(rec, persistence.getNextSingleGroupId());
            output.output(rec);
        } else if (persistence.isRematch(rec)) {
            rematchNoKeys1.write(new RecEntry(0, id, gid, rec, true));
        } else {
            protectedGids.set(gid);
            output.output(rec);
        }
    }

    /**
     * Parallel execution needs more than one unit of work and a positive setting; a single
     * partition, for example, always runs sequentially.
     */
    private IExecutor getExecutor(int mult, int par) {
        if (mult > 1 && par > 0) {
            return new ParallelExecutor(executorService);
        } else {
            return new SimpleExecutor();
        }
    }

    /**
     * Estimates comparisons as n2 * (n2 + n4): each rematch entry is checked against every rematch
     * and existing entry. Example: 100 rematch and 0 existing entries give 10000, which reaches
     * the default exact limit.
     */
    private static long countMatchCompares(Collection<?> e2m, Collection<?> e4m) {
        long out = e2m.size();
        return out * (out + e4m.size());
    }

    /**
     * Without a keeper selector, entries are ordered by ascending recId. With one, the selector's
     * record order decides and recId breaks ties, so distinct ids never compare equal.
     */
    private static Comparator<RecEntry> createRecEntryComparator(OrderByRuntime obr) {
        if (obr == null) {
            return (o1, o2) -> o1.recId > o2.recId ? 1 : o1.recId < o2.recId ? -1 : 0;
        }
        return new Comparator<RecEntry>() {
            private final Comparator<IRecord> recComp = obr.getRecordComparator();

            @Override
            public int compare(RecEntry o1, RecEntry o2) {
                int c = recComp.compare(o1.rec, o2.rec);
                if (c == 0) {
                    return o1.recId > o2.recId ? 1 : o1.recId < o2.recId ? -1 : 0;
                }
                return c;
            }
        };
    }

    /**
     * Puts the lower recId first, so a pair built in either direction is identical: (7, 3) becomes
     * (3, 7). The final flag is true only when both entries carry the same non-negative group id.
     */
    private static MatchPair createMatchPair(RecEntry re1, RecEntry re2, double quality, int mrni) {
        RecEntry x;
        if (re1.recId > re2.recId) {
            x = re1;
            re1 = re2;
            re2 = x;
        }
        return new MatchPair(re1.recOrd, re2.recOrd, re1.recId, re2.recId, -1L, quality, mrni,
                re1.groupId >= 0 && re1.groupId == re2.groupId);
    }

    /**
     * Runs one partition. It collects the partition's records under each key rule's keys, adds
     * persisted records fetched for those keys, matches within each key bucket, and passes matches
     * to its connector. It then writes assigned groups, resolves orphan components to group ids,
     * and collects and emits proposals. The lifecycle is init, processRecord, processMatch,
     * processAssign, processOrphans, then processProposals.
     */
    private class PartitionWorker extends MduLogging implements IMduPersistence.IFetchClient {
        /**
         * Names of all match and proposal rules of this partition, indexed by each
         * MatchRuleWorker's mrni; match info and proposals look names up here.
         */
        private final List<String> mrNames = new ArrayList<>();
        private final IMduPartitionRuntime partition;
        private final KeyRuleWorker[] kws;
        /**
         * Sorted candidates for reusing an old group id: each record entry is paired with the
         * recOrd of the first entry of its orphan component.
         */
        private final IObjectStore<Tuple<RecEntry, Long>> orphanKeepers;
        private final IObjectStore<RecEntry[]> orphanGroups;
        /**
         * Present only when the output uses proposals. byTarget joins proposals and group
         * assignments by target record id, and bySource joins them by source record id.
         */
        private final KeyJoiner<Long, Object> propoJoinByTarget;
        private final KeyJoiner<Long, Object> propoJoinBySource;
        private final boolean useConstraint;
        private final IEdgeConnector connector;
        /**
         * Scratch array filled by populateKeys with one key array per key rule; callers read it
         * right after populateKeys, before the next call overwrites it.
         */
        private final String[][] keyArr;
        private final boolean useProposals;

        private IMduPersistence.IFetcher<String> fetcher;
        /**
         * Per-partition ordinal used as recOrd, counted over both input records and records
         * fetched during expansion.
         */
        private long recordCount = 0L;

        private long cInput, cInputNoKey, cInputRematch, cInputNoRematch = 0L;
        private long cInputKeys;
        /**
         * Expansion timing: bFetchStart stays true until the first record arrives, and tFetchTime
         * sums the time spent inside the fetcher between submitRecord calls.
         */
        private boolean bFetchStart;
        private long tFetchStart, tFetchTimeP, tFetchTime;
        private long cExpanded;

        /**
         * The key rule workers are created first. Their match rule workers append to mrNames in
         * creation order, which gives each rule a stable index.
         */
        private PartitionWorker(IMduPartitionRuntime partition, ILogger logger) throws Exception {
            super(logger);
            this.partition = partition;
            this.useProposals = output.useProposals();

            IMduKeyRule[] krs = partition.getKeyRules();
            kws = new KeyRuleWorker[krs.length];
            for (int i = 0; i < krs.length; i++) {
                kws[i] = new KeyRuleWorker(krs[i], logger.createSubLogger("KeyRule" + i));
            }
            if (useProposals) {
                propoJoinByTarget = new KeyJoiner<>(ComparableComparator.INSTANCE, Serialize.LONG,
                        new ISerializer<?>[]{PropoPair.SERIALIZER, Serialize.LONG}, ps, tfp);
                propoJoinBySource = new KeyJoiner<>(ComparableComparator.INSTANCE, Serialize.LONG,
                        new ISerializer<?>[]{PropoPair.SERIALIZER, Serialize.LONG}, ps, tfp);
            } else {
                propoJoinByTarget = null;
                propoJoinBySource = null;
            }
            MduConstraintRuleRuntime[] constraints = partition.getConstraints();
            // Without constraints the basic connector is used. Either way it is wrapped in a dedup
            // connector.
            if (constraints == null) {
                useConstraint = false;
                connector = new MduDedupConnector(new MduBasicConnector(reSer, ps, tfp), tfp);
            } else {
                useConstraint = true;
                connector = new MduDedupConnector(new MduConstraintConnector(constraints, reSer, ps, tfp), tfp);
            }
            keyArr = new String[kws.length][];

            orphanKeepers = Sorter.createSorter(
                    new Tuple.TupleComparator<>(createRecEntryComparator(partition.getKeeperSelector()), ComparableComparator.INSTANCE),
                    new Tuple.Serializer<>(reSer, Serialize.LONG), ps, tfp);
            orphanGroups = new ObjectStore<>(100, new ArraySerializer<>(reSer,
                    RecEntry.class), tfp);
        }

        /**
         * Picks a key-group fetcher when constraints apply and a plain key fetcher otherwise;
         * checked exceptions are rethrown unchecked.
         */
        protected void init() {
            try {
                IMduLogging expLog = createSublogging("expander");
                if (useConstraint) {
                    fetcher = persistence.createKeyGroupFetcher(expLog);
                } else {
                    fetcher = persistence.createKeyFetcher(expLog);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns false only when the partition rejects the record, letting the caller try the
         * next partition. A record with no key on any rule takes the outer no-key path but still
         * counts as accepted.
         */
        public boolean processRecord(long id, IRecord rec) throws Exception {
            if (!partition.isAcceptable(rec)) {
                return false;
            }
            cInput++;
            if (!populateKeys(rec)) {
                processNoKey(rec, id);
                cInputNoKey++;
                return true;
            }
            Long idL = id;
            long gid = persistence.getGroupId(rec);
            // In no-match mode the keys are only registered with the persistence, a missing group
            // id is filled with a new single id, and the record is output without matching.
            if (noMatchMode) {
                for (int i = 0; i < kws.length; i++) {
                    String[] rKeys = keyArr[i];
                    if (rKeys.length > 0) {
                        persistence.addUpdateKeys(idL, rKeys);
                    }
                }
                if (gid <= 0L) {
                    persistence.setGroupId(rec, persistence.getNextSingleGroupId());
                    cNoMatchNoGid.incrementAndGet();
                }
                output.output(rec);
            } else {
                RecEntry re;
                // A record with a group id that needs no rematch keeps its group: the id is
                // protected, the record joins the connector as a group member, and it is output
                // now. Rematch records are output later by assign or orphan handling.
                if (gid > 0L && !persistence.isRematch(rec)) {
                    protectedGids.set(gid);
                    re = new RecEntry(recordCount++, id, gid, rec, false);
                    connector.addGroupRecord(re);
                    output.output(rec);
                    cInputNoRematch++;
                } else {
                    re = new RecEntry(recordCount++, id, gid, rec, true);
                    connector.addRematchRecord(re);
                    cInputRematch++;
                }
                // For each key rule that gave keys, the keys are registered for update and queued
                // for expansion, and the entry goes into that rule's buckets.
                for (int i = 0; i < kws.length; i++) {
                    String[] rKeys = keyArr[i];
                    if (rKeys.length > 0) {
                        persistence.addUpdateKeys(idL, rKeys);
                        fetcher.addFetchKeys(rKeys);
                        kws[i].write(rKeys, re);
                        cInputKeys += rKeys.length;
                    }
                }
            }
            return true;
        }

        /**
         * Uses populateKeys, so it overwrites keyArr just as processRecord does.
         */
        protected Collection<String> getKeys(IRecord rec) {
            if (!partition.isAcceptable(rec)) {
                return null;
            }
            if (!populateKeys(rec)) {
                return null;
            }
            Collection<String> out = new ArrayList<>();
            for (String[] ks : keyArr) {
                out.addAll(Arrays.asList(ks));
            }
            return out;
        }

        /**
         * The fetcher first calls submitRecord for each persisted record that shares keys with the
         * input. After that, each key rule groups and matches its buckets, in parallel when
         * allowed.
         */
        protected void processMatch() throws Exception {
            log("match start");
            log("input", cInput);
            log("no key", cInputNoKey);
            log("rematch", cInputRematch);
            log("no rematch", cInputNoRematch);
            log("all keys", cInputKeys);
            log("expanding");
            cExpanded = 0L;
            tFetchTime = 0L;
            bFetchStart = true;
            tFetchStart = nano();

            fetcher.fetchRecords(this);

            if (bFetchStart) {
                log("none expanded");
            } else {
                final long et = nano() - tFetchStart;
                log("total records expanded", cExpanded);
                log("expansion - fetching time[s]", et / NANOS);
                // Fetch share of the expansion time as a percentage with two decimals: 3 s of
                // fetching in 4 s total gives 3e9*10000/4e9 = 7500, then 7500/100 = 75.0.
                log("expansion - fetching time[%]: " + (et <= 0 ? 0F : (tFetchTime * 10_000L / et / 100F)));
            }
            log("matching groups");
            IExecutor ex = getExecutor(kws.length, parKeyRules);
            for (KeyRuleWorker kw : kws) {
                ex.execute(() -> {
                    kw.groupAndMatch();
                });
            }
            ex.waitFor();

            log("key rules matching done");
        }

        /**
         * The connector emits each component once it has been resolved. A positive group id means
         * the component joins that existing group. Otherwise it is an orphan, and its id is
         * decided in processOrphans. Matches the connector leaves unjoined become proposals.
         */
        protected void processAssign(IMduPersistence.IFetcher<Long> groupFetcher) throws Exception {
            log("process match groups");
            IEdgeConnector.IConnectorOutput connOutput = new IEdgeConnector.IConnectorOutput() {
                @Override
                public void outputGroup(long groupId, RecEntry... recEntries) throws Exception {
                    if (groupId > 0L) {
                        outputAssigned(groupId, recEntries);
                    } else {
                        outputOrphan(groupFetcher, recEntries);
                    }
                }

                @Override
                public void outputUnmatched(long sourceId, long targetId, long groupId, double quality, int ruleIdx,
                                            boolean constraint) throws Exception {
                    addProposal(sourceId, targetId, groupId, quality, ruleIdx, false, constraint);
                }
            };
            connector.process(connOutput);
        }

        /**
         * The component is keyed by the recOrd of its first entry. Its entries that carry an
         * unprotected old group id queue that id for fetching and become keeper candidates. The
         * whole component is stored until processOrphans; nothing is output yet.
         */
        protected void outputOrphan(IMduPersistence.IFetcher<Long> groupFetcher, RecEntry[] res) throws Exception {
            Long gri = res[0].recOrd;
            for (RecEntry re : res) {
                // Entries without a matching rule index get cleared match info.
                if (re.ruleIdx >= 0) {
                    persistence.setMatchInfo(re.rec, re.quality, re.relatedId, mrNames.get(re.ruleIdx));
                } else {
                    persistence.setMatchInfo(re.rec, -1.0, -1L, null);
                }
                long gid = re.groupId;
                if (gid > 0L && !protectedGids.contains(gid)) {
                    groupFetcher.addFetchKeys(new Long[]{gid});
                    orphanKeepers.write(new Tuple<>(re, gri));
                }
            }
            orphanGroups.write(res);
        }

        /**
         * Every entry is written to the existing group. The assignment is also recorded for
         * proposal resolution, and the record is output.
         */
        protected void outputAssigned(long groupId, RecEntry[] res) throws Exception {
            for (RecEntry re : res) {
                persistence.setMatchInfo(re.rec, re.quality, re.relatedId, mrNames.get(re.ruleIdx));
                persistence.setGroupId(re.rec, groupId);
                addAssign(re.recId, groupId);
                output.output(re.rec);
            }
        }

        /**
         * Does nothing without proposals. A proposal whose target group is known is keyed by
         * source. Otherwise it is stored twice under byTarget, once from each side, so that each
         * record's final group can be joined to it. Locked because match rule workers may call
         * this concurrently.
         */
        protected void addProposal(long sourceId, long targetId, long groupId, double quality, int ruleIdx, boolean propRule, boolean constraint) throws IOException {
            if (useProposals) {
                if (groupId > 0) {
                    synchronized (propoJoinBySource) {
                        propoJoinBySource.write(0, sourceId, new PropoPair(sourceId, targetId, groupId, quality, ruleIdx, propRule, constraint));
                    }
                } else {
                    synchronized (propoJoinByTarget) {
                        propoJoinByTarget.write(0, targetId, new PropoPair(sourceId, targetId, 0L, quality, ruleIdx, propRule, constraint));
                        propoJoinByTarget.write(0, sourceId, new PropoPair(targetId, sourceId, 0L, quality, ruleIdx, propRule, constraint));
                    }
                }
            }
        }

        /**
         * Stream 1 of byTarget maps a record id to its final group id, for joining in
         * processProposals.
         */
        protected void addAssign(long recId, long groupId) throws IOException {
            if (useProposals) {
                synchronized (propoJoinByTarget) {
                    propoJoinByTarget.write(1, recId, groupId);
                }
            }
        }


        /**
         * Keeper candidates are read in sorter order. The first candidate of a component whose old
         * group id is still free gives that id to the component and protects it, so each old id
         * goes to at most one component. Components left without an id get a new one.
         */
        protected void processOrphans() throws Exception {
            log("orphans start");
            Map<Long, Long> grp2id = new HashMap<>();

            orphanKeepers.rewind();
            Tuple<RecEntry, Long> tup;
            while ((tup = orphanKeepers.read()) != null) {
                long gid = tup.a.groupId;
                if (!protectedGids.contains(gid) && !grp2id.containsKey(tup.b)) {
                    grp2id.put(tup.b, gid);
                    protectedGids.set(gid);
                }
            }
            orphanKeepers.reset();
            orphanGroups.rewind();
            RecEntry[] grp;
            while ((grp = orphanGroups.read()) != null) {
                Long gidL = grp2id.get(grp[0].recOrd);
                // A component of one record gets a single group id, a larger one a regular group
                // id.
                long gid = (gidL == null ? (grp.length == 1 ? persistence.getNextSingleGroupId() : persistence.getNextGroupId()) : gidL);
                for (RecEntry re : grp) {
                    IRecord rec = re.rec;
                    persistence.setGroupId(rec, gid);
                    addAssign(re.recId, gid);
                    output.output(rec);
                }
            }
            orphanGroups.reset();
            log("orphans done");
        }

        /**
         * Pass 1 resolves each target's group. Example: unmatched 5 and 9 are stored as 5→9 under
         * key 9 and 9→5 under key 5. If 9 ends in group 100 and 5 in group 200, 5→9 gets target
         * group 100 and is re-keyed by source 5; key 9 also gets group 100 in stream 1. Pass 2
         * then reads each source's group and emits 5→9 as (200,100) and 9→5 as (100,200).
         */
        protected void processProposals() throws Exception {
            log("proposals start");

            propoJoinByTarget.rewind();
            Long[] keyA = new Long[1];
            Object[][] joined;
            while ((joined = propoJoinByTarget.nextGroupArray(keyA)) != null) {
                // The join for each key is expected to hold an assigned group in stream 1.
                Long assignedGidL = (Long) joined[1][0];
                final long assignedGid = assignedGidL;
                for (Object ppo : joined[0]) {
                    PropoPair pp = (PropoPair) ppo;
                    pp.targetGid = assignedGid;
                    propoJoinBySource.write(0, pp.sourceId, pp);
                }
                propoJoinBySource.write(1, keyA[0], assignedGidL);
            }
            propoJoinByTarget.reset();

            propoJoinBySource.rewind();
            Set<PropoPair> dedupSet = new HashSet<>();
            while ((joined = propoJoinBySource.nextGroupArray(keyA)) != null) {
                final long sourceGid = (Long) joined[1][0];
                for (Object ppo : joined[0]) {
                    PropoPair pp = (PropoPair) ppo;
                    // Pairs whose two records ended in the same group are skipped. Duplicates are
                    // removed per source key by PropoPair equality.
                    if (pp.targetGid != sourceGid && dedupSet.add(pp)) {
                        output.outputProposal(pp.sourceId, pp.targetId, sourceGid, pp.targetGid, pp.quality,
                                mrNames.get(pp.ruleIdx), pp.propRule, pp.constraint);
                    }
                }
                dedupSet.clear();
            }
            propoJoinBySource.reset();

            log("proposals done");
        }

        @Override
        public void submitRecord(long id, IRecord rec) throws Exception {
            long t = nano();
            // The first call only logs the preparation time and restarts the clock; later calls
            // add the time since the previous call returned.
            if (bFetchStart) {
                log("expansion prepared[s]", (t - tFetchStart) / NANOS);
                bFetchStart = false;
                tFetchStart = t;
            } else {
                tFetchTime += (t - tFetchTimeP);
            }

            if (!persistence.isIsolated(rec) && populateKeys(rec)) {
                long gid = persistence.getGroupId(rec);
                synchronized (protectedGids) {
                    protectedGids.set(gid);
                }
                RecEntry re = new RecEntry(recordCount++, id, gid, rec, false);
                connector.addGroupRecord(re);

                for (int i = 0; i < kws.length; i++) {
                    String[] rKeys = keyArr[i];
                    if (rKeys.length > 0) {
                        kws[i].write(rKeys, re);
                    }
                }
                cExpanded++;
            }

            tFetchTimeP = nano();
        }

        /**
         * Fills keyArr for every key rule and reports whether any rule yielded a key; each key
         * rule must return an array, not null.
         */
        private boolean populateKeys(IRecord rec) {
            boolean any = false;
            for (int i = 0; i < kws.length; i++) {
                if ((keyArr[i] = kws[i].getRecordKeys(rec)).length > 0) {
                    any = true;
                }
            }
            return any;
        }

        protected void reset() throws IOException {
            orphanKeepers.reset();
            orphanGroups.reset();
            if (useProposals) {
                propoJoinByTarget.reset();
                propoJoinBySource.reset();
            }
            for (KeyRuleWorker kw : kws) {
                kw.reset();
            }
            connector.reset();
            clearCounters();
        }

        protected void close() throws IOException {
            orphanKeepers.close();
            orphanGroups.close();
            if (useProposals) {
                propoJoinByTarget.close();
                propoJoinBySource.close();
            }
            for (KeyRuleWorker kw : kws) {
                kw.close();
            }
            connector.close();
            clearCounters();
        }

        private void clearCounters() {
            recordCount = 0L;
            cInput = 0L;
            cInputNoKey = 0L;
            cInputRematch = 0L;
            cInputNoRematch = 0L;
            cInputKeys = 0L;
        }

        @Override
        public String toString() {
            return partition.toString();
        }

        /**
         * Buckets the entries of one key rule by key string and, for each bucket, feeds the
         * entries to every match rule worker, then matches them. Each match rule worker owns one
         * bit of a long mask.
         */
        protected class KeyRuleWorker extends MduLogging {
            private final IMduKeyRule rule;
            private final IKeyGrouper<String, Object, GrpEntry> grouper;
            private final MatchRuleWorker[] mrws;

            private long cInput;

            protected KeyRuleWorker(IMduKeyRule rule, ILogger logger) {
                super(logger);
                this.rule = rule;
                grouper = KeyGrouper.createKeyGrouper(ComparableComparator.INSTANCE, null,
                        Serialize.STRING, null, geSer, ps, tfp);

                Collection<MatchRuleWorker> rws = new ArrayList<>();
                // Match rules get the lowest bits, then proposal rules. With two match rules and
                // one proposal rule, the bits are 1, 2 and 4.
                long bit = 1L;
                bit = createRuleWorkers(rws, logger, false, rule.getMatchRules(), bit);
                if (useProposals) {
                    bit = createRuleWorkers(rws, logger, true, rule.getPropoRules(), bit);
                }
                mrws = rws.toArray(new MatchRuleWorker[rws.size()]);
            }

            /**
             * A key rule with no match rules gets a TotalMatchRule named after the key rule, so
             * everything sharing a key matches. Having no proposal rules adds nothing.
             */
            private long createRuleWorkers(Collection<MatchRuleWorker> out, ILogger logger, boolean proposal, IMduMatchRule[] mrs, long bit) {
                final String ln = proposal ? "PropoRule" : "MatchRule";
                if (mrs.length <= 0 && !proposal) {
                    out.add(new MatchRuleWorker(new TotalMatchRule(rule.getName()), bit, proposal, logger.createSubLogger(ln)));
                    bit <<= 1;
                } else {
                    for (int i = 0; i < mrs.length; i++) {
                        out.add(new MatchRuleWorker(mrs[i], bit, proposal, logger.createSubLogger(ln + i)));
                        bit <<= 1;
                    }
                }
                return bit;
            }

            public String[] getRecordKeys(IRecord rec) {
                return rule.getRecordKeys(rec);
            }

            public void reset() throws IOException {
                grouper.reset();
                for (MatchRuleWorker mrw : mrws) {
                    mrw.reset();
                }
                cInput = 0L;
            }

            public void close() throws IOException {
                grouper.close();
                for (MatchRuleWorker mrw : mrws) {
                    mrw.close();
                }
            }

            /**
             * The mask marks the rules applicable to this record. A record that no rule applies to
             * is not written at all; otherwise one entry goes in per key, so a record with two
             * keys lands in two buckets.
             */
            public void write(String[] keys, RecEntry re) throws IOException {
                IRecord rec = re.rec;
                long map = 0L;
                for (MatchRuleWorker mrw : mrws) {
                    map = mrw.setBit(map, rec);
                }
                if (map != 0L) {
                    GrpEntry ge = new GrpEntry(map, re);
                    for (String key : keys) {
                        grouper.write(key, null, ge);
                    }
                }
                cInput++;
            }

            /**
             * Reads entries sorted by key and matches each bucket when the key changes, then once
             * more for the final bucket.
             */
            public void groupAndMatch() throws Exception {
                String[] groupKeyA = new String[1];
                Object[] orderKeyA = new Object[1];
                String lastKey = null;
                long cGroups;

                log("input", cInput);
                log("grouping", grouper.size());

                grouper.rewind();

                log("processing groups");
                IExecutor ex = getExecutor(mrws.length, parMatchRules);
                cGroups = 0L;
                GrpEntry ge;
                while ((ge = grouper.read(groupKeyA, orderKeyA)) != null) {
                    if (lastKey == null || !lastKey.equals(groupKeyA[0])) {
                        if (lastKey != null) {
                            matchByRules(ex);
                            cGroups++;
                        }
                        lastKey = groupKeyA[0];
                    }
                    for (MatchRuleWorker mrw : mrws) {
                        mrw.add(ge);
                    }
                }
                if (lastKey != null) {
                    matchByRules(ex);
                    cGroups++;
                }
                log("groups", cGroups);

                grouper.reset();
            }

            /**
             * waitFor makes every rule finish the current bucket before groupAndMatch adds the
             * next bucket's entries to the same lists.
             */
            private void matchByRules(IExecutor ex) throws Exception {
                for (MatchRuleWorker mrw : mrws) {
                    mrw.matchTask(ex);
                }
                ex.waitFor();
            }

            @Override
            public String toString() {
                return rule.toString();
            }
        }

        /**
         * Collects the entries of one bucket that its rule applies to, split into rematch entries
         * and entries with a fixed group, and matches them directly or after exact-value grouping.
         */
        protected class MatchRuleWorker extends MduLogging {
            private final List<RecEntry> ent2match = new ArrayList<>(1000);
            private final List<RecEntry> ent4match = new ArrayList<>(1000);

            private final IMduMatchRule rule;
            private final long bit;
            private final boolean proposal;
            private final int mrni;
            private final IKeyGrouper<KeyVector, Object, RecEntry> grouper;

            protected MatchRuleWorker(IMduMatchRule rule, long bit, boolean proposal, ILogger logger) {
                super(logger);
                this.rule = rule;
                this.bit = bit;
                this.proposal = proposal;

                // Takes the index before adding the name, so mrni equals this rule's position in
                // mrNames.
                mrni = mrNames.size();
                grouper = createGrouper(rule);

                mrNames.add(rule.getName());
            }

            /**
             * Exact-value grouping exists only when the rule declares exact types; otherwise match
             * always compares the whole bucket.
             */
            private IKeyGrouper<KeyVector, Object, RecEntry> createGrouper(IMduMatchRule rule) {
                RuntimeDataType[] cts = rule.getExactTypes();
                if (cts.length == 0) {
                    return null;
                }
                return KeyGrouper.createKeyGrouper(ComparableComparator.INSTANCE, null,
                        new KeyVector.Serializer(cts), null, reSer, ps, tfp);
            }

            public long setBit(long map, IRecord rec) {
                if (rule.isApplicable(rec)) {
                    return map | bit;
                }
                return map;
            }

            public void reset() throws IOException {
                if (grouper != null) {
                    grouper.reset();
                }
                ent2match.clear();
                ent4match.clear();
            }

            public void close() throws IOException {
                if (grouper != null) {
                    grouper.close();
                }
            }

            /**
             * Entries are kept only when this rule's bit is set in the mask.
             */
            public void add(GrpEntry ge) {
                if ((bit & ge.bits) != 0) {
                    RecEntry re = ge.re;
                    if (re.rematch) {
                        ent2match.add(re);
                    } else {
                        ent4match.add(re);
                    }
                }
            }

            /**
             * A bucket without rematch entries has nothing to match, so the fixed-group entries
             * are dropped.
             */
            public void matchTask(IExecutor ex) throws Exception {
                if (ent2match.isEmpty()) {
                    ent4match.clear();
                } else {
                    ex.execute(() -> {
                        match();
                    });
                }
            }

            /**
             * For large buckets, sub-grouping by exact values limits comparisons to entries with
             * equal exact values.
             */
            public void match() throws Exception {
                if (grouper != null && countMatchCompares(ent2match, ent4match) >= MATCH_EXACT_LIMIT) {
                    groupAndMatchExact();
                } else {
                    matchEntries(false);
                }
            }

            /**
             * Rebuckets the current entries by their exact-value vector and matches each
             * sub-bucket with omitExact true, since equality is already known. Entries whose exact
             * values are null are dropped.
             */
            private void groupAndMatchExact() throws Exception {
                grouper.reset();
                for (RecEntry re : ent2match) {
                    Object[] values = rule.getExactValues(re.rec);
                    if (values != null) {
                        grouper.write(new KeyVector(values), null, re);
                    }
                }
                ent2match.clear();
                for (RecEntry re : ent4match) {
                    Object[] values = rule.getExactValues(re.rec);
                    if (values != null) {
                        grouper.write(new KeyVector(values), null, re);
                    }
                }
                ent4match.clear();
                RecEntry re;
                grouper.rewind();
                KeyVector[] groupKeyA = new KeyVector[1];
                Object[] orderKeyA = new Object[1];
                KeyVector lastKey = null;
                while ((re = grouper.read(groupKeyA, orderKeyA)) != null) {
                    if (lastKey == null || !lastKey.equals(groupKeyA[0])) {
                        if (lastKey != null) {
                            matchEntries(true);
                        }
                        lastKey = groupKeyA[0];
                    }
                    if (re.rematch) {
                        ent2match.add(re);
                    } else {
                        ent4match.add(re);
                    }
                }
                if (lastKey != null) {
                    matchEntries(true);
                }
                grouper.reset();
            }

            /**
             * Clears both lists after each bucket; fixed-group entries alone are never matched.
             */
            private void matchEntries(boolean omitExact) throws Exception {
                if (!ent2match.isEmpty()) {
                    if (rule.isTotalMatch(omitExact)) {
                        matchTotal(omitExact);
                    } else {
                        matchEach2Each(omitExact);
                    }
                    ent2match.clear();
                }
                ent4match.clear();
            }

            /**
             * Every rematch entry matches every other. Proposals and constraints take all pairs.
             * Otherwise only a star to the smallest recId is added: ids 4, 2 and 7 give (2,4) and
             * (2,7), the same component with n-1 pairs.
             */
            private void matchTotal(boolean omitExact) throws Exception {
                if (ent2match.size() > 1) {
                    RecEntry[] res = ent2match.toArray(new RecEntry[ent2match.size()]);
                    if (proposal) {
                        for (int i = 0; i < res.length; i++) {
                            RecEntry first = res[i];
                            for (int j = i + 1; j < res.length; j++) {
                                RecEntry re = res[j];
                                addProposal(re.recId, first.recId, 0L, 0, mrni, true, false);
                            }
                        }
                    } else if (useConstraint) {
                        for (int i = 0; i < res.length; i++) {
                            RecEntry first = res[i];
                            for (int j = i + 1; j < res.length; j++) {
                                RecEntry re = res[j];
                                connector.addMatchPair(createMatchPair(re, first, 0.0, mrni));
                            }
                        }
                    } else {
                        RecEntry first = null;
                        for (RecEntry re : res) {
                            if (first == null || first.recId > re.recId) {
                                first = re;
                            }
                        }
                        for (RecEntry re : res) {
                            if (re != first) {
                                connector.addMatchPair(createMatchPair(re, first, 0.0, mrni));
                            }
                        }
                    }
                }
                // Per existing group, the entry with the smallest recId represents it, and each
                // rematch entry gets an assign pair to that group. Example: groups 10 with ids 3
                // and 8, and 20 with id 5, use 3 and 5.
                if (!ent4match.isEmpty()) {
                    Map<Long, RecEntry[]> groupMap = new HashMap<>();
                    for (RecEntry re : ent4match) {
                        Long key = re.groupId;
                        RecEntry[] me = groupMap.get(key);
                        if (me == null) {
                            groupMap.put(key, new RecEntry[]{re});
                        } else {
                            if (me[0].recId > re.recId) {
                                me[0] = re;
                            }
                        }
                    }
                    for (RecEntry[] me : groupMap.values()) {
                        RecEntry assign = me[0];
                        for (RecEntry re : ent2match) {
                            if (proposal) {
                                addProposal(re.recId, assign.recId, assign.groupId, 0, mrni, true, false);
                            } else {
                                connector.addAssignPair(new MatchPair(re.recOrd, assign.recOrd, re.recId, assign.recId,
                                        assign.groupId, 0, mrni));
                            }
                        }
                    }
                }
            }

            /**
             * The rule scores pairs, and a score of -1 skips a pair the connector finds
             * incompatible. The connector is not consulted when proposals are used.
             */
            private void matchEach2Each(boolean omitExact) throws Exception {
                IE2EMatcher.IMatchClient eval = new IE2EMatcher.IMatchClient() {
                    @Override
                    public double evaluate(IRecord a, IRecord b) {
                        if (useProposals || connector.isCompatible(a, b)) {
                            return rule.match(a, b, omitExact);
                        }
                        return -1;
                    }

                    @Override
                    public void addMatch(RecEntry source, RecEntry target, double quality) throws IOException {
                        if (proposal) {
                            addProposal(source.recId, target.recId, 0L, quality, mrni, true, false);
                        } else {
                            connector.addMatchPair(createMatchPair(source, target, quality, mrni));
                        }
                    }

                    @Override
                    public void addAssign(RecEntry source, RecEntry target, double quality) throws IOException {
                        if (proposal) {
                            addProposal(source.recId, target.recId, target.groupId, quality, mrni, true, false);
                        } else {
                            connector.addAssignPair(new MatchPair(source.recOrd, target.recOrd, source.recId,
                                    target.recId, target.groupId, quality, mrni));
                        }
                    }
                };
                IE2EMatcher matcher = new E2EMatcher(eval);
                matcher.process(ent2match, ent4match);
            }

            @Override
            public String toString() {
                return rule.toString();
            }
        }
    }

    /**
     * Placeholder rule for key rules without match rules. It applies to every record, has no exact
     * values, always matches totally and scores 0.
     */
    protected static class TotalMatchRule implements IMduMatchRule {
        private static final RuntimeDataType[] NT = new RuntimeDataType[0];
        private static final Object[] NV = new Object[0];
        private final String name;

        protected TotalMatchRule(String name) {
            this.name = name;
        }

        @Override
        public boolean isApplicable(IRecord rec) {
            return true;
        }

        @Override
        public RuntimeDataType[] getExactTypes() {
            return NT;
        }

        @Override
        public Object[] getExactValues(IRecord rec) {
            return NV;
        }

        @Override
        public boolean isTotalMatch(boolean omitExact) {
            return true;
        }

        @Override
        public double match(IRecord a, IRecord b, boolean omitExact) {
            return 0.0;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
