/*
 * Compiles one match rule into an evaluator that decides whether the rule applies to a record,
 * pulls exact-match key values from it, and scores a follower record against a pivot. The
 * constructor compiles the optional when and match expressions as booleans and builds one runtime
 * per configured test, collecting the types of exact tests into exactTypes. match first requires
 * the match expression to be true over the pivot, the follower and a measures record from the
 * model, then averages the test scores, returning -1 as soon as any test rejects the pair.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Runtime for match rule.
 *
 */
public class MduMatchRuleRuntime implements IMduMatchRule
  {
    /**
     * Shared empty result for getExactValues when no test is exact, so no array is allocated per
     * record.
     */
    private static final Object[] NV = new Object[0];
    private final MduModel model;
    private final String name;
    private final IExpression.IExpressionInstance when;
    private final IExpression.IExpressionInstance matchExpr;
    private final IMduMatchTestRuntime[] tests;
    private final RuntimeDataType[] exactTypes;

    public MduMatchRuleRuntime(MduModel model, MduMatchRule cfg, IRecordFormat fmt, IProcessContext pc)
      {
        this.model = model;
        name = cfg.getName();
        // With a null default, a missing or uncompilable condition leaves when null, and
        // isApplicable then accepts every record.
        IExpression exp = ExpressionWrapper.safeCompile(cfg.getWhen(), DataTypeEnum.BOOLEAN, null);
        when = exp == null ? null : exp.createInstance(pc);
        exp = ExpressionWrapper.safeCompile(cfg.getExpression(), DataTypeEnum.BOOLEAN, null);
        matchExpr = exp == null ? null : exp.createInstance(pc);
        MduMatchTest[] ts = cfg.getTests();
        // Tests append their exact types here in test order; getExactValues walks the tests in the
        // same order, so each value lines up with its type.
        Collection<RuntimeDataType> ets = new ArrayList<>();
        tests = new IMduMatchTestRuntime[ts.length];
        for (int i = 0; i < ts.length; i++)
          {
            tests[i] = ts[i].createRuntime(model, pc);
            tests[i].populateExactTypes(ets);
          }
        exactTypes = ets.toArray(new RuntimeDataType[ets.size()]);
      }


    @Override
    public boolean isApplicable(IRecord rec)
      {
        if (when == null) return true;
        // Only a Boolean TRUE result applies the rule; a null or FALSE result does not.
        return Boolean.TRUE.equals(when.evaluate(new IRecord[] { rec }));

      }


    @Override
    public RuntimeDataType[] getExactTypes()
      {
        return exactTypes;
      }


    @Override
    public Object[] getExactValues(IRecord rec)
      {
        if (exactTypes.length == 0) return NV;
        IRecord[] recA = new IRecord[] { rec };
        Collection<Object> out = new ArrayList<>();
        for (IMduMatchTestRuntime test : tests)
          if (!test.populateExactValues(out, recA)) return null;
        return out.toArray(new Object[out.size()]);
      }


    @Override
    public boolean isTotalMatch(boolean omitExact)
      {
        // A match expression always needs a pairwise evaluation, so such a rule can never be
        // total.
        if (matchExpr != null) return false;
        // When exact tests are handled by keys, the rule is total only if every test is exact,
        // e.g. 2 tests both exact gives true; otherwise only a rule with no tests is total.
        if (omitExact) return exactTypes.length == tests.length;
        else return tests.length == 0;
      }


    @Override
    public double match(IRecord follower, IRecord pivot, boolean omitExact)
      {
        if (matchExpr == null && tests.length == 0) return 0;
        if (matchExpr != null)
          {
            // prepareForMatch takes the pivot first, so the expression sees pivot, follower and
            // the measures record in that order.
            IRecord[] recs = model.prepareForMatch(pivot, follower);
            if (!Boolean.TRUE.equals(matchExpr.evaluate(recs))) return -1;
          }
        if (tests.length == 0) return 0;
        double sum = 0;
        for (IMduMatchTestRuntime test : tests)
          {
            double tr = test.match(follower, pivot, omitExact);
            if (tr < 0) return -1;
            sum += tr;
          }
        // The result is the mean of the test scores, e.g. 0.0, 0.5 and 1.0 give 0.5.
        return sum / tests.length;
      }


    @Override
    public String getName()
      {
        return name;
      }


    public void collectUsedColumns(Collection<ColumnValue> cvs)
      {
        DqcExpressionHelper.collectUsedColumns(when, cvs);
        DqcExpressionHelper.collectUsedColumns(matchExpr, cvs);
        for (IMduMatchTestRuntime mt : tests)
          {
            mt.collectUsedColumns(cvs);
          }
      }
  }
