/*
 * Collects the support files of this VM under one call number. File viewer MBeans are found by
 * querying the MBean server for every name in the registry's domain and are reached through
 * server.invoke, not by direct reference. The system properties and a thread dump are then written
 * through one support transport. Failures of individual viewers are logged and held until the end;
 * an exception while writing the properties or the dump ends the call at once.
 */
package wt.jmx.core.mbeans;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.log4j.LogR;

/**
 * Sends the support files of this VM to technical support (see TransportFactory.getSupportTransport):
 * the file of every registered file viewer MBean, the system properties, a thread dump.
 */
public class TechSupport extends SelfAwareMBean implements TechSupport2MBean
{
	/**
	 * Key properties appended to the object name under which this MBean registers.
	 */
	public static final String[][] OBJECT_NAME_POSTFIX = { { "wt.subsystem", "TechSupport" } };

	private static final Logger logger = LogR.getLogger(TechSupport.class.getName());

	public TechSupport() throws NotCompliantMBeanException
	{
		super(TechSupport2MBean.class);
	}

	@Override
	public String[][] getObjectNameSuffix()
	{
		return OBJECT_NAME_POSTFIX;
	}

	@Override
	public void sendFilesToSupport(long callNumber) throws Exception
	{
		// The JMX operation always sends all three kinds of files, with no description.
		sendFilesToSupport(callNumber, null, true, true, true);
	}

	/**
	 * Sends the chosen files under the call number, with the description (may be null). A file that
	 * fails is logged and the others are still sent; the first failure is thrown at the end.
	 */
	public void sendFilesToSupport(long callNumber, String description, boolean fileViewers, boolean systemProperties,
			boolean threadDump) throws Exception
	{
		// Keeps only the first viewer failure; later ones are logged only.
		Exception failure = null;
		if (fileViewers)
		{
			MBeanServer server = MBeanRegistry.getMBeanServer();
			// The pattern domain:* matches every MBean of the registry's domain, whatever its
			// type.
			Set<ObjectName> names = server.queryNames(new ObjectName(MBeanRegistry.DOMAIN + ":*"), null);
			for (ObjectName name : names)
			{
				try
				{
					// Checks the MBean's class, so any registered bean implementing
					// FileViewerMBean is included.
					if (server.isInstanceOf(name, FileViewerMBean.class.getName()))
					{
						// The signature must name the primitive long so the server matches
						// sendFileToSupport(long, String).
						server.invoke(name, "sendFileToSupport", new Object[] { Long.valueOf(callNumber), description },
								new String[] { long.class.getName(), String.class.getName() });
						logger.info("Sent the file of " + name);
					}
				}
				catch (Exception e)
				{
					logger.error("Could not send the file of " + name, e);
					if (failure == null)
						failure = e;
				}
			}
		}
		Transport transport = TransportFactory.getSupportTransport();
		if (systemProperties)
		{
			Map<String, Object> attributes = Transport.createAttributes(callNumber, description);
			attributes.put(Transport.FILENAME, "systemProperties.txt");
			// Closing the PrintStream also closes the transport's file stream.
			try (PrintStream out = new PrintStream(transport.getOutputStream(attributes), false, "UTF-8"))
			{
				// Copying into a TreeMap writes the lines sorted by key, e.g. file.encoding before
				// java.version.
				for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
					out.println(e.getKey() + "=" + e.getValue());
			}
		}
		if (threadDump)
		{
			Map<String, Object> attributes = Transport.createAttributes(callNumber, description);
			attributes.put(Transport.FILENAME, "threadDump.txt");
			try (OutputStream stream = transport.getOutputStream(attributes); PrintStream out = new PrintStream(stream, false, "UTF-8"))
			{
				// The two true flags add locked monitors and ownable synchronizers to each
				// thread's entry.
				for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
					out.print(info);
			}
		}
		// This is the folder Transport.getOutputStream writes the call's files into: the transport
		// folder plus the call number.
		logger.info("Support files of call " + callNumber + " are in " + new java.io.File(transport.getFolder(), String.valueOf(callNumber)));
		// Thrown only after the properties and thread dump are written.
		if (failure != null)
			throw failure;
	}
}
