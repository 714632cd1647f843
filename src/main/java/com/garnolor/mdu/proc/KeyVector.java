/*
 * Tuple of column values used as a sort and hash key. compareTo orders element by element with
 * nulls after non-null values, while equals and hashCode treat two nulls as equal. The nested
 * Serializer writes each element with a serializer chosen from its runtime type. Loops run over
 * this vector's length, so the other vector needs at least as many elements.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.ColumnSerializerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class KeyVector implements Comparable<KeyVector> {
	protected final Object[] data;

	public KeyVector(Object[] data) {
		this.data = data;
	}

	@Override
	public int compareTo(KeyVector o) {
		for (int i = 0; i < data.length; i++) {
			// Each non-null element must be Comparable with its counterpart; otherwise the cast or
			// compareTo throws ClassCastException.
			@SuppressWarnings("unchecked")
			Comparable<Object> o1 = (Comparable<Object>) data[i];
			Object o2 = o.data[i];
			// Example: (null) against ("a") returns 1, so nulls sort last, and two nulls move on
			// to the next element.
			if (o1 == null) {
				if (o2 != null)
					return 1;
			} else {
				if (o2 == null)
					return -1;
				int c = o1.compareTo(o2);
				if (c != 0)
					return c;
			}
		}
		return 0;
	}

	@Override
	public int hashCode() {
		// Null elements add nothing and do not multiply h, so (x, null) and (null, x) hash alike;
		// equals still tells them apart.
		int h = 0;
		for (Object v : data) {
			if (v != null) {
				h = h * 17 + v.hashCode();
			}
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyVector) {
			KeyVector o = (KeyVector) obj;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					if (o.data[i] != null)
						return false;
				} else {
					if (!data[i].equals(o.data[i]))
						return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public static class Serializer implements ISerializer<KeyVector> {
		private final ISerializer<Object>[] sers;

		/**
		 * Builds one serializer per type from ColumnSerializerFactory, indexed like the vector's
		 * elements.
		 */
		@SuppressWarnings("unchecked")
		public Serializer(RuntimeDataType[] types) {
			this.sers = new ISerializer[types.length];
			for (int i = 0; i < types.length; i++) {
				this.sers[i] = (ISerializer<Object>) ColumnSerializerFactory.getSerializer(types[i]);
			}
		}

		@Override
		public void serialize(KeyVector object, OutputStream output) throws IOException {
			Object[] data = object.data;
			// Values are written in type order with no length prefix, so the reader must be built
			// from the same types in the same order.
			for (int i = 0; i < sers.length; i++) {
				sers[i].serialize(data[i], output);
			}
		}

		@Override
		public KeyVector deserialize(InputStream input) throws IOException {
			Object[] data = new Object[sers.length];
			for (int i = 0; i < sers.length; i++) {
				data[i] = sers[i].deserialize(input);
			}
			return new KeyVector(data);
		}
	}
}
