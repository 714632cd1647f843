/*
 * Static helpers that read and write numeric and boolean record values through format bindings.
 * They accept ids held in int, long, double or string columns. Creating a numeric binding checks
 * its kind up front, and the getters map a null value to a default chosen by the caller.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.DoubleBinding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

import java.math.BigInteger;

public class MduBindingUtil {
	public static Binding createNumBinding(final IRecordFormat fmt, final String name, final AccessMode am) {
		final Binding out = fmt.createBinding(name, am);
		// String bindings are accepted so that numeric ids can live in text columns. getLong
		// parses such text, and setLong formats the value as text.
		if (!(out instanceof IntBinding) && !(out instanceof LongBinding) && !(out instanceof DoubleBinding) && !(out instanceof StringBinding)) {
			throw new IllegalStateException("invalid binding type: " + out);
		}
		return out;
	}

	public static BooleanBinding createFlagBinding(final IRecordFormat fmt, final String name) {
		if (name == null) {
			// A null column name yields the NO_BINDING placeholder instead of a binding lookup.
			return BooleanBinding.NO_BINDING;
		}
		return fmt.createBooleanBinding(name, AccessMode.READ);
	}

	public static boolean getFlag(final IRecord rec, final BooleanBinding b) {
		return getFlag(rec, b, false);
	}

	public static boolean getFlag(final IRecord rec, final BooleanBinding b, final boolean valIfNull) {
		final Boolean v = b.getBoolean(rec);
		return (v == null) ? valIfNull : v;
	}

	public static long getLong(final IRecord rec, final Binding b) {
		return getLong(rec, b, 0L);
	}

	public static long getLong(final IRecord rec, final Binding b, final long valIfNull) {
		final Object val = b.get(rec);
		if (val == null) {
			return valIfNull;
		}
		if (val instanceof Number) {
			// Any Number is truncated by longValue, e.g. a double 3.9 reads as 3.
			return ((Number) val).longValue();
		}
		if (val instanceof String) {
			// Text that is not a valid long makes parseLong throw NumberFormatException.
			return Long.parseLong((String) val);
		}
		throw new IllegalStateException("invalid type: " + val.getClass());
	}

	public static void setLong(final IRecord rec, final Binding b, final long l) {
		Object val = null;
		if (b instanceof IntBinding) {
			// This is a narrowing cast, so values outside the int range wrap, e.g. 4294967297L is
			// stored as 1.
			val = (int) l;
		} else if (b instanceof LongBinding) {
			val = BigInteger.valueOf(l);
		} else {
			if (!(b instanceof StringBinding)) {
				throw new IllegalStateException("invalid binding type: " + b.getClass());
			}
			val = String.valueOf(l);
		}
		b.set(rec, val);
	}
}
