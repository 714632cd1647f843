// Stand-in for the platform's IQueueInputEndpoint: the side of a queue a step writes to.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueInputEndpoint {
    void putBatch(IRecord[] batch);

    /** No more batches follow. */
    void close();
}
