/*
 * Declares a partition that tests whether a record belongs to it and supplies its key rules,
 * keeper selector and constraints.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.tasks.common.components.OrderByRuntime;

public interface IMduPartitionRuntime {

    boolean isAcceptable(IRecord rec);

    IMduKeyRule[] getKeyRules();

    OrderByRuntime getKeeperSelector();

    MduConstraintRuleRuntime[] getConstraints();
}
