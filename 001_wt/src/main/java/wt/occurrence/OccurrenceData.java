package wt.occurrence;

import wt.fc.Persistable;

/**
 * Data carried by an occurrence in a context: documentation, attributes, ...
 */
public interface OccurrenceData extends Persistable {
}
