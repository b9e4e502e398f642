package wt.services.applicationcontext;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.applicationcontext.implementation.WTServiceInfo;
import wt.services.applicationcontext.implementation.WTServiceProvider;
import wt.util.PropertiesConsumer;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Holds the default application context services of this VM: a WTServiceProvider loaded from the
 * service registrations of the files named by
 * "wt.services.applicationcontext.WTServiceProviderFromProperties.defaultPropertyFiles"
 * (service.properties by default), read from the class path. An entry has the form
 * "wt.services/svc/default/&lt;service&gt;/&lt;selector&gt;/&lt;requestor&gt;/&lt;priority&gt;=&lt;implementation&gt;/&lt;cardinality&gt;",
 * where "null" stands for no selector or requestor and the cardinality is "singleton" or
 * "duplicate".
 */
public final class ApplicationContextFactory
{
	private static final Logger logger = LogR.getLogger(ApplicationContextFactory.class.getName());
	private static final String FILES_PROPERTY = "wt.services.applicationcontext.WTServiceProviderFromProperties.defaultPropertyFiles";
	private static final String PREFIX = "wt.services/";
	private static final String NULL = "null";

	private static ApplicationContextServices defaultServices;

	private ApplicationContextFactory()
	{
	}

	/**
	 * Synchronized so that only one thread builds the default services; the others wait and then
	 * get that same instance.
	 */
	public static synchronized ApplicationContextServices getDefaultApplicationContextServices()
	{
		if (defaultServices == null)
		{
			ApplicationContextServicesSupport services = new ApplicationContextServicesSupport();
			WTServiceProvider provider = new WTServiceProvider();
			try
			{
				// A comma-separated list of file names, split without trimming, so spaces after a
				// comma stay part of the next name.
				String files = WTProperties.getLocalProperties().getProperty(FILES_PROPERTY, "service.properties");
				for (Iterator i = new PropertiesConsumer(files.split(",")); i.hasNext();)
				{
					WTServiceInfo info = parse((Map.Entry) i.next());
					if (info != null)
						provider.addServiceInfo(info);
				}
			}
			catch (IOException | WTException e)
			{
				// The registrations read so far are still returned but not kept, so the next call
				// reads the files again.
				logger.error("Cannot load the service registrations", e);
				services.addAllServices(provider);
				return services;
			}
			services.addAllServices(provider);
			defaultServices = services;
		}
		return defaultServices;
	}

	/**
	 * The application context services that select a service by the type of the object asked
	 * for: the registrations of the default services, whose requestors are matched against the
	 * object's class and its supertypes.
	 */
	public static ApplicationContextServices getTypedApplicationContextServices()
	{
		return getDefaultApplicationContextServices();
	}

	private static WTServiceInfo parse(Map.Entry entry)
	{
		String key = (String) entry.getKey();
		// Only keys with this prefix are registrations; other properties in the same files are
		// passed over.
		if (!key.startsWith(PREFIX))
			return null;
		// StringTokenizer skips empty parts, so each part must be written out, as "null" where it
		// is open.
		StringTokenizer st = new StringTokenizer(key.substring(PREFIX.length()), "/");
		// Six parts are needed: type, context, service, selector, requestor and priority. Parts
		// past the sixth are not read.
		if (st.countTokens() < 6)
		{
			logger.warn("Invalid service registration: " + key);
			return null;
		}
		String type = st.nextToken();
		String context = st.nextToken();
		String service = st.nextToken();
		String selector = st.nextToken();
		String requestor = st.nextToken();
		int priority = Integer.parseInt(st.nextToken());
		String value = ((String) entry.getValue()).trim();
		int slash = value.indexOf('/');
		// "a.Impl/singleton" gives "a.Impl" and a singleton; "a.Impl" alone, or any other word
		// after the slash, gives a duplicate.
		String implementation = (slash < 0) ? value : value.substring(0, slash).trim();
		boolean singleton = slash >= 0 && "singleton".equals(value.substring(slash + 1).trim());
		return new WTServiceInfo(context, service, NULL.equals(selector) ? null : selector,
				NULL.equals(requestor) ? Object.class.getName() : requestor, type, priority, implementation, singleton);
	}
}
