/*
 * Configures a user-defined match function as an expression over two columns, x and y, both of one
 * argument type. setArgumentType drops the cached expression compiler only when the runtime type
 * changes, so that compiler() rebuilds it against the new columns. resType classifies the function
 * from the compiled expression's type and the normalized flag. createRuntime compiles the
 * expression into an Eval that keeps one record, writes each pair of values into it and turns the
 * expression's result into a match score.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.StringType;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.ExpressionCompiler;
import com.garnolor.dqc.model.expressions.util.IExpression;

@DisplayExpression("${name}")
public class MatchFunction implements IMatchFunction {
    private String name;
    private DataType argumentType = new StringType();
    private ExpressionWrapper expression;
    /**
     * Read by resType: for a numeric expression, true gives NORMALIZED and false gives ABSOLUTE; a
     * boolean expression ignores it.
     */
    boolean normalized; //custom scaling
    /**
     * Built lazily by compiler() and cleared by setArgumentType when the new type maps to a
     * different runtime type.
     */
    private IExpressionCompiler cachedCompiler = null;

    @Override
    @Required
    @DisplayPriority(priority = 10)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Required
    @DisplayPriority(priority = 30)
    public DataType getArgumentType() {
        return argumentType;
    }

    public void setArgumentType(DataType argumentType) {
        // Two DataType objects with the same runtime type keep the cached compiler, because its x
        // and y columns would be identical.
        if (RuntimeDataType.from(argumentType).equals(RuntimeDataType.from(this.argumentType))) {
            this.argumentType = argumentType;
            return;
        }
        this.argumentType = argumentType;
        this.cachedCompiler = null;
    }

    @Required
    @Expression(returnType = {DataTypeEnum.BOOLEAN, DataTypeEnum.INTEGER, DataTypeEnum.LONG, DataTypeEnum.FLOAT})
    @DisplayPriority(priority = 30)
    public ExpressionWrapper getExpression() {
        return expression;
    }

    public void setExpression(ExpressionWrapper expression) {
        this.expression = expression;
    }

    public boolean isNormalized() {
        return normalized;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    protected IExpressionCompiler compiler() {
        // A null argument type falls back to a string type, so a compiler can always be built.
        if (cachedCompiler == null) {
            cachedCompiler = new ExpressionCompiler(DotSourceProvider.getDSPForFormat(makeFmt(argumentType == null ? new StringType() : argumentType)));
        }
        return cachedCompiler;
    }

    private static IRecordFormat makeFmt(DataType type) {
        return makeFmt(RuntimeDataType.from(type));
    }

    /**
     * Column order matters: Eval writes the first value at index 0 (x) and the second at index 1
     * (y).
     */
    private static IRecordFormat makeFmt(RuntimeDataType rdt) {
        StandardRecordFormat srf = new StandardRecordFormat();
        srf.addColumn(new ColumnInfo(rdt, "x", AccessMode.RW));
        srf.addColumn(new ColumnInfo(rdt, "y", AccessMode.RW));
        srf.lock();
        return srf;
    }

    @Override
    public RuntimeDataType argType() {
        return RuntimeDataType.from(argumentType);
    }

    @Override
    public Type resType() {
        // With a null fallback, a null result from safeCompile is reported as BOOLEAN, as is any
        // expression of boolean type.
        IExpression e = ExpressionWrapper.safeCompile(expression, null);
        return e != null && !e.getType().isBoolean() ? (normalized ? Type.NORMALIZED : Type.ABSOLUTE) : Type.BOOLEAN;
    }

    @Override
    public IEval createRuntime(RuntimeDataType argType, IProcessContext pc ) {
        // Literal.FALSE is the fallback, so when safeCompile returns it, the Eval is boolean and
        // every pair scores -1.0, meaning not a match.
        IExpression e = ExpressionWrapper.safeCompile(expression, Literal.FALSE);
        // The format is built from the argType passed in, not from the configured argumentType.
        return new Eval(makeFmt(argType), e, pc);
    }

    public static class Eval implements IEval {

        /**
         * A one-element record array that every evaluate call on this Eval reuses, so its values
         * change with each call.
         */
        private final IRecord[] argRecA;
        private final boolean bool;
        private final IExpression.IExpressionInstance expr;

        private Eval(IRecordFormat fmt, IExpression exp, IProcessContext pc) {
            argRecA = new IRecord[]{fmt.createNewRecord()};
            bool = exp.getType().isBoolean();
            expr = exp.createInstance(pc);
        }

        @Override
        public double evaluate(Object x, Object y, int max) {
            argRecA[0].internalSet(0, x);
            argRecA[0].internalSet(1, y);
            Object res = expr.evaluate(argRecA);
            if (res == null) {
                return -1.0;
            }
            if (bool) {
                return (Boolean)res ? 0.0 : -1.0;
            }
            // A negative number passes through unchanged, so under IEval's contract it also reads
            // as not a match.
            return ((Number)res).doubleValue();
        }
    }
}
