package wt.enterprise;

import wt.inf.container.WTContainerRef;
import wt.rule.init.InitRuleFacade;
import wt.rule.util.InitRuleHelper;
import wt.util.WTException;

/**
 * Helps with the numbering of business objects, which the object initialization rules of the
 * container may take over.
 */
public class EnterpriseHelper {

    private static final InitRuleFacade ruleFacade = new InitRuleFacade();

    /**
     * Returns whether the numbers of such objects are generated in the container, that is whether
     * an initialization rule gives their number.
     */
    public static boolean isAutoNumber(Object object, WTContainerRef containerRef) throws WTException {
        // This only decides whether a rule gives the number; getNumber obtains it.
        return InitRuleHelper.isAutoNumber(object, containerRef);
    }

    /**
     * Returns the number the initialization rules of the container generate for the object.
     */
    public static String getNumber(Object object, WTContainerRef containerRef) throws WTException {
        // A rule that yields no number gives null, which is passed on as null rather than as the
        // text "null". Any other value is returned through toString.
        Object number = ruleFacade.getValue(InitRuleHelper.NUMBER_LOGICAL_ID, object, containerRef);
        return (number == null) ? null : number.toString();
    }
}
