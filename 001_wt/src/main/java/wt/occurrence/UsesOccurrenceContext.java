package wt.occurrence;

import wt.fc.Persistable;

/**
 * An object under which uses occurrences are stored.
 */
public interface UsesOccurrenceContext extends Persistable {
}
