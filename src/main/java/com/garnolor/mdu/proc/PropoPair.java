/*
 * Holds one candidate pair: ids, target group, quality, rule and two flags. Its serializer writes
 * three longs, the quality as raw long bits, the rule index as an int and one flag byte. In that
 * byte propRule adds 2 and constraint adds 1, so propRule alone gives 2.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * Match candidate pair - between two recordOrds (generated, unique keys) with proposal quality. 
 */
class PropoPair {

	/** Serializer */
	public static final ISerializer<PropoPair> SERIALIZER = new ISerializer<PropoPair>() {

		@Override
		public void serialize(PropoPair object, OutputStream output) throws IOException {
			Serialize.serializeLong(object.sourceId, output);
			Serialize.serializeLong(object.targetId, output);
			Serialize.serializeLong(object.targetGid, output);
			// Raw bits keep the double exact across a round trip.
			Serialize.serializeLong(Double.doubleToLongBits(object.quality), output);
			Serialize.serializeInt(object.ruleIdx, output);
			output.write((object.propRule ? 2 : 0) + (object.constraint? 1 : 0));
		}

		@Override
		public PropoPair deserialize(InputStream input) throws IOException {
			long sourceId = Serialize.deserializeLong(input);
			long targetId = Serialize.deserializeLong(input);
			long targetGid = Serialize.deserializeLong(input);
			double quality = Double.longBitsToDouble(Serialize.deserializeLong(input));
			int ruleIdx = Serialize.deserializeInt(input);
			int bits = input.read();
			return new PropoPair(sourceId, targetId, targetGid, quality, ruleIdx, (bits&2)!=0, (bits&1)!=0);
		}
	};
	
	/** Source/query record ID */
	public final long sourceId;
	/** Reference/target record ID */
	public final long targetId;
	/** Target group ID */
	public long targetGid;
	
	/** Achieved matching quality. */
	public final double quality;
	/** Producing rule. */
	public final int ruleIdx;
	/** Euristic rule. */
	public final boolean propRule;
	/** Is constraint failure? */
	public final boolean constraint;

	public PropoPair(long sourceId, long targetId, long targetGid, double quality, int ruleIdx, boolean propRule, boolean constraint) {
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.targetGid = targetGid;
		this.quality = quality;
		this.ruleIdx = ruleIdx;
		this.propRule = propRule;
		this.constraint = constraint;
	}

	@Override
	public String toString() {
		// MessageFormat formats numbers by locale, so large ids may appear with grouping
		// separators. Example: 1->2/3:0.9:4p for a propRule pair.
		return MessageFormat.format("{0}->{1}/{2}:{3}:{4}{5}", sourceId, targetId, targetGid, quality, ruleIdx, propRule ? "p" : (constraint ? "c" : ""));
	}
	
	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so pairs differing only in targetGid, quality or
		// propRule are equal and hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + (constraint ? 1231 : 1237);
		result = prime * result + ruleIdx;
		// Folds each 64-bit id into an int by XORing its high and low halves.
		result = prime * result + (int) (sourceId ^ (sourceId >>> 32));
		result = prime * result + (int) (targetId ^ (targetId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		PropoPair other = (PropoPair) obj;
		return sourceId == other.sourceId && targetId == other.targetId && ruleIdx == other.ruleIdx && constraint == other.constraint;
	}

}
