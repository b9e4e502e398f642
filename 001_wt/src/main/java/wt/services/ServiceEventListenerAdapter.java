/*
 * Base KeyedEventListener whose four notify methods do nothing, so a subclass overrides only the
 * event kinds it handles. It keeps the owning service's id for its log messages, and the
 * KeyedEventBranch it is attached to.
 */
package wt.services;

import java.beans.PropertyChangeEvent;

import wt.events.KeyedEvent;
import wt.events.KeyedEventBranch;
import wt.events.KeyedEventListener;
import wt.introspection.PropertyDisplayName;
import wt.util.WTPropertyVetoException;

/**
<code>ServiceEventListenerAdapter</code> defines a handler for a system event.
**/

public class ServiceEventListenerAdapter implements KeyedEventListener {
  private static final String RESOURCE = "wt.services.servicesResource";
  private static final String CLASSNAME =
      ServiceEventListenerAdapter.
          class.getName();
  /**
   * Appears in every log and error line so event handling can be traced to a service.
   */
  private String serviceId;
  private KeyedEventBranch theKeyedEventBranch;


  public ServiceEventListenerAdapter(String serviceId) {
    this.serviceId = serviceId;
  }

  public void logNotification(KeyedEvent event) {
    // Normal processing is written through ManagerServiceFactory.printLog; failures below go to
    // printErr.
    ManagerServiceFactory.printLog("Service " + serviceId +
                                   " processing service event '" +
                                   event.getEventKey() + "'.");

  }

  public void logException(KeyedEvent event) {
    ManagerServiceFactory.printErr("Service " + serviceId +
                                   " throwing exception for service event '" +
                                   event.getEventKey() + "'.");
  }

  /**
   * Same message as the single-argument form, with the throwable passed on so its details are
   * printed too.
   */
  public void logException(KeyedEvent event, Throwable except) {
    ManagerServiceFactory.
          printErr("Service " + serviceId +
                   " throwing exception for service event '" +
                   event.getEventKey() + "'.", except);
  }


  public String getServiceId() {
    return serviceId;
  }


  /**
   * Default handlers ignore the event; the vetoable forms declare Exception but never throw here.
   */
  public void notifyEvent(Object obj) {}

  public void notifyVetoableEvent(Object obj)
      throws Exception {}

  public void notifyMultiObjectEvent(Object obj) {}

  public void notifyVetoableMultiObjectEvent(Object obj)
      throws Exception {}

  public KeyedEventBranch getKeyedEventBranch() {
    return theKeyedEventBranch;
  }

  public void setKeyedEventBranch(KeyedEventBranch theKeyedEventBranch) throws
          WTPropertyVetoException
  {
     // Validation runs before assignment, so a rejected null keeps the current branch.
     theKeyedEventBranchValidate(theKeyedEventBranch);
     this.theKeyedEventBranch = theKeyedEventBranch;
  }

  private void theKeyedEventBranchValidate(KeyedEventBranch theKeyedEventBranch)
    throws WTPropertyVetoException {
    // Null is vetoed. The event reports the current branch as the old value and null as the new
    // value.
    if (theKeyedEventBranch == null) {
      throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
        "22",
                                        new Object[] { new PropertyDisplayName( CLASSNAME, "theKeyedEventBranch") },
                                        new PropertyChangeEvent( this, "theKeyedEventBranch",
                                                                 this.theKeyedEventBranch, theKeyedEventBranch));
    }
  }
}
