/*
 * Looks up the RuleValidator service for a rule type through the application context. getValidator
 * passes null as the object, so only the RuleValidator class name and the rule type's string form
 * select the implementation. Any RuntimeException is printed and rethrown. The context starts as
 * the default application context services and can be replaced through setApplicationContext. With
 * no constructor declared, the class uses Java's default no-argument one.
 */
package wt.rule.impl;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.rule.RuleType;
import wt.rule.RuleValidator;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTPropertyVetoException;

public class RuleValidatorFactory implements ApplicationContextChild {

  private ApplicationContext applicationContext =
    ApplicationContextFactory.getDefaultApplicationContextServices();

  private static final String SERVICE_NAME = RuleValidator.class.getName();

  protected static final String CLASSNAME =
    RuleValidatorFactory.class.getName();

  private static Logger logger = LogR.getLogger(CLASSNAME);

  /**
   * For example, two calls with the same rule type but different callers send the same service
   * name and key to getService.
   */
  public RuleValidator getValidator(RuleType why) {
    try {

      if (logger.isDebugEnabled()) {
        logger.debug("Get " + SERVICE_NAME + " for " + why
            + " -----------------");
        logger.debug("  " + getApplContextServices());
        logger.debug("  "
            + ((wt.services.applicationcontext.ApplicationContextServicesSupport) getApplContextServices()).getApplicationContextServices());
      }
      // why must not be null, because toString is called on it to build the lookup key; a null why
      // is printed and rethrown.
      RuleValidator ret = (RuleValidator) (getApplContextServices()
          .getService(this, null, SERVICE_NAME, why.toString()));

      if (logger.isDebugEnabled())
        logger.debug("  Delegate: " + ret);

      return ret;
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }

  // ApplicationContextChild interface
  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void setApplicationContext(ApplicationContext applicationContext)
      throws WTPropertyVetoException {
    this.applicationContext = applicationContext;
  }

  /**
   * This casts the field on each call, so a context set through setApplicationContext is used from
   * the next lookup onward.
   */
  private ApplicationContextServices getApplContextServices() {
    return (ApplicationContextServices) applicationContext;
  }

}
