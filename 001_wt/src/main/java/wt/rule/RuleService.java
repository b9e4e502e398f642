package wt.rule;

import java.net.URL;

import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.rule.init.InitRuleElem;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Finds the rule that applies to an object in a container, and applies it; finds, enables,
 * disables, merges and updates rules.
 */
@RemoteInterface
public interface RuleService {

    /**
     * Key, in the transaction's global map, of the map from a new iteration to its predecessor
     * whose attributes the rules may take.
     */
    public static final String ALTERNATE_IBA_MAP_KEY = "wt.rule.RuleService.alternateIBAMap";

    /**
     * The form without a container reference. The three-argument form takes the container
     * explicitly.
     */
    public Rule getRule(Object targetObject, RuleType ruleType) throws WTException;

    public Rule getRule(Object targetObject, RuleType ruleType, WTContainerRef wtcRef) throws WTException;

    public Object applyRule(Object targetObject, Rule rule) throws WTException, WTPropertyVetoException;

    public Object applyRule(Object targetObject, Rule rule, WTContainerRef wtcRef) throws WTException, WTPropertyVetoException;

    public QueryResult findAllRules(WTContainerRef wtcRef) throws WTException;

    /**
     * With enabledOnly true, only rules whose enabled flag is 0 are returned.
     */
    public QueryResult findRules(Class objectClass, RuleType ruleType, boolean enabledOnly) throws WTException;

    public QueryResult findRules(Class objectClass, RuleType ruleType, WTContainerRef wtcRef, boolean enabledOnly) throws WTException;

    /**
     * Returns the rule as changed; callers should keep the returned rule rather than the argument.
     */
    public Rule disableRule(Rule rule) throws WTException;

    public Rule enableRule(Rule rule) throws WTException;

    /**
     * The rule type tells which merger to use, so all the rules should be of that type.
     */
    public Rule mergeRules(Rule[] rules, RuleType ruleType) throws WTException, WTPropertyVetoException;

    /**
     * The reflection exceptions pass straight through to the caller.
     */
    public Object[] getArgs(InitRuleElem elem, Object targetObject, WTContainerRef otherClassicRef)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, WTException;

    public TypeBasedRule updateRule(TypeBasedRule rule, String name, String objType, URL url) throws WTException;
}
