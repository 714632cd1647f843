/*
 * Immutable link between two records: positions, ids, target group id, quality, rule index and an
 * equal-groups flag. SERIALIZER writes these as a fixed sequence of longs and ints, with a -1
 * marker for null. COMP_GLOB and compareTo give two different orderings, and toString prints a
 * plain pair or, when targetGid is not negative, an arrow form with the group.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Comparator;

public class MatchPair implements Comparable<MatchPair> {

	public static final ISerializer<MatchPair> SERIALIZER = new ISerializer<MatchPair>() {
		@Override
		public void serialize(MatchPair object, OutputStream output) throws IOException {
			if (object == null) {
				// deserialize reads any negative first long as null and stops there, so this
				// single long is the whole record.
				Serialize.serializeLong(-1, output);
			} else {
				Serialize.serializeLong(object.source, output);
				Serialize.serializeLong(object.target, output);
				Serialize.serializeLong(object.sourceId, output);
				Serialize.serializeLong(object.targetId, output);
				Serialize.serializeLong(object.targetGid, output);
				// Storing the raw IEEE 754 bits makes the quality round-trip exactly.
				Serialize.serializeLong(Double.doubleToLongBits(object.quality), output);
				Serialize.serializeInt(object.ruleIdx, output);
				// The flag is stored as 1 or 0, and reading treats only 1 as true.
				Serialize.serializeInt(object.equalGids ? 1 : 0, output);
			}
		}

		@Override
		public MatchPair deserialize(InputStream input) throws IOException {
			long source = Serialize.deserializeLong(input);
			if (source >= 0) {
				long target = Serialize.deserializeLong(input);
				long sourceId = Serialize.deserializeLong(input);
				long targetId = Serialize.deserializeLong(input);
				long targetGid = Serialize.deserializeLong(input);
				double quality = Double.longBitsToDouble(Serialize.deserializeLong(input));
				int ruleIdx = Serialize.deserializeInt(input);
				int eqg = Serialize.deserializeInt(input);
				return new MatchPair(source, target, sourceId, targetId, targetGid, quality, ruleIdx, eqg == 1);
			} else {
				return null;
			}
		}
	};

	/**
	 * Pairs with a positive targetGid come first, then ascending quality, ascending ruleIdx and
	 * targetId. Example: a pair with gid 5 sorts before one with gid -1 whatever their qualities;
	 * a gid of 0 counts with the negatives.
	 */
	public static final Comparator<MatchPair> COMP_GLOB = new Comparator<MatchPair>() {
		@Override
		public int compare(MatchPair o1, MatchPair o2) {
			if ((o1.targetGid > 0) != (o2.targetGid > 0)) {
				return o1.targetGid > 0 ? -1 : 1;
			} else if (o1.quality != o2.quality) {
				return o1.quality < o2.quality ? -1 : 1;
			} else if (o1.ruleIdx != o2.ruleIdx) {
				return o1.ruleIdx > o2.ruleIdx ? 1 : -1;
			} else {
				return Long.compare(o1.targetId, o2.targetId);
			}
		}
	};

	public final long source;
	public final long target;
	public final long sourceId;
	public final long targetId;
	public final long targetGid;
	public final double quality;
	public final int ruleIdx;
	public final boolean equalGids;

	public MatchPair(long source, long target, long sourceId, long targetId, long targetGid, double quality, int ruleIdx) {
		this(source, target, sourceId, targetId, targetGid, quality, ruleIdx, false);
	}

	public MatchPair(long source, long target, long sourceId, long targetId, long targetGid, double quality, int ruleIdx,
			boolean equalGids) {
		this.source = source;
		this.target = target;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.targetGid = targetGid;
		this.quality = quality;
		this.ruleIdx = ruleIdx;
		this.equalGids = equalGids;
	}

	@Override
	public int compareTo(MatchPair other) {
		if (this.quality == other.quality) {
			if (this.ruleIdx == other.ruleIdx) {
				if (this.equalGids == other.equalGids) {
					return Long.compare(this.sourceId, other.sourceId);
				} else {
					return this.equalGids ? -1 : 1;
				}
			} else {
				return this.ruleIdx > other.ruleIdx ? 1 : -1;
			}
		} else {
			return this.quality > other.quality ? 1 : -1;
		}
	}

	public int compareQuality(MatchPair other) {
		if (this.quality == other.quality) {
			// At equal quality, the sign of the rule index difference decides: rules 3 and 1 give
			// 2.
			return this.ruleIdx - other.ruleIdx;
		} else {
			return this.quality > other.quality ? 1 : -1;
		}
	}

	@Override
	public String toString() {
		// MessageFormat formats numbers in the default locale, so large ids can show grouping
		// separators, such as 1234 as "1,234" in an English locale.
		if (targetGid < 0) {
			return MessageFormat.format("{0}({1})-{2}({3}):q{4}:r{5}", source, sourceId, target, targetId, quality, ruleIdx);
		} else {
			return MessageFormat.format("{0}({1})->{2}({3}/g{4}):q{5}:r{6}", source, sourceId, target, targetId, targetGid, quality, ruleIdx);
		}
	}
}
