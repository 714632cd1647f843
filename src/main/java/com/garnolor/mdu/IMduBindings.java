/*
 * Declares one callback that writes match quality, match ID and rule name onto a record.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduBindings {

    void setMatchInfo(IRecord rec, double matchQuality, long matchId, String matchRule);
}
