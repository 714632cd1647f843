/*
 * Collects rematch records, group records, match pairs and assign pairs in temporary-file object
 * stores, then in process() merges them into connected components. Within each component it splits
 * records into constraint groups whose rule values do not conflict. process() unions match pairs,
 * tags each rematch record with its match-only root, and unions records sharing a groupId and then
 * assign pairs. It joins all four inputs by the final root through a KeyJoiner and hands each
 * component to processJoined(), which reports conflicting pairs as unmatched and emits the groups.
 * Every add call has to come before process(), which rewinds each store and reads it to the end.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.ArrayUtil;
import com.garnolor.dqc.commons.util.compare.ComparableComparator;
import com.garnolor.dqc.io.data.grouping.KeyGrouper;
import com.garnolor.dqc.io.data.grouping.KeyJoiner;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.mdu.MduConstraintRuleRuntime;
import com.garnolor.mdu.MduUnionFind;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementační MDU constraint modulu.
 */
class MduConstraintConnector implements IEdgeConnector {

	/**
	 * Orders the Long keys of both the grouper and the joiner by their natural order.
	 */
	private static final Comparator<Long> LC = ComparableComparator.INSTANCE;

	private final MduConstraintRuleRuntime[] rules;
	private final ISerializer<RecEntry> reSer;
	private final IPerformanceSettings ps;
	private final ITemporaryFileProvider tfp;

	/**
	 * Filled by the add methods and read only in process(); the record stores use the caller's
	 * serializer, the pair stores MatchPair.SERIALIZER.
	 */
	private final IObjectStore<RecEntry> matchRecords;
	private final IObjectStore<RecEntry> groupRecords;
	private final IObjectStore<MatchPair> matchPairs;
	private final IObjectStore<MatchPair> assignPairs;

	/**
	 * Konstruktor.
	 * 
	 * @param rules pravidla splnění
	 * @param reSer serializátor řádku
	 * @param ps performance settings
	 * @param tfp temporary file provider
	 * @throws NoSuchAlgorithmException
	 */
	public MduConstraintConnector(MduConstraintRuleRuntime[] rules, ISerializer<RecEntry> reSer, IPerformanceSettings ps, ITemporaryFileProvider tfp) throws NoSuchAlgorithmException {
		this.rules = rules;
		this.reSer = reSer;
		this.ps = ps;
		this.tfp = tfp;
		matchRecords = new ObjectStore<>(10000, reSer, tfp);
		groupRecords = new ObjectStore<>(10000, reSer, tfp);
		matchPairs = new ObjectStore<>(10000, MatchPair.SERIALIZER, tfp);
		assignPairs = new ObjectStore<>(10000, MatchPair.SERIALIZER, tfp);
	}

	@Override
	public void addRematchRecord(RecEntry re) throws IOException {
		matchRecords.write(re);
	}

	@Override
	public void addGroupRecord(RecEntry re) throws IOException {
		groupRecords.write(re);
	}

	/**
	 * Pair additions are synchronized on this connector, so concurrent callers cannot interleave
	 * writes to a pair store; record additions take no lock.
	 */
	@Override
	synchronized public void addMatchPair(MatchPair pair) throws IOException {
		matchPairs.write(pair);
	}

	@Override
	synchronized public void addAssignPair(MatchPair pair) throws IOException {
		assignPairs.write(pair);
	}

	@Override
	public void process(IConnectorOutput output) throws Exception {

		// One union-find gathers links from match pairs, shared group ids and assign pairs, so a
		// record's final root identifies its whole component.
		MduUnionFind unionFind = new MduUnionFind(1L << 24, tfp);
		//
		// process MATCH
		//
		matchPairs.rewind();
		for (MatchPair matchPair; (matchPair=matchPairs.read())!=null;) {
			unionFind.union(matchPair.source, matchPair.target);
		}
		// set groups
		IObjectStore<Tuple<RecEntry,Long>> matchTuples = new ObjectStore<>(10000, new Tuple.Serializer<>(reSer, Serialize.LONG), tfp);
		matchRecords.rewind();
		for (RecEntry matchRec; (matchRec=matchRecords.read())!=null;) {
			matchTuples.write(new Tuple<>(matchRec, unionFind.getRoot(matchRec.recOrd)));
		}
		// Rematch records now live in matchTuples, so their original store is emptied.
		matchRecords.reset();
		//
		// process GROUP
		//
		KeyGrouper<Long,Object,Long> ordByGroup = KeyGrouper.createKeyGrouper(LC, null, Serialize.LONG, null, Serialize.LONG, ps, tfp);
		groupRecords.rewind();
		for (RecEntry groupRec; (groupRec=groupRecords.read())!=null;) {
			ordByGroup.write(groupRec.groupId, null, groupRec.recOrd);
		}
		ordByGroup.rewind();
		Long[] groupKey = new Long[1];
		Object[] orderKey = new Object[1];
		long refRecOrd = -1;
		long lastGroup = -1;
		// The first record of each group becomes its reference and every later one is unioned to
		// it. Example: group 5 with ords 10, 11, 12 gives union(11,10) and union(12,10).
		for (Long recOrd; (recOrd=ordByGroup.read(groupKey, orderKey))!=null;) {
			if (lastGroup!=groupKey[0]) {
				refRecOrd = recOrd;
				lastGroup = groupKey[0];
			} else {
				unionFind.union(recOrd, refRecOrd);
			}
		}
		ordByGroup.close();
		//
		// process ASSIGN
		//
		assignPairs.rewind();
		for (MatchPair assignPair; (assignPair=assignPairs.read())!=null;) {
			unionFind.union(assignPair.source, assignPair.target);
		}
		//
		// assemble groups using joiner (note we need electiveId->[recId,matchPairs] multi info)
		//
		KeyJoiner<Long,Object> joinGroup = new KeyJoiner<>(LC, Serialize.LONG, 
				new ISerializer[] { 
				new Tuple.Serializer<>(reSer, Serialize.LONG), // main group ref
				reSer, // match group record candidate
				MatchPair.SERIALIZER, // match pair record
				MatchPair.SERIALIZER, // assign pair record
				}, ps, tfp);
		// 0 = match records
		matchTuples.rewind();
		// Channel numbers passed to write() must match the position of the serializer in the array
		// above, 0 to 3.
		for (Tuple<RecEntry,Long> tup; (tup=matchTuples.read())!=null;) {
			// Keyed by the final root, which can differ from the match-only root stored in tup.b.
			joinGroup.write(0, unionFind.getRoot(tup.a.recOrd), tup);
		}
		matchTuples.close();
		// 1 = group records
		groupRecords.rewind();
		for (RecEntry joinGroupRec; (joinGroupRec=groupRecords.read())!=null;) {
			joinGroup.write(1, unionFind.getRoot(joinGroupRec.recOrd), joinGroupRec);
		}
		groupRecords.reset();
		// 2 = match pairs
		matchPairs.rewind();
		for (MatchPair joinMatchPair; (joinMatchPair=matchPairs.read())!=null;) {
			// Source and target of a pair were unioned earlier, so the source's root also covers
			// the target.
			joinGroup.write(2, unionFind.getRoot(joinMatchPair.source), joinMatchPair);
		}
		matchPairs.reset();
		// 3 = assign pairs
		assignPairs.rewind();
		for (MatchPair joinAssignPair; (joinAssignPair=assignPairs.read())!=null;) {
			joinGroup.write(3, unionFind.getRoot(joinAssignPair.source), joinAssignPair);
		}
		assignPairs.reset();
		joinGroup.rewind();
		//
		// process joined
		//
		Long[] joinGroupKey = new Long[1];
		Object[][] joined;
		// Each call returns one array per channel, holding every item written under the current
		// key.
		while ((joined=joinGroup.nextGroupArray(joinGroupKey))!=null) {
			// Components with no rematch record produce no output at all, even if they hold group
			// records or pairs.
			if (joined[0].length>0) {
				// The joiner yields Object arrays, so each channel is copied into an array of the
				// proper runtime type.
				Tuple<RecEntry, Long>[] matchTups = makeArray(Tuple.class, joined[0]);
				RecEntry[] groupRecs = makeArray(RecEntry.class, joined[1]);
				MatchPair[] matchPairs = makeArray(MatchPair.class, joined[2]);
				MatchPair[] assignPairs = makeArray(MatchPair.class, joined[3]);
				processJoined(matchTups, groupRecs, matchPairs, assignPairs, output);
			}
		}
		joinGroup.close();

	}

	/**
	 * Process joined group
	 * @param matchTups
	 * @param groupRecs
	 * @param matchPairs
	 * @param assignPairs
	 * @param output
	 */
	private void processJoined(Tuple<RecEntry, Long>[] matchTups, RecEntry[] groupRecs, MatchPair[] matchPairs, MatchPair[] assignPairs, IConnectorOutput output) throws Exception {

		// sort pairs by quality (and already are by source)
		Arrays.sort(matchPairs);
		Arrays.sort(assignPairs);

		//
		// determine constraints per group (base group_id)
		//
		Map<Long, Object[]> group2const = new HashMap<>();
		// Builds the constraint values of each existing groupId: the first record seeds them and
		// later compatible records fill in their nulls.
		for (RecEntry re : groupRecs) {
			Long key = re.groupId;
			Object[] cg = group2const.get(key);
			if (cg==null) {
				group2const.put(key, getValues(re.rec));
			} else if (!mergeVals(cg, getValues(re.rec))) {
				// incompatible initial values are ignored
			}
		}
		
		//
		// map record entry to its group and all to root group
		//
		Map<Long, MatchRecEntry> matchRecordsMap = new HashMap<>(matchTups.length);
		// Every rematch record starts without a constraint group or a chosen pair.
		for (Tuple<RecEntry, Long> tup : matchTups) {
			RecEntry re = tup.a;
			matchRecordsMap.put(re.recOrd, new MatchRecEntry(re, tup.b));
		}
		for (MatchPair mp : matchPairs) {
			MatchRecEntry src = matchRecordsMap.get(mp.source); 
			MatchRecEntry tgt = matchRecordsMap.get(mp.target);
			// A match pair must lie within one match-only component.
			if (src.mainGroup!=tgt.mainGroup) {
				throw new IllegalStateException("Match pair "+mp+" over group");
			}
			// Groups are compared before rooting, so two records whose groups merely share a root
			// still enter here; the check below then skips them.
			if (src.group!=tgt.group || src.group==null) {
				// get root groups
				setRootGroup(src);
				setRootGroup(tgt);
				MatchRecEntry x = null;
				// After rooting, equal groups are either both null, giving the source a fresh
				// group from its own values, or one shared group, which needs no work.
				if (src.group==tgt.group) {
					// are both null, create new con group
					if (src.group!=null) continue;
					src.group = new ConstGroup(getValues(src.re.rec));
				} else {
					// assign null (src) to tgt
					if (src.group==null || tgt.group==null) {
						// Swap so that src always has a group. x marks the swap for the output
						// order below.
						if (src.group==null) {
							x = src;
							src = tgt;
							tgt = x;
						}
					} else {
						// Both records already have different groups: on success tgt's old group
						// gets src's group as its parent, so every record still pointing at it
						// reaches the merged group.
						if (mergeVals(src.group.vals, tgt.group.vals)) {
							// ok - connect groups and continue
							tgt.group.parent = src.group;
							tgt.group = src.group;
							if (src.matchPair==null) src.matchPair = mp;
							if (tgt.matchPair==null) tgt.matchPair = mp;
							continue;
						}
						// not compatible
						output.outputUnmatched(mp.sourceId, mp.targetId, 0L, mp.quality, mp.ruleIdx, true);
						continue;
					}
				}
				// Here src has a group and tgt has none. tgt's own values are merged in, and if
				// they conflict tgt starts a separate group instead.
				Object[] tgtVals = getValues(tgt.re.rec);
				if (mergeVals(src.group.vals, tgtVals)) {
					tgt.group = src.group;
					tgt.matchPair = mp;
					if (src.matchPair==null) src.matchPair = mp;
				} else {
					// try new para
					tgt.group = new ConstGroup(tgtVals);
					// When x is set the records were swapped, so the pair's ids are reported in
					// reversed order.
					if (x==null) output.outputUnmatched(mp.sourceId, mp.targetId, 0L, mp.quality, mp.ruleIdx, true); else output.outputUnmatched(mp.targetId, mp.sourceId, 0L, mp.quality, mp.ruleIdx, true);
				}

			}
		}
		// assign to existing groups
		for (MatchPair mp : assignPairs) {
			// Assign pairs bind a constraint group to an existing groupId: a group with groupId
			// below zero is still unbound, and a record without a group first gets a fresh one.
			MatchRecEntry mre = matchRecordsMap.get(mp.source);
			setRootGroup(mre);
			ConstGroup gr = mre.group;
			if (gr==null) {
				gr = mre.group = new ConstGroup(getValues(mre.re.rec));
				mre.matchPair = mp;
			}
			if (gr.groupId<0) {
				// still free - can change
				Object[] groupVals = group2const.get(mp.targetGid);
				// The merge fills nulls in the target group's constant array, not in gr.vals.
				// Example: groupVals [A,null] and gr.vals [A,B] give [A,B]; gr.vals [C,B]
				// conflicts.
				if (mergeVals(groupVals, gr.vals)) {
					// ok - connect groups and continue
					gr.groupId = mp.targetGid;
					// The assign pair replaces the recorded pair when none exists or
					// compareQuality returns zero or less.
					if (mre.matchPair==null || mp.compareQuality(mre.matchPair)<=0) mre.matchPair = mp;
				} else {
					// not compatible
					output.outputUnmatched(mp.sourceId, mp.targetId, mp.targetGid, mp.quality, mp.ruleIdx, true);
				}
			} else if (gr.groupId!=mp.targetGid) {
					// Already bound to a different groupId: reported with the constraint flag
					// false.
					output.outputUnmatched(mp.sourceId, mp.targetId, mp.targetGid, mp.quality, mp.ruleIdx, false);
			}
		}
		//
		// output matched/grouped
		//
		MatchRecEntry[] mres = new MatchRecEntry[matchRecordsMap.size()];
		// singly -> output immediatelly, others set to roots & group
		int mrePos = 0;
		// Records never placed in a constraint group are emitted one by one with group id 0.
		for (MatchRecEntry mre : matchRecordsMap.values()) {
			if (mre.group==null) {
				output.outputGroup(0, mre.re);
			} else {
				// Rooting first lets records of merged groups compare identical by reference
				// below.
				setRootGroup(mre);
				mres[mrePos++] = mre;
			}
		}
		// group by root group
		for (int i=0; i<mrePos; i++) {
			MatchRecEntry mre = mres[i];
			if (mre!=null) {
				mres[i] = null;
				ConstGroup gr = mre.group;
				Collection<RecEntry> outGroup = new ArrayList<>();
				outGroup.add(enrichMatchEntry(mre));
				for (int j=i+1; j<mrePos; j++) {
					MatchRecEntry mre2 = mres[j];
					if (mre2!=null && mre2.group==gr) {
						outGroup.add(enrichMatchEntry(mre2));
						mres[j] = null;
					}
				}
				output.outputGroup(gr.groupId, outGroup.toArray(new RecEntry[outGroup.size()]));
			}
		}
	}
	/** Enrich MRE by matching information */
	private static RecEntry enrichMatchEntry(MatchRecEntry mre) {
		// Mutates the record entry in place. relatedId takes the id from the other end of the
		// chosen pair.
		RecEntry out = mre.re;
		MatchPair mp = mre.matchPair;
		if (mp!=null) {
			out.relatedId = out.recOrd==mp.source ? mp.targetId : mp.sourceId;
			out.quality = mp.quality;
			out.ruleIdx = mp.ruleIdx;
		}
		return out;
	}

	/** Set root group for record */
	private static void setRootGroup(MatchRecEntry mre) {
		mre.group = getRootGroup(mre.group);
	}
	/** Get root group */
	private static ConstGroup getRootGroup(ConstGroup g) {
		// Path compression: every group visited on the way gets the root as its direct parent.
		return g==null || g.parent==null ? g : (g.parent = getRootGroup(g.parent));
	}

	/**
	 * Make properly typed array
	 * @param cls
	 * @param arr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <T> T[] makeArray(Class<T> cls, Object[] arr) {
		// Array.newInstance creates an array with runtime component cls, which makes the unchecked
		// cast hold. arraycopy throws ArrayStoreException for an element not of that type.
		T[] out = (T[])Array.newInstance(cls, arr.length);
		System.arraycopy(arr, 0, out, 0, arr.length);
		return out;
	}
	
	/** Print debug message - only for debug */
	@SuppressWarnings("unused")
	private static void show(String msg, Object... data) {
		System.err.println(msg);
		for (Object obj : data) {
			System.err.println("  "+obj);
		}
	}
	
	@Override
	public void reset() throws IOException {
		matchRecords.reset();
		groupRecords.reset();
		matchPairs.reset();
		assignPairs.reset();
	}

	@Override
	public void close() throws IOException {
		matchRecords.close();
		groupRecords.close();
		matchPairs.close();
		assignPairs.close();
	}
	
	@Override
	public boolean isCompatible(IRecord rec1, IRecord rec2) {
		// A rule rejects a pair only when both values are non-null and unequal. Example: values
		// "X" and null are compatible, "X" and "Y" are not.
		IRecord[] recA1 = { rec1 };
		IRecord[] recA2 = { rec2 };
		for (int i=0; i<rules.length; i++) {
			MduConstraintRuleRuntime rule = rules[i];
			Object val1 = rule.getValue(recA1);
			if (val1!=null) {
				Object val2 = rule.getValue(recA2);
				if (val2!=null && !val1.equals(val2)) return false;
			}
		}
		return true;
	}

	/** Get values of constrainta rules */
	private Object[] getValues(IRecord rec) {
		// One slot per rule in rule order; a slot is null when the rule returns null.
		IRecord[] recA = { rec };
		Object[] out = new Object[rules.length];
		for (int i=0; i<out.length; i++) {
			out[i] = rules[i].getValue(recA);
		}
		return out;
	}
	
	/** Check compatibility */
	private static boolean isCompatible(Object[] curr, Object[] vals) {
		// Null on either side matches anything. vals must be at least as long as curr.
		for (int i=0; i<curr.length; i++) {
			if (curr[i]!=null && vals[i]!=null && !curr[i].equals(vals[i])) return false;
		}
		return true;
	}
	/** Merge values */
	private static boolean mergeVals(Object[] curr, Object[] vals) {
		// Only on success are curr's nulls filled from vals; on conflict curr is left unchanged.
		if (isCompatible(curr, vals)) {
			for (int i=0; i<curr.length; i++) {
				if (curr[i]==null) curr[i] = vals[i];
			}
			return true;
		}
		return false;
	}

	/**
	 * A node of a union-find over constraint groups. Its vals array is shared and filled in by
	 * mergeVals, and groupId -1 means it is not yet bound to an existing group.
	 */
	private static class ConstGroup {

		public final Object[] vals;
		public long groupId = -1;

		public ConstGroup parent;

		protected ConstGroup(Object[] vals) {
			this.vals = vals;
		}
		
		@Override
		public String toString() {
			return groupId+":"+ArrayUtil.toString(vals);
		}
	}

	/**
	 * mainGroup is the match-only root; group may point to a non-root node until setRootGroup
	 * runs.
	 */
	private static class MatchRecEntry {
		
		public final RecEntry re;
		public final long mainGroup;
		
		public ConstGroup group = null;
		public MatchPair matchPair = null;
		
		protected MatchRecEntry(RecEntry re, long mainGroup) {
			this.re = re;
			this.mainGroup = mainGroup;
		}
		
		@Override
		public String toString() {
			return "mp="+matchPair+" gr="+group+" re="+re;
		}
	}
}
