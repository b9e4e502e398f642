package wt.occurrence;

import wt.iba.value.IBAHolder;

/**
 * Occurrence data that holds attributes defined by users.
 */
public interface UserIBAOccurrenceData extends OccurrenceData, IBAHolder {
}
