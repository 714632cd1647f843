// Stand-in for the platform's queues: one in-memory queue of record batches serving both sides.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoryQueue implements IQueueInputEndpoint, IQueueOutputEndpoint {
    private final ArrayDeque<IRecord[]> batches = new ArrayDeque<>();
    private boolean closed;

    @Override
    public synchronized void putBatch(IRecord[] batch) {
        if (closed) {
            throw new IllegalStateException("queue is closed");
        }
        batches.add(batch);
        notifyAll();
    }

    @Override
    public synchronized IRecord[] getBatch() {
        while (batches.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for a batch", e);
            }
        }
        return batches.poll();
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Takes every record still queued, in order. */
    public synchronized List<IRecord> drain() {
        List<IRecord> all = new ArrayList<>();
        for (IRecord[] b; (b = batches.poll()) != null; ) {
            all.addAll(Arrays.asList(b));
        }
        return all;
    }
}
