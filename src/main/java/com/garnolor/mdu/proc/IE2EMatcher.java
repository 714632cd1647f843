/*
 * Contract for pairwise matching: process takes match and assign lists, and the client scores
 * pairs and receives the accepted ones.
 */
package com.garnolor.mdu.proc;

import com.garnolor.dqc.model.elements.data.IRecord;

import java.io.IOException;
import java.util.List;

public interface IE2EMatcher {
	void process(List<RecEntry> matchEntries, List<RecEntry> assignEntries) throws Exception;

	public interface IMatchClient {
		/**
		 * E2EMatcher treats a negative return as no match and reports nothing for that pair.
		 */
		double evaluate(IRecord recA, IRecord recB);

		void addMatch(RecEntry recA, RecEntry recB, double quality) throws IOException;

		void addAssign(RecEntry recA, RecEntry recB, double quality) throws IOException;
	}
}
