/*
 * Configuration bean for a single match rule: a name, a boolean when condition, a boolean match
 * expression and a list of tests. The tests array starts empty and setTests replaces null with an
 * empty array, while when and expression have no default. Key rule runtimes skip any rule whose
 * when condition is the constant false.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;

@DisplayExpression("${name}")
public class MduMatchRule {
	private ExpressionWrapper when;
	private ExpressionWrapper expression;
	private MduMatchTest[] tests;
	private String name;

	public MduMatchRule() {
		this.tests = new MduMatchTest[0];
	}

	/**
	 * Both conditions are declared to return BOOLEAN. The display priorities order name first,
	 * then when, expression and tests.
	 */
	@Expression(returnType = DataTypeEnum.BOOLEAN)
	@DisplayPriority(priority = 20)
	public ExpressionWrapper getWhen() {
		return this.when;
	}

	public void setWhen(final ExpressionWrapper when) {
		this.when = when;
	}

	@Expression(returnType = DataTypeEnum.BOOLEAN)
	@DisplayPriority(priority = 30)
	public ExpressionWrapper getExpression() {
		return this.expression;
	}

	public void setExpression(final ExpressionWrapper expression) {
		this.expression = expression;
	}

	@Expanded(expandInTree = true)
	@DisplayPriority(priority = 40)
	public MduMatchTest[] getTests() {
		return this.tests;
	}

	public void setTests(final MduMatchTest[] tests) {
		this.tests = ((tests == null) ? new MduMatchTest[0] : tests);
	}

	@DisplayPriority(priority = 10)
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
