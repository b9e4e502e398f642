package wt.manager.jmx;

/**
 * The JMX agent of this VM, standing in for the server manager's: it serves the MBean server at
 * "wt.manager.jmx.port" on localhost and registers the administration MBeans.
 */
public interface JmxAgentService
{
	/** The service URL the agent serves at, or null when it is not started. */
	String getServiceURL();
}
