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
		MBeanAttributeInfo[] attributes = info.getAttributes().clone();
		for (int i = 0; i < attributes.length; i++)
		{
			MBeanAttributeInfo a = attributes[i];
			OpenType type = openTypeForAttribute.get(a.getName());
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
	public static String renderAsTimestampPlusTimeZone(java.sql.Timestamp timestamp)
	{
		return timestamp + " " + java.util.TimeZone.getDefault().getID();
	}
}
