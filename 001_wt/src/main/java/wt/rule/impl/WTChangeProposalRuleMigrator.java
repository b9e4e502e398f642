/*
 * For a rule whose lifeCycle, teamTemplate or number attribute has a value, adds a gather
 * constraint for each such key that lacks one. The one-argument setContents pulls the
 * AttributeValues from the rule and asks InitRuleHelper whether each value and constraint already
 * exists on the rule. It adds the missing constraints to the pulled set and stores that set back
 * at the end.
 */
package wt.rule.impl;

import java.io.IOException;

import wt.inf.container.WTContainerRef;
import wt.rule.Rule;
import wt.rule.RuleMigrator;
import wt.rule.init.AttrConstraint;
import wt.rule.init.AttributeValues;
import wt.rule.init.InitRuleHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class seeks WTChangeProposal's rule and adds missing attribute constraints to it.
 * @see wt.rule.RuleMigrator
 */
public class WTChangeProposalRuleMigrator implements RuleMigrator {
	public WTChangeProposalRuleMigrator() {
	}

	public Object migrateRule(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
		return null;
	}

	public void setContents(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
	}

	// Adds a gather constraint for each attribute that has a value but no constraint
	public void setContents(Rule rule) throws WTException, WTPropertyVetoException {		
		// Constraints build up on this set, and nothing is saved to the rule before
		// InitRuleHelper.setContents runs.
		AttributeValues attrs = InitRuleHelper.getAttributeValues(rule);		
		if (InitRuleHelper.hasAttrValue("lifeCycle.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle.id", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle.id", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}		
		// A teamTemplate.id value governs both the id key and the plain teamTemplate key; each is
		// checked on its own, so a rule that already has one of them gets only the other.
		if (InitRuleHelper.hasAttrValue("teamTemplate.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("teamTemplate.id", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "teamTemplate.id", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
			if (!InitRuleHelper.hasAttrConstraint("teamTemplate", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "teamTemplate", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}		
		}
		if (InitRuleHelper.hasAttrValue("number", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("number", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "number", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}		
		try {
			// An IOException from storing the set is rethrown as WTException, keeping the method
			// within its declared exceptions.
			InitRuleHelper.setContents(rule, attrs);
		} catch (IOException iex) {
			throw new WTException(iex);
		}		
	}
}
