// Stand-in for the platform's ColumnInfo: type, name and access mode of a column.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

public class ColumnInfo {
    private final RuntimeDataType type;
    private final String name;
    private final AccessMode accessMode;

    public ColumnInfo(RuntimeDataType type, String name, AccessMode mode) {
        this.type = type;
        this.name = name;
        this.accessMode = mode;
    }

    public ColumnInfo(DataTypeEnum type, String name, AccessMode mode) {
        this(RuntimeDataType.valueOf(type), name, mode);
    }

    public RuntimeDataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
