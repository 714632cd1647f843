/*
 * Puts matching records into shared groups on Spark. Each record gets a unique index and is
 * emitted once per key from the runtime. Records that share a key are matched by the runtime into
 * pairs tagged with a group id. Records that land in more than one group cause those groups to be
 * merged in a single partition, and each record then ends up with one group id. The runtime
 * finalizes every group, and groups it keys with a negative id get a fresh id before all records
 * are returned.
 */
package com.garnolor.mdu.spark;

import com.garnolor.dqc.tasks.common.spark.Function2CtxWrap;
import com.garnolor.dqc.tasks.common.spark.FunctionCtxWrap;
import com.garnolor.dqc.tasks.common.spark.FunctionIterator;
import com.garnolor.dqc.tasks.common.spark.IPair;
import com.garnolor.dqc.tasks.common.spark.IPairRdd;
import com.garnolor.dqc.tasks.common.spark.IRdd;
import com.garnolor.dqc.tasks.common.spark.IRddFunction;
import com.garnolor.dqc.tasks.common.spark.IRddFunction2;
import com.garnolor.dqc.tasks.common.spark.IRddPairFunction;
import com.garnolor.dqc.tasks.common.spark.IRddPairFunction2;
import com.garnolor.dqc.tasks.common.spark.ISparkDriverContext;
import com.garnolor.dqc.tasks.common.spark.ISparkStepRuntimeContext;
import com.garnolor.dqc.tasks.common.spark.Pair;
import com.garnolor.dqc.tasks.common.spark.SimpleSparkDriver;
import com.garnolor.dqc.tasks.common.spark.SparkRecord;
import com.garnolor.mdu.proc.MatchPair;
import com.garnolor.mdu.spark.MdUnifySparkRuntime.IndexedRecord;
import com.garnolor.mdu.spark.MdUnifySparkRuntime.RecordKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class MdUnifySparkDriver extends SimpleSparkDriver {
	public void configure(ISparkDriverContext sdc) {
		// Registers the index wrapper, block key and match pair classes, which are the types
		// passed between stages, with the driver context.
		sdc.registerClasses(new Class[] { IndexedRecord.class, RecordKey.class, MatchPair.class });
	}

	protected IRdd<SparkRecord> apply(ISparkStepRuntimeContext ctx, IRdd<SparkRecord> rdd) {
		return MdUnifySparkDriver.applyImpl(ctx, rdd);
	}

	private static IRdd<SparkRecord> applyImpl(ISparkStepRuntimeContext ctx, IRdd<SparkRecord> rdd) {
		// Each record gets a unique long index that names it in every later step. The result is
		// cached because both key building and the final join read it.
		@SuppressWarnings("serial")
		IRdd<IndexedRecord> irecRdd = rdd.zipWithUniqueId()
				.map(new IRddFunction2<SparkRecord, Long, IndexedRecord>() {
					@Override
					public IndexedRecord call(SparkRecord rec, Long recIdx) throws Exception {
						return new IndexedRecord(recIdx, rec);
					}
				}).cache();

		@SuppressWarnings({ "serial" })
		IPairRdd<RecordKey, IndexedRecord> key2irecRdd = irecRdd
				.flatMapToPair(new FunctionCtxWrap<IndexedRecord, Iterator<IPair<RecordKey, IndexedRecord>>,
						MdUnifySparkRuntime>(ctx) {
					@Override
					protected Iterator<IPair<RecordKey, IndexedRecord>> call(IndexedRecord arg, MdUnifySparkRuntime rtm)
							throws Exception {
						Collection<RecordKey> keys = rtm.getRecordKeys(arg.rec);
						// A record with no keys joins no block and gets no match pairs, so it
						// reaches the output alone.
						return keys == null || keys.isEmpty() ? Collections.emptyIterator()
								: new FunctionIterator<RecordKey, IPair<RecordKey, IndexedRecord>>(keys.iterator(),
										key -> new Pair<RecordKey, IndexedRecord>(key, arg));
					}
				});
		// Each set of records sharing a key goes to processGroup, which returns match pairs keyed
		// by group id. Cached because both the merge step and the group id rewrite read it.
		@SuppressWarnings({ "serial" })
		IPairRdd<Long, MatchPair> grp2pairRdd = key2irecRdd.groupByKey()
				.flatMapToPair(new Function2CtxWrap<RecordKey, Iterable<IndexedRecord>, Iterator<IPair<Long, MatchPair>>,
						MdUnifySparkRuntime>(ctx) {
					@Override
					protected Iterator<IPair<Long, MatchPair>> call(RecordKey key, Iterable<IndexedRecord> recs,
							MdUnifySparkRuntime rtm) throws Exception {
						return rtm.processGroup(key, recs);
					}
				}).cache();

		@SuppressWarnings("serial")
		IPairRdd<Long, Long> grp2unionRdd = grp2pairRdd.flatMapToPair(
						new IRddFunction2<Long, MatchPair, Iterator<IPair<Long, Collection<Long>>>>() {
							@SuppressWarnings("unchecked")
							@Override
							public Iterator<IPair<Long, Collection<Long>>> call(Long groupId, MatchPair pair)
									throws Exception {
								// Each pair reports both of its records as members of the pair's
								// group.
								Collection<Long> groupList = Collections.singletonList(groupId);
								return new ArrIterator<IPair<Long, Collection<Long>>>(
										new Pair<Long, Collection<Long>>(pair.source, groupList),
										new Pair<Long, Collection<Long>>(pair.target, groupList));
							}
						}).reduceByKey(new IRddFunction2<Collection<Long>, Collection<Long>, Collection<Long>>() {
							@Override
							public Collection<Long> call(Collection<Long> c1, Collection<Long> c2) throws Exception {
								Collection<Long> out = new HashSet<>(c1);
								out.addAll(c2);
								return out;
							}
						}).mapToRdd().filter(new IRddFunction<IPair<Long, Collection<Long>>, Boolean>() {
							@Override
							public Boolean call(IPair<Long, Collection<Long>> arg) throws Exception {
								// Only records found in two or more distinct groups link groups
								// that must merge.
								return arg._2().size() > 1 ? Boolean.TRUE : Boolean.FALSE;
							}
						}).repartition(1).mapPartitionsToPair(
								new FunctionCtxWrap<Iterator<IPair<Long, Collection<Long>>>, Iterator<IPair<Long, Long>>,
										MdUnifySparkRuntime>(ctx) {
									@Override
									protected Iterator<IPair<Long, Long>> call(Iterator<IPair<Long, Collection<Long>>> arg,
																			   MdUnifySparkRuntime rtm) throws Exception {
										// All overlaps sit in one partition, so unionGroups sees
										// every one of them at once when it builds the group id
										// replacements.
										return rtm.unionGroups(arg);
									}
								});
		// A pair whose group has no replacement keeps its group id, because a null right value
		// falls back to groupId.
		grp2pairRdd = grp2pairRdd.join(grp2unionRdd, false, true, false).mapToPair(
				new IRddPairFunction2<Long, IPair<MatchPair, Long>, Long, MatchPair>() {
					@Override
					public IPair<Long, MatchPair> call(Long groupId, IPair<MatchPair, Long> pair) throws Exception {
						Long grp = pair._2();
						return new Pair<Long, MatchPair>(grp == null ? groupId : grp, pair._1());
					}
				});
		IPairRdd<Long, Long> idx2grpRdd = grp2pairRdd.flatMapToPair(
				new IRddFunction2<Long, MatchPair, Iterator<IPair<Long, Long>>>() {
					@SuppressWarnings("unchecked")
					@Override
					public Iterator<IPair<Long, Long>> call(Long groupId, MatchPair pair) throws Exception {
						// Example: pair (7,9) in group 3 yields 7→3 and 9→3.
						return new ArrIterator<>(new Pair<Long, Long>(pair.source, groupId),
								new Pair<Long, Long>(pair.target, groupId));
					}
				}).reduceByKey(new IRddFunction2<Long, Long, Long>() {
					@Override
					public Long call(Long g1, Long g2) throws Exception {
						// A record still listed under several ids keeps whichever one the reduce
						// sees first.
						return g1;
					}
				});

		IRdd<IPair<Long, Collection<SparkRecord>>> matchOutRdd = irecRdd
				.mapToPair(new IRddPairFunction<IndexedRecord, Long, IndexedRecord>() {
					@Override
					public IPair<Long, IndexedRecord> call(IndexedRecord arg) throws Exception {
						return new Pair<Long, IndexedRecord>(arg.idx, arg);
					}
				}).join(idx2grpRdd, false, true, false).values()
				.mapToPair(new IRddPairFunction<IPair<IndexedRecord, Long>, Long, IndexedRecord>() {
					@Override
					public IPair<Long, IndexedRecord> call(IPair<IndexedRecord, Long> arg) throws Exception {
						Long gid = arg._2();
						IndexedRecord irec = arg._1();
						// Records with no pair are keyed by their own index, so each forms a group
						// of one.
						return new Pair<Long, IndexedRecord>(gid == null ? irec.idx : gid, irec);
					}
				}).cogroup(grp2pairRdd)
				.map(new Function2CtxWrap<Long, IPair<Iterable<IndexedRecord>, Iterable<MatchPair>>,
						IPair<Long, Collection<SparkRecord>>, MdUnifySparkRuntime>(ctx) {
					@Override
					protected IPair<Long, Collection<SparkRecord>> call(Long groupId,
							 IPair<Iterable<IndexedRecord>, Iterable<MatchPair>> members, MdUnifySparkRuntime rtm)
							throws Exception {
						// finalizeGroup receives all records and all pairs of one group id. A key
						// with only records or only pairs still arrives, with the other side
						// empty.
						return rtm.finalizeGroup(members._1(), members._2());
					}
				}).cache();

		// matchOutRdd is cached because both this filter and the non-negative filter below read
		// it.
		@SuppressWarnings("serial")
		IRdd<SparkRecord> matchAssignedRdd = matchOutRdd
				.filter(new IRddFunction<IPair<Long, Collection<SparkRecord>>, Boolean>() {
					@Override
					public Boolean call(IPair<Long, Collection<SparkRecord>> arg) throws Exception {
						// Groups returned with a negative key get a new id from zipWithUniqueId,
						// and that id is set on all their records.
						return arg._1() < 0 ? Boolean.TRUE : Boolean.FALSE;
					}
				}).zipWithUniqueId()
				.flatMap(new Function2CtxWrap<IPair<Long, Collection<SparkRecord>>, Long, Iterator<SparkRecord>,
						MdUnifySparkRuntime>(ctx) {
					@Override
					protected Iterator<SparkRecord> call(IPair<Long, Collection<SparkRecord>> group, Long newGid,
											  MdUnifySparkRuntime rtm) throws Exception {
						Collection<SparkRecord> recs = group._2();
						rtm.setGroupId(recs, newGid);
						return recs.iterator();
					}
				});

		@SuppressWarnings("serial")
		IRdd<SparkRecord> outRdd = matchOutRdd.filter(new IRddFunction<IPair<Long, Collection<SparkRecord>>, Boolean>() {
					@Override
					public Boolean call(IPair<Long, Collection<SparkRecord>> arg) throws Exception {
						// Groups keyed zero or above pass through unchanged and are joined with
						// the renumbered ones.
						return arg._1() >= 0 ? Boolean.TRUE : Boolean.FALSE;
					}
				}).flatMap(new IRddFunction<IPair<Long, Collection<SparkRecord>>, Iterator<SparkRecord>>() {
					@Override
					public Iterator<SparkRecord> call(IPair<Long, Collection<SparkRecord>> arg) throws Exception {
						return arg._2().iterator();
					}
				}).union(matchAssignedRdd);
		return outRdd;
	}

	private static String makeName() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Index 2 of the stack trace is the method that called makeName, so the name carries that
		// caller's source line, as in mdu_120.txt.
		return "mdu_" + st[2].getLineNumber() + ".txt";
	}

	/**
	 * Walks the given entries in order. After the last entry, next returns null instead of
	 * throwing.
	 */
	@SuppressWarnings("unused")
	private static class ArrIterator<T> implements Iterator<T> {
		private final T[] entries;

		private int pos = 0;

		@SafeVarargs
		protected ArrIterator(T... entries) {
			this.entries = entries;
		}

		@Override
		public boolean hasNext() { return pos < entries.length; }

		@Override
		public T next() { return pos < entries.length ? entries[pos++] : null; }
	}
}
