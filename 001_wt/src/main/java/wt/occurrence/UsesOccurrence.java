/*
 * Declares an occurrence of a link's child under its parent. It holds its context and link, both
 * as objects and as ObjectReferences, along with a name, a path occurrence, and numeric and global
 * identifiers.
 */
package wt.occurrence;

import wt.util.WTPropertyVetoException;
import wt.util.WTException;
import wt.fc.ObjectReference;

/**
 * An occurrence of the child of an OccurrenceableLink under its parent.
 */
public interface UsesOccurrence extends Occurrence {

	public wt.occurrence.UsesOccurrenceContext getContext();

	public ObjectReference getContextReference();

	public wt.occurrence.OccurrenceableLink getLink();

	public ObjectReference getLinkReference();

	public String getName();

	public PathOccurrence getPathOccurrence();

	/**
	 * Both identifiers are primitive long, so an unset value cannot be null.
	 */
	public long getUsesOccurrenceDataIdentifier();

	public long getUsesOccurrenceIdentifier();

	public boolean isPlaceholder();

	public void setContext(wt.occurrence.UsesOccurrenceContext context) throws wt.util.WTPropertyVetoException, WTException;

	public void setContextReference(ObjectReference contextReference) throws wt.util.WTPropertyVetoException;

	public void setLink(wt.occurrence.OccurrenceableLink link) throws wt.util.WTPropertyVetoException, WTException;

	public void setName(String name) throws wt.util.WTPropertyVetoException;

	/**
	 * Unlike the other setters, declares no WTPropertyVetoException.
	 */
	public void setPathOccurrence(PathOccurrence pathOccurrence);

	public void setUsesOccurrenceDataIdentifier(long usesOccurrenceDataIdentifier) throws wt.util.WTPropertyVetoException;

	/**
	 * No getter for the global id is declared in this interface.
	 */
	public void setUsesOccurrenceGlobalId(String usesOccurrenceGlobalId) throws wt.util.WTPropertyVetoException;

	public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier) throws wt.util.WTPropertyVetoException;
}
