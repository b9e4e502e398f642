package wt.manager.jmx;

import java.util.Map;

import javax.management.ObjectName;

/**
 * Management interface of the server manager's proxy to its method servers: it reads attributes
 * of, and invokes operations on, an MBean in every server manager or every method server of the
 * cluster. Each result map is keyed by server name; a value is the result, or the Throwable that
 * the server gave.
 */
public interface MethodServerMProxyMBean
{
	/** Notification type: the JMX connection to a method server failed. */
	String METHOD_SERVER_JMX_CONN_FAILED_NOTIF = "wt.manager.methodServerJmxConnectionFailed";
	/** Notification type: a method server was removed. */
	String METHOD_SERVER_REMOVED_NOTIF = "wt.manager.methodServerRemoved";

	/** Server manager name to the AttributeList (or Throwable) of the MBean. */
	Map<String, Object> getAttributesFromAllServerManagers(ObjectName mbean, String[] attributes);

	/** Server manager name to a map of method server name to the AttributeList (or Throwable) of the MBean. */
	Map<String, Object> getAttributesFromAllClusterMethodServers(ObjectName mbean, String[] attributes);

	/** Server manager name to the result (or Throwable) of the operation on the MBean. */
	Map<String, Object> invokeInAllServerManagers(ObjectName mbean, String operation, Object[] params, String[] signature);

	/** Server manager name to a map of method server name to the result (or Throwable) of the operation. */
	Map<String, Object> invokeInAllClusterMethodServers(ObjectName mbean, String operation, Object[] params, String[] signature);

	/** As invokeInAllServerManagers, for an operation that only reads information. */
	Map<String, Object> invokeInfoOpInAllServerManagers(ObjectName mbean, String operation, Object[] params, String[] signature);

	/** As invokeInAllClusterMethodServers, for an operation that only reads information. */
	Map<String, Object> invokeInfoOpInAllClusterMethodServers(ObjectName mbean, String operation, Object[] params, String[] signature);
}
