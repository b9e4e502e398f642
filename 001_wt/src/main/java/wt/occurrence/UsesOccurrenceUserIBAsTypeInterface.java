package wt.occurrence;

/**
 * The type information of the user attributes of a uses occurrence.
 */
public interface UsesOccurrenceUserIBAsTypeInterface {

	public UsesOccurrenceUserIBAsTypeInfo getTypeInfoUsesOccurrenceUserIBAs();

	/**
	 * Unlike the occurrence setters, this setter declares no veto exception.
	 */
	public void setTypeInfoUsesOccurrenceUserIBAs(UsesOccurrenceUserIBAsTypeInfo typeInfoUsesOccurrenceUserIBAs);
}
