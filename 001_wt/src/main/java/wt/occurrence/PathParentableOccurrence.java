package wt.occurrence;

/**
 * An occurrence that paths can continue below.
 */
public interface PathParentableOccurrence extends Occurrence {

	/**
	 * PathOccurrence redeclares this method with the same return type.
	 */
	public PathOccurrenceMasterContext getContext();
}
