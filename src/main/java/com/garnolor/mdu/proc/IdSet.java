/*
 * Set of long ids that keeps the first 16,384 added in a HashSet and sends later ones to a B-tree
 * index on temporary storage. size counts the distinct ids added, and contains checks memory
 * first, then the index once size passes the limit. reset empties both stores, and close releases
 * the index.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.io.index.BTIndex;
import com.garnolor.dqc.io.index.IIndex;
import com.garnolor.dqc.io.storage.TempStorage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class IdSet {
	private static final int MAXMEM = 16 * 1024;

	private final Set<Long> set;
	private final IIndex<Long> index;
	private long size;

	public IdSet(ITemporaryFileProvider tfp) throws IOException {
		this.set = new HashSet<>(MAXMEM);
		this.index = new BTIndex<>(new TempStorage(16 * 1024 * 1024, tfp), 4096, 4096, Serialize.LONG);
		index.open();
		this.size = 0;
	}

	public boolean contains(long id) throws IOException {
		Long key = Long.valueOf(id);
		if (set.contains(key)) {
			return true;
		} else if (size > MAXMEM) {
			// The found value is compared with -1; any other value counts as present.
			long out = index.find(key).longValue();
			return out != -1;
		} else {
			return false;
		}
	}

	public boolean set(long id) throws IOException {
		Long key = Long.valueOf(id);
		boolean out;
		// While size is 16,383, a new id still goes to memory; once size reaches 16,384, new ids
		// go to the index.
		if (size < MAXMEM) {
			out = set.add(key);
		} else {
			// An id already held in memory is a repeat too. Otherwise the boolean from insert
			// decides whether size grows, so a repeated id is not counted.
			out = !set.contains(key) && index.insert(key, Long.valueOf(0)).booleanValue();
		}
		if (out) {
			size++;
		}
		return out;
	}

	public void reset() throws IOException {
		set.clear();
		index.clear();
		size = 0;
	}

	public void close() throws IOException {
		set.clear();
		index.close();
	}
}
