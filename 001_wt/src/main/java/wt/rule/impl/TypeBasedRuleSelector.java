package wt.rule.impl;

import java.util.Enumeration;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.rule.Rule;
import wt.rule.RuleHelper;
import wt.rule.RuleSelector;
import wt.rule.RuleType;
import wt.util.WTException;

/**
 * Selects the enabled rule of the type that is set for the class of the object, or else for the
 * nearest of its superclasses, in the container; null when there is none (no rule applies).
 */
public class TypeBasedRuleSelector implements RuleSelector {

    public Rule getRule(Object targetObject, RuleType ruleType, WTContainerRef wtcRef) throws WTException {
        // Walks from the object's own class up to Object, so a rule for a subclass wins over one
        // for a superclass.
        for (Class type = targetObject.getClass(); type != null; type = type.getSuperclass()) {
            QueryResult rules = RuleHelper.service.findRules(type, ruleType, wtcRef, true);
            for (Enumeration e = rules.getEnumeration(); e.hasMoreElements();) {
                Object row = e.nextElement();
                // Only the first row is used. A row may be an array whose first column is the
                // rule.
                return (Rule) (row instanceof Object[] ? ((Object[]) row)[0] : row);
            }
        }
        return null;
    }
}
