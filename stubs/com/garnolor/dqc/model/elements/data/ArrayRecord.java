// Stand-in for the platform's ArrayRecord: a record holding its values in an array.
package com.garnolor.dqc.model.elements.data;

import java.util.Arrays;

public class ArrayRecord implements IRecord {
    private final IRecordFormat format;
    private final Object[] values;
    private long recordId;

    /** All values null. */
    public ArrayRecord(IRecordFormat fmt) {
        this(fmt, new Object[fmt.getColumnCount()]);
    }

    public ArrayRecord(IRecordFormat fmt, Object[] values) {
        this.format = fmt;
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return format;
    }

    /** A rough estimate: a header and one reference per value. */
    @Override
    public long getRecordMemorySize() {
        return 16L + 8L * values.length;
    }

    @Override
    public Object internalGet(int pos) {
        return values[pos];
    }

    @Override
    public void internalSet(int pos, Object value) {
        values[pos] = value;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long id) {
        this.recordId = id;
    }

    @Override
    public IRecord createCopy() {
        ArrayRecord out = new ArrayRecord(format, values.clone());
        out.recordId = recordId;
        return out;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
