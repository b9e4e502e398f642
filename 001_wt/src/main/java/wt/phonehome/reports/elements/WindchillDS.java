/*
 * Gathers data about the Windchill DS directory server over JMX and returns it as a flat string
 * map for the external system report. getExternalSystemData calls fetchWindchillDSData and turns
 * any failure into an info log entry and a null result, so callers get either a filled map or
 * null. fetchWindchillDSData opens a connector and reads info lines from a DSUtility MBean, two
 * system properties and the processor count. It parses fixed positions of the info array, and its
 * finally block always closes the connector. The connector and the connection are static fields
 * shared by all instances, and the result field is overwritten on every call.
 */
package wt.phonehome.reports.elements;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.jmx.WDSJMXConnector;

public class WindchillDS extends ExternalSystem {
	private static final Logger logger = LogR.getLogger(WindchillDS.class.getName());
	private static JMXConnector jmxc = null;
	private static MBeanServerConnection mbsc = null;
	/**
	 * Host and LDAP port are read once, when the class loads, and are used only to describe the
	 * endpoint in the error log.
	 */
	private static final String WDSHOST = WDSJMXConnector.getJMXHost();
	private static final int WDSPORT = WDSJMXConnector.getLDAPPort();
	private Map<String, String> result = null;
	private String VENDOR_NAME = "PTC - Windchill DS";

	@Override
	public Map<String, String> getExternalSystemData() {

		try {
			result = fetchWindchillDSData();
		} catch (Exception e) { // Do not break windchill in case we cannot
								// access the JMX WindchillDS
			logger.info("Could not obtain WindchillDS data.", e);
			result = null;
		}

		return result;
	}

	private Map<String, String> fetchWindchillDSData() throws Exception {
		logger.trace("Obtaining WindchillDS data");
		String sPort = null;

		String[] SystemPM;

		try {
			// sPort stays null if this call fails; the catch block then reports the LDAP port
			// instead of the JMX port.
			sPort = WDSJMXConnector.getJMXPort();

			jmxc = WDSJMXConnector.getWDSJMXConnector();
			mbsc = jmxc.getMBeanServerConnection();

			ObjectName name = new ObjectName("com.ptc:wt.subsystem=DSUtility");

			// Collect Windchill DS data
			String[] DSInfo = (String[]) mbsc.invoke(name, "displayDSInfo", null, null);
			// getSystemProperty returns an array, and only its first element is used, in
			// host_third_version.
			SystemPM = (String[]) mbsc.invoke(name, "getSystemProperty", new Object[] { "sun.os.patch.level" },
					new String[] { String.class.getName() });

			String[] os_arch = (String[]) mbsc.invoke(name, "getSystemProperty", new Object[] { "os.arch" },
					new String[] { String.class.getName() });

			// The following data is not part of displayDSInfo so we have to use
			// it separately
			Integer Windchill_DS_AvailableProcessors = (Integer) mbsc.getAttribute(
					new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME), "AvailableProcessors");

			// The capacity is only a sizing hint; the map always receives the same 18 keys,
			// whatever the array lengths are.
			result = new HashMap<String, String>(DSInfo.length + SystemPM.length);
			result.put("external_description", "LDAP");

			result.put("third_name", DSInfo[0]);
			result.put("third_vendor", VENDOR_NAME);
			// Get version
			String DS_VERSION = DSInfo[0] + " - Build ID " + DSInfo[1].substring(DSInfo[1].indexOf(":")+1).trim();
			result.put("third_version", DS_VERSION);
			result.put("host_arch", os_arch[0]);
			// get HOST related data
			result.put("AvailableProcessors", Windchill_DS_AvailableProcessors.toString());
			
					
			// Index 14 is stored as the full host name. Every DSInfo lookup here uses a fixed
			// position, and index 17 is the highest read, so the array needs at least 18 entries;
			// a shorter one throws, and the catch block handles it.
			String dsHost = DSInfo[14].substring(DSInfo[14].indexOf(":") + 1).trim(); 
			result.put("host_name_full", dsHost);
			
			// do we need to shorten the host name
			if (dsHost.indexOf(".")>-1) {
				// Keeps only the text before the first dot, so a name such as a.b.c becomes a.
				dsHost = dsHost.substring(0,dsHost.indexOf("."));
			}
			result.put("host_name", dsHost);
					
			
			
			
			// DSInfo[12] holds the operating system
			result.put("host_third_name", DSInfo[12].substring(DSInfo[12].indexOf(":") + 1).trim());
			result.put("host_third_vendor", "Unknown");
			// Joins the operating system text from index 12 and the first sun.os.patch.level value
			// with a space.
			result.put("host_third_version", DSInfo[12].substring(DSInfo[12].indexOf(":") + 1).trim() + " " + SystemPM[0]);
			result.put("host_arch_bit", "Unknown");

			// Total memory comes from DSInfo[16], used memory from DSInfo[17]
			result.put("phys_mem_total", DSInfo[16].substring(DSInfo[16].indexOf(":") + 1).trim());
			result.put("phys_mem_used", DSInfo[17].substring(DSInfo[17].indexOf(":") + 1).trim());
			result.put("phys_mem_type", "Physical");

			// Swap figures are not taken from the DS data, so these keys are present with null
			// values.
			result.put("swap_mem_total", null);
			result.put("swap_mem_used", null);
			result.put("swap_mem_type", "Swap");

			if (logger.isDebugEnabled()) {
				logger.debug("Return size=" + result.size());
				for (Map.Entry<String, String> entry : result.entrySet()) {
					logger.debug("Retun key=" + entry.getKey() + ",value=" + entry.getValue());
				}
			}
			return result;

		} catch (Exception e) { // Do not break windchill in case we cannot
								// access the JMX WindchillDS
			String connDesc = "WindchillDS - Host " + WDSHOST;
			String connEndPoint = sPort == null ? connDesc + " LDAP port: " + WDSPORT
					: connDesc + " JMX port: " + sPort;
			String connEndPointVal = sPort == null ? connDesc + ":" + WDSPORT : connDesc + ":" + sPort;
			logger.debug("Error accessing WindchillDS on " + connEndPoint, e);
			// Rethrown wrapped so getExternalSystemData can log it and return null.
			throw new Exception("Failed to obtain WindchillDS data", e);
		} finally {
			try {
				if (jmxc != null)
					jmxc.close();
			} catch (IOException ioe) {
				logger.error("Error closing JMXConnection to WindchillDS.", ioe);
			}
			// Clearing the static fields after closing means a later call never reuses a closed
			// connector; each call opens its own.
			jmxc = null;
			mbsc = null;
		}

	}

}
