/*
 * Caches results keyed by the column values a computation read. addResult stores a result at the
 * end of a path of (position, value) steps taken from a BindRecord's access map. findResult walks
 * the tree with a new record and follows the branches whose stored value equals that record's
 * value at the same position. Hit counts give getRate.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.HashMap;
import java.util.Map;

class BindTree<T> {
	private final BindTreeEntry<T> head = new BindTreeEntry<>();
	private long totHits;
	private long sucHits;

	public float getRate() {
		// Percentage with two decimals: 3 hits out of 7 lookups gives 3 * 10000 / 7 = 4285, and
		// 4285 / 100f = 42.85.
		return totHits == 0 ? 0 : (sucHits * 10000 / totHits) / 100f;
	}

	public void reset() {
		head.reset();
		totHits = 0;
		sucHits = 0;
	}

	public BindTreeEntry<T> findResult(IRecord rec) {
		totHits++;
		BindTreeEntry<T> out = findResult0(head, rec);
		if (out != null) {
			sucHits++;
		}
		return out;
	}

	/**
	 * Depth first: tries each matching branch in turn and returns the first deeper entry that
	 * holds a result. Failing that, it returns this entry if it holds a result, or null.
	 */
	private BindTreeEntry<T> findResult0(BindTreeEntry<T> current, IRecord rec) {
		Map<Integer, Map<Object, BindTreeEntry<T>>> map = current.getMap(false);
		if (map != null) {
			for (Map.Entry<Integer, Map<Object, BindTreeEntry<T>>> me : map.entrySet()) {
				int key = me.getKey().intValue();
				Object val = rec.internalGet(key);
				BindTreeEntry<T> ve = me.getValue().get(val);
				if (ve != null) {
					ve = findResult0(ve, rec);
					if (ve != null) {
						return ve;
					}
				}
			}
		}
		return current.get();
	}

	public void addResult(T result, BindRecord brec) {
		BindTreeEntry<T> current = head;
		// Each accessed position adds one level: the position selects a value map, and the value
		// read there selects or creates the child entry.
		for (Map.Entry<Integer, Object> me : brec.getAccess().entrySet()) {
			Map<Integer, Map<Object, BindTreeEntry<T>>> map = current.getMap(true);
			Integer key = me.getKey();
			Map<Object, BindTreeEntry<T>> map2 = map.get(key);
			if (map2 == null) {
				map.put(key, map2 = new HashMap<>());
			}

			Object val = me.getValue();
			BindTreeEntry<T> ve = map2.get(val);
			if (ve == null) {
				map2.put(val, ve = new BindTreeEntry<>());
			}
			current = ve;
		}
		// A BindRecord that read no columns stores its result on the head, so every later lookup
		// falls back to it.
		current.setResult(result);
	}
}
