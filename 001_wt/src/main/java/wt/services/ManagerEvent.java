/*
 * Carries a manager lifecycle event type and the Manager it concerns, and turns them into a key
 * string for StandardKeyedEventDispatcher.
 */
package wt.services;

import wt.events.StandardKeyedEventDispatcher;

/**
Defines a <code>ManagerEvent</code>.
**/

public class ManagerEvent {
  private static final String RESOURCE = "wt.services.servicesResource";
  private static final String CLASSNAME = ManagerEvent.class.getName();

  final public static String STARTED = "STARTED";
  final public static String SHUTDOWN = "SHUTDOWN";
  final public static String STARTING_UP = "STARTING_UP";
  final public static String SHUTTING_DOWN = "SHUTTING_DOWN";
  final public static String STARTED_ERRORS = "STARTED_ERRORS";
  final public static String STARTUP_FAILURE = "STARTUP_FAILURE";
  final public static String SHUTDOWN_ERRORS = "SHUTDOWN_ERRORS";
  final public static String SHUTDOWN_FAILURE = "SHUTDOWN_FAILURE";
  final public static String SHUTDOWN_SUCCESS = "SHUTDOWN_SUCCESS";
  final public static String EMERGENCY_SHUTTING_DOWN = "EMERGENCY_SHUTTING_DOWN";
  final public static String EMERGENCY_SHUTDOWN_COMPLETE = "EMERGENCY_SHUTDOWN_COMPLETE";

  // constants for constructing event key
  private final static String eventClass = "Manager";
  /**
   * Holds whatever type string the constructor receives; it is not checked against the constants
   * above.
   */
  private String eventType;
  private Manager manager;


  public String getEventType() {
    return eventType;
  }

  public Manager getManager() {
    return manager;
  }

  public ManagerEvent(String type, Manager m) {
    this.eventType = type;
    this.manager = m;
  }

  /**
   * Dereferences manager, so an event built with a null Manager throws NullPointerException here.
   */
  public String getEventKey() {
    return generateEventKey(this.eventType, this.manager.getClass());
  }


  /**
   * Joins the fixed "Manager" event class, the given type and Manager.class's name, so events of
   * one type share one key whichever manager raised them.
   */
  public String generateEventKey(String type, Class mgrClass) {
    return StandardKeyedEventDispatcher.generateEventKey(new String[]{eventClass, type,
                                                         Manager.class.getName()});
  }

}
