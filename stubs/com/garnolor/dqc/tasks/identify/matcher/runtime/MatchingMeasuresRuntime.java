// Stand-in for the platform's MatchingMeasuresRuntime: evaluates the measures of a record pair.
package com.garnolor.dqc.tasks.identify.matcher.runtime;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.Collection;

public class MatchingMeasuresRuntime {
    private final IRecordFormat format;
    private final IExpression.IExpressionInstance[] exprs;

    /** exprs[i] computes column i of format (null: the column stays null). */
    public MatchingMeasuresRuntime(IRecordFormat format, IExpression.IExpressionInstance[] exprs) {
        this.format = format;
        this.exprs = exprs;
    }

    public IRecordFormat getFormat() {
        return format;
    }

    public void collectUsedColumns(Collection<ColumnValue> cvs) {
        for (IExpression.IExpressionInstance e : exprs) {
            DqcExpressionHelper.collectUsedColumns(e, cvs);
        }
    }

    public IRecord createMeasuresRecord(IRecord pivot, IRecord candidate) {
        IRecord rec = format.createNewRecord();
        IRecord[] pair = new IRecord[]{pivot, candidate};
        for (int i = 0; i < exprs.length; i++) {
            if (exprs[i] != null) {
                rec.internalSet(i, exprs[i].evaluate(pair));
            }
        }
        return rec;
    }
}
