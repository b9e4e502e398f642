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
	private final Iterator<String> entryFiles;
	private String currentFile;

	public PropertiesConsumer(String[] files) throws WTException
	{
		// Without machine names, every file must exist, or construction throws.
		this(files, false);
	}

	/**
	 * Iterates over the files of a comma-separated list.
	 */
	public PropertiesConsumer(String files) throws WTException
	{
		this(files, false);
	}

	/**
	 * Iterates over the files of a comma-separated list (none when null). With machineName, each
	 * file "name.ext" is read as "name.<host name>.ext", the settings of this machine, and one
	 * that is missing is skipped.
	 */
	public PropertiesConsumer(String files, boolean machineName) throws WTException
	{
		// machineName renames each file and also makes a missing file be skipped.
		this(machineFiles(files, machineName), machineName);
	}

	private PropertiesConsumer(String[] files, boolean skipMissing) throws WTException
	{
		List<Map.Entry> all = new ArrayList<Map.Entry>();
		List<String> fileOfEntry = new ArrayList<String>();
		try
		{
			for (int i = 0; i < files.length; i++)
			{
				Properties p;
				// Only the first position can be WTProperties, and only when it names
				// PROPERTIES_FILE; anywhere else that name is read from the class path.
				if (i == 0 && WTProperties.PROPERTIES_FILE.equals(files[i]))
					p = WTProperties.getLocalProperties();
				else
				{
					p = new Properties();
					// Resolved through this class's loader, not the thread context loader.
					try (InputStream in = PropertiesConsumer.class.getClassLoader().getResourceAsStream(files[i]))
					{
						if (in == null && skipMissing)
							continue;
						if (in == null)
							throw new IOException("Properties file not found: " + files[i]);
						p.load(in);
					}
				}
				// Entries of one file come in the order stringPropertyNames gives, which
				// Properties does not define. Defaults of the Properties are included.
				Map<String, String> sorted = new LinkedHashMap<String, String>();
				for (String name : p.stringPropertyNames())
					sorted.put(name, p.getProperty(name));
				all.addAll(sorted.entrySet());
				// Parallel to all: one file name per entry, so next can report the file of each
				// entry.
				for (int n = 0; n < sorted.size(); n++)
					fileOfEntry.add(files[i]);
			}
		}
		catch (IOException e)
		{
			// A missing required file or a read failure surfaces as WTException.
			throw new WTException(e);
		}
		entries = all.iterator();
		entryFiles = fileOfEntry.iterator();
		// Starts at the first file name, even when that file was skipped or had no entries.
		currentFile = (files.length > 0) ? files[0] : null;
	}

	private static String[] machineFiles(String files, boolean machineName) throws WTException
	{
		if (files == null || files.trim().length() == 0)
			return new String[0];
		String[] names = files.split(",");
		String host = null;
		for (int i = 0; i < names.length; i++)
		{
			names[i] = names[i].trim();
			if (!machineName)
				continue;
			if (host == null)
			{
				try
				{
					// The host name is looked up once, and only when machine names are asked for.
					host = java.net.InetAddress.getLocalHost().getHostName();
				}
				catch (IOException e)
				{
					throw new WTException(e);
				}
			}
			int dot = names[i].lastIndexOf('.');
			// On host "srv1", "wt.properties" becomes "wt.srv1.properties", "a.b.c" becomes
			// "a.b.srv1.c", and "name" becomes "name.srv1".
			names[i] = (dot < 0) ? names[i] + "." + host : names[i].substring(0, dot) + "." + host + names[i].substring(dot);
		}
		return names;
	}

	/**
	 * The file of the entry returned last (the first file before any is).
	 */
	public String getCurrentFile()
	{
		return currentFile;
	}

	public boolean hasNext()
	{
		return entries.hasNext();
	}

	public Map.Entry next()
	{
		// The file is advanced together with the entry so the two stay in step. Past the end, both
		// throw NoSuchElementException.
		currentFile = entryFiles.next();
		return entries.next();
	}

	public void remove()
	{
		// Entries cannot be removed.
		throw new UnsupportedOperationException();
	}
}
