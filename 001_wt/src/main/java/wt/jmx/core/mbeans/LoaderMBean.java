package wt.jmx.core.mbeans;

/**
 * Management interface of the MBean that adds MBeans to this VM's MBean server.
 */
public interface LoaderMBean
{
	/** Creates an instance of the named MBean class (a SelfAwareMBean) and registers it. */
	void addObject(String className) throws Exception;
}
