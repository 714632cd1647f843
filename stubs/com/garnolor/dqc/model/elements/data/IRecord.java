// Stand-in for the platform's IRecord: a row of values addressed by column index.
package com.garnolor.dqc.model.elements.data;

public interface IRecord {
    IRecordFormat getRecordFormat();

    long getRecordMemorySize();

    Object internalGet(int pos);

    void internalSet(int pos, Object value);

    long getRecordId();

    void setRecordId(long id);

    IRecord createCopy();
}
