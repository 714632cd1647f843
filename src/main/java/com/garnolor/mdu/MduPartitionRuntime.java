/*
 * Runtime form of a partition: it accepts records through its compiled when condition and holds
 * key rule runtimes, optional constraint runtimes and a keeper selector. Key rules get nested
 * prefixes built from the partition prefix, and a partition without its own keeper order uses the
 * model's. Its columns feed the model through collectUsedColumns and getPartitionColumns.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.proxy.DqcExpressionHelper;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.tasks.common.components.OrderBy;
import com.garnolor.dqc.tasks.common.components.OrderByRuntime;

import java.util.Collection;

/**
 * Partition runtime.
 *
 */
public class MduPartitionRuntime implements IMduPartitionRuntime
  {
    private final IExpression.IExpressionInstance when;
    private final MduKeyRuleRuntime[] rules;
    private final MduConstraintRuleRuntime[] constraints;
    /**
     * Single-element buffer reused by isAcceptable, so one instance must not evaluate from several
     * threads at once.
     */
    private final IRecord[] recA = new IRecord[1];
    private final OrderByRuntime obr;


    public MduPartitionRuntime(MduModel model, MduPartition cfg, String prefix, IRecordFormat fmt, IProcessContext pc)
      {
        // Literal.TRUE is the fallback, so without a usable condition the partition accepts
        // records.
        IExpression exp = ExpressionWrapper.safeCompile(cfg.getWhen(), Literal.TRUE);
        when = exp.createInstance(pc);
        MduKeyRule[] krs = cfg.getRules();
        rules = new MduKeyRuleRuntime[krs.length];
        for (int i = 0; i < krs.length; i++)
          rules[i] = new MduKeyRuleRuntime(model, krs[i], MduModel.createPrefix(prefix, i), fmt, pc);
        final MduConstraintRule[] crs = cfg.getConstraintRules();
        // Null rather than an empty array when there are no constraints, so callers of
        // getConstraints must check for null.
        if (crs.length == 0) constraints = null;
        else
          {
            constraints = new MduConstraintRuleRuntime[crs.length];
            for (int i = 0; i < crs.length; i++)
              constraints[i] = new MduConstraintRuleRuntime(crs[i], pc);
          }
        OrderBy[] ks = cfg.getKeeperSelectionRule();
        // Falls back to the model-wide selector, which may itself be null.
        if (ks == null || ks.length == 0) obr = model.getKeeperSelector();
        else obr = new OrderByRuntime(ks, null, pc);
      }


    @Override
    public boolean isAcceptable(IRecord rec)
      {
        recA[0] = rec;
        // Only a Boolean TRUE accepts; null or FALSE rejects the record.
        return Boolean.TRUE.equals(when.evaluate(recA));
      }


    @Override
    public IMduKeyRule[] getKeyRules()
      {
        return rules;
      }


    @Override
    public MduConstraintRuleRuntime[] getConstraints()
      {
        return constraints;
      }


    @Override
    public OrderByRuntime getKeeperSelector()
      {
        return obr;
      }


    public void collectUsedColumns(Collection<ColumnValue> cvs)
      {
        for (MduKeyRuleRuntime mkr : rules)
          mkr.collectUsedColumns(cvs);
        if (obr != null) obr.collectUsedColumns(cvs);
        if (constraints != null)
          for (MduConstraintRuleRuntime crr : constraints)
            crr.collectUsedColumns(cvs);
      }


    /**
     * Adds partition columns to cvs.
     *
     * @param cvs out, can't be null
     */
    public void getPartitionColumns(Collection<ColumnValue> cvs)
      {
        // Only the when condition's columns count as partition columns.
        DqcExpressionHelper.collectUsedColumns(when, cvs);
      }
  }
