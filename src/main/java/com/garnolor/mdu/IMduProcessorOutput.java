package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduProcessorOutput {
    /**
     * @return if proposals are requested
     */
    boolean useProposals();

    void output(IRecord rec) throws Exception;

    /**
     * Emits one proposal row that links a candidate record to a supervisor record and a group.
     */
    void outputProposal(long supervisorId, long candidateId, long groupId, long matchId, double matchQuality, String matchRule, boolean groupChange, boolean rematch) throws Exception;
}
