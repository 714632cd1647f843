// Stand-in for the platform's IQueueOutputEndpoint: the side of a queue a step reads from.
package com.garnolor.dqc.model.elements.data.flow;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IQueueOutputEndpoint {
    /** The next batch; waits while the queue is empty and open, and answers null once it is empty and closed. */
    IRecord[] getBatch();

    void close();
}
