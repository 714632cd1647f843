// Stand-in for the platform's ExpressionWrapper: expression text plus the compiler its step binds it to.
package com.garnolor.dqc.model.elements.steps.bean;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.expressions.model.elements.Operation;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;

public class ExpressionWrapper {
    private String expression;
    private IExpressionCompiler compiler;

    public ExpressionWrapper() {
    }

    public ExpressionWrapper(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setCompiler(IExpressionCompiler compiler) {
        this.compiler = compiler;
    }

    /** Throws IllegalStateException when unbound, IllegalArgumentException for blank or wrong text. */
    public IExpression compile() {
        if (compiler == null) {
            throw new IllegalStateException("expression is not bound to a compiler: " + expression);
        }
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("empty expression");
        }
        return compiler.compile(expression);
    }

    /** The expression converted to type (ANY keeps it), or null when it does not compile or convert. */
    public IExpression compile(DataTypeEnum type) {
        IExpression e;
        try {
            e = compile();
        } catch (RuntimeException ex) {
            return null;
        }
        RuntimeDataType to = RuntimeDataType.valueOf(type == null ? DataTypeEnum.ANY : type);
        if (to.isAny() || to.equals(e.getType())) {
            return e;
        }
        return CastUtil.isConvertable(e.getType(), to) ? new IExpression.Tree(new Operation("cast", to, e.getGeneralExpression())) : null;
    }

    public static IExpression safeCompile(ExpressionWrapper w, Literal fallback) {
        return safeCompile(w, DataTypeEnum.ANY, fallback);
    }

    /** The compiled expression, or the fallback's (null without one) for a missing, blank or wrong one. */
    public static IExpression safeCompile(ExpressionWrapper w, DataTypeEnum type, Literal fallback) {
        IExpression e = w == null ? null : w.compile(type);
        return e != null ? e : fallback == null ? null : new IExpression.Tree(fallback);
    }

    @Override
    public String toString() {
        return expression;
    }
}
