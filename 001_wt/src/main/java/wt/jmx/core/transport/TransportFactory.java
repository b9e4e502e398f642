package wt.jmx.core.transport;

import java.io.File;
import java.util.Properties;

import wt.jmx.core.MBeanUtilities;

/**
 * Makes the transports of the MBeans.
 */
public final class TransportFactory
{
	/**
	 * Only static factory methods are offered, so no instances are made.
	 */
	private TransportFactory()
	{
	}

	/**
	 * The transport to technical support: into the folder of the "wt.jmx.support.folder" setting,
	 * by default &lt;wt.home&gt;/logs/support.
	 */
	/**
	 * The transport of the usage reports: into the folder of the "wt.jmx.phonehome.folder"
	 * setting, by default &lt;wt.home&gt;/logs/phonehome. Nothing is sent outside.
	 */
	public static Transport getPhoneHomeTransport()
	{
		// The folder setting wins. Otherwise the folder is <wt.home>/logs/phonehome, and a missing
		// wt.home gives ./logs/phonehome.
		Properties props = MBeanUtilities.getProperties();
		String folder = props.getProperty("wt.jmx.phonehome.folder");
		return new Transport((folder != null) ? new File(folder) : new File(new File(props.getProperty("wt.home", "."), "logs"), "phonehome"));
	}

	/**
	 * The "wt.jmx.support.folder" setting wins. Otherwise the folder is <wt.home>/logs/support,
	 * with "." taking the place of a missing wt.home.
	 */
	public static Transport getSupportTransport()
	{
		Properties props = MBeanUtilities.getProperties();
		String folder = props.getProperty("wt.jmx.support.folder");
		return new Transport((folder != null) ? new File(folder) : new File(new File(props.getProperty("wt.home", "."), "logs"), "support"));
	}
}
