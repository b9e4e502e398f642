package wt.jmx.core;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenType;

/**
 * Facts about this VM for the MBeans.
 */
public final class MBeanUtilities
{
	/** Start time of this VM, in milliseconds since the epoch. */
	public static final long VM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

	/**
	 * One counter for all MBeans of this VM, so sequence numbers never repeat within the VM. The
	 * first number is 1.
	 */
	private static final AtomicLong notificationSequence = new AtomicLong();

	private MBeanUtilities()
	{
	}

	/**
	 * Returns the next sequence number for a JMX notification of this VM.
	 */
	public static long getNotificationSequenceNumber()
	{
		return notificationSequence.incrementAndGet();
	}

	/**
	 * Returns a hash map sized to hold the expected number of entries without rehashing.
	 */
	public static <K, V> HashMap<K, V> newHashMap(int expectedSize, float loadFactor)
	{
		// The capacity is rounded up past expectedSize / loadFactor. For example, 10 entries at
		// 0.75 give 13 + 1 = 14, which HashMap raises to 16 with a threshold of 12, so 10 entries
		// fit.
		return new HashMap<K, V>((int) (expectedSize / loadFactor) + 1, loadFactor);
	}

	/**
	 * Returns a hash set sized to hold the expected number of elements without rehashing.
	 */
	public static <E> HashSet<E> newHashSet(int expectedSize, float loadFactor)
	{
		return new HashSet<E>((int) (expectedSize / loadFactor) + 1, loadFactor);
	}

	/**
	 * Returns the MBean info with the named attributes described by the given open types.
	 */
	public static MBeanInfo fixOpenMBeanAttrInfo(MBeanInfo info, Map<String, ? extends OpenType> openTypeForAttribute)
	{
		// Replaced entries go into this copy; the array inside info is not changed.
		MBeanAttributeInfo[] attributes = info.getAttributes().clone();
		for (int i = 0; i < attributes.length; i++)
		{
			MBeanAttributeInfo a = attributes[i];
			OpenType type = openTypeForAttribute.get(a.getName());
			// Attributes without an open type in the map keep their original info.
			if (type != null)
				attributes[i] = new OpenMBeanAttributeInfoSupport(a.getName(), a.getDescription(), type, a.isReadable(),
						a.isWritable(), a.isIs());
		}
		return new MBeanInfo(info.getClassName(), info.getDescription(), attributes, info.getConstructors(),
				info.getOperations(), info.getNotifications(), info.getDescriptor());
	}

	/**
	 * An empty table of the type, sized for the expected number of rows.
	 */
	public static javax.management.openmbean.TabularDataSupport newTabularDataSupport(javax.management.openmbean.TabularType type,
			int expectedSize, float loadFactor)
	{
		// At least 16. For example, 5 rows at 0.75 give 7, which is raised to 16.
		return new javax.management.openmbean.TabularDataSupport(type, Math.max(16, (int) (expectedSize / loadFactor) + 1), loadFactor);
	}

	/**
	 * The string trimmed; the default when it is null or empty once trimmed.
	 */
	public static String cleanupString(String string, String defaultValue)
	{
		if (string == null)
			return defaultValue;
		String trimmed = string.trim();
		// A string of only whitespace counts as empty and gives the default.
		return (trimmed.length() == 0) ? defaultValue : trimmed;
	}

	/**
	 * The local properties of this VM (wt.properties and its overrides).
	 */
	public static java.util.Properties getProperties()
	{
		try
		{
			return wt.util.WTProperties.getLocalProperties();
		}
		catch (java.io.IOException e)
		{
			// Unchecked, so MBean methods need not declare IOException.
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * The message pattern (java.text.MessageFormat) with the arguments filled in.
	 */
	public static String formatMessage(String pattern, Object[] args)
	{
		return java.text.MessageFormat.format(pattern, args);
	}

	/**
	 * The timestamp in JDBC form followed by the ID of this VM's time zone, for example
	 * "2026-12-12 15:00:00.0 GMT".
	 */
	public static String renderAsTimestampPlusTimeZone(java.util.Date date)
	{
		return renderAsTimestampPlusTimeZone(new java.sql.Timestamp(date.getTime()));
	}

	public static String renderAsTimestampPlusTimeZone(java.sql.Timestamp timestamp)
	{
		// Timestamp.toString renders in the default time zone, so the appended ID names the zone
		// of the shown time.
		return timestamp + " " + java.util.TimeZone.getDefault().getID();
	}

	/**
	 * The URL of a resource named by a URL, a file path or a class path resource name; null when
	 * none is found.
	 */
	public static java.net.URL getAppropriateURL(String name)
	{
		try
		{
			// Tried first, so a name with a protocol is used as given. A plain path has no
			// protocol, throws, and falls through.
			return new java.net.URL(name);
		}
		catch (java.net.MalformedURLException e)
		{
			// not a URL: a file or a class path resource
		}
		java.io.File file = new java.io.File(name);
		// Only an existing regular file counts. A directory or a missing path is looked up on the
		// class path.
		if (file.isFile())
		{
			try
			{
				return file.toURI().toURL();
			}
			catch (java.net.MalformedURLException e)
			{
				return null;
			}
		}
		// Class loader resource names take no leading slash, so "/a/b.xml" is looked up as
		// "a/b.xml". The result is null when it is not found.
		return MBeanUtilities.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
	}

	/**
	 * The lines of the reader: from line offset on (0-based) when offset is above 0, and at most
	 * maxLines of them when maxLines is above 0, the last ones when fromEnd is true, else the first.
	 */
	public static String[] tail(java.io.BufferedReader reader, long offset, long maxLines, boolean fromEnd) throws java.io.IOException
	{
		java.util.LinkedList<String> lines = new java.util.LinkedList<String>();
		long lineNumber = 0;
		// lineNumber counts every line read, the skipped ones included.
		for (String line; (line = reader.readLine()) != null; lineNumber++)
		{
			if (lineNumber < offset)
				continue;
			lines.add(line);
			if (maxLines > 0 && lines.size() > maxLines)
			{
				if (!fromEnd)
				{
					// The line just added is one over the limit. Dropping it and stopping leaves
					// the first maxLines lines.
					lines.removeLast();
					break;
				}
				// The oldest line goes, so no more than maxLines lines are held at any time.
				lines.removeFirst();
			}
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The lines of the reader in which the regular expression is found.
	 */
	public static String[] searchText(java.io.BufferedReader reader, String pattern, boolean ignoreCase) throws java.io.IOException
	{
		return searchText(reader, pattern, null, ignoreCase);
	}

	/**
	 * The records of the reader in which the regular expression is found. A record starts at each
	 * line that matches recordStartPattern (each line is a record of its own when it is null) and
	 * is returned with its lines joined by line feeds.
	 */
	public static String[] searchText(java.io.BufferedReader reader, String pattern, String recordStartPattern, boolean ignoreCase)
			throws java.io.IOException
	{
		// ignoreCase applies to the search pattern only, not to recordStartPattern.
		java.util.regex.Pattern search = java.util.regex.Pattern.compile(pattern, ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0);
		java.util.regex.Pattern recordStart = (recordStartPattern == null) ? null : java.util.regex.Pattern.compile(recordStartPattern);
		java.util.List<String> found = new java.util.ArrayList<String>();
		StringBuilder record = null;
		for (String line; (line = reader.readLine()) != null;)
		{
			// The start pattern must match the whole line, while the search pattern may be found
			// anywhere in the record. The finished record is tested before the start line is
			// added.
			if (record != null && (recordStart == null || recordStart.matcher(line).matches()))
			{
				if (search.matcher(record).find())
					found.add(record.toString());
				record = null;
			}
			// Lines before the first start line form a record of their own.
			if (record == null)
				record = new StringBuilder(line);
			else
				record.append('\n').append(line);
		}
		// The last record has no following start line, so it is tested here. Empty input gives an
		// empty array.
		if (record != null && search.matcher(record).find())
			found.add(record.toString());
		return found.toArray(new String[found.size()]);
	}
}
