package wt.jmx.core.mbeans;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

/**
 * Management interface of the dumper: resources of the class path and the threads of this VM.
 */
public interface DumperMBean
{
	CompositeData[] checkResources(String resourceName) throws IOException, OpenDataException;

	String[] getFullStackTrace();

	/** Runs the script in this VM with the named script engine; the script sees its arguments as "args". */
	Object executeScript(String language, String script, Object[] args) throws Exception;
}
