// Stand-in for the platform's SparkRecord: a record carrying its format and values between stages.
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;

public class SparkRecord extends ArrayRecord {
    public SparkRecord(IRecordFormat fmt, Object[] values) {
        super(fmt, values);
    }

    /** A copy of rec: its format, values and record id. */
    public SparkRecord(IRecord rec) {
        super(rec.getRecordFormat(), valuesOf(rec));
        setRecordId(rec.getRecordId());
    }

    private static Object[] valuesOf(IRecord rec) {
        Object[] values = new Object[rec.getRecordFormat().getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rec.internalGet(i);
        }
        return values;
    }

    @Override
    public SparkRecord createCopy() {
        return new SparkRecord(this);
    }
}
