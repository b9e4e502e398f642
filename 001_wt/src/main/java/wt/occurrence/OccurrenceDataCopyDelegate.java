package wt.occurrence;

/**
 * Chooses how the data of an occurrence follows it when the occurrence is copied; a delegate of
 * this type is looked up for the class of the data.
 */
public interface OccurrenceDataCopyDelegate {
}
