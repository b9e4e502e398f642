package wt.index;

/**
 * Marks a class whose objects are indexed for search; each holds the set of indexers that index it.
 */
public interface Indexable {
}
