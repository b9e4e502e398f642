package wt.util.jmx;

import java.util.Map;

import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import wt.jmx.core.MBeanRegistry;
import wt.log4j.LogR;
import wt.manager.jmx.MethodServerMProxyMBean;
import wt.util.WTException;

/**
 * Utility class to track method context statistics over a given measurement interval.  Invoking the start method will
 * enable capturing a snapshot of the statistics prior to the interval.  Invoking the stop method will enable capturing
 * a snapshot of the statistics at the end of the interval.  Using the two snapshots the class will determine how many
 * of the statistics tracked were accumulated over the interval.
 */
public final class MCStats {

  /**
   * Both names are parsed once when the class loads; the proxy and the per-server attribute query
   * reuse them on every start and stop.
   */
  private static final ObjectName MPROXY_MBEAN_NAME;
  private static final ObjectName METHOD_CONTEXTS_MBEAN_NAME;

  static {
    try {
      MPROXY_MBEAN_NAME = new ObjectName(MBeanRegistry.DOMAIN + ":wt.processGroup=MethodServers");
      METHOD_CONTEXTS_MBEAN_NAME = new ObjectName(
          MBeanRegistry.DOMAIN + ":wt.subsystem=Monitors,wt.monitorType=MethodContexts");
    } catch (MalformedObjectNameException e) {
      // The names are constants, so a malformed one is a coding error and fails class loading
      // rather than surfacing on each call.
      throw new ExceptionInInitializerError(e);
    }
  }

  /** JMX connector used to interrogate method servers on a cluster. **/
  private JMXConnector connector;
  private MBeanServerConnection mbeanServer;
  private MethodServerMProxyMBean methodServersMBeanProxy;
  private NotificationListener notifListener;
  private NotificationFilterSupport notifFilter;
  private boolean listenerAdded;
  /**
   * Initial statistics values retrieved in start.
   */
  private Object startData;
  /**
   * End statistics values retrieved in stop.
   */
  private Object endData;
  /**
   * Written by the JMX notification thread and read by the thread calling stop, so it must be
   * volatile for stop to see the flag.
   */
  volatile boolean methodServerFailed;

  public MCStats() {
    super();
  }

  /**
   * Establishes the initial method context statistics snapshot.
   * @see #stop()
   */
  public void start() throws Exception {
    // If getData throws, startData stays null, so stop skips the end snapshot and the getters fail
    // instead of diffing against stale values.
    startData = null; // assuming failure in getData, let us not use the previous values for getFgJDBCCalls & getFgJNDICalls.
    openJmxConnection();
    // Reset only after the listener is registered, so a failure notice from an earlier interval
    // cannot leak into this one.
    methodServerFailed = false;
    startData = getData();
  }

  /**
   * Establishes the end method context statistics snapshot.
   * 
   * @throws RuntimeException if one or more method servers fail during the measurement interval
   * @see #getFgJDBCCalls()
   * @see #getFgJNDICalls()
   */
  public void stop() throws Exception {
    try {
      // Cleared first so a failed or skipped end snapshot never leaves an old value paired with
      // the new start.
      endData = null;
      if (startData != null) {
        endData = getData();
        // The end snapshot is still taken before throwing, but the connection is closed in every
        // case by the finally block.
        if (methodServerFailed) {
          throw new RuntimeException("One or more method servers failed during measurement interval");
        }
      }
    } finally {
      closeJmxConnection();
    }
  }

  /**
   * @return the number of JDBC calls made during the time interval.
   */
  public long getFgJDBCCalls() {
    // Both snapshots must be set; after a failed start or stop one is null and this throws
    // NullPointerException.
    Long[] d1 = (Long[])startData, d2 = (Long[])endData;
    // Element 0 is the summed JDBC count; for example, 1200 at start and 1450 at stop gives 250
    // calls in the interval.
    return d2[0] - d1[0];
  }

  /**
   * @return total JNDI calls made during time interval
   */
  public long getFgJNDICalls() {
    // Element 1 is the summed JNDI count; same difference rule as the JDBC getter.
    Long[] d1 = (Long[])startData, d2 = (Long[])endData;
    return d2[1] - d1[1];
  }

  /**
   * Creates a connection to each method server on cluster for collecting total method context attributes.
   * @throws Exception
   * @see #closeJmxConnection()
   */
  private void openJmxConnection() throws Exception {
    this.connector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
    this.mbeanServer = this.connector.getMBeanServerConnection();
    // The final true makes the proxy also implement NotificationEmitter, which the cast below for
    // adding the listener relies on.
    this.methodServersMBeanProxy = (MethodServerMProxyMBean)MBeanServerInvocationHandler.newProxyInstance(mbeanServer, MPROXY_MBEAN_NAME, MethodServerMProxyMBean.class, true);

    // Listen for message when a Method Server fails during the measurement interval
    notifListener = (notification, handback) -> {
      methodServerFailed = true;
    };
    // filter for failed notifications
    notifFilter = new NotificationFilterSupport();
    // Only connection-failure and removal notices set the failure flag; other notices from the
    // proxy are filtered out.
    notifFilter.enableType(MethodServerMProxyMBean.METHOD_SERVER_JMX_CONN_FAILED_NOTIF);
    notifFilter.enableType(MethodServerMProxyMBean.METHOD_SERVER_REMOVED_NOTIF);
    ((NotificationEmitter)methodServersMBeanProxy).addNotificationListener(notifListener, notifFilter, null);
    // Set only after registration succeeds, so cleanup never tries to remove a listener that was
    // never added.
    listenerAdded = true; // indicate we have established the notification listener (for cleanup)
  }

  private void closeJmxConnection() throws Exception {
    // Cleared before removal so a second close does not retry a removal that already failed.
    if (listenerAdded) {
      try {
        // de-register the listener
        listenerAdded = false;
        ((NotificationEmitter)methodServersMBeanProxy).removeNotificationListener(notifListener, notifFilter, null);
      } catch (Throwable e) {
        // VM errors such as OutOfMemoryError are rethrown; any other removal failure is only
        // logged so the connector below still gets closed.
        if (e instanceof VirtualMachineError) {
          throw (VirtualMachineError)e;
        }
        LogR.getLogger(MCStats.class.getName()).error("Failed to remove listener", e);
      }
    }
    notifFilter = null;
    notifListener = null;
    methodServersMBeanProxy = null;
    mbeanServer = null;
    if (this.connector != null) {
      try {
        this.connector.close();
      } finally {
        // Nulled even if close throws, so a later open starts from a fresh connector.
        this.connector = null;
      }
    }
  }

  private Object getData() throws Exception {
    // The result maps each method server to either a Throwable or a map of attribute lists; the
    // loops below rely on that shape.
    Map perMethodServerResult = this.methodServersMBeanProxy.getAttributesFromAllClusterMethodServers(METHOD_CONTEXTS_MBEAN_NAME, new String[] { "RawStatistics" });
    long fgJDBCCalls = 0l, fgJNDICalls = 0l;

    for (Object o : perMethodServerResult.values()) {
      // Any server that could not be queried aborts the whole snapshot, because a partial sum
      // would skew the difference.
      if (o instanceof Throwable) {
        throw new WTException((Throwable)o);
      }
      Map perMsResult = (Map)o;
      for (Object o2 : perMsResult.values()) {
        if (o2 instanceof Throwable) {
          throw new WTException((Throwable)o2);
        }
        AttributeList list = (AttributeList)o2;
        // A server that returned no attribute adds nothing to the totals rather than failing.
        if (!list.isEmpty()) {
          CompositeData cd = (CompositeData)((javax.management.Attribute)list.get(0)).getValue();
          // Totals are summed over all servers, so the difference covers the whole cluster, not
          // just one method server.
          fgJDBCCalls += (Long)(cd).get("totalFgJDBCCalls");
          fgJNDICalls += (Long)(cd).get("totalFgJNDICalls");
        }
      }
    }
    // Order is fixed: index 0 holds JDBC calls and index 1 holds JNDI calls, as the getters read
    // them.
    return new Long[] { fgJDBCCalls, fgJNDICalls };
  }
}
