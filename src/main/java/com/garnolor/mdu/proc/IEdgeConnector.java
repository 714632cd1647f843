/*
 * Collects rematch and group records as well as match and assign pairs. process hands the
 * resulting groups and unmatched pairs to an IConnectorOutput, and reset and close act on the
 * collected state.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.io.IOException;

public interface IEdgeConnector {

	void addRematchRecord(RecEntry rec) throws IOException;

	void addGroupRecord(RecEntry rec) throws IOException;

	void addMatchPair(MatchPair pair) throws IOException;

	void addAssignPair(MatchPair pair) throws IOException;

	void process(IConnectorOutput output) throws Exception;

	void reset() throws IOException;

	void close() throws IOException;

	/**
	 * Tells if given records can be connected together.
	 */
	boolean isCompatible(IRecord orec, IRecord trec);

	public interface IConnectorOutput {

		/**
		 * Takes the group id and any number of record entries.
		 */
		void outputGroup(long gid, RecEntry... recs) throws Exception;

		void outputUnmatched(long sourceId, long targetId, long groupId, double quality, int ruleIdx, boolean constraint) throws Exception;

	}

}
