/*
 * Looks up the RuleSelector service for an object and rule type through the application context.
 * getSelector rejects a null object, then passes the object, the RuleSelector class name and the
 * rule type's string form to getService, and casts the result. The context starts as the default
 * application context services and can be replaced through setApplicationContext. Each lookup
 * casts the current context to ApplicationContextServices.
 */
package wt.rule.impl;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.rule.RuleSelector;
import wt.rule.RuleType;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTPropertyVetoException;

class RuleSelectorFactory implements ApplicationContextChild {

  private ApplicationContext applicationContext =
    ApplicationContextFactory.getDefaultApplicationContextServices();

  private static final String SERVICE_NAME = RuleSelector.class.getName();
  
  protected static final String CLASSNAME = RuleSelectorFactory.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);
  
  
  public RuleSelector getSelector(Object obj, RuleType why)
  {
    // This check sits outside the try, so a null object throws NullPointerException without the
    // stack trace being printed.
    if (obj == null)
      throw new NullPointerException();
    // A RuntimeException from logging, from the lookup or from the cast is printed and then
    // rethrown unchanged.
    try {
      
      if(logger.isDebugEnabled()) {
        logger.debug("Get " + SERVICE_NAME + " for " + obj.getClass()
                     + " -----------------");
        logger.debug("  " + getApplContextServices());
        logger.debug("  " + ((wt.services.applicationcontext.ApplicationContextServicesSupport) getApplContextServices()).getApplicationContextServices());
      }
      // why must not be null, because toString is called on it to build the lookup key; a null why
      // is caught below, printed and rethrown.
      RuleSelector ret =
        (RuleSelector)(getApplContextServices().
                       getService(this, obj, SERVICE_NAME, why.toString()));

      if(logger.isDebugEnabled())
        logger.debug("  Delegate: " + ret);

      return ret;
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }
  

  public RuleSelectorFactory()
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

  private ApplicationContextServices getApplContextServices()
  {
    return (ApplicationContextServices)applicationContext;
  }

}
