/*
 * Writes match results onto records through up to three write bindings, for rule name, match
 * quality and match ID. Each binding is created only when its column name is given, and
 * setMatchInfo skips any binding that is null.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.DoubleBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

import java.math.BigDecimal;

public class MdUnifyBindings implements IMduBindings {
    private final StringBinding bRuleName;
    private final DoubleBinding bMatchQual;
    private final Binding bMatchId;


    public MdUnifyBindings(IRecordFormat fmt, String bindRuleName, String bindMatchQual, String bindMatchId) {
        bRuleName = bindRuleName == null ? null : fmt.createStringBinding(bindRuleName, AccessMode.WRITE);
        bMatchQual = bindMatchQual == null ? null : fmt.createDoubleBinding(bindMatchQual, AccessMode.WRITE);
        // The match ID column is bound through MduBindingUtil's numeric binding, and setMatchInfo
        // writes it through MduBindingUtil as well.
        bMatchId = bindMatchId == null ? null : MduBindingUtil.createNumBinding(fmt, bindMatchId, AccessMode.WRITE);
    }

    @Override
    public void setMatchInfo(IRecord rec, double matchQuality, long matchId, String matchRule) {
        if (bMatchQual != null) {
            // A negative quality means no match and is written as null. For example, -1.0 writes
            // null, while 0.85 writes BigDecimal 0.85.
            bMatchQual.setDouble(rec, matchQuality < 0 ? null : BigDecimal.valueOf(matchQuality));
        }
        if (bMatchId != null) {
            // Match IDs of zero (NOID) or below are stored as null.
            if (matchId > IMduPersistence.NOID) {
                MduBindingUtil.setLong(rec, bMatchId, matchId);
            } else {
                bMatchId.set(rec, null);
            }
        }
        if (bRuleName != null) {
            // The rule name is written as given, so a null rule name clears the column.
            bRuleName.setString(rec, matchRule);
        }
    }
}
