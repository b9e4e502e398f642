package wt.occurrence;

import wt.fc.Persistable;

/**
 * A master under which path occurrences are stored; deleting it removes them.
 */
public interface PathOccurrenceMasterContext extends Persistable {
}
