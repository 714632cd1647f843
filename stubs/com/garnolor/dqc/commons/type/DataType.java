// Stand-in for the platform's DataType: a configured value type.
package com.garnolor.dqc.commons.type;

public class DataType {
    private final DataTypeEnum type;

    public DataType(DataTypeEnum type) {
        this.type = type;
    }

    public DataTypeEnum getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
