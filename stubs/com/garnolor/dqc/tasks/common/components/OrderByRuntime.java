// Stand-in for the platform's OrderByRuntime: a record comparator from OrderBy expressions.
package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.elements.Operation;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.Collection;
import java.util.Comparator;

public class OrderByRuntime {
    private final IExpression.IExpressionInstance[] exprs;
    private final boolean[] descending;

    /** The second argument is unused by the stand-in. */
    public OrderByRuntime(OrderBy[] cfg, Object unused, IProcessContext pc) {
        exprs = new IExpression.IExpressionInstance[cfg.length];
        descending = new boolean[cfg.length];
        for (int i = 0; i < cfg.length; i++) {
            exprs[i] = cfg[i].getExpression().compile().createInstance(pc);
            descending[i] = cfg[i].isDescending();
        }
    }

    public void collectUsedColumns(Collection<ColumnValue> cvs) {
        for (IExpression.IExpressionInstance e : exprs) {
            DqcExpressionHelper.collectUsedColumns(e, cvs);
        }
    }

    /** Orders by each expression in turn (descending where set), nulls last. */
    public Comparator<IRecord> getRecordComparator() {
        return (a, b) -> {
            for (int i = 0; i < exprs.length; i++) {
                Object x = exprs[i].evaluate(new IRecord[]{a});
                Object y = exprs[i].evaluate(new IRecord[]{b});
                int c = x == null || y == null ? (x == null ? 1 : 0) - (y == null ? 1 : 0)
                        : descending[i] ? Operation.compare(y, x) : Operation.compare(x, y);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }
}
