/*
 * Tests MdUnifyProposal.createRecord, which turns one proposal's arguments into a record of
 * MdUnifyProposal.FORMAT. Reading each value back by column name fixes the argument order, from
 * matching name and ids through quality and rule name to the two flags. Ids come back as
 * BigInteger and the quality as BigDecimal.
 */
package com.garnolor.mdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class MdUnifyProposalTest {

    /**
     * Reads by column name, so these tests stay valid if the column positions change.
     */
    private static Object get(IRecord rec, String column) {
        return rec.internalGet(MdUnifyProposal.FORMAT.getColumnIndex(column));
    }

    @Test
    void createRecordFillsTheFormatColumnsWithTheirValueTypes() {
        IRecord rec = MdUnifyProposal.createRecord("k", 42, 7, 3, -1, 0.1, "rule", true, false);
        assertEquals(9, MdUnifyProposal.FORMAT.getColumnCount());
        assertEquals("k", get(rec, "matching_name"));
        assertEquals(BigInteger.valueOf(42), get(rec, "record_id"));
        assertEquals(BigInteger.valueOf(7), get(rec, "related_record_id"));
        assertEquals(BigInteger.valueOf(3), get(rec, "master_id"));
        assertEquals(BigInteger.valueOf(-1), get(rec, "related_master_id"));
        // 0.1 reads back equal to BigDecimal("0.1"), which means the double is converted by its
        // decimal text and not by its exact binary expansion.
        assertEquals(new BigDecimal("0.1"), get(rec, "match_quality"));
        assertEquals("rule", get(rec, "match_rule_name"));
        assertEquals(Boolean.TRUE, get(rec, "from_proposal_rule"));
        assertEquals(Boolean.FALSE, get(rec, "from_constraint_issue"));
    }

    @Test
    void createRecordKeepsANullRuleName() {
        IRecord rec = MdUnifyProposal.createRecord(null, 1, 2, 3, 4, 1.0, null, false, true);
        assertEquals(null, get(rec, "matching_name"));
        assertEquals(null, get(rec, "match_rule_name"));
    }

    @Test
    void createRecordRefusesANonFiniteQuality() {
        // NaN and infinity have no BigDecimal form, so the conversion fails with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> MdUnifyProposal.createRecord("k", 1, 2, 3, 4, Double.NaN, "r", false, false));
        assertThrows(NumberFormatException.class,
            () -> MdUnifyProposal.createRecord("k", 1, 2, 3, 4, Double.POSITIVE_INFINITY, "r", false, false));
    }
}
