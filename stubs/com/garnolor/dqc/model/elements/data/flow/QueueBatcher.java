// Stand-in for the platform's QueueBatcher: collects records into batches of a fixed size for a queue.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;

public class QueueBatcher implements IRecordReceiver {
    private final IQueueInputEndpoint queue;
    private final IRecord[] buf;
    private int n;
    private boolean closed;

    public QueueBatcher(IQueueInputEndpoint queue, int batchSize) {
        this.queue = queue;
        this.buf = new IRecord[batchSize];
    }

    public synchronized void addRecord(IRecord rec) {
        if (closed) {
            throw new IllegalStateException("batcher is closed");
        }
        buf[n++] = rec;
        if (n == buf.length) {
            flush();
        }
    }

    @Override
    public void submitRecord(IRecord rec) {
        addRecord(rec);
    }

    @Override
    public void finish() {
        close();
    }

    /** Passes the rest on and closes the queue; later calls do nothing. */
    public synchronized void close() {
        if (!closed) {
            flush();
            closed = true;
            queue.close();
        }
    }

    private void flush() {
        if (n > 0) {
            IRecord[] b = new IRecord[n];
            System.arraycopy(buf, 0, b, 0, n);
            queue.putBatch(b);
            n = 0;
        }
    }
}
