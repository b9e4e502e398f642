/*
 * Adds a gather-attribute constraint to a rule for the number and folder.id attributes, and writes
 * the rule's values back. A constraint is added only when the rule has a value for that attribute
 * but no constraint on it yet. The two other methods do nothing.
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

public class EPMSepFamilyTableRuleMigrator implements RuleMigrator {

	public EPMSepFamilyTableRuleMigrator() {
	}

	public Object migrateRule(Object object, Rule rule, WTContainerRef targetContainer)
			throws WTException, WTPropertyVetoException {

		return null;
	}

	public void setContents(Object obj, Rule rule, WTContainerRef destinationContainer)
			throws WTException, WTPropertyVetoException {
	}

	public void setContents(Rule rule) throws WTException, WTPropertyVetoException {
		// The values are read once, and both checks below change this same object, so a single
		// setContents call stores both changes.
		AttributeValues curRuleValues = InitRuleHelper.getAttributeValues(rule);
		if (InitRuleHelper.hasAttrValue("number", rule)) {
			// Adding only when no constraint exists means a second run on the same rule keeps the
			// existing constraint and adds no duplicate.
			if (!InitRuleHelper.hasAttrConstraint("number", rule)) {
				curRuleValues.setAttrConstraint(new AttrConstraint(curRuleValues, "number",
						"com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}

		if (InitRuleHelper.hasAttrValue("folder.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("folder.id", rule)) {
				curRuleValues.setAttrConstraint(new AttrConstraint(curRuleValues, "folder.id",
						"com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}

		// An IOException from writing the contents is wrapped in WTException, so callers only need
		// to handle the declared exceptions.
		try {
			InitRuleHelper.setContents(rule, curRuleValues);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
}
