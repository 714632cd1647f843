// Stand-in for the platform's MatchingMeasure: a named expression over pivot and candidate.
package com.garnolor.dqc.tasks.identify.matcher.config;

import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;

public class MatchingMeasure {
    private String name;
    private ExpressionWrapper expression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExpressionWrapper getExpression() {
        return expression;
    }

    public void setExpression(ExpressionWrapper expression) {
        this.expression = expression;
    }
}
