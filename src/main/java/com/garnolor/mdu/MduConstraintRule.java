/*
 * Configuration bean for one constraint rule. It holds an optional name and a required simple
 * expression, and its display priorities put the name before the value. MduConstraintRuleRuntime
 * compiles the value expression when the step runs.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;

@DisplayName("mdu.constraintRule")
@DisplayExpression("${@MduConstraintRule} ${name:$comment}")
public class MduConstraintRule {
	private String name;
	private ExpressionWrapper value;

	@DisplayPriority(priority = 10)
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Required
	@Expression(simple = true)
	@DisplayPriority(priority = 20)
	public ExpressionWrapper getValue() {
		return this.value;
	}

	public void setValue(final ExpressionWrapper value) {
		this.value = value;
	}
}
