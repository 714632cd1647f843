/*
 * Caches match results under the record fields that a match actually read. getRecord wraps a
 * record so that every field position read through it is noted. setResult then stores an outcome
 * along a path of position and value levels built from those positions. findResult walks the tree
 * with a plain record, follows each position whose value has a child, and returns the first result
 * it reaches.
 */
package com.garnolor.mdu.procOld;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MatchAttrTree {

	/**
	 * One wrapper is shared by every getRecord call. Each call rebinds it and clears its hits, so
	 * a wrapper handed out earlier now reads the new record.
	 */
	private final MatRecord ahr = new MatRecord();

	private final MatNode root = new MatNode();

	public MatchAttrTree() {
	}

	public void reset() {
		this.root.items = null;
	}

	public MatResult findResult(IRecord rec) {
		return this.root.findResult(rec);
	}

	public void setResult(MatRecord trec, long id, long gid, double mq) {
		MatNode node = this.root;
		// Each hit adds a position level with a value level under it, reusing existing nodes.
		// Records with equal values at the same read positions therefore end at the same node,
		// which takes the result.
		for (Integer ii : trec.hits) {
			MatNodeItem mni = node.get(ii);
			if (mni == null)
				mni = node.put(ii);
			// Reads through the delegate so that the lookup leaves the hit set being iterated
			// unchanged.
			Object val = trec.delegate.internalGet(mni.pos);
			node = mni.get(val);
			if (node == null)
				node = mni.put(val);
		}
		node.result = new MatResult(id, gid, mq);
	}

	public MatRecord getRecord(IRecord rec) {
		this.ahr.setRecord(rec);
		return this.ahr;
	}

	private static class MatNodeItem {

		private final int pos;

		private final Map<Object, MatNode> map = new HashMap<>();

		private MatNodeItem(int pos) {
			this.pos = pos;
		}

		private MatNode get(Object val) {
			return this.map.get(val);
		}

		private MatNode put(Object val) {
			MatNode out = new MatNode();
			this.map.put(val, out);
			return out;
		}
	}

	private static class MatNode {

		private Map<Integer, MatNodeItem> items;

		private MatResult result;

		private MatNode() {

		}

		protected MatResult findResult(IRecord rec) {
			if (this.items == null)
				return null;
			for (MatNodeItem mni : this.items.values()) {
				// Every position at this level is tried. A value with no child skips that
				// position, and a child without a result is searched further down.
				MatNode next = mni.get(rec.internalGet(mni.pos));
				if (next == null)
					continue;
				if (next.result != null)
					return next.result;
				MatResult out = next.findResult(rec);
				if (out != null)
					return out;
			}
			return null;
		}

		protected MatNodeItem get(Integer ii) {
			return this.items == null ? null : this.items.get(ii);
		}

		protected MatNodeItem put(Integer ii) {
			MatNodeItem out = new MatNodeItem(ii);
			if (this.items == null)
				this.items = new HashMap<>();
			this.items.put(ii, out);
			return out;
		}
	}

	public static class MatResult {
		public final long id;

		public final long gid;

		public final double mq;

		protected MatResult(long id, long gid, double mq) {
			this.id = id;
			this.gid = gid;
			this.mq = mq;
		}
	}

	/**
	 * Read-only view over a record that notes each position passed to internalGet. createCopy
	 * returns the view itself, and internalSet and setRecordId do nothing.
	 */
	public static class MatRecord implements IRecord {
		private IRecord delegate;

		private Set<Integer> hits = new HashSet<>();

		protected void setRecord(IRecord delegate) {
			this.delegate = delegate;
			this.reset();
		}

		public void reset() {
			this.hits.clear();
		}

		public IRecord createCopy() { return this; }

		@Override
		public IRecordFormat getRecordFormat() { return this.delegate.getRecordFormat(); }

		@Override
		public long getRecordMemorySize() { return this.delegate.getRecordMemorySize(); }

		@Override
		public Object internalGet(int pos) {
			this.hits.add(pos);
			return this.delegate.internalGet(pos);
		}

		@Override
		public void internalSet(int pos, Object value) {
		}

		@Override
		public long getRecordId() { return this.delegate.getRecordId(); }

		@Override
		public void setRecordId(long id) { }
	}
}
