/*
 * One node of a BindTree, holding an optional result and child nodes keyed by column position and
 * then by value. A private sentinel marks "no result", so a stored null result still counts as
 * present for get.
 */
package com.garnolor.mdu.proc;

import java.util.HashMap;
import java.util.Map;

class BindTreeEntry<T> {
	private static final Object INVALID = new Object();

	protected Object result;

	private Map<Integer, Map<Object, BindTreeEntry<T>>> map;

	public BindTreeEntry() {
		this.result = INVALID;
		this.map = null;
	}

	@SuppressWarnings("unchecked")
	public T getResult() {
		return result == INVALID ? null : (T) result;
	}

	public BindTreeEntry<T> get() {
		return result == INVALID ? null : this;
	}

	public void setResult(T result) {
		this.result = result;
	}

	/**
	 * With create false, a node without children returns null, which findResult0 treats as a leaf.
	 */
	public Map<Integer, Map<Object, BindTreeEntry<T>>> getMap(boolean create) {
		if (map == null && create) {
			map = new HashMap<>();
		}
		return map;
	}

	/**
	 * Drops all children and the result so the node can be reused as an empty root.
	 */
	public void reset() {
		if (map != null) {
			map.clear();
			map = null;
		}
		this.result = INVALID;
	}

	@Override
	public String toString() {
		return result == INVALID ? "N/A" : String.valueOf(result);
	}

}
