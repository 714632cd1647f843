/*
 * A union-find (disjoint-set) structure stored in BigArray, used to merge indices into groups and
 * keep one chosen value per group together with its match quality. Each 16-byte entry packs into
 * one long either a parent pointer, or for a root a rank byte and a 56-bit value, followed by a
 * double quality. union, getValue, setValue and getRoot all resolve the root first through
 * rootEntry, which compresses paths. join and connect then hang the lower-ranked root under the
 * other and carry the better value up to the root that stays. All public methods are synchronized
 * on the instance.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.util.SerializationUtils;
import com.garnolor.dqc.io.data.grouping.BigArray;

import java.io.IOException;

public class MduUnionFind extends BigArray<MduUnionFind.UfEntry> {

    /**
     * Bit layout of UfEntry.value: CBIT marks a child entry whose low bits hold the parent index.
     * For a root, the top byte covered by RMSK is the rank, counted in steps of RBIT, and the low
     * 56 bits covered by VMSK hold the group value. Because CBIT is the sign bit, a negative value
     * means a child entry.
     */
    private static final long RBIT = 0x0100000000000000L;
    private static final long VMSK = 0x00FFFFFFFFFFFFFFL;
    private static final long RMSK = 0xFF00000000000000L;
    private static final long CBIT = 0x8000000000000000L;

    private static final IElementAccessor<UfEntry> EACC = new IElementAccessor<UfEntry>() {
        @Override
        public int getElementSize() {
            // The packed long followed by the raw bits of mq.
            return 2*8;
        }

        @Override
        public UfEntry createElement() {
            return new UfEntry();
        }

        @Override
        public void serialize(UfEntry elm, byte[] buf, int pos) {
            elm.write(buf, pos);
        }

        @Override
        public UfEntry deserialize(byte[] buf, int pos) {
            return new UfEntry(buf, pos);
        }
    };

    public MduUnionFind(long maxMemory, ITemporaryFileProvider tfp) {
        super(maxMemory, EACC, tfp);
    }

    public synchronized void union(long first, long second) throws IOException {
        FetchInfo<UfEntry> firstRoot = rootEntry(first);
        FetchInfo<UfEntry> secondRoot = rootEntry(second);
        join(firstRoot, secondRoot);
    }

    public synchronized long getValue(long index) throws IOException {
        return rootEntry(index).getElm().value();
    }

    /**
     * The root changes only if matchQuality is lower, or equal with a smaller value. Example: a
     * root holding 42 at 0.9 stores 17 on setValue(i, 17, 0.9), but keeps 42 for (i, 50, 0.9) or
     * (i, 5, 1.0).
     */
    public synchronized void setValue(long index, long newValue, double matchQuality) throws IOException {
        final FetchInfo<UfEntry> info = rootEntry(index);
        final UfEntry entry = info.getElm();
        if (matchQuality < entry.mq || (matchQuality == entry.mq && entry.value() > newValue)) {
            entry.setVal(newValue, matchQuality);
            info.setDirty();
        }
    }

    public synchronized long getRoot(long index) throws IOException {
        final FetchInfo<UfEntry> info = rootEntry(index);
        return info.getIdx();
    }

    /**
     * Recurses up the parent pointers to the root. On the way back, an entry whose parent is not
     * the root is pointed straight at the root and marked dirty. An entry with a non-negative
     * value is a root and is returned as it is.
     */
    private FetchInfo<UfEntry> rootEntry(long index) throws IOException {
        final FetchInfo<UfEntry> fi = ensure(index);
        final UfEntry entry = fi.getElm();
        if (entry.value >= 0) {
            return fi;
        }
        final long parentIdx = entry.value();
        final FetchInfo<UfEntry> root = rootEntry(parentIdx);
        final long rootIdx = root.getIdx();
        if (rootIdx != parentIdx) {
            entry.setPtr(rootIdx);
            fi.setDirty();
        }
        return root;
    }

    /**
     * Union by rank: the root with the higher rank becomes the parent. On a tie the smaller index
     * wins and its rank grows by one; for example, equal ranks at indices 5 and 9 put 9 under 5
     * and raise the rank of 5.
     */
    private FetchInfo<UfEntry> join(FetchInfo<UfEntry> aInfo, FetchInfo<UfEntry> bInfo) throws IOException {
        if (aInfo.eq(bInfo)) {
            return aInfo;
        }
        final UfEntry aEntry = aInfo.getElm();
        final UfEntry bEntry = bInfo.getElm();
        final long rankA = aEntry.rank();
        final long rankB = bEntry.rank();
        if (rankA > rankB) {
            return connect(bInfo, bEntry, aInfo, aEntry, false);
        } else if (rankA < rankB) {
            return connect(aInfo, aEntry, bInfo, bEntry, false);
        } else if (aInfo.getIdx() < bInfo.getIdx()) {
            return connect(bInfo, bEntry, aInfo, aEntry, true);
        } else {
            return connect(aInfo, aEntry, bInfo, bEntry, true);
        }
    }

    /**
     * Before the child turns into a pointer, its value moves up if its quality is lower. At equal
     * quality it moves up only if it is positive and the parent's value is 0 or larger, so 0
     * counts as having no value here. Setting the pointer also zeroes the child's mq.
     */
    private FetchInfo<UfEntry> connect(FetchInfo<UfEntry> childInfo, UfEntry child, FetchInfo<UfEntry> parentInfo, UfEntry parent, boolean incRank) throws IOException {
        boolean parentDirty = false;
        if (child.mq < parent.mq) {
            parent.setVal(child.value(), child.mq);
            parentDirty = true;
        } else if (child.mq == parent.mq) {
            final long childValue = child.value();
            final long parentValue = parent.value();
            if (childValue > 0 && (parentValue == 0 || childValue < parentValue)) {
                parent.setVal(childValue, parent.mq);
                parentDirty = true;
            }
        }
        child.setPtr(parentInfo.getIdx());
        childInfo.setDirty();
        if(incRank) {
            // Adds one to the rank byte and leaves the value bits untouched.
            parent.value += RBIT;
            parentDirty = true;
        }
        if (parentDirty) {
            parentInfo.setDirty();
        }
        return parentInfo;
    }

    protected static class UfEntry {

        private long value;
        /**
         * A fresh entry is a rank-0 root with value 0 and the largest possible quality, so the
         * first setValue with any lower quality replaces it.
         */
        private double mq = Double.MAX_VALUE;

        private UfEntry() {}

        private UfEntry(byte[] buf, int pos) {
            value = SerializationUtils.deserializeLong(buf, pos);
            mq = Double.longBitsToDouble(SerializationUtils.deserializeLong(buf, pos + 8));
        }

        private void write(byte[] buf, int pos) {
            SerializationUtils.serializeLong(value, buf, pos);
            SerializationUtils.serializeLong(Double.doubleToLongBits(mq), buf, pos + 8);
        }

        private long value() {
            return value & VMSK;
        }

        private long rank() {
            return value & RMSK;
        }

        private void setPtr(long parentIdx) {
            value = CBIT | parentIdx;
            mq = 0d;
        }

        /**
         * Clears and rewrites only the low 56 bits so that the rank byte survives; newValue must
         * therefore fit within VMSK.
         */
        private void setVal(long newValue, double quality) {
            value &= ~VMSK;
            value |= newValue;
            mq = quality;
        }

    }
}
