// Stand-in for the platform's RuntimeDataType: the type of a value at run time.
package com.garnolor.dqc.commons.type.runtime;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;

/** One shared instance per kind, so equality is by kind. NULL is the type of the null literal. */
public final class RuntimeDataType {
    private static final RuntimeDataType[] BY_ENUM = new RuntimeDataType[DataTypeEnum.values().length];

    public static final RuntimeDataType BOOLEAN = new RuntimeDataType(DataTypeEnum.BOOLEAN);
    public static final RuntimeDataType INTEGER = new RuntimeDataType(DataTypeEnum.INTEGER);
    public static final RuntimeDataType LONG = new RuntimeDataType(DataTypeEnum.LONG);
    public static final RuntimeDataType FLOAT = new RuntimeDataType(DataTypeEnum.FLOAT);
    public static final RuntimeDataType STRING = new RuntimeDataType(DataTypeEnum.STRING);
    public static final RuntimeDataType DAY = new RuntimeDataType(DataTypeEnum.DAY);
    public static final RuntimeDataType DATETIME = new RuntimeDataType(DataTypeEnum.DATETIME);
    public static final RuntimeDataType ANY = new RuntimeDataType(DataTypeEnum.ANY);
    public static final RuntimeDataType NULL = new RuntimeDataType(null);

    /** Null for NULL. */
    private final DataTypeEnum kind;

    private RuntimeDataType(DataTypeEnum kind) {
        this.kind = kind;
        if (kind != null) {
            BY_ENUM[kind.ordinal()] = this;
        }
    }

    public static RuntimeDataType valueOf(DataTypeEnum type) {
        return BY_ENUM[type.ordinal()];
    }

    /** A null data type gives NULL. */
    public static RuntimeDataType from(DataType type) {
        return type == null || type.getType() == null ? NULL : valueOf(type.getType());
    }

    /** NULL gives ANY. */
    public DataTypeEnum toEnum() {
        return kind == null ? DataTypeEnum.ANY : kind;
    }

    public boolean isBoolean() {
        return this == BOOLEAN;
    }

    public boolean isInteger() {
        return this == INTEGER;
    }

    public boolean isLong() {
        return this == LONG;
    }

    public boolean isFloat() {
        return this == FLOAT;
    }

    public boolean isString() {
        return this == STRING;
    }

    public boolean isDay() {
        return this == DAY;
    }

    public boolean isDateTime() {
        return this == DATETIME;
    }

    public boolean isAny() {
        return this == ANY;
    }

    public boolean isNull() {
        return this == NULL;
    }

    public boolean isNumeric() {
        return this == INTEGER || this == LONG || this == FLOAT;
    }

    @Override
    public String toString() {
        return kind == null ? "NULL" : kind.name();
    }
}
