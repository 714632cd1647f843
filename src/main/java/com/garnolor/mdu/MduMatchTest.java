/*
 * Holds the configuration of one match test (an expression over a record, a named match function,
 * an optional limit, and flags for empty values and relative limits), validates it, and builds its
 * runtime. validate compiles the column to learn its type, looks up the function through the
 * validated element's provider, and reports errors or warnings for combinations of function result
 * type, limit and relative flag. createRuntime resolves the function through the model, folds the
 * limit and relative flag into one lim value plus a relStr flag, and wraps them in TheTestRuntime,
 * which evaluates the expression on each of two records and turns the function's result into a
 * score or -1.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.DoNotValidate;
import com.garnolor.dqc.commons.annotations.DynamicValueList;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.cast.CastUtil;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

import java.util.Collection;

/**
 * Configuration of a match test.
 *
 */
@DisplayExpression("${column} ${function}")
public class MduMatchTest implements IValidatedConfigElement
  {
    private ExpressionWrapper column;
    private boolean allowEmptyValue;
    private String function;
    /**
     * Null means no limit; createRuntime then uses -1 internally.
     */
    private Double limit;
    private boolean relative;


    @Required
    @Expression(simple = true)
    @DisplayPriority(priority = 10)
    public ExpressionWrapper getColumn()
      {
        return column;
      }


    public void setColumn(ExpressionWrapper column)
      {
        this.column = column;
      }


    @DisplayPriority(priority = 20)
    public boolean isAllowEmptyValue()
      {
        return allowEmptyValue;
      }


    public void setAllowEmptyValue(boolean allowEmptyValue)
      {
        this.allowEmptyValue = allowEmptyValue;
      }


    @DoNotValidate
    @DynamicValueList(source = "com.garnolor.mdu.MatchFunctionProvider$ListProvider")
    @DisplayPriority(priority = 30)
    public String getFunction()
      {
        return function;
      }


    public void setFunction(String function)
      {
        this.function = function;
      }


    @DisplayPriority(priority = 40)
    public Double getLimit()
      {
        return limit;
      }


    public void setLimit(Double limit)
      {
        this.limit = limit;
      }


    @DisplayPriority(priority = 50)
    public boolean isRelative()
      {
        return relative;
      }


    public void setRelative(boolean relative)
      {
        this.relative = relative;
      }






    public void validate(IValidationContext ctx, PathContext path)
      {
        // vt stays NULL when the column is absent or does not compile, which skips the type checks
        // at the end.
        RuntimeDataType vt = RuntimeDataType.NULL;
        if (column != null)
          {
            IExpression exp = ExpressionWrapper.safeCompile(column, null);
            if (exp != null) vt = exp.getType();
          }
        if (limit != null)
          {
            // Negative limits are rejected because createRuntime gives a negative lim the meaning
            // of no limit.
            if (limit.doubleValue() < 0.0)
              ctx.addMessage(Severity.ERROR, "mdu.limitInvalid", null, path.addProperty("limit"));
          }
        // The validated element is an MdUnify; the cast reaches its function provider.
        final MatchFunctionProvider mfp = ((MdUnify) ctx.getElement())._getMfp();
        IMatchFunction mf = null;
        if (function != null)
          {
            mf = mfp.getMatchFunction(function);
            if (mf == null)
              ctx.addMessage(Severity.ERROR, "mdu.invalidTestFunction", new Object[] { function }, path.addProperty("function"));
          }
        else ctx.addMessage(Severity.ERROR, "validator.element_required", new Object[] { "function" }, path.getPath());
        if (mf != null)
          {
            // BOOLEAN results ignore limit and relative; NORMALIZED results ignore relative and
            // expect a limit of at most 1; ABSOLUTE results expect a fraction of at most 1 when
            // relative, and otherwise warn when no limit is set.
            switch (mf.resType())
              {
                case BOOLEAN:
                  if (limit != null)
                    ctx.addMessage(Severity.WARNING, "mdu.limitBoolRes", null, path.addProperty("limit"));
                  if (relative)
                    ctx.addMessage(Severity.WARNING, "mdu.relativeBoolRes", null, path.addProperty("relative"));
                  break;
                case NORMALIZED:
                  if (relative)
                    ctx.addMessage(Severity.WARNING, "mdu.relativeNormRes", null, path.addProperty("relative"));
                  if (limit != null && limit.doubleValue() > 1.0)
                    ctx.addMessage(Severity.WARNING, "mdu.limitOverflow", null, path.addProperty("limit"));
                  break;
                case ABSOLUTE:
                  if (relative)
                    {
                      if (limit != null && limit.doubleValue() > 1.0)
                        ctx.addMessage(Severity.WARNING, "mdu.limitOverflow", null, path.addProperty("limit"));
                    }
                  else if (limit == null)
                    ctx.addMessage(Severity.WARNING, "mdu.absoluteRes", null, path.addProperty("limit"));
                  break;
              }
          }
        // Argument checks run only when the column type is known.
        if (!vt.isNull())
          {
            if (mf != null)
              {
                final RuntimeDataType at = mf.argType();
                if (!CastUtil.isConvertable(vt, at))
                  ctx.addMessage(Severity.ERROR, "mdu.invalidTestArgumentType", new Object[] { function, at, vt }, path.addProperty("function"));
              }
            // The relative flag only takes effect on string arguments; createRuntime ignores it
            // otherwise.
            if (relative && !vt.isString())
              ctx.addMessage(Severity.WARNING, "mdu.relativeNotString", null, path.addProperty("relative"));
          }
      }


    /**
     * Creates runtime.
     */
    public IMduMatchTestRuntime createRuntime(MduModel model, IProcessContext pc)
      {
        // The function is resolved through the model's provider here, not through a validation
        // context.
        IMatchFunction mf = model.getMatchFunction(function);
        final IMatchFunction.Type mt = mf.resType();
        // The column is compiled to the function's argument type, with Literal.NULL as fallback.
        IExpression exp = ExpressionWrapper.safeCompile(column, mf.argType().toEnum(), Literal.NULL);
        final IExpression.IExpressionInstance expr = exp.createInstance(pc);
        final double lim;
        // lim encodes the mode: 0.0 for the EQUALITY function (an exact test), -1 for a boolean
        // result or no limit, otherwise the configured limit; a configured limit of 0 therefore
        // also takes the exact path in TheTestRuntime.
        if (mf == StandardMatchFunction.EQUALITY)
          lim = 0.0;
        else
          if (mt == IMatchFunction.Type.BOOLEAN || limit == null)
            lim = -1.0;
          else
            lim = limit.doubleValue();
        // A relative limit applies only to string arguments of functions with ABSOLUTE results.
        final boolean relStr = mf.argType().isString() && relative && mt == IMatchFunction.Type.ABSOLUTE;
        // The compiled expression type both configures the function runtime and is reported as the
        // exact type.
        final RuntimeDataType ct = exp.getType();
        final IMatchFunction.IEval func = mf.createRuntime(ct, pc);
        // The last argument inverts allowEmptyValue: true means a null value rejects the record.
        return new TheTestRuntime(ct, expr, lim, relStr, func, !allowEmptyValue);
      }


    /**
     * Evaluates one configured test; a lim of 0.0 marks an exact test whose values serve as keys,
     * and any other lim scores a pair of records.
     */
    private static class TheTestRuntime implements IMduMatchTestRuntime
      {
        private final RuntimeDataType type;
        private final IExpression.IExpressionInstance expr;
        private final double lim;
        private final boolean relStr;
        private final IMatchFunction.IEval func;
        private final boolean notNull;


        public TheTestRuntime(RuntimeDataType type, IExpression.IExpressionInstance expr, double lim, boolean relStr, IMatchFunction.IEval func,
            boolean notNull)
          {
            this.type = type;
            this.expr = expr;
            this.lim = lim;
            this.relStr = relStr;
            this.func = func;
            this.notNull = notNull;
          }


        @Override
        public void populateExactTypes(Collection<RuntimeDataType> col)
          {
            // Only exact tests contribute a type, one each, matching what populateExactValues
            // adds.
            if (lim == 0.0) col.add(type);
          }


        @Override
        public boolean populateExactValues(Collection<Object> col, IRecord[] rec)
          {
            if (lim == 0.0)
              {
                Object val = expr.evaluate(rec);
                // False tells the caller that this record cannot produce an exact key.
                if (val == null && notNull) return false;
                col.add(val);
              }
            return true;
          }


        @Override
        public double match(IRecord a, IRecord b, boolean omitExact)
          {
            // When exact tests are handled through keys, an exact test contributes a neutral 0.
            if (lim == 0.0 && omitExact) return 0.0;
            IRecord[] rec = new IRecord[1];
            rec[0] = a;
            Object x = expr.evaluate(rec);
            // A null is rejected only when empty values are disallowed; otherwise it is passed on
            // to func.
            if (x == null && notNull) return -1.0;
            rec[0] = b;
            Object y = expr.evaluate(rec);
            if (y == null && notNull) return -1.0;
            // Exact test: func is called with limit 0, any negative result rejects the pair,
            // otherwise the score is 0.
            if (lim == 0.0) return func.evaluate(x, y, 0) < 0.0 ? -1.0 : 0.0;
            else
              if (relStr)
                {
                  // Relative mode scales the limit by the longer string's length, e.g. lengths 8
                  // and 10 with lim 0.2 give l = 2.0, so distance 1 scores 0.5 and distance 3
                  // rejects.
                  double l = Math.max(((String) x).length(), ((String) y).length());
                  // Two empty strings are rejected, which also keeps the division by l away from
                  // zero.
                  if (l == 0) return -1.0;
                  else
                    if (lim < 0)
                      {
                        // Without a limit func receives -1, and the distance is divided by the
                        // length, e.g. 3 over 10 gives 0.3.
                        double d = func.evaluate(x, y, -1);
                        return d < 0 ? -1 : d / l;
                      }
                    else
                      {
                        l *= lim;
                        // ceil turns the fractional bound into the integer limit func takes, e.g.
                        // 2.4 becomes 3.
                        double d = func.evaluate(x, y, (int) Math.ceil(l));
                        return d < 0.0 || d > l ? -1.0 : d / l;
                      }
                }
              else
                {
                  if (lim < 0)
                    {
                      double d = func.evaluate(x, y, -1);
                      // Without a limit the raw function result is the score, unscaled; this path
                      // also serves boolean-result functions.
                      return d < 0 ? -1 : d;
                    }
                  else
                    {
                      double d = func.evaluate(x, y, (int) Math.ceil(lim));
                      // With a limit the result is scaled into 0..1, e.g. lim 3 and d 2 give about
                      // 0.67, while d 4 rejects.
                      return d < 0.0 || d > lim ? -1.0 : d / lim;
                    }
                }
          }


        @Override
        public void collectUsedColumns(Collection<ColumnValue> cols)
          {
            DqcExpressionHelper.collectUsedColumns(expr, cols);
          }
      }
  }
