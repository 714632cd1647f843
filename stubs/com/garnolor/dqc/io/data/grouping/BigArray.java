// Stand-in for the platform's BigArray: fixed-size elements held as bytes in memory pages.
package com.garnolor.dqc.io.data.grouping;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Pages of PAGE elements are made on first use, every slot holding createElement(), so ensure
 * works on any non-negative index and sparse indexes cost only their pages.
 */
public class BigArray<T> {

    private static final int PAGE = 1024;

    private final IElementAccessor<T> acc;
    private final int size;
    private final Map<Long, byte[]> pages = new HashMap<>();

    /** maxMemory bounds the platform's paging; here it is ignored. */
    public BigArray(long maxMemory, IElementAccessor<T> acc, ITemporaryFileProvider tfp) {
        this.acc = acc;
        this.size = acc.getElementSize();
    }

    /** The element at index, read from its bytes; setDirty() on the result writes it back. */
    public FetchInfo<T> ensure(long index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(Long.toString(index));
        }
        byte[] page = pages.computeIfAbsent(index / PAGE, p -> {
            byte[] buf = new byte[PAGE * size];
            for (int i = 0; i < PAGE; i++) {
                acc.serialize(acc.createElement(), buf, i * size);
            }
            return buf;
        });
        int pos = (int) (index % PAGE) * size;
        return new FetchInfo<>(index, acc.deserialize(page, pos), page, pos, acc);
    }

    public void reset() {
        pages.clear();
    }

    public void close() {
        pages.clear();
    }

    public interface IElementAccessor<E> {

        int getElementSize();

        E createElement();

        void serialize(E elm, byte[] buf, int pos);

        E deserialize(byte[] buf, int pos);
    }

    public static final class FetchInfo<E> {

        private final long idx;
        private final E elm;
        private final byte[] page;
        private final int pos;
        private final IElementAccessor<E> acc;

        private FetchInfo(long idx, E elm, byte[] page, int pos, IElementAccessor<E> acc) {
            this.idx = idx;
            this.elm = elm;
            this.page = page;
            this.pos = pos;
            this.acc = acc;
        }

        public E getElm() {
            return elm;
        }

        /** Writes the element, as changed so far, back to the array. */
        public void setDirty() {
            acc.serialize(elm, page, pos);
        }

        public long getIdx() {
            return idx;
        }

        /** True for the same index. */
        public boolean eq(FetchInfo<E> other) {
            return idx == other.idx;
        }
    }
}
