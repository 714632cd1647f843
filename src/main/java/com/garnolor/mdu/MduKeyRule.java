/*
 * Configuration bean for one key rule. It extends UnionKey with a name and two arrays of match
 * rules, one for matching and one for proposals. Both arrays start empty and their setters turn
 * null into an empty array, so readers can iterate them without null checks. The display
 * priorities place the name before both rule lists.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.annotations.DisplayExpression;
import com.garnolor.dqc.commons.annotations.DisplayName;
import com.garnolor.dqc.commons.annotations.DisplayPriority;
import com.garnolor.dqc.commons.annotations.Expanded;
import com.garnolor.dqc.tasks.common.components.UnionKey;

@DisplayName("mdu.keyRule")
@DisplayExpression("${@MduKeyRule} ${name:$comment}")
public class MduKeyRule extends UnionKey {
	private String name;
	private MduMatchRule[] matchingRules;
	private MduMatchRule[] proposalRules;

	public MduKeyRule() {
		this.matchingRules = new MduMatchRule[0];
		this.proposalRules = new MduMatchRule[0];
	}

	@DisplayPriority(priority = 50)
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@DisplayPriority(priority = 500)
	@Expanded
	public MduMatchRule[] getMatchingRules() {
		return this.matchingRules;
	}

	public void setMatchingRules(final MduMatchRule[] matchingRules) {
		this.matchingRules = ((matchingRules == null) ? new MduMatchRule[0] : matchingRules);
	}

	@DisplayPriority(priority = 510)
	@Expanded
	public MduMatchRule[] getProposalRules() {
		return this.proposalRules;
	}

	public void setProposalRules(final MduMatchRule[] proposalRules) {
		this.proposalRules = ((proposalRules == null) ? new MduMatchRule[0] : proposalRules);
	}
}
