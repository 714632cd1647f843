// Stand-in for the platform's IGeneralExpression: a typed node of a compiled expression tree.
package com.garnolor.dqc.expressions.model.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.util.List;

public interface IGeneralExpression {
    RuntimeDataType getType();

    /** Evaluates the node over records addressed by row order. */
    Object evaluate(IRecord[] rows);

    default List<IGeneralExpression> getChildren() {
        return List.of();
    }
}
