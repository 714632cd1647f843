/*
 * Writes objects through each serializer into an ObjectStore, rewinds it, and reads them back to
 * compare with the originals. The shared format has one column per data type, so the RecEntry
 * serializer is tested on every type and on an all-null row. GrpEntry, Tuple and ArraySerializer
 * wrap the RecEntry serializer; KeyVector, MatchPair and PropoPair use their own.
 */
package com.garnolor.mdu.proc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.io.data.store.IObjectStore;
import com.garnolor.dqc.io.data.store.ObjectStore;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import org.junit.jupiter.api.Test;

/** Each project serializer written to a store and read back. */
class SerializersTest {

    /**
     * One column per type in the list below, each named after its type in lower case.
     */
    private static final StandardRecordFormat FMT = new StandardRecordFormat();
    /**
     * The values follow the column types in order. The LONG value is larger than a long can hold,
     * the FLOAT value is a negative BigDecimal, and the string has a non-ASCII character.
     */
    private static final Object[] VALUES = {true, 42, new BigInteger("123456789012345678901"),
        new BigDecimal("-3.25"), "Zoë", new Date(1_641_600_000_000L), new Date(1_234_567_890_123L)};
    private static final RecEntry.Serializer RE_SER;

    static {
        DataTypeEnum[] types = {DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.FLOAT,
            DataTypeEnum.STRING, DataTypeEnum.DAY, DataTypeEnum.DATETIME};
        for (DataTypeEnum t : types) {
            FMT.addColumn(new ColumnInfo(t, t.name().toLowerCase(), AccessMode.RW));
        }
        // The RecEntry serializer wraps the format's own record serializer.
        RE_SER = new RecEntry.Serializer(FMT.serializer());
    }

    @SafeVarargs
    private static <T> Object[] roundTrip(ISerializer<T> ser, T... objs) throws IOException {
        IObjectStore<T> store = new ObjectStore<>(100, ser, null);
        for (T o : objs) {
            store.write(o);
        }
        store.rewind();
        Object[] out = new Object[objs.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = store.read();
        }
        // After the last object a read returns null, so the store holds exactly what was written.
        assertNull(store.read());
        return out;
    }

    private static RecEntry entry(long ord, Object[] values, boolean rematch) {
        // The id and group are offset from ord by 100 and 200 so that all three fields differ. The
        // match fields are then set away from their defaults.
        RecEntry re = new RecEntry(ord, ord + 100, ord + 200, new ArrayRecord(FMT, values), rematch);
        re.relatedId = 5;
        re.quality = 0.5;
        re.ruleIdx = 3;
        return re;
    }

    private static void assertEntry(RecEntry exp, Object actual) {
        RecEntry re = (RecEntry) actual;
        // The match fields read back as -1, -1.0 and -1 whatever was written, which shows that
        // they are not serialized.
        assertEquals(exp.recOrd + "," + exp.recId + "," + exp.groupId + "," + exp.rematch + ",-1,-1.0,-1",
            re.recOrd + "," + re.recId + "," + re.groupId + "," + re.rematch + "," + re.relatedId + ","
                + re.quality + "," + re.ruleIdx);
        // The values are compared element by element, nulls included.
        assertArrayEquals(((ArrayRecord) exp.rec).getValues(), ((ArrayRecord) re.rec).getValues());
    }

    @Test
    void recEntryKeepsEveryColumnTypeAndNullsButNotTheMatchFields() throws Exception {
        // Each record gets its own copy of the array rather than sharing VALUES.
        RecEntry full = entry(1, VALUES.clone(), true);
        RecEntry empty = entry(2, new Object[VALUES.length], false);
        Object[] back = roundTrip(RE_SER, full, empty);
        assertEntry(full, back[0]);
        assertEntry(empty, back[1]);
    }

    @Test
    void wrappersOfRecEntriesReadBack() throws Exception {
        RecEntry a = entry(7, VALUES.clone(), false);
        RecEntry b = entry(8, new Object[VALUES.length], true);
        // A negative bits value checks that the sign survives.
        GrpEntry ge = (GrpEntry) roundTrip(new GrpEntry.Serializer(RE_SER), new GrpEntry(-6L, a))[0];
        assertEquals(-6L, ge.bits);
        assertEntry(a, ge.re);
        @SuppressWarnings("unchecked")
        Tuple<RecEntry, Long> tup = (Tuple<RecEntry, Long>) roundTrip(new Tuple.Serializer<>(RE_SER, Serialize.LONG),
            new Tuple<>(b, 99L))[0];
        assertEntry(b, tup.a);
        assertEquals(99L, tup.b);
        // The empty array is written as well and reads back with length 0.
        Object[] arrs = roundTrip(new ArraySerializer<>(RE_SER, RecEntry.class), new RecEntry[] {a, b}, new RecEntry[0]);
        RecEntry[] arr = (RecEntry[]) arrs[0];
        assertEquals(2, arr.length);
        assertEntry(a, arr[0]);
        assertEntry(b, arr[1]);
        assertEquals(0, ((RecEntry[]) arrs[1]).length);
    }

    @Test
    void keyVectorReadsBackPerColumnType() throws Exception {
        // This covers a null in a STRING slot, a negative BigInteger for LONG and an Integer for
        // INTEGER. The type array below is parallel to the data.
        KeyVector kv = new KeyVector(new Object[] {"k", null, new BigInteger("-9"), 3});
        Object back = roundTrip(new KeyVector.Serializer(new RuntimeDataType[] {RuntimeDataType.STRING,
            RuntimeDataType.STRING, RuntimeDataType.LONG, RuntimeDataType.INTEGER}), kv)[0];
        assertArrayEquals(kv.data, ((KeyVector) back).data);
    }

    @Test
    void matchPairKeepsExactQualityFlagAndNull() throws Exception {
        // 0.1 + 0.2 has no short exact decimal form, so comparing strings checks the double bit
        // for bit; the target gid is negative.
        MatchPair mp = new MatchPair(1, 2, 3, 4, -5, 0.1 + 0.2, 6, true);
        // A null written between two pairs reads back as null, and the pair from the
        // seven-argument constructor reads back with equalGids false.
        Object[] back = roundTrip(MatchPair.SERIALIZER, mp, null, new MatchPair(0, 0, 0, 0, 0, 0, 0));
        assertEquals(fields(mp), fields((MatchPair) back[0]));
        assertNull(back[1]);
        assertEquals(false, ((MatchPair) back[2]).equalGids);
    }

    private static String fields(MatchPair p) {
        return p.source + "," + p.target + "," + p.sourceId + "," + p.targetId + "," + p.targetGid + "," + p.quality
            + "," + p.ruleIdx + "," + p.equalGids;
    }

    @Test
    void propoPairKeepsEveryFieldAndBothFlags() throws Exception {
        for (int flags = 0; flags < 4; flags++) {
            // flags runs over 0 to 3. Bit 1 sets the first boolean and bit 0 the second, so all
            // four combinations are written.
            PropoPair pp = new PropoPair(1, 2, 3, 0.7, 4, (flags & 2) != 0, (flags & 1) != 0);
            PropoPair back = (PropoPair) roundTrip(PropoPair.SERIALIZER, pp)[0];
            // Each pair is compared by its toString together with its constraint field.
            assertEquals(pp.toString() + pp.constraint, back.toString() + back.constraint);
        }
    }
}
