// Stand-in for the platform's BTIndex: a sorted in-memory map over serialized keys.
package com.garnolor.dqc.io.index;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.io.storage.TempStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

/** Keys are held as their serialized bytes, ordered unsigned byte by byte. */
public class BTIndex<K> implements IIndex<K> {

    private final ISerializer<K> keySer;
    private final TreeMap<byte[], Long> map = new TreeMap<>(Arrays::compareUnsigned);

    /** The two sizes tune the platform's pages; here they are ignored. */
    public BTIndex(TempStorage storage, int pageSize, int cacheSize, ISerializer<K> keySer) {
        this.keySer = keySer;
    }

    private byte[] bytes(K key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keySer.serialize(key, out);
        return out.toByteArray();
    }

    @Override
    public void open() {
    }

    @Override
    public Long find(K key) throws IOException {
        return map.getOrDefault(bytes(key), -1L);
    }

    @Override
    public Boolean insert(K key, Long value) throws IOException {
        return map.putIfAbsent(bytes(key), value) == null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public void close() {
        map.clear();
    }
}
