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
}
