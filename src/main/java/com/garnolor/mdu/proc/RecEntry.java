/*
 * Holds one record with its ordinal, id, group id and rematch flag, plus mutable match results
 * (related id, quality, rule index) that all start at -1. The nested serializer writes the three
 * longs, then one byte for the flag, then the record through the supplied record serializer, and
 * reads them back in that same order. The match results are not written, so a deserialized entry
 * has them at -1 again.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecEntry {
	public final long recOrd;

	public final long recId;

	public final long groupId;

	public final IRecord rec;

	public final boolean rematch;

	public long relatedId = -1;

	public double quality = -1;

	public int ruleIdx = -1;

	public RecEntry(long recOrd, long recId, long groupId, IRecord rec, boolean rematch) {
		this.recOrd = recOrd;
		this.recId = recId;
		this.groupId = groupId;
		this.rec = rec;
		this.rematch = rematch;
	}

	@Override
	public String toString() {
		return recOrd + "," + recId + "," + groupId + " " + rec;
	}

	public static class Serializer implements ISerializer<RecEntry> {

		private final ISerializer<IRecord> rs;

		public Serializer(ISerializer<IRecord> rs) {
			this.rs = rs;
		}

		@Override
		public void serialize(RecEntry re, OutputStream output) throws IOException {
			Serialize.serializeLong(re.recOrd, output);
			Serialize.serializeLong(re.recId, output);
			Serialize.serializeLong(re.groupId, output);
			output.write(re.rematch ? 1 : 0);
			this.rs.serialize(re.rec, output);
		}

		@Override
		public RecEntry deserialize(InputStream input) throws IOException {
			long recOrd = Serialize.deserializeLong(input);
			long recId = Serialize.deserializeLong(input);
			long groupId = Serialize.deserializeLong(input);
			// Only a byte of exactly 1 reads back as true; 0, any other value, or -1 at end of
			// stream all give false.
			boolean rematch = input.read() == 1;
			IRecord rec = this.rs.deserialize(input);
			return new RecEntry(recOrd, recId, groupId, rec, rematch);
		}
	}
}
