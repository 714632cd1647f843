// Stand-in for the platform's IKeyGrouper: values grouped by sorting on their key.
package com.garnolor.dqc.io.data.grouping;

import java.io.IOException;

public interface IKeyGrouper<K,O,V> {

    void write(K key, O order, V value) throws IOException;

    /** Sorts what was written; read() then starts from the first value. */
    void rewind() throws IOException;

    /**
     * The next value by key (write order within a key), its key in keyOut[0] and its order key in
     * orderOut[0]; null at the end.
     */
    V read(K[] keyOut, O[] orderOut) throws IOException;

    void reset() throws IOException;

    void close() throws IOException;

    /** The number of entries written. */
    long size();
}
