// Stand-in for the platform's Sorter: an object store that sorts on rewind.
package com.garnolor.dqc.io.sorting;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Sorter {

    private Sorter() {}

    /** rewind() reads everything back, sorts it stably and rewrites it in that order. */
    public static <T> IObjectStore<T> createSorter(Comparator<T> comp, ISerializer<T> ser, IPerformanceSettings ps,
            ITemporaryFileProvider tfp) {
        return new ObjectStore<T>(0, ser, tfp) {
            private int count;

            @Override
            public void write(T obj) throws IOException {
                super.write(obj);
                count++;
            }

            @Override
            public void rewind() throws IOException {
                super.rewind();
                List<T> all = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    all.add(read());
                }
                all.sort(comp);
                super.reset();
                for (T obj : all) {
                    super.write(obj);
                }
                super.rewind();
            }

            @Override
            public void reset() {
                super.reset();
                count = 0;
            }
        };
    }
}
