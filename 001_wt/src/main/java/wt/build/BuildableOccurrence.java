package wt.build;

import wt.fc.Persistable;

/**
 * An occurrence that a build from a source structure creates; its source identification names
 * the source object it was built from.
 */
public interface BuildableOccurrence extends Persistable {

    /**
     * Read-only here: there is no setter, unlike BuildableLink.
     */
    public BuildReference getSourceIdentification();
}
