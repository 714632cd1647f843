// Stand-in for the platform's DqcExpressionHelper: walks compiled expression trees.
package com.garnolor.dqc.model.expressions.proxy;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.Collection;

public final class DqcExpressionHelper {
    private DqcExpressionHelper() {
    }

    /** Adds the columns the instance reads; a null instance adds none. */
    public static void collectUsedColumns(IExpression.IExpressionInstance inst, Collection<? super ColumnValue> out) {
        if (inst != null) {
            collect(inst.getGeneralExpression(), out);
        }
    }

    private static void collect(IGeneralExpression node, Collection<? super ColumnValue> out) {
        if (node instanceof ColumnValue) {
            out.add((ColumnValue) node);
        }
        node.getChildren().forEach(c -> collect(c, out));
    }
}
