// Stand-in for the platform's IIndex: a key index with long values.
package com.garnolor.dqc.io.index;

import java.io.IOException;

public interface IIndex<K> {

    void open() throws IOException;

    /** The value of the key, or -1 when the key is absent. */
    Long find(K key) throws IOException;

    /** Adds the key with its value; true only when the key was new (an old key keeps its value). */
    Boolean insert(K key, Long value) throws IOException;

    void clear() throws IOException;

    void close() throws IOException;
}
