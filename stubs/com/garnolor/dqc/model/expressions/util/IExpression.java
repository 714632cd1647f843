// Stand-in for the platform's IExpression: a compiled, typed expression.
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;

public interface IExpression {
    IExpressionInstance createInstance(IProcessContext pc);

    RuntimeDataType getType();

    IGeneralExpression getGeneralExpression();

    interface IExpressionInstance {
        Object evaluate(IRecord[] recs);

        IGeneralExpression getGeneralExpression();
    }

    /** An expression over a tree; the tree is stateless, so it is its own instance. */
    record Tree(IGeneralExpression root) implements IExpression, IExpressionInstance {
        @Override
        public IExpressionInstance createInstance(IProcessContext pc) {
            return this;
        }

        @Override
        public RuntimeDataType getType() {
            return root.getType();
        }

        @Override
        public IGeneralExpression getGeneralExpression() {
            return root;
        }

        @Override
        public Object evaluate(IRecord[] recs) {
            return root.evaluate(recs);
        }
    }
}
