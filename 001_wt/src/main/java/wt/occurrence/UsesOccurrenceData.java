/*
 * Declares occurrence data tied to its occurrence through a DataOccurrenceReference, with a getter
 * and a setter.
 */
package wt.occurrence;

import wt.util.WTPropertyVetoException;

/**
 * Data of a uses occurrence.
 */
public interface UsesOccurrenceData extends OccurrenceData {

	public DataOccurrenceReference getOccReference();

	public void setOccReference(DataOccurrenceReference occReference) throws WTPropertyVetoException;
}
