package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Iterates over the entries (Map.Entry of key and value) of a list of properties files, file by
 * file in the order given. The first file is the system settings (WTProperties, with their
 * overrides); the others are read from the class path.
 */
public class PropertiesConsumer implements Iterator<Map.Entry>
{
	private final Iterator<Map.Entry> entries;

	public PropertiesConsumer(String[] files) throws WTException
	{
		List<Map.Entry> all = new ArrayList<Map.Entry>();
		try
		{
			for (int i = 0; i < files.length; i++)
			{
				Properties p;
				if (i == 0 && WTProperties.PROPERTIES_FILE.equals(files[i]))
					p = WTProperties.getLocalProperties();
				else
				{
					p = new Properties();
					try (InputStream in = PropertiesConsumer.class.getClassLoader().getResourceAsStream(files[i]))
					{
						if (in == null)
							throw new IOException("Properties file not found: " + files[i]);
						p.load(in);
					}
				}
				Map<String, String> sorted = new LinkedHashMap<String, String>();
				for (String name : p.stringPropertyNames())
					sorted.put(name, p.getProperty(name));
				all.addAll(sorted.entrySet());
			}
		}
		catch (IOException e)
		{
			throw new WTException(e);
		}
		entries = all.iterator();
	}

	public boolean hasNext()
	{
		return entries.hasNext();
	}

	public Map.Entry next()
	{
		return entries.next();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
