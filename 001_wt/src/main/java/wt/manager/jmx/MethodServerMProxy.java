/*
 * Answers cluster-wide attribute reads and operation calls against this VM's MBean server and
 * wraps each outcome in one-entry maps. The outer key is a server manager name built from the host
 * name, and the inner key is the method server's display name. Failures are never thrown:
 * getAttributes and invoke return the caught exception as the map value, so callers must check
 * every value for a Throwable. Listener registration goes to a private
 * NotificationBroadcasterSupport.
 */
package wt.manager.jmx;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;

/**
 * Stand-in for the server manager's proxy to its method servers. The server manager (a program
 * that starts, watches and commands method servers on several hosts) is not rebuilt: this VM is
 * the one server manager and the one method server of the cluster, so every call runs against
 * its own MBean server.
 */
public class MethodServerMProxy extends SelfAwareMBean implements MethodServerMProxyMBean, NotificationEmitter
{
	/**
	 * Returned by getObjectNameSuffix as key/value pairs that add wt.processGroup=MethodServers to
	 * this MBean's object name.
	 */
	public static final String[][] OBJECT_NAME_PROPS = { { "wt.processGroup", "MethodServers" } };

	/** Signature of the invoke operations: (ObjectName, String, Object[], String[]). */
	public static final String[] JMX_INVOKE_SIGNATURE = { ObjectName.class.getName(), String.class.getName(),
			Object[].class.getName(), String[].class.getName() };

	/**
	 * Holds the listeners added through this MBean. No method in this class sends a notification
	 * through it.
	 */
	private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
	private final String serverManagerName;
	private final String methodServerName;

	public MethodServerMProxy() throws NotCompliantMBeanException
	{
		super(MethodServerMProxyMBean.class);
		String host;
		try
		{
			// UnknownHostException is an IOException, so a failed lookup falls back to
			// "localhost". For example, host build01 gives "ServerManager@build01".
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (java.io.IOException e)
		{
			host = "localhost";
		}
		serverManagerName = "ServerManager@" + host;
		// Read once at construction, so every result keys by the display name current at that
		// moment.
		methodServerName = wt.method.jmx.MethodServer.getStaticDisplayName();
	}

	@Override
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_PROPS;
	}

	@Override
	public Map<String, Object> getAttributesFromAllServerManagers(ObjectName mbean, String[] attributes)
	{
		return single(serverManagerName, getAttributes(mbean, attributes));
	}

	@Override
	public Map<String, Object> getAttributesFromAllClusterMethodServers(ObjectName mbean, String[] attributes)
	{
		// Two levels of nesting, e.g. {ServerManager@build01 -> {<method server name> ->
		// AttributeList}}, matching the cluster-wide shape with one entry at each level.
		return single(serverManagerName, single(methodServerName, getAttributes(mbean, attributes)));
	}

	@Override
	public Map<String, Object> invokeInAllServerManagers(ObjectName mbean, String operation, Object[] params, String[] signature)
	{
		return single(serverManagerName, invoke(mbean, operation, params, signature));
	}

	@Override
	public Map<String, Object> invokeInAllClusterMethodServers(ObjectName mbean, String operation, Object[] params, String[] signature)
	{
		return single(serverManagerName, single(methodServerName, invoke(mbean, operation, params, signature)));
	}

	@Override
	public Map<String, Object> invokeInfoOpInAllServerManagers(ObjectName mbean, String operation, Object[] params, String[] signature)
	{
		// Information-only operations get no separate treatment and run exactly like other
		// invocations.
		return invokeInAllServerManagers(mbean, operation, params, signature);
	}

	@Override
	public Map<String, Object> invokeInfoOpInAllClusterMethodServers(ObjectName mbean, String operation, Object[] params, String[] signature)
	{
		return invokeInAllClusterMethodServers(mbean, operation, params, signature);
	}

	/**
	 * Builds a new mutable TreeMap for each call, so callers may change the result without
	 * affecting later calls.
	 */
	private static Map<String, Object> single(String key, Object value)
	{
		Map<String, Object> map = new TreeMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private static Object getAttributes(ObjectName mbean, String[] attributes)
	{
		try
		{
			return MBeanRegistry.getMBeanServer().getAttributes(mbean, attributes);
		}
		catch (Exception e)
		{
			// Any Exception, such as an unknown MBean or attribute, becomes the value instead of
			// being thrown. Errors are not caught.
			return e;
		}
	}

	private static Object invoke(ObjectName mbean, String operation, Object[] params, String[] signature)
	{
		// Uses the same MBean server as getAttributes, namely the one the agent serves over RMI.
		MBeanServer server = MBeanRegistry.getMBeanServer();
		try
		{
			return server.invoke(mbean, operation, params, signature);
		}
		catch (Exception e)
		{
			return e;
		}
	}

	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
	{
		notificationEmitter.removeNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
			throws ListenerNotFoundException
	{
		notificationEmitter.removeNotificationListener(listener, filter, handback);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Advertises the two notification types declared in MethodServerMProxyMBean, under one
		// info entry of class Notification.
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(
				new String[] { METHOD_SERVER_JMX_CONN_FAILED_NOTIF, METHOD_SERVER_REMOVED_NOTIF }, Notification.class.getName(),
				"A method server failed or was removed") };
	}
}
