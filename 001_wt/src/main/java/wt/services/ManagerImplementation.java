/*
 * Represents one startup service entry from properties whose key begins with
 * "wt.services.service.". create parses the key into a startup group and a numeric startup index,
 * and the value into a manager class and an implementation class. Instances sort by group order
 * and then by startup index. Each is then driven through prepareForStartup (look up the Manager
 * from ManagerServiceFactory), registerEvents and startup, with shutdown as the reverse. startup
 * and registerEvents throw IllegalStateException unless prepareForStartup has set the manager
 * first. Group order and the implementation suffix are read once from WTProperties in the static
 * initializer.
 */
package wt.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public final class ManagerImplementation extends StartupHandler implements Comparable {
  private static final String RESOURCE = "wt.services.servicesResource";
  private static final String CLASSNAME = ManagerImplementation.class.getName();

  static public final String DEFAULT_GROUP_NAME = "platform";
  static public final String GROUP_NAMES_PROPERTY = "wt.services.startupGroups";
  static public final String NAME_SEPARATOR = "/";

  /**
   * Maps each group name to its position. It is Collections.EMPTY_MAP when only the default group
   * exists, and create tests for that by identity.
   */
  static public Map GROUP_MAP;

  public final String groupName;
  public final int groupIndex;
  public final int startupIndex;
  public final Class managerClass;
  public final Class implementationClass;

  /**
   * Null until prepareForStartup succeeds; most later steps depend on it.
   */
  private Manager manager;

  private static final String lineSep = System.getProperty("line.separator");
  private static final Logger startupLogger =  LogR.getLogger("wt.method.server.startup.services");
  private static final Logger sessionLogger =  LogR.getLogger("wt.method.server.startup.services.session");
  private static final Logger shutdownLogger =  LogR.getLogger("wt.method.server.shutdown.services");
  private static final String GROUP_NAME_SEPARATOR = ",";
  static {
    if (ManagerServiceFactory.VERBOSE) {
      startupLogger.setLevel(Level.ALL);
      shutdownLogger.setLevel(Level.ALL);
    }
    try {
      WTProperties pro = WTProperties.getLocalProperties();
      // An empty suffix or "Anchor" leaves SERVICE_IMPL_suffix null, because create tries the
      // Anchor class on its own anyway.
      String suffix = pro.getProperty("wt.services.impl_suffix", "");
      if (!"Anchor".equals(suffix) && !"".equals(suffix)) SERVICE_IMPL_suffix = suffix;
      else SERVICE_IMPL_suffix = null;
      // parseArray always puts "platform" first, so it gets index 0. For example, "a,b,platform"
      // gives platform=0, a=1, b=2.
      String[] groupNames =
        parseArray(pro.getProperty(GROUP_NAMES_PROPERTY),
                   GROUP_NAME_SEPARATOR, DEFAULT_GROUP_NAME);
      if (groupNames.length == 1) GROUP_MAP = Collections.EMPTY_MAP;
      else {
        GROUP_MAP = new HashMap();
        for (int i = 0; i < groupNames.length; i++)
          GROUP_MAP.put(groupNames[i], new Integer(i));
      }
    }
    catch (Exception e) {
      // Any property failure makes the class unusable instead of leaving the group settings half
      // set.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The prefix is 20 characters long. Group names and startup indexes are parsed from that offset.
   */
  static private final int SERVICE_IMPL_LENGTH =
    "wt.services.service.".length();
  static private final String ANCHOR = "Anchor";
  /**
   * Has no initializer of its own, so the value assigned in the static block above is kept.
   */
  static private String SERVICE_IMPL_suffix;
  /**
   * Returns null for keys without the prefix, for grouped keys when only one group is configured,
   * and for unknown groups. Example: "wt.services.service.4200" with value
   * "wt.x.FooService/wt.x.StandardFooService" has no '.' after offset 20, so it gets group
   * platform, index 4200, manager wt.x.FooService, and an implementation tried with the suffix,
   * then with Anchor, then plain.
   */
  static protected ManagerImplementation create(String key, String value)
    throws WTException {
    /*
    Check to see if 'key' starts with the standard service implementation prefix.
    */
    if (!key.startsWith("wt.services.service."))
      return null;
/*
Trace the modifications to the startup list.
*/
    boolean trace = startupLogger.isTraceEnabled();
    if (trace)
      startupLogger.trace("Start create: " + key + '=' + value);
    try {
    /*
    Check for both the group name and the startup index between the suffix
    separator.
    */
      Class impl = null;
      // A '.' after the prefix separates a group from the index. For "wt.services.service.ext.10"
      // it is found at 23.
      int index = key.indexOf(".", SERVICE_IMPL_LENGTH);
      String groupName;
      int groupIndex;
      if (index < 0) {
        index = SERVICE_IMPL_LENGTH;
        groupName = DEFAULT_GROUP_NAME;
        groupIndex = 0;
      }
    /*
    Ignore if multiple startup groups are not supported
    */
      else if (GROUP_MAP == Collections.EMPTY_MAP)
        return null;
    /*
    Only create services from supported startup groups
    */
      else {
        // This takes "ext"; the post-increment moves index to 24, past the dot, so the index parse
        // reads "10".
        groupName = key.substring(SERVICE_IMPL_LENGTH, index++);
        Object obj = GROUP_MAP.get(groupName);
        if (obj == null)
          return null;
        groupIndex = ((Integer) obj).intValue();
      }
    /*
    The startup index should be the next part of the key.
    */
      int startupIndex;
      try {
        // A non-numeric remainder, such as "wt.services.service.ext.x", raises message 16 with the
        // whole entry.
        startupIndex = Integer.parseInt(key.substring(index));
      }
      catch (NumberFormatException e) {
        throw new WTException(e, RESOURCE, "16",
                              new Object[] {key + "=" + value});
      }
      // The value must be "managerClass/implementationBase"; without the slash, the same message
      // 16 is raised.
      index = value.indexOf(NAME_SEPARATOR);
      if (index < 0)
        throw new WTException(RESOURCE, "16",
                              new Object[] {key + "=" + value});
    /*
    Check for the manager class.
    */
      Class managerClz;
      try {
        // The post-increment moves index past the slash to the start of the implementation base
        // name.
        managerClz = Class.forName(value.substring(0, index++));
      }
      catch (ClassNotFoundException e) {
        throw new WTException(e, RESOURCE, "17",
                              new Object[] {key + "=" + value});
      }
    /*
    Check for the service implementation class names.
    */
      String baseName = value.substring(index).trim();
      if (SERVICE_IMPL_suffix != null) {
	try {
	    // A missing suffixed class is ignored, so lookup falls through to the Anchor and plain
	    // names.
	    impl = Class.forName(baseName + SERVICE_IMPL_suffix);
	}
	catch (ClassNotFoundException e) {
	}
      }
      if (impl == null) {
	  try {
	      // Check for the Anchor version of the service
	      impl = Class.forName(baseName + ANCHOR);
	  } catch (ClassNotFoundException e) {
	      // IllegalAccessError is caught only for this last lookup, and is reported with message
	      // 18 like a missing class.
	      try {
		  // Fall back to the plain service class
		  impl = Class.forName(baseName);
	      } catch (IllegalAccessError e1) {
		  throw new WTException(e1, RESOURCE, "18",
					new Object[] {key + "=" + value});
	      } catch (ClassNotFoundException e2) {
		  throw new WTException(e2, RESOURCE, "18",
					new Object[] {key + "=" + value});
	      }
	  }
      }
      return new ManagerImplementation(groupName, groupIndex, startupIndex,
                                       managerClz, impl);
    }
/*
Log any errors on creation
*/
    catch (Throwable e) {
      // Every failure, including the WTExceptions above, is logged with the entry and rethrown
      // unchanged. The finally trace also runs on the early null returns inside the try.
      startupLogger.error("Failed to create: " + key + '=' + value, e);
      throw e;
    }
    finally {
      if (trace)
        startupLogger.trace("End create: " + key + '=' + value);
    }
  }

  private ManagerImplementation(String groupName, int groupIndex,
                                int startupIndex,
                                Class managerClass,
                                Class implementationClass) {
    this.groupName = groupName;
    this.groupIndex = groupIndex;
    this.startupIndex = startupIndex;
    this.managerClass = managerClass;
    this.implementationClass = implementationClass;
  }

/*
******************************************************************************
* Sort the manager services in ascending startup group order, then startup
* index order.
*/
  public int compareTo(Object o) {
    ManagerImplementation m = (ManagerImplementation) o;
    // Example: group 0 index 4200 against group 1 index 10 gives -1, so every platform service
    // sorts before the later group.
    int result = groupIndex - m.groupIndex;
    return (result == 0) ? startupIndex - m.startupIndex : result;
  }

  protected boolean isShutDown() {
    // Also true when the manager was never prepared.
    return (manager == null || !manager.isStarted());
  }

  protected boolean isStarted() {
    return (manager != null && manager.isStarted());
  }

/*
******************************************************************************
* Obtain the manager service, but do not start it.
*/
  protected void prepareForStartup(ManagerService service)
    throws ManagerException {
/*
Do nothing if already created
*/
    if (manager == null) {
      try {
        // The lookup happens once. Later calls do nothing while manager is set; a failure leaves
        // it null, so a later call tries again.
        manager = ManagerServiceFactory.getDefault().getManager(managerClass);
      }
/*
Log and wrap the errors
*/
      catch (Exception e) {
        String message = WTMessage.getLocalizedMessage(RESOURCE, "19",
          new Object[] {managerClass.getName(), implementationClass.getName()});
        startupLogger.error(message, e);
        // Message 19 names both classes and is logged before wrapping, so the cause appears in the
        // startup log even if the caller discards it.
        throw new ManagerException(service, e, message);
      }
    }
  }

/*
******************************************************************************
* Shutdown the Manager service.
*/
  protected void shutdown() throws ManagerException {
    // Does nothing for unprepared or stopped managers, so shutting down twice is harmless.
    if (manager != null && manager.isStarted()) {
      boolean trace = shutdownLogger.isTraceEnabled();
      if (trace)
        shutdownLogger.trace("Start shutdown: " + manager.getName());
      manager.shutdown();
      if (trace)
        shutdownLogger.trace("End shutdown: " + manager.getName());
    }
  }

/*
******************************************************************************
* Start the manager service.
*/
  protected void startup() throws ManagerException {
    if (manager == null)
      throw new IllegalStateException(
        "Cannot startup a manager until prepareForStartup is called.");
    // Already-started managers are skipped, so startup can be repeated over a sorted list.
    if (manager.isStarted())
      return;
/*
Start the given manager service.
*/
    boolean trace = startupLogger.isTraceEnabled();
    if (trace)
      startupLogger.trace("Start startup: " + manager.getName());
    try {
      manager.startup();
    }
/*
Log and wrap the errors
*/
    catch (ManagerException e) {
      startupLogger.error("Failure to start manager " + manager.getName(), e);
      // The wrapped exception names both classes with message 21 and carries the manager's own
      // ManagerService.
      throw new ManagerException(manager.getManagerService(), e, RESOURCE, "21",
        new String[] {managerClass.getName(), implementationClass.getName()});
    }
    if (trace)
      startupLogger.trace("End startup: " + manager.getName());
/*
Check if the service leaves a SessionContext on the thread.
*/
    MethodContext mc = MethodContext.getContext(Thread.currentThread());
    // Clears any SessionContext left on this thread's MethodContext, so services started later on
    // the same thread do not inherit it.
    if (mc != null && mc.getSessionContext() != null) {
      sessionLogger.error(lineSep
+ "*****************************************************************************" +
lineSep
+ "* " + manager.getName() + " service leaked a SessionContext" + lineSep
+ "* Repairing SessionContext for future services" + lineSep
+ "* Please file an SPR against this service" + lineSep
+ "*****************************************************************************");
      mc.setSessionContext(null);
    }
  }

  private static final String[] parseArray(String value,
                                           String separator, String defaultValue) {
    // A missing or empty property yields only the default name.
    if (value == null || "".equals(value))
      return new String[] {defaultValue};
    /*
    Add a default name in as the first element and ignore any subsequent
    instances of the name.
    */
    List list = new ArrayList();
    list.add(defaultValue);
    StringTokenizer tokens = new StringTokenizer(value, separator);
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      // Duplicates are dropped and StringTokenizer skips empty tokens, so "a,,a" yields platform
      // and a.
      if (list.contains(token))
        continue;
      list.add(token);
    }
    return (String[]) list.toArray(new String[list.size()]);
  }

  protected void registerEvents(ManagerService service) throws ManagerException {
    if (manager == null)
      throw new IllegalStateException();
    // Events are registered only on the first call, while the manager has no ManagerService; the
    // service is set first, so the manager already has it when registering.
    if (manager.getManagerService() == null) {
      manager.setManagerService(service);
      manager.registerEvents(service);
    }
  }
}
