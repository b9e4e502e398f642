package wt.fc.archive;

import wt.fc.Persistable;

/**
 * Marks a class whose objects can be archived on their own (with what belongs to them).
 */
public interface ArchiveablePrimary extends Persistable {
}
