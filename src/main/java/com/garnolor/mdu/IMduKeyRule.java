/*
 * Declares a named key rule that derives key strings from a record and supplies two match rule
 * arrays.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduKeyRule {
    String getName();

    String[] getRecordKeys(IRecord rec);

    IMduMatchRule[] getMatchRules();

    IMduMatchRule[] getPropoRules();

}
