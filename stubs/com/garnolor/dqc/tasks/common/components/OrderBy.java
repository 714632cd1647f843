// Stand-in for the platform's OrderBy: one ordering expression and its direction.
package com.garnolor.dqc.tasks.common.components;

import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;

public class OrderBy {
    public static final OrderBy[] EMPTY = new OrderBy[0];

    private ExpressionWrapper expression;
    private boolean descending;

    @Expression
    public ExpressionWrapper getExpression() {
        return expression;
    }

    public void setExpression(ExpressionWrapper expression) {
        this.expression = expression;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }
}
