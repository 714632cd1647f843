/*
 * Holds back match and assign pairs in two Frequency stores ordered by DEDUP_COMP and forwards
 * records straight to the delegate. process() posts the stored pairs to the delegate, match pairs
 * before assign pairs, and only then runs the delegate's own process().
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.io.sorting.Frequency;
import com.garnolor.dqc.io.sorting.IFrequency;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.io.IOException;
import java.util.Comparator;

/**
 * Edge connector deduplicating match and assign pairs before passing them to a delegate.
 */
public class MduDedupConnector implements IEdgeConnector {
	
	/**
	 * Pairs count as duplicates when source id, target id and rule index are equal; quality and
	 * target group are ignored.
	 */
	private final static Comparator<MatchPair> DEDUP_COMP = new Comparator<MatchPair>() {

		@Override
		public int compare(MatchPair mp1, MatchPair mp2) {
			int c = Long.compare(mp1.sourceId, mp2.sourceId);
			if (c==0) {
				c = Long.compare(mp1.targetId, mp2.targetId);
				if (c==0) {
					c = Long.compare(mp1.ruleIdx, mp2.ruleIdx);
				}
			}
			return c;
		}
		
	};

	/** Delegate */
	private final IEdgeConnector delegate;

	/** Deduplication of match pairs */
	private final IFrequency<MatchPair> dedupMatch;
	/** Deduplication of assign pairs */
	private final IFrequency<MatchPair> dedupAssign;

	/**
	 * Konstruktor.
	 * 
	 * @param delegate connector receiving deduplicated pairs
	 * @param tfp temporary file provider
	 */
	public MduDedupConnector(IEdgeConnector delegate, ITemporaryFileProvider tfp) {
		this.delegate = delegate;
		dedupMatch = new Frequency<>(DEDUP_COMP, MatchPair.SERIALIZER, tfp);
		dedupAssign = new Frequency<>(DEDUP_COMP, MatchPair.SERIALIZER, tfp);
	}

	@Override
	public void addRematchRecord(RecEntry re) throws IOException {
		delegate.addRematchRecord(re);
	}

	@Override
	public void addGroupRecord(RecEntry re) throws IOException {
		delegate.addGroupRecord(re);
	}

	@Override
	synchronized public void addMatchPair(MatchPair pair) throws IOException {
		dedupMatch.write(pair, 0L);
	}

	@Override
	synchronized public void addAssignPair(MatchPair pair) throws IOException {
		dedupAssign.write(pair, 0L);
	}

	@Override
	public void process(IConnectorOutput output) throws Exception {
		// Both store passes must finish before delegate.process, which reads the pairs the
		// delegate has received.
		postPairs(dedupMatch, delegate::addMatchPair);
		postPairs(dedupAssign, delegate::addAssignPair);
		delegate.process(output);
	}

	private static void postPairs(IFrequency<MatchPair> dedup, ExConsumer<MatchPair,IOException> cons) throws IOException {
		// Each store is rewound, read to the end and reset, so it is empty after posting.
		dedup.rewind();
		for (IFrequency.IItem<MatchPair> fi; (fi=dedup.read())!=null;) {
			cons.accept(fi.getValue());
		}
		dedup.reset();
	}

	/**
	 * Lets method references that throw IOException be passed, which java.util.function.Consumer
	 * does not allow.
	 */
	private static interface ExConsumer<T,E extends Exception> {
		void accept(T value) throws E;
	}
	
	@Override
	public void reset() throws IOException {
		dedupMatch.reset();
		dedupAssign.reset();
		delegate.reset();
	}

	@Override
	public void close() throws IOException {
		dedupMatch.close();
		dedupAssign.close();
		delegate.close();
	}

	@Override
	public boolean isCompatible(IRecord rec1, IRecord rec2) {
		return delegate.isCompatible(rec1, rec2);
	}

}
