// Stand-in for the platform's StringBinding: a binding of a STRING column.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class StringBinding extends Binding {
    public StringBinding(int index) {
        super(index);
    }

    public void setString(IRecord rec, String value) {
        set(rec, value);
    }
}
