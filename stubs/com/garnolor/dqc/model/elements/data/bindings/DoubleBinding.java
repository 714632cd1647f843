// Stand-in for the platform's DoubleBinding: a binding of a FLOAT column (BigDecimal values).
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.math.BigDecimal;

public class DoubleBinding extends Binding {
    public DoubleBinding(int index) {
        super(index);
    }

    public void setDouble(IRecord rec, BigDecimal value) {
        set(rec, value);
    }
}
