/*
 * Looks up the RuleApplier service for a given object and rule type through the application
 * context. getApplier passes the object, the RuleApplier class name as the service name, and the
 * rule type's string form to getService, then casts the result to RuleApplier. The context starts
 * as the default application context services. setApplicationContext can replace it, but each
 * lookup casts it to ApplicationContextServices.
 */
package wt.rule.impl;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.rule.RuleApplier;
import wt.rule.RuleType;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTPropertyVetoException;

class RuleApplierFactory implements ApplicationContextChild {

  private ApplicationContext applicationContext =
    ApplicationContextFactory.getDefaultApplicationContextServices();

  /**
   * This is the service name for every lookup; the object and rule type choose among the
   * registered implementations.
   */
  private static final String SERVICE_NAME = RuleApplier.class.getName();
  
  protected static final String CLASSNAME = RuleApplierFactory.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);
  
  
  public RuleApplier getApplier(Object obj, RuleType why)
  {
    // A null object fails here with a NullPointerException, even when debug logging is off and
    // getClass is never called.
    if (obj == null)
      throw new NullPointerException();
    if(logger.isDebugEnabled()) {
      logger.debug("Get " + SERVICE_NAME + " for " + obj.getClass()
                   + " -----------------");
      logger.debug("  " + getApplContextServices());
      // The cast to ApplicationContextServicesSupport runs only when debug logging is enabled.
      logger.debug("  " + ((wt.services.applicationcontext.ApplicationContextServicesSupport) getApplContextServices()).getApplicationContextServices());
    }
    // why must not be null, because toString is called on it to build the lookup key.
    RuleApplier ret =
      (RuleApplier)getApplContextServices().
      getService(this, obj, SERVICE_NAME, why.toString());

    if(logger.isDebugEnabled())
      logger.debug("  Delegate: " + ret);

    return ret;
  }
  

  public RuleApplierFactory()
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
