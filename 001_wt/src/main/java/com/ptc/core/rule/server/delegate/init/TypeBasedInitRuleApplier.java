package com.ptc.core.rule.server.delegate.init;

import java.util.ArrayList;
import java.util.Iterator;

import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.rule.Rule;
import wt.rule.RuleHelper;
import wt.rule.RuleType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Applies to each object the initialization rule that the rule service selects for it, in the
 * object's container (the classic container for an object that has none).
 */
public class TypeBasedInitRuleApplier {

    /**
     * At most one rule is applied per object; objects the service gives no rule for are left as
     * they are.
     */
    public void applyRule(ArrayList objects) throws WTException, WTPropertyVetoException {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            Object target = i.next();
            WTContainerRef container = null;
            if (target instanceof WTContained)
                container = ((WTContained) target).getContainerReference();
            // This also covers a contained object whose container reference is null.
            if (container == null)
                container = WTContainerHelper.service.getClassicRef();
            Rule rule = RuleHelper.service.getRule(target, RuleType.INIT, container);
            if (rule != null)
                RuleHelper.service.applyRule(target, rule, container);
        }
    }
}
