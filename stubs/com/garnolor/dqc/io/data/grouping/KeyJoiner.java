// Stand-in for the platform's KeyJoiner: joins several streams of serialized values by key.
package com.garnolor.dqc.io.data.grouping;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Each stream keeps its keys and values in object stores; rewind() groups them by key. */
public class KeyJoiner<K,V> {

    private final Comparator<K> comp;
    private final List<ObjectStore<K>> keys = new ArrayList<>();
    private final List<ObjectStore<Object>> values = new ArrayList<>();
    private final long[] counts;
    private Iterator<Map.Entry<K, List<Object>[]>> it;

    @SuppressWarnings("unchecked")
    public KeyJoiner(Comparator<K> comp, ISerializer<K> keySer, ISerializer<?>[] valSers, IPerformanceSettings ps,
            ITemporaryFileProvider tfp) {
        this.comp = comp;
        for (ISerializer<?> ser : valSers) {
            keys.add(new ObjectStore<>(0, keySer, tfp));
            values.add(new ObjectStore<>(0, (ISerializer<Object>) ser, tfp));
        }
        counts = new long[valSers.length];
    }

    public void write(int stream, K key, V value) throws IOException {
        keys.get(stream).write(key);
        values.get(stream).write(value);
        counts[stream]++;
    }

    /** Groups what was written; the next groups start from the lowest key. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void rewind() throws IOException {
        TreeMap<K, List<Object>[]> groups = new TreeMap<>(comp);
        for (int s = 0; s < counts.length; s++) {
            keys.get(s).rewind();
            values.get(s).rewind();
            for (long i = 0; i < counts[s]; i++) {
                List<Object>[] g = groups.computeIfAbsent(keys.get(s).read(), k -> new List[counts.length]);
                if (g[s] == null) {
                    g[s] = new ArrayList<>();
                }
                g[s].add(values.get(s).read());
            }
        }
        it = groups.entrySet().iterator();
    }

    /** One array per stream (empty where the stream has no value) for the next key, or null at the end. */
    public Object[][] nextGroupArray(K[] keyOut) {
        List<Object>[] g = next(keyOut);
        if (g == null) {
            return null;
        }
        Object[][] out = new Object[g.length][];
        for (int s = 0; s < g.length; s++) {
            out[s] = g[s] == null ? new Object[0] : g[s].toArray();
        }
        return out;
    }

    /** As nextGroupArray, one Group per stream. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Group<V>[] nextGroup(K[] keyOut) {
        List<Object>[] g = next(keyOut);
        if (g == null) {
            return null;
        }
        Group<V>[] out = new Group[g.length];
        for (int s = 0; s < g.length; s++) {
            out[s] = new Group<>(g[s] == null ? List.of() : (List<V>) g[s]);
        }
        return out;
    }

    private List<Object>[] next(K[] keyOut) {
        if (it == null || !it.hasNext()) {
            return null;
        }
        Map.Entry<K, List<Object>[]> e = it.next();
        keyOut[0] = e.getKey();
        return e.getValue();
    }

    public void reset() {
        for (int s = 0; s < counts.length; s++) {
            keys.get(s).reset();
            values.get(s).reset();
            counts[s] = 0;
        }
        it = null;
    }

    public void close() {
        reset();
    }

    /** The values of one stream under one key, read by iteration and re-read after rewind(). */
    public static class Group<E> {

        private final List<E> items;
        private int pos;

        Group(List<E> items) {
            this.items = items;
        }

        public boolean hasNext() {
            return pos < items.size();
        }

        public E next() {
            return items.get(pos++);
        }

        public void rewind() {
            pos = 0;
        }

        public long size() {
            return items.size();
        }
    }
}
