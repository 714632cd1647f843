/*
 * Immutable pair of two values. Its serializer writes a and then b with the two element
 * serializers and reads them back in the same order. Its comparator orders by a and uses b only to
 * break ties.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.util.ArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

class Tuple<A, B> {
	public final A a;

	public final B b;

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return "[" + toStr(a) + "; " + toStr(b) + "]";
	}

	private static String toStr(Object x) {
		// Arrays go through ArrayUtil because an array's own toString shows only its type and
		// identity hash.
		return x == null ? "null" : x.getClass().isArray() ? ArrayUtil.toString(x) : x.toString();
	}

	public static class Serializer<A, B> implements ISerializer<Tuple<A, B>> {

		private final ISerializer<A> serA;

		private final ISerializer<B> serB;

		public Serializer(ISerializer<A> serA, ISerializer<B> serB) {
			this.serA = serA;
			this.serB = serB;
		}

		@Override
		public void serialize(Tuple<A, B> object, OutputStream output) throws IOException {
			this.serA.serialize(object.a, output);
			this.serB.serialize(object.b, output);
		}

		@Override
		public Tuple<A, B> deserialize(InputStream input) throws IOException {
			A a = this.serA.deserialize(input);
			B b = this.serB.deserialize(input);
			return new Tuple<A, B>(a, b);
		}
	}

	public static class TupleComparator<A, B> implements Comparator<Tuple<A, B>> {
		private final Comparator<A> compA;

		private final Comparator<B> compB;

		public TupleComparator(Comparator<A> compA, Comparator<B> compB) {
			this.compA = compA;
			this.compB = compB;
		}

		@Override
		public int compare(Tuple<A, B> o1, Tuple<A, B> o2) {
			int c = this.compA.compare(o1.a, o2.a);
			// Example: (1,"x") against (1,"y") returns compB's result for "x" and "y", while
			// (0,"z") against (1,"a") is decided by compA alone.
			return c == 0 ? this.compB.compare(o1.b, o2.b) : c;
		}
	}
}
