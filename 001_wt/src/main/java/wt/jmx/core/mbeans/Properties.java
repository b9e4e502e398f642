package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

/**
 * The system properties of this VM (java.version, sun.arch.data.model, ...), read through JMX.
 */
public class Properties extends SelfAwareMBean implements PropertiesMBean
{
	/** The key properties of the object name of the properties MBean. */
	public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Properties" } };

	public Properties() throws NotCompliantMBeanException
	{
		super(PropertiesMBean.class);
	}

	@Override
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_POSTFIX;
	}

	@Override
	public String getProperty(String name)
	{
		// Read on each call, so later changes to the system properties are seen.
		return System.getProperty(name);
	}
}
