// Stand-in for the platform's StandardRecordFormat: an ordered list of columns.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.DoubleBinding;
import com.garnolor.dqc.model.elements.data.bindings.IntBinding;
import com.garnolor.dqc.model.elements.data.bindings.LongBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StandardRecordFormat implements IRecordFormat {
    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked;

    /** The column index is the order of the calls. Throws IllegalStateException once locked. */
    public void addColumn(ColumnInfo col) {
        if (locked) {
            throw new IllegalStateException("record format is locked");
        }
        columns.add(col);
    }

    /** Forbids further columns. */
    public void lock() {
        locked = true;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public ColumnInfo getColumn(int index) {
        return columns.get(index);
    }

    @Override
    public int getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        int i = getColumnIndex(name);
        return i < 0 ? null : columns.get(i);
    }

    @Override
    public IRecord createNewRecord() {
        return new ArrayRecord(this);
    }

    /** Each value through ColumnSerializerFactory's serializer for its column type. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ISerializer<IRecord> serializer() {
        int n = columns.size();
        ISerializer<Object>[] sers = new ISerializer[n];
        for (int i = 0; i < n; i++) {
            sers[i] = (ISerializer<Object>) ColumnSerializerFactory.getSerializer(columns.get(i).getType());
        }
        return new ISerializer<IRecord>() {
            @Override
            public void serialize(IRecord rec, OutputStream out) throws IOException {
                for (int i = 0; i < n; i++) {
                    sers[i].serialize(rec.internalGet(i), out);
                }
            }

            @Override
            public IRecord deserialize(InputStream in) throws IOException {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = sers[i].deserialize(in);
                }
                return new ArrayRecord(StandardRecordFormat.this, values);
            }
        };
    }

    @Override
    public Binding createBinding(String name, AccessMode mode) {
        int i = indexOf(name);
        RuntimeDataType t = columns.get(i).getType();
        return t.isInteger() ? new IntBinding(i) : t.isLong() ? new LongBinding(i) : t.isFloat() ? new DoubleBinding(i)
            : t.isString() ? new StringBinding(i) : t.isBoolean() ? new BooleanBinding(i) : new Binding(i);
    }

    @Override
    public StringBinding createStringBinding(String name, AccessMode mode) {
        return new StringBinding(indexOf(name, RuntimeDataType.STRING));
    }

    @Override
    public DoubleBinding createDoubleBinding(String name, AccessMode mode) {
        return new DoubleBinding(indexOf(name, RuntimeDataType.FLOAT));
    }

    @Override
    public BooleanBinding createBooleanBinding(String name, AccessMode mode) {
        return new BooleanBinding(indexOf(name, RuntimeDataType.BOOLEAN));
    }

    private int indexOf(String name) {
        int i = getColumnIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("unknown column: " + name);
        }
        return i;
    }

    private int indexOf(String name, RuntimeDataType type) {
        int i = indexOf(name);
        if (!columns.get(i).getType().equals(type)) {
            throw new IllegalArgumentException("column " + name + " is " + columns.get(i).getType() + ", not " + type);
        }
        return i;
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}
