/*
 * Declares a record processor with a settable persistence, key extraction, record-by-record input
 * through processRecord, and process, reset and dispose calls.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduProcessor {
    void setPersistence(IMduPersistence persistence);

    boolean isPersistenceSet();

    String[] getKeys(IRecord rec);

    void processRecord(IRecord rec) throws Exception;

    void process() throws Exception;

    void reset() throws Exception;

    void dispose() throws Exception;
}
