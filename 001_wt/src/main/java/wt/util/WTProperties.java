package wt.util;

import java.applet.Applet;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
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

	/**
	 * getLocalProperties and reset access this under the class monitor;
	 * getLocalPropertiesNoLocking reads it without the monitor.
	 */
	private static WTProperties localProperties;

	private static final Object RESET_LOCK = new Object();

	private static final PropertyChangeSupport changeSupport = new PropertyChangeSupport(WTProperties.class);

	public WTProperties(Properties defaults)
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
			// System properties are applied after the file, so "-Dwt.x=..." wins over
			// wt.properties. System properties not starting with "wt." are ignored.
			for (String name : System.getProperties().stringPropertyNames())
			{
				if (name.startsWith("wt."))
					p.setProperty(name, System.getProperty(name));
			}
			// The field is assigned only after loading succeeded. If load throws, it stays null
			// and the next call tries again.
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
	 * Returns the settings of this VM as getLocalProperties does, with an I/O failure thrown as a
	 * WTRuntimeException (for callers that cannot take a checked exception).
	 */
	public static WTProperties getLocalPropertiesNoLocking()
	{
		// Once the settings are loaded this path returns without taking the class lock. Until
		// then, it goes through the synchronized load.
		WTProperties p = localProperties;
		if (p != null)
			return p;
		try
		{
			return getLocalProperties();
		}
		catch (IOException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * The lock that a reset takes; hold it to change the settings without a reset in between.
	 */
	public static Object getResetLock()
	{
		return RESET_LOCK;
	}

	/**
	 * Reads the settings again and tells the listeners (an event with no property name, the old
	 * and the new settings as its values).
	 */
	public static void reset() throws IOException
	{
		WTProperties oldProperties;
		WTProperties newProperties;
		// RESET_LOCK is taken first and then the class lock. A caller holding RESET_LOCK keeps any
		// reset out; taking the two in the other order could deadlock against a reset.
		synchronized (RESET_LOCK)
		{
			synchronized (WTProperties.class)
			{
				oldProperties = localProperties;
				// The clear and the reload happen under the same lock, so no caller gets the old
				// settings in between. If the reload throws, the field stays null and listeners
				// are not told.
				localProperties = null;
				newProperties = getLocalProperties();
			}
		}
		// Listeners are told outside both locks, and only when settings had been loaded before.
		// PropertyChangeSupport fires nothing when old and new are equal, and Properties compare
		// by content, so a reload that changes nothing fires no event.
		if (oldProperties != null)
			changeSupport.firePropertyChange(null, oldProperties, newProperties);
	}

	public static void addLocalPropertyChangeListener(PropertyChangeListener listener) throws IOException
	{
		changeSupport.addPropertyChangeListener(listener);
	}

	public static void removeLocalPropertyChangeListener(PropertyChangeListener listener) throws IOException
	{
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Returns the settings under these (the next level of the defaults chain), or null.
	 */
	public Properties getDefaults()
	{
		return defaults;
	}

	/**
	 * Reads the defaults of any Properties instance, for walking a chain of defaults.
	 */
	public static final class IEPropertiesHolder
	{
		public static final IEPropertiesHolder instance = new IEPropertiesHolder();

		private IEPropertiesHolder()
		{
		}

		public Properties getDefaults(Properties properties)
		{
			// WTProperties exposes its own defaults; any other Properties needs reflection on the
			// field.
			if (properties instanceof WTProperties)
				return ((WTProperties) properties).getDefaults();
			try
			{
				java.lang.reflect.Field field = Properties.class.getDeclaredField("defaults");
				// setAccessible can be refused, for example by module encapsulation. Any such
				// failure returns null, the same answer as having no defaults.
				field.setAccessible(true);
				return (Properties) field.get(properties);
			}
			catch (ReflectiveOperationException | RuntimeException e)
			{
				return null;
			}
		}
	}

	/**
	 * Returns the server codebase: the "wt.server.codebase" setting, or else the codebase of the
	 * applet, or null.
	 */
	public static URL getServerCodebase() throws IOException
	{
		return getServerCodebase(null, getLocalProperties());
	}

	public static URL getServerCodebase(Applet applet, WTProperties properties) throws MalformedURLException
	{
		String codebase = properties.getProperty("wt.server.codebase");
		// An empty setting counts as unset. A malformed one throws MalformedURLException instead
		// of falling back to the applet.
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
		// getClassLoader returns null for classes on the bootstrap path, and the system loader is
		// searched then.
		try (InputStream in = (loader != null) ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource))
		{
			if (in != null)
				load(in);
		}
	}

	public boolean getProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		// Only "true" in any case counts as true; "yes" or "1" give false, not the default.
		return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public int getProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			// Surrounding spaces are trimmed, so " 12 " gives 12. Text that does not parse, such
			// as "12k", gives the default.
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

	/**
	 * Replaces each "$(name)" in the text by the value of that setting (left as it is when there
	 * is none) and each "$DATE(pattern)" by the current date in that SimpleDateFormat pattern.
	 */
	public String substitute(String text)
	{
		if (text == null || text.indexOf('$') < 0)
			return text;
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while (pos < text.length())
		{
			int start = text.indexOf('$', pos);
			int open = (start < 0) ? -1 : text.indexOf('(', start);
			int close = (open < 0) ? -1 : text.indexOf(')', open);
			// The name is the text between '$' and the first '(' after it: "$(a)" gives "" and
			// "$DATE(x)" gives "DATE".
			String name = (close < 0) ? null : text.substring(start + 1, open);
			// For anything else, such as no "(" and ")" after the '$' or another name, the text up
			// to and including the '$' is copied and the scan goes on. With no '$' left, the rest
			// is copied.
			if (name == null || !(name.length() == 0 || name.equals("DATE")))
			{
				int end = (start < 0) ? text.length() : start + 1;
				result.append(text, pos, end);
				pos = end;
				continue;
			}
			result.append(text, pos, start);
			String arg = text.substring(open + 1, close);
			if (name.equals("DATE"))
				result.append(new java.text.SimpleDateFormat(arg).format(new java.util.Date()));
			else
				result.append(getProperty(arg, text.substring(start, close + 1)));
			pos = close + 1;
		}
		return result.toString();
	}
}
