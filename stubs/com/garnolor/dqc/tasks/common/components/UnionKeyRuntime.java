// Stand-in for the platform's UnionKeyRuntime: computes a record's prefixed keys.
package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.Collection;

public class UnionKeyRuntime {
    private final String prefix;
    private final IExpression.IExpressionInstance[] keys;

    public UnionKeyRuntime(UnionKey cfg, String prefix, IProcessContext pc) {
        this.prefix = prefix;
        keys = new IExpression.IExpressionInstance[cfg.getKeys().length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = cfg.getKeys()[i].compile().createInstance(pc);
        }
    }

    /** Adds {@code prefix + i + ":" + value} for each key i whose value is neither null nor empty. */
    public void addKeys(IRecord rec, Collection<String> out) {
        for (int i = 0; i < keys.length; i++) {
            Object v = keys[i].evaluate(new IRecord[]{rec});
            if (v != null && !v.toString().isEmpty()) {
                out.add(prefix + i + ":" + v);
            }
        }
    }

    public void collectUsedColumns(Collection<ColumnValue> cvs) {
        for (IExpression.IExpressionInstance k : keys) {
            DqcExpressionHelper.collectUsedColumns(k, cvs);
        }
    }
}
