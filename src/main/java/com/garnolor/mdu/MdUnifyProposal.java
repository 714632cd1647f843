/*
 * Defines the fixed nine-column record layout for match proposals and builds records in it. The
 * format is created and locked once, in the static initializer. createRecord fills columns by
 * position, so the order of the addColumn calls in createFormat and the indexes used in
 * createRecord must stay in step.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MdUnifyProposal {
	/**
	 * Assigned in the static block at the end of the class, so it is ready before any createRecord
	 * call.
	 */
	public static final IRecordFormat FORMAT;

	private static IRecordFormat createFormat() {
		final StandardRecordFormat out = new StandardRecordFormat();
		out.addColumn(new ColumnInfo(DataTypeEnum.STRING, "matching_name", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.LONG, "record_id", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.LONG, "related_record_id", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.LONG, "master_id", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.LONG, "related_master_id", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.FLOAT, "match_quality", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.STRING, "match_rule_name", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.BOOLEAN, "from_proposal_rule", AccessMode.RW));
		out.addColumn(new ColumnInfo(DataTypeEnum.BOOLEAN, "from_constraint_issue", AccessMode.RW));
		out.lock();
		return out;
	}

	public static IRecord createRecord(final String matchingName, final long id, final long matchId, final long gid, final long matchGid, final double matchQuality, final String ruleName,
			final boolean propRule, final boolean constraint) {
		final IRecord out = MdUnifyProposal.FORMAT.createNewRecord();
		out.internalSet(0, matchingName);
		// The LONG columns are filled with BigInteger values, so each long id is converted, e.g.
		// 42L becomes BigInteger 42.
		out.internalSet(1, BigInteger.valueOf(id));
		out.internalSet(2, BigInteger.valueOf(matchId));
		out.internalSet(3, BigInteger.valueOf(gid));
		out.internalSet(4, BigInteger.valueOf(matchGid));
		// The FLOAT column gets a BigDecimal. BigDecimal.valueOf goes through the double's
		// canonical string form, so 0.85 stays 0.85 rather than its full binary expansion.
		out.internalSet(5, BigDecimal.valueOf(matchQuality));
		out.internalSet(6, ruleName);
		out.internalSet(7, propRule);
		out.internalSet(8, constraint);
		return out;
	}

	static {
		FORMAT = createFormat();
	}
}
