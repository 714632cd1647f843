// Stand-in for the platform's BooleanBinding: a binding of a BOOLEAN column.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class BooleanBinding extends Binding {
    /** Reads null and writes nothing. */
    public static final BooleanBinding NO_BINDING = new BooleanBinding(-1);

    public BooleanBinding(int index) {
        super(index);
    }

    public Boolean getBoolean(IRecord rec) {
        return (Boolean) get(rec);
    }
}
