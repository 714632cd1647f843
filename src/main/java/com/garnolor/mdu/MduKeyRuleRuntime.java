/*
 * Runtime form of a key rule. The constructor builds a UnionKeyRuntime for key generation and
 * compiles the matching and proposal rule arrays into MduMatchRuleRuntime objects. getRecordKeys
 * collects the keys the union key produces for a record. collectUsedColumns gathers the columns
 * read by the key and by its rules.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.environment.IProcessContext;
import com.garnolor.dqc.tasks.common.components.UnionKeyRuntime;

import java.util.ArrayList;
import java.util.Collection;

public class MduKeyRuleRuntime implements IMduKeyRule {
	private final String name;
	private final UnionKeyRuntime ukr;
	private final IMduMatchRule[] matchRules;
	private final IMduMatchRule[] propoRules;

	public MduKeyRuleRuntime(final MduModel model, final MduKeyRule cfg, final String prefix, final IRecordFormat fmt, final IProcessContext pc) {
		this.name = cfg.getName();
		this.ukr = new UnionKeyRuntime(cfg, prefix, pc);
		this.matchRules = createRuleRuntimes(model, fmt, pc, cfg.getMatchingRules());
		this.propoRules = createRuleRuntimes(model, fmt, pc, cfg.getProposalRules());
	}

	private static IMduMatchRule[] createRuleRuntimes(final MduModel model, final IRecordFormat fmt, final IProcessContext pc, final MduMatchRule[] rs) {
		final Collection<IMduMatchRule> out = new ArrayList<IMduMatchRule>();
		for (final MduMatchRule r : rs) {
			// Rules whose when condition is the constant false are dropped, so they never appear
			// in getMatchRules or getPropoRules. For example, three configured rules with one
			// constant-false condition yield two runtimes.
			if (!MduModel.isFalseConstant(r.getWhen())) {
				out.add(new MduMatchRuleRuntime(model, r, fmt, pc));
			}
		}
		return out.toArray(new IMduMatchRule[out.size()]);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String[] getRecordKeys(final IRecord rec) {
		final Collection<String> tmpKeys = new ArrayList<String>();
		this.ukr.addKeys(rec, tmpKeys);
		// A record that produces no keys yields an empty array, not null.
		return tmpKeys.toArray(new String[tmpKeys.size()]);
	}

	@Override
	public IMduMatchRule[] getMatchRules() {
		return this.matchRules;
	}

	@Override
	public IMduMatchRule[] getPropoRules() {
		return this.propoRules;
	}

	public void collectUsedColumns(final Collection<ColumnValue> cvs) {
		this.ukr.collectUsedColumns(cvs);
		collectUsedColumns(cvs, this.matchRules);
		collectUsedColumns(cvs, this.propoRules);
	}

	private static void collectUsedColumns(final Collection<ColumnValue> cvs, final IMduMatchRule[] matchRules) {
		for (final IMduMatchRule mmr : matchRules) {
			// Only MduMatchRuleRuntime instances report their columns; other IMduMatchRule
			// implementations are passed over.
			if (mmr instanceof MduMatchRuleRuntime) {
				((MduMatchRuleRuntime) mmr).collectUsedColumns(cvs);
			}
		}
	}

}
