package wt.fc.archive;

import wt.fc.Persistable;

/**
 * A persistent object that may be archived along with the objects it belongs to.
 */
public interface Archiveable extends Persistable {
}
