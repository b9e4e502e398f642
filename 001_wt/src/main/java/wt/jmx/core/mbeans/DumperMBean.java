package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * Management interface of the dumper: resources of the class path and the threads of this VM.
 */
public interface DumperMBean
{
	/**
	 * The name may carry a leading slash. No copy found gives an empty array.
	 */
	CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException;

	/**
	 * Lines of all threads; an empty line follows each thread.
	 */
	String[] getFullStackTrace();

	/**
	 * The attributes of the MBeans of this VM: for each object name (a pattern, narrowed by the
	 * query of the same position when there is one), a map of each matching MBean's name to the
	 * values of the attributes named at the same position.
	 */
	java.util.Map<javax.management.ObjectName, javax.management.AttributeList>[] getAttributes(javax.management.ObjectName[] names,
			javax.management.QueryExp[] queries, String[][] attributes) throws Exception;

	/** Runs the script in this VM with the named script engine; the script sees its arguments as "args". */
	Object executeScript(String language, String script, Object[] args) throws Exception;
}
