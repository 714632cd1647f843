/*
 * Declares where processed records and match proposals go; each proposal carries record and group
 * IDs for both sides, quality, rule name and two flags.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduProcessorOutput {
    /**
     * @return if proposals are requested
     */
    boolean useProposals();

    void output(IRecord rec) throws Exception;

    void outputProposal(long id, long matchId, long gid, long matchGid, double matchQuality, String ruleName, boolean propRule, boolean constraint) throws Exception;
}
