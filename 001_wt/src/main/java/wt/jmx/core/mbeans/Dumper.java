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

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Reports on the resources of this VM's class path: where each copy of a resource is found, when
 * it was last changed, its size and CRC.
 */
public class Dumper
{
	/** The key properties of the object name of the dumper MBean. */
	public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "Dumper" } };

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
			throw new ExceptionInInitializerError(e);
		}
	}

	protected Dumper()
	{
	}

	public static Dumper newDumper()
	{
		return new Dumper();
	}

	/**
	 * The copies of the resource that the class loader finds, in its search order; a copy that
	 * cannot be read has no size or CRC.
	 */
	public CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException
	{
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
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
				lastModified = new Date(connection.getLastModified());
				CRC32 crc32 = new CRC32();
				long length = 0;
				try (InputStream in = connection.getInputStream())
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;)
					{
						crc32.update(buffer, 0, n);
						length += n;
					}
				}
				size = Long.valueOf(length);
				crc = Long.valueOf(crc32.getValue());
			}
			catch (IOException e)
			{
				// the copy is listed without size and CRC
			}
			result.add(new CompositeDataSupport(RESOURCE_INFO, ITEMS, new Object[] { url.toExternalForm(), lastModified, size, crc }));
		}
		return result.toArray(new CompositeData[result.size()]);
	}
}
