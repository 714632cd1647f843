// Stand-in for the platform's KeyGrouper: keys and values serialized in memory, sorted on rewind.
package com.garnolor.dqc.io.data.grouping;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.data.store.ObjectStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Values come back sorted by key, in write order within a key; order keys are kept as given. */
public class KeyGrouper<K,O,V> implements IKeyGrouper<K,O,V> {

    private final Comparator<K> keyComp;
    private final ObjectStore<K> keys;
    private final ObjectStore<V> values;
    private final List<O> orders = new ArrayList<>();
    private List<Object[]> sorted = new ArrayList<>();
    private int pos;

    private KeyGrouper(Comparator<K> keyComp, ISerializer<K> keySer, ISerializer<V> valSer, ITemporaryFileProvider tfp) {
        this.keyComp = keyComp;
        this.keys = new ObjectStore<>(0, keySer, tfp);
        this.values = new ObjectStore<>(0, valSer, tfp);
    }

    public static <K,O,V> KeyGrouper<K,O,V> createKeyGrouper(Comparator<K> keyComp, Comparator<O> orderComp,
            ISerializer<K> keySer, ISerializer<O> orderSer, ISerializer<V> valSer, IPerformanceSettings ps,
            ITemporaryFileProvider tfp) {
        return new KeyGrouper<>(keyComp, keySer, valSer, tfp);
    }

    @Override
    public void write(K key, O order, V value) throws IOException {
        keys.write(key);
        values.write(value);
        orders.add(order);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void rewind() throws IOException {
        keys.rewind();
        values.rewind();
        sorted = new ArrayList<>(orders.size());
        for (O order : orders) {
            sorted.add(new Object[] {keys.read(), order, values.read()});
        }
        sorted.sort((a, b) -> keyComp.compare((K) a[0], (K) b[0]));
        pos = 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V read(K[] keyOut, O[] orderOut) {
        if (pos >= sorted.size()) {
            return null;
        }
        Object[] e = sorted.get(pos++);
        if (keyOut != null) {
            keyOut[0] = (K) e[0];
        }
        if (orderOut != null && orderOut.length > 0) {
            orderOut[0] = (O) e[1];
        }
        return (V) e[2];
    }

    @Override
    public void reset() {
        keys.reset();
        values.reset();
        orders.clear();
        sorted = new ArrayList<>();
    }

    @Override
    public void close() {
        reset();
    }

    @Override
    public long size() {
        return orders.size();
    }
}
