package wt.facade.persistedcollection;

import wt.fc.Persistable;

/**
 * Marks a class whose objects can be members of a persisted collection.
 */
public interface PersistedCollectable extends Persistable {
}
