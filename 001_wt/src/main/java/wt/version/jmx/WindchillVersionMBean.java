package wt.version.jmx;

import javax.management.openmbean.TabularData;

/**
 * Management interface of the installed release: its assemblies, temporary patches and locales.
 */
public interface WindchillVersionMBean
{
	/**
	 * Standard MBean getter names, so JMX exposes these as read-only attributes named without the
	 * get prefix.
	 */
	public TabularData getInstalledAssemblies() throws Exception;

	public TabularData getTempPatches() throws Exception;

	public TabularData getLocaleSupport() throws Exception;
}
