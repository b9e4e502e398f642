/*
 * Declares an occurrence reached along a path from a root. It holds a master context, a uses
 * occurrence and its name, a path name, a sub path and a data vector. As a UsesPathToOccurrence,
 * it can also be named by the ids along its path.
 */
package wt.occurrence;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.util.WTException;
import java.util.Vector;

/**
 * An occurrence along a path of uses occurrences from a root.
 */
public interface PathOccurrence extends PathParentableOccurrence, UsesPathToOccurrence {

	public PathOccurrenceMasterContext getContext();

	public ObjectReference getContextReference();

	public void setContextReference(ObjectReference _contextReference) throws WTPropertyVetoException;

	public Vector getOccurrenceDataVector();

	public PathOccurrence getSubPath();

	public UsesOccurrenceReference getUsesReference();

	public void setContext(PathOccurrenceMasterContext _context) throws WTPropertyVetoException, WTException;

	public void setOccurrenceDataVector(Vector _occurrenceDataVector) throws WTPropertyVetoException;

	public void setUses(UsesOccurrence _uses) throws WTPropertyVetoException;

	public String getUsesName();

	public void setUsesName(String name) throws WTPropertyVetoException;

	public String getPathName();

	public void setPathName(String pathName) throws WTPropertyVetoException;

	/**
	 * Paired with getSubPath and with setSubPathReference, which sets the sub path by reference.
	 */
	public boolean hasSubPath();

	public Vector getPathList();

	public void setSubPathReference(ObjectReference subPathRef) throws WTPropertyVetoException;

	public String getIdentity();

	public String getType();
}
