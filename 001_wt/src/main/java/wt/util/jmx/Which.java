/*
 * Command-line tool that prints where a named resource resolves: URL, last-modified date, size and
 * CRC. Arguments are parsed in the constructor; run either asks every server manager in the
 * cluster for the data through the local server manager's MBean, or calls Dumper.checkResources in
 * this JVM. With -cluster, a failed or null remote result falls back to the local output under a
 * "Local Info" heading.
 */
package wt.util.jmx;

import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.mbeans.Dumper;
import wt.log4j.LogR;
import wt.util.WTContext;

/*********************************************************************
 * Utility to output information regarding where a given resource
 * resides and what it resolved to. This information is useful when
 * resources from different jar files are being used, such as extensions.
 **********************************************************************/
public final class Which {

	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(
			jmxResource.class.getName());

	/**
	 * Bad arguments print usage and exit with status 1; the null assignment only satisfies
	 * definite assignment, since System.exit does not return.
	 */
	public static void main(String argv[]) throws Exception {
		
		Which which;
		try {
			which = new Which(argv);
		}
		catch (Exception e) {
			which = null;
			usage();
			// Exit gracefully with error code indicating an error occurred.
			System.exit(1);
		}
		
		which.run();
	}
	
	private static void usage()  {

		System.err.println("");
		
		CommandLineUtils.outputAndUnderscoreString(System.err, Which.class.getName() + ':');
		CommandLineUtils.breakAndOutputString(System.err, RESOURCE.getString("40"));
        
		System.err.println("");

		CommandLineUtils.outputAndUnderscoreString(System.err, RESOURCE.getString("33"));
		CommandLineUtils.breakAndOutputString(System.err, "java " + Which.class.getName() +
            " [-cluster] <" + RESOURCE.getString("41") + '>');
	}
	
	private final String	resourceName;
	private final boolean	clusterOutput;
	
	/**
	 * Only two forms are accepted, e.g. {"x"} gives resource x locally and {"-cluster","x"} gives
	 * x cluster-wide; {"x","-cluster"} or no arguments throws.
	 */
	private Which(final String argv[]) throws Exception {

		if (argv.length == 1) {
			clusterOutput = false;
			resourceName = argv[0];
		}
		else if ((argv.length == 2) && "-cluster".equals(argv[0])) {
			clusterOutput = true;
			resourceName = argv[1];
		}
		else {
			// Generate an exception which will result in usage being displayed.
			throw new IllegalArgumentException("Inappropriate arguments");
		}
		
	}

	private void run() throws Exception {

		boolean clusterDumpDisplayed = false;

		if (clusterOutput) {
			Map<String, Object> clusterCheck = null;
			try {
				// Initialize the context before connecting to the server manager.
				WTContext.init(null, true);
				
				final JMXConnector localConnector = JmxConnectUtil.getDefaultServerManagerLocalConnector();
				try {
					final MBeanServerConnection connection = localConnector.getMBeanServerConnection();
					
					final String stringClassName = String.class.getName();
					
					final ObjectName managerName =
							new ObjectName(MBeanRegistry.DOMAIN + ':' +
							               MBeanRegistry.getPropString(new String [] [] {{"wt.processGroup", "MethodServers"}}));
					
					final ObjectName dumperName =
							new ObjectName(MBeanRegistry.DOMAIN + ':' + MBeanRegistry.getPropString(Dumper.OBJECT_NAME_POSTFIX));

					// Matches the four parameters of invokeInAllServerManagers: target MBean name,
					// operation name, operation arguments, and their type signature.
					final String signatureTypes [] = {ObjectName.class.getName(), stringClassName, Object[].class.getName(), String[].class.getName()};

					final Object invokeParams[] = {dumperName, "checkResources",
							new Object [] {resourceName}, new String [] {stringClassName}};

					clusterCheck = (Map<String, Object>)connection.invoke(managerName,
                            "invokeInAllServerManagers", invokeParams, signatureTypes);
				}
				finally {
					try {
						localConnector.close();
					}
					catch (Exception e) {
						LogR.getLogger(Which.class.getName()).
                        warn("Could not close JMX connection to server manager", e);
					}
				}
			}
			// Don't wrap if this is a serious problem.
			catch (VirtualMachineError vme) {
				// VirtualMachineError is rethrown; any other Throwable is logged and clusterCheck
				// stays null, which selects the local fallback below.
				throw vme;
			}
			// but log and fall back to local data otherwise.
			catch (Throwable t) {
				LogR.getLogger(Which.class.getName()).
                        error("Could not obtain resource info from server managers; will output local info", t);
			}
			if (clusterCheck != null) {
				clusterDumpDisplayed = true;
				System.out.println();
				for (Map.Entry<String, Object> entry : clusterCheck.entrySet()) {

					// Values should be an exception or an array of CompositeData
					// when retrieving information from server manager instances.
					final Object value = entry.getValue();
					// A null value reaches outputResourceInfo and prints "Resource not found"; any
					// value of another type is skipped without output.
					if (value instanceof CompositeData []
                        || value == null) {
						outputResourceInfo("Server Manager: " + entry.getKey(),
                                           (CompositeData[]) value);
					}
				}
			}
		}
		
		if (!clusterDumpDisplayed) {
			System.out.println();
			
			// The heading is passed only in cluster mode, so a plain run prints no title.
			outputResourceInfo(clusterOutput ? "Local Info" : null, Dumper.newDumper().checkResources(resourceName));
		}
	}
	
	private void outputResourceInfo(final String sourceTitle, final CompositeData [] resourceData) {
		
		if (sourceTitle != null) {
			CommandLineUtils.outputAndUnderscoreString(System.out, sourceTitle, '-');
		}

		// Null and empty arrays are both reported as not found.
		if ((resourceData != null) && (resourceData.length != 0)) {
			for (CompositeData resourceInfo : resourceData) {
	
				final String url = (String)resourceInfo.get("url");
				final Date lastModified = (Date)resourceInfo.get("lastModified");
				final Long size = (Long)resourceInfo.get("size");
				final Long crc = (Long)resourceInfo.get("crc");
				
				// Entries without a size are skipped entirely.
				if (size != null) {
					System.out.println("URL: " + url);
					System.out.println("  Last Modified: " + lastModified);
					System.out.println("  Size: " + size);
					System.out.println("  CRC: " + crc);
					System.out.println();
				}
			}
		}
		else {
			System.out.println("Resource not found");
			System.out.println();
		}
	}
}
