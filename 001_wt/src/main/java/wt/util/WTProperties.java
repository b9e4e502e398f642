package wt.util;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * The system settings: "wt.properties" read from the class path, overlaid by the "wt.*" Java
 * system properties (so a setting can be given with -D on the command line).
 */
public class WTProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public static final String PROPERTIES_FILE = "wt.properties";

	private static WTProperties localProperties;

	protected WTProperties(Properties defaults)
	{
		super(defaults);
	}

	/**
	 * Returns the settings of this VM, loading them on the first call (or after reset).
	 */
	public static synchronized WTProperties getLocalProperties() throws IOException
	{
		if (localProperties == null)
		{
			WTProperties p = new WTProperties(new Properties());
			p.load(PROPERTIES_FILE);
			for (String name : System.getProperties().stringPropertyNames())
			{
				if (name.startsWith("wt."))
					p.setProperty(name, System.getProperty(name));
			}
			localProperties = p;
		}
		return localProperties;
	}

	/**
	 * Returns the settings of the server. The server reads the same "wt.properties" as the
	 * local VM.
	 */
	public static WTProperties getServerProperties() throws IOException
	{
		return getLocalProperties();
	}

	/**
	 * Forgets the loaded settings; the next getLocalProperties reads them again.
	 */
	public static synchronized void reset()
	{
		localProperties = null;
	}

	/**
	 * Returns the server codebase: the "wt.server.codebase" setting, or else the codebase of the
	 * applet, or null.
	 */
	public static URL getServerCodebase(Applet applet, WTProperties properties) throws MalformedURLException
	{
		String codebase = properties.getProperty("wt.server.codebase");
		if (codebase != null && codebase.length() > 0)
			return new URL(codebase);
		return (applet != null) ? applet.getCodeBase() : null;
	}

	/**
	 * Loads a properties file from the class path; a missing file adds nothing.
	 */
	protected void load(String resource) throws IOException
	{
		ClassLoader loader = WTProperties.class.getClassLoader();
		try (InputStream in = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource))
		{
			if (in != null)
				load(in);
		}
	}

	public boolean getProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public int getProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getProperty(String key, long defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
