/*
 * Writes an array as an int length followed by each element through the delegate serializer.
 * Reading takes that length, creates an array of compType with that size and fills it in the same
 * order, so both sides must use the same delegate.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

class ArraySerializer<T> implements ISerializer<T[]> {
	private final ISerializer<T> delegate;
	private final Class<T> compType;

	public ArraySerializer(ISerializer<T> delegate, Class<T> compType) {
		this.delegate = delegate;
		this.compType = compType;
	}

	@Override
	public void serialize(T[] arr, OutputStream output) throws IOException {
		Serialize.serializeInt(arr.length, output);
		for (T obj : arr) {
			delegate.serialize(obj, output);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] deserialize(InputStream input) throws IOException {
		int n = Serialize.deserializeInt(input);
		// A generic T[] cannot be created directly, so the runtime component type held in compType
		// builds it. A length of zero gives an empty array and no delegate reads.
		T[] arr = (T[]) Array.newInstance(compType, n);
		for (int i = 0; i < arr.length; i++) {
			arr[i] = delegate.deserialize(input);
		}
		return arr;
	}
}
