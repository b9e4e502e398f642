package wt.jmx.core.mbeans;

/**
 * Management interface of the MBean that sends the support files of this VM to technical support.
 */
public interface TechSupport2MBean
{
	/** Sends the files of all file viewer MBeans, the system properties and a thread dump under the call number. */
	void sendFilesToSupport(long callNumber) throws Exception;
}
