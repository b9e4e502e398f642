package wt.services.applicationcontext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.services.ac.ACRequestor;
import wt.util.WTPropertyVetoException;

/**
 * This is the standard ApplicationContextServices implementation 
 * which is delegated to by active ApplicationContext objects.
 * 
 * <p>See documentation on {@link ApplicationContextServices} for
 * full description.
 * <p>This implementation is not thread-safe unless the caller 
 * takes responsibility for avoiding concurrent access.
 * @see   ApplicationContextServices
 * @see   ApplicationContext
 * @see   ApplicationContextServiceProvider
 */

public class ApplicationContextServicesSupport
							implements ApplicationContextServices 
{
	private static final String RESOURCE = "wt.services.applicationcontext.applicationcontextResource";
	private static final String CLASSNAME = ApplicationContextServicesSupport.class.getName();
	private ApplicationContextServices peer;
	private ApplicationContext applicationContext;
	private ApplicationContextServices applicationContextServices = null;
	private HashMap<String, ApplicationContextServiceProvider> serviceProviders;
	
	/**
	* delegate all operations to this object
	* 	@return the delegate service context
	*/
	public ApplicationContextServices getPeer() {
		return peer;
	}
	
	/**
	* set a delegate service context to handle operations 
	* 	@param s the delegate service context
	*/
	public void setPeer(ApplicationContextServices s)
						throws wt.util.WTPropertyVetoException {
		// The peer is only stored here; the lookups in this class do not read it.
		peer = s;
	}


	/**
	 * Returns the ApplicationContext, cast as an ApplicationContextServices.
	 * @return the application services object
	 */
	
	public ApplicationContextServices getApplicationContextServices() {
		// Returns null when no context is set, which the callers treat as having no parent.
		return (ApplicationContextServices) getApplicationContext();
	}
	
	
	/**
	 * Adds a new service to the table of service providers table.
	 * A service that is already registered is not replaced.
	 * @return true if the service provider was registered.
	 */
	public boolean addService(String serviceName, ApplicationContextServiceProvider provider) 
	{
		// Registration is first-come. A name mapped to null counts as free, so it can be claimed
		// later.
		if (serviceProviders.get(serviceName) != null)
			return false;
		// HashMap accepts a null name, so null becomes an ordinary key.
		serviceProviders.put(serviceName, provider);
		return true;
	}
	
	/**
	 * Returns true if a registered object can provide this service.
	 * This method may return true if a higher scope (parent) can
	 * provide the service. 
	 * @return true if a service provider is registered.
	 */
	public boolean hasService(String serviceName) 
	{
		boolean found = (serviceProviders.get(serviceName) != null);
		if (!found) {
			// The parent is consulted before the "*" entry. A context that does not implement
			// ApplicationContextServices is skipped.
			if (getApplicationContext() instanceof ApplicationContextServices)
				found = getApplicationContextServices().hasService(serviceName);
		}
		if (!found) {
			// A "*" provider makes every name report as available, even if its getService later
			// fails for that name.
			found = (serviceProviders.get("*") != null); 
		}	
		return found;
	}
	
	/**
	 * Inserts services from this object into the 
	 * table of service providers searched when a service is requested.
	 * @return true if at least one service provider was registered.
	 */
	public boolean addAllServices(ApplicationContextServiceProvider provider) 
	{
		boolean added = false;
		String[] serviceNames = provider.getServiceNames();
		for (int i = 0; i < serviceNames.length; i++) {
			// The call comes before "|| added" so that every name is registered; written the other
			// way round, short-circuiting would skip addService once one name had succeeded. With
			// names {a, b}, where a is new and b already taken, the result is true and only a is
			// added.
			added = addService(serviceNames[i], provider) || added;
		}
		return added;
	}
	
	
	
	
	/** Get a service implementation
	 * @param subject The first level (document) key.
	 * @param qualification The second level (variant) key.
	 * @param serviceName The service key, perhaps a Class name
	 * @param options a domain-specific qualifier, e.g. locale/operation
	 * servicename key.
	 * @return the registered service object.
	 */
	public Object getService(ApplicationContextChild subject,
								Object qualification, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		Object res = getServiceImpl(subject, qualification, serviceName, options);
		// A provider may answer with a package of implementations; only its first element is
		// returned here. An empty array would throw ArrayIndexOutOfBoundsException.
		if (res instanceof Object[]) res = ((Object[]) res)[0];
		return res;
	};
	
	/**
	 * Get a service by class name.
	 * Only one instance of the service is returned.
	 * @see #getService(ApplicationContextChild, Object, String, Object)
	 *
	 * @return the registered service object.
	 */
	public Object getService(ApplicationContextChild subject,
								Object qualification, 
								Class serviceClass, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		// Lookup by class uses the fully qualified class name as the service key, so it matches
		// providers registered under that name. A null class throws NullPointerException.
		return getService(subject, qualification, serviceClass.getName(), options);
	};
	
	/** Get a service implementation package
	 * @param subject The first level (document) key.
	 * @param qualification The second level (variant) key.
	 * @param serviceName The String servicename key.
	 * @param options a domain-specific qualifier, e.g. locale/operation
	 * @return a package of one or more service implementations.
	 */
	public Object[] getServices(ApplicationContextChild subject,
								Object qualification, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		Object res = getServiceImpl(subject, qualification, serviceName, options);
		// A single result is wrapped so callers always get an array, at least one element long.
		if (res instanceof Object[]) return (Object[]) res;
		return new Object[] { res };
	};
	
	/**<code>getServiceMap</code> returns a <code>Map</code>
	 * of the services for a composite qualification.
	 * In the returned Map, a key that is an array is replaced
	 * by its first element.
	 * @param subject The first level (document) key.
	 * @param qualification An optional array of keys which have 
	 * 		different logical significances. Examples:
	 * 		A vendor name, and a directory, for partial URLs.
	 * @return a package of zero or more service implementations.
	 */
	public Map getServiceMap(ApplicationContextChild subject,
								Object[] qualification, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		// The helper either returns a map or throws, so responseMap is not null unless a provider
		// returns null. A null map would fail on size().
		Map responseMap = getServiceMapImpl(subject, qualification, serviceName, options);
		HashMap newMap = new HashMap(responseMap.size());
		Iterator keyIterator = responseMap.entrySet().iterator();
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Array keys collapse to their first element. Two arrays with the same first element
			// end up under one key, and the entry iterated last wins. An empty array key would
			// throw.
			if (key instanceof Object[]) key = ((Object[]) key)[0];
			newMap.put(key, value);
		}
		return newMap;
	};
	
	/**
	 * Get a service map by class name.
	 *
	 * @see #getServiceMap(ApplicationContextChild, Object[], String, Object)
	 * @return the service object.
	 */
	public Map getServiceMap(ApplicationContextChild subject,
								Object[] qualification, 
								Class serviceClass, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		return getServiceMap(subject, qualification, serviceClass.getName(), options);
	};
	
	
	/** 
	 * @param subject The first level (document) key.
	 * @param qualifications An optional ACRequestor which
	 * 		provides the same keys as getServiceMap(String []).
	 * 		Some of the ACRequestor fields will be null. 
	 * @return a package of zero or more service implementations.
	 */
	public Map getServiceMap(ApplicationContextChild subject,
								ACRequestor qualifications, 
								Class serviceClass, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		return getServiceMap(subject, qualifications, serviceClass.getName(), options);
	};
	

	public Map getServiceMap(ApplicationContextChild subject,
								ACRequestor qualifications, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		Map responseMap = getServiceMapImpl(subject, qualifications, serviceName, options);
		HashMap newMap = new HashMap(responseMap.size());
		Iterator keyIterator = responseMap.entrySet().iterator();
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Same collapsing rule as the Object[] variant: the first element replaces the array,
			// and later entries overwrite earlier ones.
			if (key instanceof Object[]) key = ((Object[]) key)[0];
			newMap.put(key, value);
		}
		return newMap;
	};
	
	/**
	 * @see #getServiceMap(ApplicationContextChild, Object[], String, Object)
	 */
	public Map getServicesMap(ApplicationContextChild subject,
								Object[] qualification, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		Map responseMap = getServiceMapImpl(subject, qualification, serviceName, options);
		HashMap newMap = new HashMap(responseMap.size());
		Iterator keyIterator = responseMap.entrySet().iterator();
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Every key becomes an array. Arrays hash by identity, so callers must iterate the
			// entries; looking up with a freshly built array will not find them.
			if (!(key instanceof Object[])) key = new Object[] { key };
			newMap.put(key, value);
		}
		return newMap;
	};
	
	/** 
	 * Returns a map of the services for the qualifications
	 * provided by an ACRequestor. Each key that is not already
	 * an array is wrapped in a one-element array.
	 * @param subject The first level (document) key
	 * @param source An optional ACRequestor which provides the qualification keys.
	 * @return a package of zero or more service implementations.
	 * @exception ServiceNotFoundException if no provider can supply the service.
	 */
	public Map getServicesMap(ApplicationContextChild subject,
								ACRequestor source, 
								String serviceName, 
								Object options) 
								throws UnableToCreateServiceException,
									ServiceNotFoundException
	{
		Map responseMap = getServiceMapImpl(subject, source, serviceName, options);
		HashMap newMap = new HashMap(responseMap.size());
		Iterator keyIterator = responseMap.entrySet().iterator();
		while (keyIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) keyIterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Same wrapping as the Object[] variant. A key that is already an array is kept as the
			// same instance.
			if (!(key instanceof Object[])) key = new Object[] { key };
			newMap.put(key, value);
		}
		return newMap;
		
	};
	

	/** Get a qualified service implementation name
	 * @param subject The first level (document) key.
	 * @param serviceName The second level (variant) key.
	 * @param options a domain-specific qualifier, e.g. locale/operation
	 * @return the fully qualified name of the class which provides service.
	 */
	public String getServiceImplementationName(ApplicationContextChild subject,
								Object qualification, 
								String serviceName, 
								Object options) 
								throws ServiceNotFoundException
	{
		// Unlike getService, this lookup has no "*" fallback: it tries only the local provider and
		// then the parent. A local ServiceNotFoundException is dropped so that the parent gets its
		// turn.
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(serviceName); 
		if (serviceProvider != null) {
			try {
				return serviceProvider.getServiceImplementationName(
					subject, qualification, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			if (applicationContext instanceof ApplicationContextServices) {
				// An exception from the parent propagates directly to the caller; it is not caught
				// here.
				return ((ApplicationContextServices) applicationContext)
											.getServiceImplementationName(
									subject, qualification, serviceName, options);
			}
		}
		// Thrown when there is no local answer and there is no parent, or when the context does
		// not implement ApplicationContextServices.
		throw new ServiceNotFoundException(
					this, qualification, serviceName, this);
		
	}

	/** Get a qualified service class name package
	 * @param subject The first level (document) key.
	 * @param serviceName The second level (variant) key.
	 * @param options a domain-specific qualifier, e.g. locale/operation
	 * @return the fully qualified class names, of which each provides service.
	 */
	public Map getServiceImplementationNameMap(ApplicationContextChild subject,
								Object[] qualification, 
								String serviceName, 
								Object options) 
								throws ServiceNotFoundException
	{
		// Same order as getServiceImplementationName: local provider, then parent, with no "*"
		// step.
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(serviceName); 
		if (serviceProvider != null) {
			try {
				return serviceProvider.getServiceImplementationNameMap(
					subject, qualification, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			if (applicationContext instanceof ApplicationContextServices) {
				return ((ApplicationContextServices) applicationContext)
											.getServiceImplementationNameMap(
									subject, qualification, serviceName, options);
			}
		}
		throw new ServiceNotFoundException(
					this, qualification, serviceName, this);
		
	}

	public Map getServiceImplementationNameMap(ApplicationContextChild subject,
								ACRequestor source, 
								String serviceName, 
								Object options) 
								throws ServiceNotFoundException
	{
		// ACRequestor variant of the lookup above, with the same order and no "*" fallback.
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(serviceName); 
		if (serviceProvider != null) {
			try {
				return serviceProvider.getServiceImplementationNameMap(
					subject, source, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			if (applicationContext instanceof ApplicationContextServices) {
				return ((ApplicationContextServices) applicationContext)
											.getServiceImplementationNameMap(
									subject, source, serviceName, options);
			}
		}
		throw new ServiceNotFoundException(
					this, source, serviceName, this);
		
	}

	/** Get a filtered enumeration of service keys
	 * @param subject The first level (document) key.
	 * @param serviceName The second level (variant) key.
	 * @param options a domain-specific qualifier, e.g. locale/operation
	 * @return an enumeration of the second-level keys which map to the 
	 * 		explicit or abstract first level key.
	 */
	public Enumeration getServiceSelectors(ApplicationContextChild subject,
								String secondLevelKey, 
								Object keyFiler) 
	{
		// Only the local provider is asked; neither the parent nor "*" is consulted for selectors.
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(secondLevelKey); 
		if (serviceProvider != null) {
			return serviceProvider.getServiceSelectors(
				subject, secondLevelKey, keyFiler);
		}
		else {
			// An unknown key gives an empty enumeration rather than an exception.
			return (new Vector()).elements();
		}
	}
	
	/**
	 * Creates an empty provider table.
	 * A hashtable to hold all the ServiceProvider instances is created with the default initial capacity.
	 */
	public ApplicationContextServicesSupport()
	{
		// The table starts empty. No "*" provider exists until one is added under that name.
		this.serviceProviders = new HashMap();
	}
	
	/**
	 * Creates an empty provider table; the given context is not used.
	 * @param context
	 */
	public ApplicationContextServicesSupport(ApplicationContextServices context)
	{
		// The table starts empty; the parent must be supplied through setApplicationContext.
		this.serviceProviders = new HashMap();
	}

	/**
	 * Looks up the service from the local provider, then the parent context,
	 * then the default ("*") provider.
	 * @return the service object.
	 */
	private Object getServiceImpl(ApplicationContextChild subject,
		Object options, 
		String firstLevelKey, 
		Object secondLevelKey) 
	{
		//
		// First, assume that user added local services,
		// which should override any default ones.
		// In any case, try to find any provider at all.
		//
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(firstLevelKey); 
		if (serviceProvider != null) {
			// A ServiceNotFoundException from the local provider is swallowed so the search goes
			// on to the parent context and then to the "*" provider. This method declares no
			// throws clause, so that exception must be unchecked.
			try {
				return serviceProvider.getService(subject,options, firstLevelKey, secondLevelKey);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
			
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			// A context that does not implement ApplicationContextServices is skipped, and the
			// search moves on to "*".
			if (applicationContext instanceof ApplicationContextServices) {
				try {
					return ((ApplicationContextServices) applicationContext)
							.getService(subject,options, firstLevelKey, secondLevelKey);
				}
				catch (ServiceNotFoundException cantFind) {	}
			}
		}
		// The "*" provider is tried last, so both a named local provider and the parent take
		// precedence over it.
		ApplicationContextServiceProvider defaultServiceProvider = 
			serviceProviders.get("*"); 
		if (defaultServiceProvider != null) {
			try {
				return defaultServiceProvider.getService(
					subject, options, firstLevelKey, secondLevelKey);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		// Reached only when the local, parent and "*" lookups have all failed or are absent. The
		// options argument is passed in the qualification position, matching this method's
		// parameter order.
		throw new ServiceNotFoundException(this,options, firstLevelKey, this);

	}
	/**
	 * @return the application context of which this is a service context
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	/**
	 * @param s the application context of which this is a service context
	 */
	public void setApplicationContext(ApplicationContext s) 
			throws wt.util.WTPropertyVetoException {
		// This context is the parent searched after local providers. A null value disables that
		// step in every lookup.
		applicationContext = s;
	}
	
	private Map getServiceMapImpl(ApplicationContextChild subject,
								Object[] qualification, 
								String serviceName, 
								Object options) 
	{
		//
		// First, assume that user added local services,
		// which should override any default ones.
		// In any case, try to find any provider at all.
		//
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(serviceName); 
		if (serviceProvider != null) {
			try {
				// A local miss is swallowed so that the parent and the "*" provider are tried in
				// turn.
				return serviceProvider.getServiceMap(
					subject, qualification, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
			
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			if (applicationContext instanceof ApplicationContextServices) {
				try {
					return ((ApplicationContextServices) applicationContext)
															.getServiceMap(
											subject, qualification, serviceName, options);
				}
				catch (ServiceNotFoundException cantFind) {	}
			}
		}
		// The "*" entry acts as the catch-all, tried only after the parent.
		ApplicationContextServiceProvider defaultServiceProvider = serviceProviders.get("*"); 
		if (defaultServiceProvider != null) {
			try {
				return defaultServiceProvider.getServiceMap(subject, qualification, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		// All three sources failed or were absent. The caller sees this as
		// ServiceNotFoundException.
		throw new ServiceNotFoundException(this, qualification, serviceName, this);

	}
	private Map getServiceMapImpl(ApplicationContextChild subject,
								ACRequestor source, 
								String serviceName, 
								Object options) 
	{
		// Same three-step order as the Object[] variant: local, parent, then "*".
		ApplicationContextServiceProvider serviceProvider = serviceProviders.get(serviceName); 
		if (serviceProvider != null) {
			try {
				return serviceProvider.getServiceMap(
					subject, source, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		ApplicationContext applicationContext = getApplicationContext();
		if (applicationContext != null) {
			if (applicationContext instanceof ApplicationContextServices) {
				try {
					return ((ApplicationContextServices) applicationContext).getServiceMap(
									subject, source, serviceName, options);
				}
				catch (ServiceNotFoundException cantFind) {	}
			}
		}
		ApplicationContextServiceProvider defaultServiceProvider = serviceProviders.get("*"); 
		if (defaultServiceProvider != null) {
			try {
				return defaultServiceProvider.getServiceMap(subject, source, serviceName, options);
			}
			catch (ServiceNotFoundException cantFind) {	}
		}
		// Reached only after the local, parent and "*" providers have all missed.
		throw new ServiceNotFoundException(this, source, serviceName, this);

	}
}
