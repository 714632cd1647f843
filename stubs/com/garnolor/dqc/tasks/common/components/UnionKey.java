// Stand-in for the platform's UnionKey: key expressions of a record.
package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;

public class UnionKey {
    private ExpressionWrapper[] keys = new ExpressionWrapper[0];

    @Required
    @Expression
    public ExpressionWrapper[] getKeys() {
        return keys;
    }

    public void setKeys(ExpressionWrapper[] keys) {
        this.keys = keys == null ? new ExpressionWrapper[0] : keys;
    }
}
