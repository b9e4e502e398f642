package wt.project;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The references of all projects, read once and kept until a project is stored, changed or
 * deleted (the project service then clears it). It is on when wt.cache.size.ProjectCache is
 * greater than 0.
 */
public class ProjectCache
{
	private static final Logger logger = LogR.getLogger(ProjectCache.class.getName());
	/**
	 * Read once when the class loads; a changed property has no effect until the class is loaded
	 * again.
	 */
	private static final boolean ENABLED;
	private static final ProjectCache INSTANCE = new ProjectCache();

	static
	{
		try
		{
			// A failure to read the property fails class loading. A missing property counts as 0,
			// which turns caching off.
			ENABLED = WTProperties.getLocalProperties().getProperty("wt.cache.size.ProjectCache", 0) > 0;
		}
		catch (Throwable t)
		{
			throw new ExceptionInInitializerError(t);
		}
	}

	private Vector entries;

	/** The cache, or null when caching is off. */
	public static ProjectCache getProjectCache()
	{
		// Callers must handle null when caching is off.
		return ENABLED ? INSTANCE : null;
	}

	/** The references (ProjectReference) of all projects. */
	public synchronized Enumeration getEntries() throws WTException
	{
		// Loads under the lock, so concurrent first callers run the query only once.
		if (entries == null)
		{
			Vector refs = new Vector();
			QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(Project.class));
			while (qr.hasMoreElements())
				refs.addElement(ProjectReference.newProjectReference((Project) qr.nextElement()));
			// Assigned only after the whole result is read, so a failed query leaves the cache
			// empty and the next call retries.
			entries = refs;
			if (logger.isDebugEnabled())
				logger.debug("ProjectCache loaded " + refs.size() + " projects");
		}
		// Callers enumerate a copy and never see the cached Vector itself.
		return ((Vector) entries.clone()).elements();
	}

	/** Forgets the entries; they are read again on next use. */
	public synchronized void clear()
	{
		entries = null;
	}
}
