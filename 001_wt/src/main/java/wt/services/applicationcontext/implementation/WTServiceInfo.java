package wt.services.applicationcontext.implementation;

import java.io.Serializable;

/**
 * One service registration: the implementation serving a service for a requestor class and
 * selector, with its priority and whether it is a singleton.
 */
public class WTServiceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are final, so a registration does not change once it is built.
	 */
	private final String contextName;
	private final String serviceName;
	/**
	 * Null when the registration leaves the selector open.
	 */
	private final String selector;
	/**
	 * java.lang.Object when the registration leaves the requestor open, as
	 * ApplicationContextFactory builds it.
	 */
	private final String requestorName;
	private final String type;
	/**
	 * Orders the implementations of one service; higher wins.
	 */
	private final int priority;
	private final String serviceImplementationName;
	private final boolean singleton;

	public WTServiceInfo(String contextName, String serviceName, String selector, String requestorName, String type,
			int priority, String serviceImplementationName, boolean singleton)
	{
		this.contextName = contextName;
		this.serviceName = serviceName;
		this.selector = selector;
		this.requestorName = requestorName;
		this.type = type;
		this.priority = priority;
		this.serviceImplementationName = serviceImplementationName;
		this.singleton = singleton;
	}

	public String getContextName()
	{
		return contextName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getSelector()
	{
		return selector;
	}

	public String getRequestorName()
	{
		return requestorName;
	}

	/** "svc" for a service entry, "rsc" for a resource entry. */
	public String getType()
	{
		return type;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getServiceImplementationName()
	{
		return serviceImplementationName;
	}

	public boolean isSingleton()
	{
		return singleton;
	}
}
