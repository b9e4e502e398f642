package wt.index;

import java.io.Serializable;

/**
 * The indexers an indexable object is indexed by, kept in its stored (string) form.
 */
public class IndexerSet implements Serializable {

    static final long serialVersionUID = 1;

    private final String indexers;

    public IndexerSet(String indexers) {
        this.indexers = indexers;
    }

    @Override
    public boolean equals(Object obj) {
        // String.valueOf lets a null stored form compare and hash without throwing, so two sets
        // with null stored forms are equal.
        return (obj instanceof IndexerSet) && String.valueOf(indexers).equals(String.valueOf(((IndexerSet) obj).indexers));
    }

    @Override
    public int hashCode() {
        return String.valueOf(indexers).hashCode();
    }

    /** @return the stored form */
    @Override
    public String toString() {
        // May be null.
        return indexers;
    }
}
