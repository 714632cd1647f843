// Stand-in for the platform's Frequency: counts distinct values kept serialized in memory.
package com.garnolor.dqc.io.sorting;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/** Writes go to an object store; rewind() reads them back and merges equal values. */
public class Frequency<T> implements IFrequency<T> {

    private final Comparator<T> comp;
    private final ObjectStore<T> store;
    private final List<Long> freqs = new ArrayList<>();
    private Iterator<Item<T>> it;

    public Frequency(Comparator<T> comp, ISerializer<T> ser, ITemporaryFileProvider tfp) {
        this.comp = comp;
        this.store = new ObjectStore<>(0, ser, tfp);
    }

    @Override
    public void write(T value, long freq) throws IOException {
        store.write(value);
        freqs.add(freq);
    }

    @Override
    public void rewind() throws IOException {
        TreeMap<T, Item<T>> merged = new TreeMap<>(comp);
        store.rewind();
        for (long freq : freqs) {
            T value = store.read();
            merged.merge(value, new Item<>(value, freq), (a, b) -> new Item<>(a.value, a.freq + b.freq));
        }
        it = merged.values().iterator();
    }

    @Override
    public IItem<T> read() {
        return it != null && it.hasNext() ? it.next() : null;
    }

    @Override
    public void reset() {
        store.reset();
        freqs.clear();
        it = null;
    }

    @Override
    public void close() {
        reset();
    }

    private record Item<E>(E value, long freq) implements IItem<E> {

        @Override
        public E getValue() {
            return value;
        }

        @Override
        public long getFrequency() {
            return freq;
        }
    }
}
