// Stand-in for the platform's IFrequency: distinct values with their summed counts.
package com.garnolor.dqc.io.sorting;

import java.io.IOException;

public interface IFrequency<T> {

    /** Adds freq to the count of the value (values equal under the comparator are one). */
    void write(T value, long freq) throws IOException;

    void rewind() throws IOException;

    /** The next distinct value in comparator order, or null at the end. */
    IItem<T> read() throws IOException;

    void reset() throws IOException;

    void close() throws IOException;

    interface IItem<E> {

        /** The first value written among those equal to it. */
        E getValue();

        long getFrequency();
    }
}
