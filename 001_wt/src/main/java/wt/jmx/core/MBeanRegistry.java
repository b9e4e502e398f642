package wt.jmx.core;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The MBean server the system registers its MBeans with: the platform MBean server.
 */
public final class MBeanRegistry
{
	/** The domain of the object names of the system's MBeans. */
	public static final String DOMAIN = "com.ptc";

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
			// A comma goes only between pairs: {{"a","1"},{"b","2"}} gives "a=1,b=2", and an empty
			// array gives "".
			if (props.length() > 0)
				props.append(',');
			// Values are appended as they are, with no quoting.
			props.append(pair[0]).append('=').append(pair[1]);
		}
		return props.toString();
	}

	/**
	 * The object name of the system's MBean with the given key/value pairs.
	 */
	public static ObjectName createObjectName(String[][] keyValuePairs)
	{
		try
		{
			// An empty pair array gives "com.ptc:", which is malformed and ends in
			// IllegalArgumentException.
			return new ObjectName(DOMAIN + ':' + getPropString(keyValuePairs));
		}
		catch (MalformedObjectNameException e)
		{
			// Unchecked, so callers need not declare the JMX exception.
			throw new IllegalArgumentException(e);
		}
	}
}
