package wt.jmx.core.mbeans;

import javax.management.NotCompliantMBeanException;

import wt.jmx.core.SelfAwareMBean;

/**
 * Adds MBeans to this VM's MBean server by class name, such as the profiler MBean that the
 * registration tool of wt.tools.profiler adds to every method server of the cluster.
 */
public class Loader extends SelfAwareMBean implements LoaderMBean
{
	/** The key properties of the object name of the loader MBean. */
	public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Loader" } };

	public Loader() throws NotCompliantMBeanException
	{
		super(LoaderMBean.class);
	}

	@Override
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_POSTFIX;
	}

	/**
	 * The class needs a public no-argument constructor and must extend SelfAwareMBean, else
	 * ClassCastException. The instance is registered with no parent.
	 */
	@Override
	public void addObject(String className) throws Exception
	{
		((SelfAwareMBean) Class.forName(className).getDeclaredConstructor().newInstance()).register();
	}
}
