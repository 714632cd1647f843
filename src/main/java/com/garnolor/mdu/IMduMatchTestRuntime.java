package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.Collection;

public interface IMduMatchTestRuntime {

    void populateExactTypes(Collection<RuntimeDataType> dtypes);

    /**
     * Upgrades the common key to contain values used in this correlation
     *
     * @return false = irrelevant
     */
    boolean populateExactValues(Collection<Object> keyValues, IRecord[] recs);

    double match(IRecord follower, IRecord pivot, boolean omitExact);

    /**
     * Adds every column this test reads to cs, so callers can gather the input columns that
     * matching needs.
     */
    void collectUsedColumns(Collection<ColumnValue> cs);
}
