package wt.build;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * Tells which of the given objects (links, occurrences) take no part in a build.
 */
public interface ParticipateInBuildDelegate {

	/**
	 * Only the returned objects are left out; all the others take part.
	 */
	public WTCollection getObjectsNotParticipatingInBuild(WTCollection objects) throws WTException;
}
