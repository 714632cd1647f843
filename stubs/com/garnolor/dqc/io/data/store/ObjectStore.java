// Stand-in for the platform's ObjectStore: an in-memory store of serialized objects.
package com.garnolor.dqc.io.data.store;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Objects are written one after the other through the serializer into one buffer, so each read
 * must take exactly the bytes its write gave.
 */
public class ObjectStore<T> implements IObjectStore<T> {

    private final ISerializer<T> ser;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayInputStream in;
    private long count;
    private long left;

    /** The size and the flag tune the platform's buffering; here they are ignored. */
    public ObjectStore(int size, boolean flag, ISerializer<T> ser, ITemporaryFileProvider tfp) {
        this.ser = ser;
    }

    public ObjectStore(int size, ISerializer<T> ser, ITemporaryFileProvider tfp) {
        this(size, false, ser, tfp);
    }

    @Override
    public void write(T obj) throws IOException {
        ser.serialize(obj, out);
        count++;
    }

    @Override
    public void rewind() throws IOException {
        in = new ByteArrayInputStream(out.toByteArray());
        left = count;
    }

    @Override
    public T read() throws IOException {
        if (left <= 0) {
            return null;
        }
        left--;
        return ser.deserialize(in);
    }

    @Override
    public void reset() {
        out.reset();
        in = null;
        count = left = 0;
    }

    @Override
    public void close() {
        reset();
    }
}
