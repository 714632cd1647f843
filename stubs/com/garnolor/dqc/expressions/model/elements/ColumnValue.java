// Stand-in for the platform's ColumnValue: a column read of an expression tree.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.Objects;

/** Reads column {@code index} of {@code rows[rowOrder]}; equal on name, row order and type. */
public class ColumnValue implements IGeneralExpression {
    private final String columnName;
    private final int rowOrder;
    private final RuntimeDataType type;
    private final int index;

    public ColumnValue(String columnName, int rowOrder, RuntimeDataType type, int index) {
        this.columnName = columnName;
        this.rowOrder = rowOrder;
        this.type = type;
        this.index = index;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getRowOrder() {
        return rowOrder;
    }

    @Override
    public RuntimeDataType getType() {
        return type;
    }

    @Override
    public Object evaluate(IRecord[] rows) {
        return rows.length > rowOrder && rows[rowOrder] != null ? rows[rowOrder].internalGet(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnValue && ((ColumnValue) o).columnName.equals(columnName)
                && ((ColumnValue) o).rowOrder == rowOrder && ((ColumnValue) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, rowOrder, type);
    }

    @Override
    public String toString() {
        return rowOrder + ":" + columnName;
    }
}
