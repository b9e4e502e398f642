/*
 * Validates a rule by parsing its contents with InitRuleContentHandler and turning any
 * RuleException into a WTException carrying the PARSING_ERROR message from the rule resource
 * bundle.
 */
package wt.rule.init;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.rule.Rule;
import wt.rule.RuleException;
import wt.rule.RuleValidator;
import wt.rule.util.XMLUtils;
import wt.util.WTException;

public class InitRuleValidator implements RuleValidator
{
  private static final String RULE_RESOURCE = "wt.rule.ruleResource";
  private static final String CLASSNAME = InitRuleValidator.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  public void validateRule(Rule rule)
    throws WTException
  {
    if (logger.isDebugEnabled()) logger.debug("==> InitRuleValidator.validateRule--------------------");
    try
    {
      XMLUtils.parseSpecification(rule, new InitRuleContentHandler(), true);
    }
    catch (RuleException e)
    {
      Throwable t = e.getCause();
      // When the exception has a cause, that cause is logged at error level first; both branches
      // throw a WTException wrapping the RuleException, not its cause.
      if (t != null)
      {
        logger.error(t.getLocalizedMessage(), t);
        throw new WTException(e, RULE_RESOURCE, "PARSING_ERROR", null);
      }
      else
      {
        throw new WTException(e, RULE_RESOURCE, "PARSING_ERROR", null);
      }
    }
  }
}
