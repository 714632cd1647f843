/*
 * Tests MduBindingUtil over a six-column format: INTEGER i, LONG l, STRING s, FLOAT f, BOOLEAN b
 * and DAY d. JUnit builds a new instance for each test, so each test gets an empty record. setLong
 * writes a long in the column's own value type through a binding from createNumBinding, and
 * getLong reads it back. getFlag reads booleans through createFlagBinding. The tests fix the
 * conversions, the defaults for null and for a missing column, and which types raise
 * IllegalStateException.
 */
package com.garnolor.mdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class MduBindingUtilTest {
    private final StandardRecordFormat fmt = new StandardRecordFormat();
    private final IRecord rec;

    MduBindingUtilTest() {
        // The column indices 0 to 5 follow this order, and the tests use them directly with
        // internalGet and internalSet.
        String[] names = {"i", "l", "s", "f", "b", "d"};
        DataTypeEnum[] types = {DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.STRING, DataTypeEnum.FLOAT,
            DataTypeEnum.BOOLEAN, DataTypeEnum.DAY};
        for (int i = 0; i < names.length; i++) {
            fmt.addColumn(new ColumnInfo(types[i], names[i], AccessMode.RW));
        }
        rec = fmt.createNewRecord();
    }

    private Binding num(String column) {
        return MduBindingUtil.createNumBinding(fmt, column, AccessMode.RW);
    }

    @Test
    void setLongWritesTheValueTypeOfTheColumn() {
        MduBindingUtil.setLong(rec, num("i"), 5);
        MduBindingUtil.setLong(rec, num("l"), 6_000_000_000L);
        MduBindingUtil.setLong(rec, num("s"), -7);
        // An INTEGER column holds an Integer, LONG holds a BigInteger, and STRING holds the
        // decimal text.
        assertEquals(5, rec.internalGet(0));
        assertEquals(BigInteger.valueOf(6_000_000_000L), rec.internalGet(1));
        assertEquals("-7", rec.internalGet(2));
    }

    @Test
    void setLongOnAnIntColumnKeepsTheLow32Bits() {
        // 2147483648 is 2^31, and keeping only its low 32 bits gives Integer.MIN_VALUE, as an
        // (int) cast does.
        MduBindingUtil.setLong(rec, num("i"), 2147483648L);
        assertEquals(-2147483648, rec.internalGet(0));
    }

    @Test
    void getLongReadsIntLongAndStringColumns() {
        MduBindingUtil.setLong(rec, num("i"), 5);
        MduBindingUtil.setLong(rec, num("l"), 6_000_000_000L);
        MduBindingUtil.setLong(rec, num("s"), -7);
        assertEquals(5, MduBindingUtil.getLong(rec, num("i")));
        assertEquals(6_000_000_000L, MduBindingUtil.getLong(rec, num("l")));
        assertEquals(-7, MduBindingUtil.getLong(rec, num("s")));
    }

    @Test
    void getLongMapsNullToTheDefault() {
        // The unset l reads as 0, the three-argument form returns its own default, and NO_BINDING
        // also reads as 0.
        assertEquals(0, MduBindingUtil.getLong(rec, num("l")));
        assertEquals(9, MduBindingUtil.getLong(rec, num("s"), 9));
        assertEquals(0, MduBindingUtil.getLong(rec, Binding.NO_BINDING));
    }

    @Test
    void getLongTruncatesAFloatAndRefusesABadString() {
        // 3.9 truncates toward zero to 3, while "x1" is not a number and fails.
        rec.internalSet(3, new BigDecimal("3.9"));
        rec.internalSet(2, "x1");
        assertEquals(3, MduBindingUtil.getLong(rec, num("f")));
        assertThrows(NumberFormatException.class, () -> MduBindingUtil.getLong(rec, num("s")));
    }

    @Test
    void refusedTypes() {
        // BOOLEAN and DAY columns cannot get a numeric binding.
        assertThrows(IllegalStateException.class, () -> num("b"));
        assertThrows(IllegalStateException.class, () -> num("d"));
        // A double binding is accepted for reading but refused for writing.
        assertThrows(IllegalStateException.class, () -> MduBindingUtil.setLong(rec, num("f"), 1));
        rec.internalSet(4, Boolean.TRUE);
        // A plain read binding gets around createNumBinding, yet getLong still refuses a boolean
        // value.
        Binding flag = fmt.createBinding("b", AccessMode.READ);
        assertThrows(IllegalStateException.class, () -> MduBindingUtil.getLong(rec, flag));
    }

    @Test
    void flagsMapNullAndAMissingColumnToTheDefault() {
        // A null column name yields a flag binding that reads as the default. The unset b reads as
        // false, or as true when that default is passed.
        assertFalse(MduBindingUtil.getFlag(rec, MduBindingUtil.createFlagBinding(fmt, null)));
        assertFalse(MduBindingUtil.getFlag(rec, MduBindingUtil.createFlagBinding(fmt, "b")));
        assertTrue(MduBindingUtil.getFlag(rec, MduBindingUtil.createFlagBinding(fmt, "b"), true));
        rec.internalSet(4, Boolean.TRUE);
        assertTrue(MduBindingUtil.getFlag(rec, MduBindingUtil.createFlagBinding(fmt, "b")));
    }
}
