package wt.jmx.core.mbeans;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import wt.jmx.core.SelfAwareMBean;

/**
 * Reports on the resources of this VM's class path: where each copy of a resource is found, when
 * it was last changed, its size and CRC.
 */
public class Dumper extends SelfAwareMBean implements DumperMBean
{
	/** The key properties of the object name of the dumper MBean. */
	public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Dumper" } };

	/**
	 * The value arrays built in checkResources follow this order.
	 */
	private static final String[] ITEMS = { "url", "lastModified", "size", "crc" };
	private static final CompositeType RESOURCE_INFO;
	static
	{
		try
		{
			RESOURCE_INFO = new CompositeType("ResourceInfo", "Where a class path resource is found",
					ITEMS, new String[] { "URL of the resource", "Last modification", "Size in bytes", "CRC32 of the content" },
					new OpenType<?>[] { SimpleType.STRING, SimpleType.DATE, SimpleType.LONG, SimpleType.LONG });
		}
		catch (OpenDataException e)
		{
			// A bad type fails class initialization, so no Dumper can be made at all.
			throw new ExceptionInInitializerError(e);
		}
	}

	public Dumper() throws NotCompliantMBeanException
	{
		super(DumperMBean.class);
	}

	public static Dumper newDumper()
	{
		try
		{
			return new Dumper();
		}
		catch (NotCompliantMBeanException e)
		{
			// Turns the checked exception into an unchecked one for callers of this factory
			// method.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_POSTFIX;
	}

	/** The stack traces of all threads of this VM, one line each. */
	@Override
	public String[] getFullStackTrace()
	{
		List<String> lines = new ArrayList<String>();
		// true, true also asks for locked monitors and synchronizers, though only the name, id,
		// state and frames are written. An empty line separates the threads.
		for (java.lang.management.ThreadInfo info : java.lang.management.ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
		{
			lines.add("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState());
			for (StackTraceElement element : info.getStackTrace())
				lines.add("\tat " + element);
			lines.add("");
		}
		return lines.toArray(new String[lines.size()]);
	}

	@Override
	public Object executeScript(String language, String script, Object[] args) throws Exception
	{
		// Engines are looked up through this class's loader. An unknown language name gives
		// IllegalArgumentException.
		javax.script.ScriptEngine engine = new javax.script.ScriptEngineManager(Dumper.class.getClassLoader()).getEngineByName(language);
		if (engine == null)
			throw new IllegalArgumentException("No script engine for " + language + " in this VM");
		engine.put("args", args);
		// the script may call the services, which run in a method context of their thread; an
		// administrator's script runs as the administrator, like the server's own threads
		wt.method.MethodContext context = new wt.method.MethodContext((String) null, null);
		try
		{
			wt.session.SessionContext.newContext();
			wt.session.SessionHelper.manager.setAdministrator();
			return engine.eval(script);
		}
		finally
		{
			// Runs even when eval throws, so the context does not stay on this thread.
			context.unregister();
		}
	}

	/**
	 * The copies of the resource that the class loader finds, in its search order; a copy that
	 * cannot be read has no size or CRC.
	 */
	@Override
	public CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException
	{
		// Class loaders take resource names without a leading slash.
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A thread may have no context loader; this class's loader is used then.
		if (loader == null)
			loader = Dumper.class.getClassLoader();
		List<CompositeData> result = new ArrayList<CompositeData>();
		for (Enumeration<URL> urls = loader.getResources(name); urls.hasMoreElements();)
		{
			URL url = urls.nextElement();
			Date lastModified = null;
			Long size = null;
			Long crc = null;
			try
			{
				URLConnection connection = url.openConnection();
				// getLastModified gives 0 when unknown, so the date is then the epoch rather than
				// null.
				lastModified = new Date(connection.getLastModified());
				CRC32 crc32 = new CRC32();
				long length = 0;
				try (InputStream in = connection.getInputStream())
				{
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream; with a non-empty buffer it never
					// returns 0.
					for (int n; (n = in.read(buffer)) > 0;)
					{
						crc32.update(buffer, 0, n);
						length += n;
					}
				}
				// Size and CRC are set only once the whole content was read, so a copy that fails
				// partway has neither.
				size = Long.valueOf(length);
				crc = Long.valueOf(crc32.getValue());
			}
			catch (IOException e)
			{
				// the copy is listed without size and CRC
			}
			// Values follow the order of ITEMS. Null values stand for unknown items.
			result.add(new CompositeDataSupport(RESOURCE_INFO, ITEMS, new Object[] { url.toExternalForm(), lastModified, size, crc }));
		}
		return result.toArray(new CompositeData[result.size()]);
	}

	@Override
	@SuppressWarnings("unchecked")
	public java.util.Map<javax.management.ObjectName, javax.management.AttributeList>[] getAttributes(javax.management.ObjectName[] names,
			javax.management.QueryExp[] queries, String[][] attributes) throws Exception
	{
		javax.management.MBeanServer server = wt.jmx.core.MBeanRegistry.getMBeanServer();
		// One map per name. queries may be null as a whole; otherwise it must be at least as long
		// as names, and so must attributes.
		java.util.Map<javax.management.ObjectName, javax.management.AttributeList>[] result = new java.util.Map[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// Sorted by ObjectName's natural order.
			result[i] = new java.util.TreeMap<javax.management.ObjectName, javax.management.AttributeList>();
			javax.management.QueryExp query = (queries != null) ? queries[i] : null;
			for (javax.management.ObjectName name : server.queryNames(names[i], query))
				result[i].put(name, server.getAttributes(name, attributes[i]));
		}
		return result;
	}
}
