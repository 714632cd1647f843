// Stand-in for the platform's Literal: a constant node of an expression tree.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;

public class Literal implements IGeneralExpression {
    public static final Literal TRUE = new Literal(Boolean.TRUE, RuntimeDataType.BOOLEAN);
    public static final Literal FALSE = new Literal(Boolean.FALSE, RuntimeDataType.BOOLEAN);
    public static final Literal NULL = new Literal(null, RuntimeDataType.NULL);

    private final Object value;
    private final RuntimeDataType type;

    public Literal(Object value, RuntimeDataType type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public RuntimeDataType getType() {
        return type;
    }

    @Override
    public Object evaluate(IRecord[] rows) {
        return value;
    }
}
