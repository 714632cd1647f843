// Stand-in for the platform's IObjectStore: a store of objects read back in write order.
package com.garnolor.dqc.io.data.store;

import java.io.IOException;

public interface IObjectStore<T> {

    void write(T obj) throws IOException;

    /** Starts reading from the first object. */
    void rewind() throws IOException;

    /** The next object, or null at the end. */
    T read() throws IOException;

    /** Empties the store for reuse. */
    void reset() throws IOException;

    void close() throws IOException;
}
