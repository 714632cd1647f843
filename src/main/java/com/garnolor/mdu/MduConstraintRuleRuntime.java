/*
 * Compiled form of a constraint rule. The constructor compiles the configured expression once,
 * creates an instance bound to the process context, and picks a string converter from the
 * expression's result type. getValue and getStringValue both evaluate the expression against an
 * array of records; the latter also turns the result into a string.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.IObjectConvertor;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.Collection;
import java.util.Date;

public class MduConstraintRuleRuntime {
	private final String name;
	private final RuntimeDataType type;
	private final IExpression.IExpressionInstance expr;
	private final IObjectConvertor<Object, String> conv;

	public MduConstraintRuleRuntime(final MduConstraintRule rule, final IProcessContext pc) {
		this.name = rule.getName();
		final IExpression exp = rule.getValue().compile();
		this.expr = exp.createInstance(pc);
		this.type = exp.getType();
		// date values are compared by their epoch milliseconds
		if (this.type.isDay() || this.type.isDateTime()) {
			// Day and datetime results are cast to java.util.Date, e.g. a Date one second after
			// the epoch converts to "1000".
			this.conv = object -> Long.toString(((Date) object).getTime());
		} else {
			this.conv = Object::toString;
		}
	}

	public void collectUsedColumns(final Collection<ColumnValue> cvs) {
		DqcExpressionHelper.collectUsedColumns(this.expr, cvs);
	}

	public String getName() {
		return this.name;
	}

	public RuntimeDataType getType() {
		return this.type;
	}

	public Object getValue(final IRecord[] recA) {
		return this.expr.evaluate(recA);
	}

	public String getStringValue(final IRecord[] recA) {
		final Object val = this.expr.evaluate(recA);
		// A null result stays null instead of being converted.
		return (val == null) ? null : this.conv.convert(val);
	}
}
