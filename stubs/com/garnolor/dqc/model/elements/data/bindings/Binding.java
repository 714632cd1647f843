// Stand-in for the platform's Binding: reads and writes one column of a record by index.
package com.garnolor.dqc.model.elements.data.bindings;

import com.garnolor.dqc.model.elements.data.IRecord;

public class Binding {
    /** Reads null and writes nothing. */
    public static final Binding NO_BINDING = new Binding(-1);

    /** Negative for no column. */
    private final int index;

    public Binding(int index) {
        this.index = index;
    }

    public Object get(IRecord rec) {
        return index < 0 ? null : rec.internalGet(index);
    }

    public void set(IRecord rec, Object value) {
        if (index >= 0) {
            rec.internalSet(index, value);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + index + "]";
    }
}
