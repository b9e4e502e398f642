/*
 * Declares the service lookup contract of an application context. Each lookup names the asking
 * child, a qualification, the service by name or by class, and an options object. The instance
 * lookups declare both UnableToCreateServiceException and ServiceNotFoundException. The
 * implementation-name lookups return names and declare only ServiceNotFoundException.
 */
package wt.services.applicationcontext;

import java.util.Enumeration;
import java.util.Map;

import wt.services.ac.ACRequestor;

/**
 * Looks up services for the children of an application context: local providers first, then
 * the parent context, then the default ("*") provider.
 *
 * @see ApplicationContextServicesSupport
 */
public interface ApplicationContextServices extends ApplicationContext
{
	public boolean hasService(String serviceName);

	/**
	 * Binds one provider to one service name and reports the outcome as a boolean instead of
	 * throwing.
	 */
	public boolean addService(String serviceName, ApplicationContextServiceProvider provider);

	/**
	 * Registers a single provider for all the services it offers, not for one name.
	 */
	public boolean addAllServices(ApplicationContextServiceProvider provider);

	public Object getService(ApplicationContextChild subject, Object qualification, String serviceName, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	/**
	 * DefaultServiceProvider calls this Class form with a null subject, the requestor object as
	 * qualification and the selector string as options.
	 */
	public Object getService(ApplicationContextChild subject, Object qualification, Class serviceClass, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	/**
	 * Array form of the name lookup, for callers that want more than one result.
	 */
	public Object[] getServices(ApplicationContextChild subject, Object qualification, String serviceName, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	/**
	 * The Map forms take several qualifications at once, as an array or as an ACRequestor, and
	 * return their results together in one Map.
	 */
	public Map getServiceMap(ApplicationContextChild subject, Object[] qualification, String serviceName, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	public Map getServiceMap(ApplicationContextChild subject, Object[] qualification, Class serviceClass, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	public Map getServiceMap(ApplicationContextChild subject, ACRequestor qualifications, Class serviceClass, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	public Map getServiceMap(ApplicationContextChild subject, ACRequestor qualifications, String serviceName, Object options)
			throws UnableToCreateServiceException, ServiceNotFoundException;

	/**
	 * Resolves only the implementation name without creating an instance, so no
	 * UnableToCreateServiceException is declared.
	 */
	public String getServiceImplementationName(ApplicationContextChild subject, Object qualification, String serviceName, Object options)
			throws ServiceNotFoundException;

	public Map getServiceImplementationNameMap(ApplicationContextChild subject, Object[] qualification, String serviceName, Object options)
			throws ServiceNotFoundException;

	public Map getServiceImplementationNameMap(ApplicationContextChild subject, ACRequestor qualification, String serviceName, Object options)
			throws ServiceNotFoundException;

	public Enumeration getServiceSelectors(ApplicationContextChild subject, String serviceName, Object keyFilter);
}
