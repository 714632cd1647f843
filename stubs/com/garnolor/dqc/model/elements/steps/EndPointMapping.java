// Stand-in for the platform's EndPointMapping: the queue connected to an endpoint.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.flow.MemoryQueue;

public class EndPointMapping {
    private final EndPoint endPoint;
    private final MemoryQueue queue;

    public EndPointMapping(EndPoint endPoint, MemoryQueue queue) {
        this.endPoint = endPoint;
        this.queue = queue;
    }

    public EndPoint getEndPoint() {
        return endPoint;
    }

    public MemoryQueue getQueue() {
        return queue;
    }
}
