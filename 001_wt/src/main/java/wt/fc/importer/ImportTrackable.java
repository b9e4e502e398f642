package wt.fc.importer;

import wt.fc.Persistable;

/**
 * Marks a class whose objects record that they were brought in by an import.
 */
public interface ImportTrackable extends Persistable {
}
