package wt.occurrence;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The combination of a path occurrence (the parent) and an occurrence that a path continues to
 * (the child), in the context of the parent.
 */
public interface CombinedPathOccurrence extends PathParentableOccurrence {

	/**
	 * The parent is always a PathOccurrence. The child may itself be a combined occurrence, so
	 * paths can continue through several levels.
	 */
	public PathOccurrence getParent();

	public PathParentableOccurrence getChild();

	public PathOccurrenceMasterContext getContext();

	/**
	 * The context is a PathOccurrenceMasterContext, unlike the PathOccurrenceContext of the
	 * occurrence's data.
	 */
	public void setContext(PathOccurrenceMasterContext context) throws WTPropertyVetoException, WTException;
}
