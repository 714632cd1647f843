/*
 * Disjoint-set over non-negative ints. Each slot holds its parent index plus one, so 0 marks a
 * root, and root() compresses paths on the way back.
 */
package com.garnolor.mdu.proc;

public class SimpleUnionFind {
	private int[] data = new int[4096];

	public boolean union(int a, int b) {
		int ra = root(a);
		int rb = root(b);
		if (ra == rb)
			return false;
		// The smaller root becomes the parent: union(5,3) sets data[5] to 4, so root(5) then
		// returns 3.
		if (ra < rb)
			this.set(rb, ra);
		else
			this.set(ra, rb);
		return true;
	}

	public int root(int x) {
		// Indexes past the array have never been given a parent, so they are their own roots.
		if (x >= this.data.length)
			return x;
		int y = this.data[x];
		if (y == 0)
			return x;
		y = this.root(y - 1);
		this.data[x] = y + 1;
		return y;
	}

	private void set(int i, int p) {
		if (i >= this.data.length) {
			int[] ndata = new int[i * 3 / 2];
			System.arraycopy(this.data, 0, ndata, 0, this.data.length);
			this.data = ndata;
		}
		this.data[i] = p + 1;
	}
}
