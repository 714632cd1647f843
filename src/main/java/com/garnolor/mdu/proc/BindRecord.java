/*
 * Wraps a record and passes every call through to it, while remembering which column positions
 * were read through internalGet and the value each first returned. A caller can then learn which
 * columns an evaluation looked at and what they held.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.util.HashMap;
import java.util.Map;

class BindRecord implements IRecord {
	private final IRecord delegate;
	private final Map<Integer, Object> access;

	public BindRecord(IRecord delegate) {
		this.delegate = delegate;
		this.access = new HashMap<>();
	}

	public Map<Integer, Object> getAccess() {
		return access;
	}

	/**
	 * The copy shares the wrapped record but starts with an empty access map, so it records its
	 * own reads from scratch.
	 */
	public IRecord createCopy() {
		return new BindRecord(delegate);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return delegate.getRecordFormat();
	}

	@Override
	public long getRecordMemorySize() {
		return delegate.getRecordMemorySize();
	}

	@Override
	public Object internalGet(int pos) {
		Object val = delegate.internalGet(pos);
		Integer key = Integer.valueOf(pos);
		// Only the first read of a position is kept; later reads of the same position never
		// overwrite it.
		if (!access.containsKey(key)) {
			access.put(key, val);
		}
		return val;
	}

	@Override
	public void internalSet(int pos, Object value) {
		delegate.internalSet(pos, value);
	}

	@Override
	public long getRecordId() {
		return delegate.getRecordId();
	}

	@Override
	public void setRecordId(long id) {
		delegate.setRecordId(id);
	}

	@Override
	public String toString() {
		return access.keySet() + ":" + delegate.toString();
	}

}
