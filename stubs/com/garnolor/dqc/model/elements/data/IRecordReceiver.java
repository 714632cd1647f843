// Stand-in for the platform's IRecordReceiver: a sink for records.
package com.garnolor.dqc.model.elements.data;

public interface IRecordReceiver {
    void submitRecord(IRecord rec) throws Exception;

    /** Ends the output. */
    void finish() throws Exception;
}
