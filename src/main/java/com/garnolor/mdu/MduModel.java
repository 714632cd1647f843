/*
 * Builds the runtime model of a whole unification configuration: the measures runtime, the match
 * function provider, the default keeper selection order, and one runtime per partition. Partitions
 * whose when is the constant false are dropped, and each kept one gets a prefix from its
 * configured index. The partition runtime constructor reads getKeeperSelector, so mmr, mfp and obr
 * are assigned before partitions are built. Afterwards, columns that key rules read from row order
 * 0 become matchCols, and getRequiredColumns merges those with the columns used by partitions and
 * measures.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.model.expressions.util.IExpression;
import com.garnolor.dqc.tasks.common.components.OrderBy;
import com.garnolor.dqc.tasks.common.components.OrderByRuntime;
import com.garnolor.dqc.tasks.identify.matcher.runtime.MatchingMeasuresRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Model.
 *
 */
public class MduModel implements IMduModel
  {
    private final MatchingMeasuresRuntime mmr;
    private final MatchFunctionProvider mfp;
    private final MduPartitionRuntime[] partitions;
    private final OrderByRuntime obr;
    /**
     * Filled once in the constructor and returned directly by getMatchColumns.
     */
    private final Map<String, RuntimeDataType> matchCols = new HashMap<>();


    public MduModel(MdUnify cfg, IRecordFormat fmt, IProcessContext pc)
      {
        mmr = cfg._getMms().createRuntime(pc);
        mfp = new MatchFunctionProvider(cfg.getMatchFunctions());
        OrderBy[] ks = cfg.getKeeperSelectionRule();
        // Without a keeper rule this is null, and partitions without their own rule inherit that
        // null.
        if (ks == null || ks.length == 0) obr = null;
        else obr = new OrderByRuntime(ks, null, pc);
        final MduPartition[] pars = cfg.getPartitions();
        Collection<MduPartitionRuntime> parc = new ArrayList<>();
        for (int i = 0; i < pars.length; i++)
          if (!isFalseConstant(pars[i].getWhen()))
            parc.add(new MduPartitionRuntime(this, pars[i], createPrefix(null, i), fmt, pc));
        partitions = parc.toArray(new MduPartitionRuntime[parc.size()]);
        // Match columns are the row order 0 columns that the key rules read.
        Set<ColumnValue> kcs = new HashSet<>();
        for (final MduPartitionRuntime mpr : partitions)
          for (IMduKeyRule kr : mpr.getKeyRules())
            ((MduKeyRuleRuntime) kr).collectUsedColumns(kcs);
        kcs.stream().filter(cv -> cv.getRowOrder() == 0).forEach(cv -> matchCols.put(cv.getColumnName(), cv.getType()));
      }


    @Override
    public IMduPartitionRuntime[] getPartitions()
      {
        return partitions;
      }


    @Override
    public Map<String, RuntimeDataType> getRequiredColumns()
      {
        Set<ColumnValue> cvs = new HashSet<>();
        for (final MduPartitionRuntime mpr : partitions)
          mpr.collectUsedColumns(cvs);
        mmr.collectUsedColumns(cvs);
        // Starts from the match columns and overlays columns read from row order 0 elsewhere.
        Map<String, RuntimeDataType> out = new HashMap<>(matchCols);
        cvs.stream().filter(cv -> cv.getRowOrder() == 0)
            .forEachOrdered(cv -> out.put(cv.getColumnName(), cv.getType()));
        return out;
      }


    @Override
    public Map<String, RuntimeDataType> getPartitionColumns()
      {
        Set<ColumnValue> cvs = new HashSet<>();
        for (final MduPartitionRuntime mpr : partitions)
          mpr.getPartitionColumns(cvs);
        // Collectors.toMap throws IllegalStateException if two set entries share a column name.
        return cvs.stream().collect(Collectors.toMap(ColumnValue::getColumnName, ColumnValue::getType));
      }


    @Override
    public Map<String, RuntimeDataType> getMatchColumns()
      {
        return matchCols;
      }


    public OrderByRuntime getKeeperSelector()
      {
        return obr;
      }


    protected IRecord[] prepareForMatch(IRecord pivot, IRecord follower)
      {
        // The third record holds the measures computed for this pivot and follower pair.
        return new IRecord[] { pivot, follower, mmr.createMeasuresRecord(pivot, follower) };
      }


    /**
     * Generates standard title prefix.
     *
     * @param pfx prefix
     * @param i index
     * @return new prefix.
     */
    public static String createPrefix(String pfx, int i)
      {
        // E.g. createPrefix(null, 2) gives "2:", and createPrefix("2:", 0) gives "2:0:".
        return new StringBuilder(pfx == null ? "" : pfx).append(i).append(':').toString();
      }


    /**
     * Gets match function
     *
     * @param name name of function
     * @return match function
     */
    public IMatchFunction getMatchFunction(String name)
      {
        return mfp.getMatchFunction(name);
      }


    /**
     * Checks whether given expression wrapper is false constant.
     *
     * @param cfg config
     * @return true when false constant.
     */
    public static boolean isFalseConstant(ExpressionWrapper cfg)
      {
        if (cfg == null) return false;
        // A null compile result counts as not constant false, so the partition is kept.
        IExpression exp = cfg.compile(DataTypeEnum.BOOLEAN);
        if (exp == null) return false;
        IGeneralExpression gexp = exp.getGeneralExpression();
        // Only a literal FALSE counts; an expression that is always false but not a literal is
        // kept.
        if (gexp instanceof Literal) return Boolean.FALSE.equals(((Literal) gexp).getValue());
        else return false;
      }
  }
