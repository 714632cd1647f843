/*
 * Evaluates record pairs through an IMatchClient: each pair within the match list and each match
 * record against each assign record. It reports a pair when its quality is not negative. For large
 * inputs, outcomes are cached in BindTrees keyed by the columns each evaluation read, so records
 * that agree on those columns reuse earlier results. That reuse gives the same answers as the
 * plain loops only when evaluate depends solely on values read through internalGet.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class E2EMatcher implements IE2EMatcher {

	private final IMatchClient client;

	public E2EMatcher(IMatchClient client) {
		this.client = client;
	}

	@Override
	public void process(List<RecEntry> matchEntries, List<RecEntry> assignEntries) throws Exception {
		RecEntry[] matchArr = matchEntries.toArray(new RecEntry[matchEntries.size()]);
		RecEntry[] assignArr = assignEntries.toArray(new RecEntry[assignEntries.size()]);

		// large pair counts use evaluation caching by accessed columns
		int limit = 10_000;
		// With 100 match records, 100 * 100 = 10,000 reaches the limit and uses the tree; with 99
		// records, 9,801 takes the plain loop.
		if (matchArr.length * matchArr.length >= limit) {
			treeMatch(matchArr);
		} else {
			simpleMatch(matchArr);
		}

		if (matchArr.length * assignArr.length >= limit) {
			treeAssign(matchArr, assignArr);
		} else {
			simpleAssign(matchArr, assignArr);
		}
	}

	private void simpleMatch(RecEntry[] matchArr) throws Exception {
		for (int i = 0; i < matchArr.length; i++) {
			RecEntry a = matchArr[i];
			IRecord ra = a.rec;
			// j starts at i + 1, so each unordered pair is evaluated once and no record is
			// compared with itself.
			for (int j = i + 1; j < matchArr.length; j++) {
				RecEntry b = matchArr[j];
				double mq = client.evaluate(ra, b.rec);
				// A negative quality means no match; zero and above are reported.
				if (mq >= 0) {
					client.addMatch(a, b, mq);
				}
			}
		}
	}

	private void simpleAssign(RecEntry[] matchArr, RecEntry[] assignArr) throws Exception {
		for (int i = 0; i < matchArr.length; i++) {
			RecEntry a = matchArr[i];
			IRecord ra = a.rec;
			for (RecEntry b : assignArr) {
				double mq = client.evaluate(ra, b.rec);
				if (mq >= 0) {
					client.addAssign(a, b, mq);
				}
			}
		}
	}

	/**
	 * treeA maps the columns read from a left record to its whole result list. treeB caches
	 * qualities for right records against the current left record only.
	 */
	private void treeMatch(RecEntry[] matchArr) throws Exception {
		BindTree<Collection<ResultEntry>> treeA = new BindTree<>();
		BindTree<Double> treeB = new BindTree<>();
		for (int i = 0; i < matchArr.length; i++) {
			RecEntry a = matchArr[i];
			IRecord ra = a.rec;
			BindTreeEntry<Collection<ResultEntry>> teA = treeA.findResult(ra);
			Collection<ResultEntry> results;
			if (teA != null) {
				results = teA.getResult();
			} else {
				// Entries in treeB hold qualities computed against the previous left record, so
				// they must be cleared before a new one.
				treeB.reset();
				BindRecord bra = new BindRecord(ra);
				results = new ArrayList<>();
				for (int j = i + 1; j < matchArr.length; j++) {
					RecEntry b = matchArr[j];
					IRecord rb = b.rec;
					// A right record that agrees with an earlier one on the columns its evaluation
					// read reuses that quality without calling evaluate.
					BindTreeEntry<Double> teB = treeB.findResult(rb);
					double mq;
					if (teB != null) {
						mq = teB.getResult().doubleValue();
					} else {
						BindRecord brb = new BindRecord(rb);
						mq = client.evaluate(bra, brb);
						treeB.addResult(mq, brb);
					}
					if (mq >= 0) {
						results.add(new ResultEntry(j, b, mq));
					}
				}
				// By now bra has gathered the columns read over every evaluation for this left
				// record. A later record equal on all of them gets this same list.
				treeA.addResult(results, bra);
			}
			for (ResultEntry re : results) {
				// A reused list comes from an earlier record and can contain the current record and
				// records before it, whose pairs were added already. Only idx > i is new.
				if (re.idx > i) {
					client.addMatch(a, re.ent, re.mq);
				}
			}
		}
	}

	private void treeAssign(RecEntry[] matchArr, RecEntry[] assignArr) throws Exception {
		BindTree<Collection<ResultEntry>> treeA = new BindTree<>();
		BindTree<Double> treeB = new BindTree<>();
		for (int i = 0; i < matchArr.length; i++) {
			RecEntry a = matchArr[i];
			IRecord ra = a.rec;
			// Works like treeMatch, but every left record is compared with the whole assign list,
			// so a reused list applies in full with no index filter.
			BindTreeEntry<Collection<ResultEntry>> teA = treeA.findResult(ra);
			Collection<ResultEntry> results;
			if (teA != null) {
				results = teA.getResult();
			} else {
				treeB.reset();
				BindRecord bra = new BindRecord(ra);
				results = new ArrayList<>();
				for (RecEntry b : assignArr) {
					IRecord rb = b.rec;
					BindTreeEntry<Double> teB = treeB.findResult(rb);
					double mq;
					if (teB != null) {
						mq = teB.getResult().doubleValue();
					} else {
						BindRecord brb = new BindRecord(rb);
						mq = client.evaluate(bra, brb);
						treeB.addResult(mq, brb);
					}
					if (mq >= 0) {
						// idx is never read in treeAssign, so 0 is stored.
						results.add(new ResultEntry(0, b, mq));
					}
				}
				treeA.addResult(results, bra);
			}
			for (ResultEntry re : results) {
				client.addAssign(a, re.ent, re.mq);
			}
		}
	}

	/**
	 * One cached outcome: the right record's position in the match array (used only by treeMatch),
	 * its entry and the quality.
	 */
	private static class ResultEntry {
		private final int idx;
		private final RecEntry ent;
		private final double mq;

		public ResultEntry(int idx, RecEntry ent, double mq) {
			this.idx = idx;
			this.ent = ent;
			this.mq = mq;
		}
	}
}
