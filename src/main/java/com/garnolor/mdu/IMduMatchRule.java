package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecord;

/**
 * Rule returned by IMduKeyRule from both getMatchRules and getPropoRules. A null entry from
 * getExactValues marks an inactive exact value.
 */
public interface IMduMatchRule {

    /**
     * Match rule name.
     *
     * @return match rule name
     */
    String getName();

    boolean isApplicable(IRecord rec);

    /**
     * Provides data types of the exact match columns.
     *
     * @return data type array
     */
    RuntimeDataType[] getExactTypes();

    /**
     * Computes the exact match value of the rule.
     *
     * @param rec input record
     * @return array of values (null for inactive)
     */
    Object[] getExactValues(IRecord rec);

    boolean isTotalMatch(boolean omitExact);

    double match(IRecord follower, IRecord pivot, boolean omitExact);

}
