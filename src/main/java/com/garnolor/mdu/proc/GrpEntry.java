/*
 * Pairs a record entry with a 64-bit value named bits, which the constructor takes as mrMap. The
 * nested Serializer writes the long first and then the record through the given RecEntry
 * serializer, and reads them back in that same order.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class GrpEntry {

	public final long bits;

	public final RecEntry re;

	public GrpEntry(long mrMap, RecEntry re) {
		this.bits = mrMap;
		this.re = re;
	}

	@Override
	public String toString() {
		// Only the record is shown; bits does not appear.
		return re.toString();
	}

	public static class Serializer implements ISerializer<GrpEntry> {
		private final ISerializer<RecEntry> rs;

		public Serializer(ISerializer<RecEntry> rs) {
			this.rs = rs;
		}

		@Override
		public void serialize(GrpEntry ge, OutputStream output) throws IOException {
			// The order must match deserialize: the long first, then the record.
			Serialize.serializeLong(ge.bits, output);
			rs.serialize(ge.re, output);
		}

		@Override
		public GrpEntry deserialize(InputStream input) throws IOException {
			long bits = Serialize.deserializeLong(input);
			RecEntry re = rs.deserialize(input);
			return new GrpEntry(bits, re);
		}
	}
}
