/*
 * Declares how a provider answers service lookups. A lookup goes by service name or class, either
 * for one requestor or, in the map variants, for several, and an optional selector narrows it.
 * Each lookup also takes the asking ApplicationContextChild as its subject.
 */
package wt.services.applicationcontext;

import java.util.Enumeration;
import java.util.Map;

import wt.services.ac.ACRequestor;

/**
 * Supplies the services registered under its service names.
 */
public interface ApplicationContextServiceProvider
{
	public String[] getServiceNames();

	/**
	 * The single-result lookups also declare ServiceNotFoundException; the map lookups declare
	 * only UnableToCreateServiceException.
	 */
	public Object getService(ApplicationContextChild subject, Object requestor, String serviceName, Object selector)
			throws ServiceNotFoundException, UnableToCreateServiceException;

	public Object getService(ApplicationContextChild subject, Object requestor, Class serviceClass, Object selector)
			throws ServiceNotFoundException, UnableToCreateServiceException;

	public Map getServiceMap(ApplicationContextChild subject, Object[] requestors, String serviceName, Object selector)
			throws UnableToCreateServiceException;

	public Map getServiceMap(ApplicationContextChild subject, Object[] requestors, Class serviceClass, Object selector)
			throws UnableToCreateServiceException;

	public Map getServiceMap(ApplicationContextChild subject, ACRequestor requestor, String serviceName, Object selector)
			throws UnableToCreateServiceException;

	public Map getServiceMap(ApplicationContextChild subject, ACRequestor requestor, Class serviceClass, Object selector)
			throws UnableToCreateServiceException;

	/**
	 * These queries declare no checked exceptions, and the ones below return implementation names
	 * rather than instances.
	 */
	public Enumeration getServiceSelectors(ApplicationContextChild subject, String serviceName, Object requestor);

	public String getServiceImplementationName(ApplicationContextChild subject, Object requestor, String serviceName, Object selector);

	/**
	 * Parallels getServiceMap, taking either an array of requestors or one ACRequestor.
	 */
	public Map getServiceImplementationNameMap(ApplicationContextChild subject, Object[] requestors, String serviceName, Object selector);

	public Map getServiceImplementationNameMap(ApplicationContextChild subject, ACRequestor requestor, String serviceName, Object selector);
}
