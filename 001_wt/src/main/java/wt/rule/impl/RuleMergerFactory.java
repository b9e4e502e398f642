/*
 * Looks up the RuleMerger service for a rule type through the application context. getMerger
 * passes null as the object, so the lookup depends only on the RuleMerger class name and the rule
 * type's string form. The context starts as the default application context services, and
 * setApplicationContext can replace it. getApplContextServices casts the current context on each
 * call, so a replacement must also implement ApplicationContextServices.
 */
package wt.rule.impl;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.rule.RuleMerger;
import wt.rule.RuleType;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTPropertyVetoException;

public class RuleMergerFactory implements ApplicationContextChild
{

  private ApplicationContext applicationContext =
    ApplicationContextFactory.getDefaultApplicationContextServices();

  private static final String SERVICE_NAME = RuleMerger.class.getName();
  
  protected static final String CLASSNAME = RuleMergerFactory.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);
  
  
  public RuleMerger getMerger(RuleType why)
  {
    // Any RuntimeException, including one from a null why, has its stack trace printed and is then
    // rethrown unchanged, so callers still receive it.
    try {
      
      if(logger.isDebugEnabled()) {
        logger.debug("Get " + SERVICE_NAME + " for " + why
                     + " -----------------");
        logger.debug("  " + getApplContextServices());
        logger.debug("  " + ((wt.services.applicationcontext.ApplicationContextServicesSupport) getApplContextServices()).getApplicationContextServices());
      }
      // No object is passed, so two calls with the same rule type resolve the same way, whatever
      // object they concern.
      RuleMerger ret =
        (RuleMerger)(getApplContextServices().
                     getService(this, null, SERVICE_NAME, why.toString()));

      if(logger.isDebugEnabled())
        logger.debug("  Delegate: " + ret);

      return ret;
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }
  
  
  public RuleMergerFactory()
  {}


  // ApplicationContextChild interface
  public ApplicationContext getApplicationContext()
  {
    return applicationContext;
  }
  
  public void setApplicationContext(ApplicationContext applicationContext)
    throws WTPropertyVetoException
  {
    this.applicationContext = applicationContext;
  }

  /**
   * The cast runs on each call, so it picks up any context set later through
   * setApplicationContext.
   */
  private ApplicationContextServices getApplContextServices()
  {
    return (ApplicationContextServices)applicationContext;
  }

}
