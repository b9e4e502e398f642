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
 * This class seeks WTObject's rule and adds missing life cycle constraints to it.
 * @see wt.rule.RuleMigrator
 */
public class WTObjectRuleMigrator implements RuleMigrator {
	public WTObjectRuleMigrator() {
	}

	public Object migrateRule(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
		// Always returns null; migration happens through setContents(Rule).
		return null;
	}

	public void setContents(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
	}

	// Adds a gather constraint for the life cycle attributes if they have a value but no constraint
	public void setContents(Rule rule) throws WTException, WTPropertyVetoException {
		AttributeValues attrs = InitRuleHelper.getAttributeValues(rule);		
		// Both "lifeCycle.id" and "lifeCycle" get a constraint, keyed only on "lifeCycle.id"
		// having a value.
		if (InitRuleHelper.hasAttrValue("lifeCycle.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle.id", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle.id", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}		
		// The new constraints reach the rule only through this write-back; IOException is rethrown
		// as WTException.
		try {
			InitRuleHelper.setContents(rule, attrs);
		} catch (IOException iex) {
			throw new WTException(iex);
		}		
	}
}
