package wt.jmx.core;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * The MBean server the system registers its MBeans with: the platform MBean server.
 */
public final class MBeanRegistry
{
	private MBeanRegistry()
	{
	}

	public static MBeanServer getMBeanServer()
	{
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * The key properties of an object name ("k1=v1,k2=v2") from the key/value pairs.
	 */
	public static String getPropString(String[][] keyValuePairs)
	{
		StringBuilder props = new StringBuilder();
		for (String[] pair : keyValuePairs)
		{
			if (props.length() > 0)
				props.append(',');
			props.append(pair[0]).append('=').append(pair[1]);
		}
		return props.toString();
	}
}
