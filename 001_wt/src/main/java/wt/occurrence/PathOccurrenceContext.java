package wt.occurrence;

import wt.fc.Persistable;

/**
 * An iteration under whose structure path occurrences are navigated.
 */
public interface PathOccurrenceContext extends Persistable {
}
