/*
 * Bean holding one partition's configuration: a boolean when condition, key rules, constraint
 * rules and a keeper selection order. The arrays start empty and the setters turn null into empty,
 * so runtime builders can read lengths without null checks.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.annotations.Expression;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.tasks.common.components.OrderBy;

/**
 * Container of partition of configuration.
 *
 */
@DisplayName("mdu.partition")
@DisplayExpression("Partition ${$comment:when}")
public class MduPartition
  {
    private ExpressionWrapper when;
    private MduKeyRule[] rules = new MduKeyRule[0];
    private MduConstraintRule[] constraintRules = new MduConstraintRule[0];
    /**
     * An empty order makes the partition runtime fall back to the model-wide keeper selector.
     */
    private OrderBy[] keeperSelectionRule = OrderBy.EMPTY;


    @Expression(returnType = DataTypeEnum.BOOLEAN)
    @DisplayPriority(priority = 10)
    public ExpressionWrapper getWhen()
      {
        return when;
      }


    public void setWhen(ExpressionWrapper when)
      {
        this.when = when;
      }


    @Required
    @DisplayName("mdu.keyRules")
    @DisplayPriority(priority = 20)
    public MduKeyRule[] getRules()
      {
        return rules;
      }


    public void setRules(MduKeyRule[] rules)
      {
        // Null becomes an empty array so MduPartitionRuntime can size its rule array from it.
        this.rules = rules == null ? new MduKeyRule[0] : rules;
      }


    @DisplayName("mdu.constraintRules")
    @DisplayPriority(priority = 30)
    public MduConstraintRule[] getConstraintRules()
      {
        return constraintRules;
      }


    public void setConstraintRules(MduConstraintRule[] constraintRules)
      {
        this.constraintRules = constraintRules == null ? new MduConstraintRule[0] : constraintRules;
      }


    @DisplayPriority(priority = 40)
    public OrderBy[] getKeeperSelectionRule()
      {
        return keeperSelectionRule;
      }


    public void setKeeperSelectionRule(OrderBy[] keeperSelectionRule)
      {
        // OrderBy.EMPTY keeps the empty-means-inherit rule of the partition runtime.
        this.keeperSelectionRule = keeperSelectionRule == null ? OrderBy.EMPTY : keeperSelectionRule;
      }
  }
