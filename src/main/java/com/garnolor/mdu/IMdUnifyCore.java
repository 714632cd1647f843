/*
 * Declares a matching core that takes records in batches, exposes its record format and hands its
 * output to a receiver given through setOutput.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;

public interface IMdUnifyCore {
    int processBatch(IRecord[] batch) throws Exception;

    void process() throws Exception;

    void reset() throws Exception;

    IRecordFormat getFormat();

    void setOutput(IRecordReceiver output);
}
