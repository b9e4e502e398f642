package wt.rule.init;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Evaluates one attribute of the initialization rule that applies to an object in a container.
 * An attribute the rule does not define yields null.
 */
public class InitRuleFacade {

	public Object getValue(String id, Object context, WTContainerRef container) throws WTException {
		return InitRuleHelper.evaluator.getValue(id, context, container);
	}

	public Object[] getArgs(String id, Object context, WTContainerRef container) throws WTException {
		AttrValue attrValue = InitRuleHelper.getAttrValue(id, context, container);
		// An id that the rule does not define gives null, not an empty array.
		if (attrValue == null) {
			return null;
		}
		try {
			return InitRuleHelper.evaluator.getArgs(attrValue, context, container);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			// The evaluator's checked reflection failures become one WTException that keeps the
			// cause.
			throw new WTException(e);
		}
	}
}
