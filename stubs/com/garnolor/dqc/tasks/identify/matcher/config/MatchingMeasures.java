// Stand-in for the platform's MatchingMeasures: measures over pivot and candidate and their compilers.
package com.garnolor.dqc.tasks.identify.matcher.config;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.identify.matcher.runtime.MatchingMeasuresRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures see sources pivot (row 0) and candidate (row 1) over the input format. The rules
 * compiler also sees each named measure by bare name (row 2, typed by its expression).
 */
public class MatchingMeasures {
    private final IExpressionCompiler compiler;
    private final IExpressionCompiler rulesCompiler;
    private MatchingMeasure[] measures = new MatchingMeasure[0];
    private IRecordFormat format;

    public MatchingMeasures(String pivot, String candidate) {
        compiler = new ExpressionCompiler(new DotSourceProvider().add(pivot, 0, () -> format).add(candidate, 1, () -> format));
        rulesCompiler = new ExpressionCompiler(new DotSourceProvider().add(pivot, 0, () -> format)
                .add(candidate, 1, () -> format).add(null, 2, () -> createRuntime(null).getFormat()));
    }

    public void recordFormatChanged(IRecordFormat newFormat) {
        format = newFormat;
    }

    /** Binds every measure's expression to the measures compiler. */
    public void onPropertiesChanged() {
        for (MatchingMeasure m : measures) {
            if (m.getExpression() != null) {
                m.getExpression().setCompiler(compiler);
            }
        }
    }

    public void validate(IValidationContext ctx, PathContext path) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].getName() == null || measures[i].getName().isBlank()) {
                ctx.addMessage(Severity.ERROR, "validator.element_required", new Object[]{"name"}, path.addIndex(i).addProperty("name"));
            }
            try {
                compile(measures[i]);
            } catch (RuntimeException e) {
                ctx.addMessage(Severity.ERROR, "validator.invalid_expression", new Object[]{e.getMessage()},
                        path.addIndex(i).addProperty("expression"));
            }
        }
    }

    public IExpressionCompiler getCompiler(int index) {
        return compiler;
    }

    public IExpressionCompiler getMatchingRulesCompiler() {
        return rulesCompiler;
    }

    public MatchingMeasure[] getMeasures() {
        return measures;
    }

    public void setMeasures(MatchingMeasure[] measures) {
        this.measures = measures == null ? new MatchingMeasure[0] : measures;
    }

    /** One column per named measure, in order; a measure that does not compile reads null. */
    public MatchingMeasuresRuntime createRuntime(IProcessContext pc) {
        StandardRecordFormat fmt = new StandardRecordFormat();
        List<IExpression.IExpressionInstance> exprs = new ArrayList<>();
        for (MatchingMeasure m : measures) {
            if (m.getName() != null && !m.getName().isBlank()) {
                IExpression e;
                try {
                    e = compile(m);
                } catch (RuntimeException ex) {
                    e = null;
                }
                RuntimeDataType t = e == null || e.getType().isNull() ? RuntimeDataType.ANY : e.getType();
                fmt.addColumn(new ColumnInfo(t, m.getName().trim(), AccessMode.RW));
                exprs.add(e == null ? null : e.createInstance(pc));
            }
        }
        fmt.lock();
        return new MatchingMeasuresRuntime(fmt, exprs.toArray(new IExpression.IExpressionInstance[0]));
    }

    private IExpression compile(MatchingMeasure m) {
        if (m.getExpression() == null || m.getExpression().getExpression() == null) {
            throw new IllegalArgumentException("empty expression");
        }
        return compiler.compile(m.getExpression().getExpression());
    }
}
