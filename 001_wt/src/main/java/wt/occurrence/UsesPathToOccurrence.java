package wt.occurrence;

/**
 * A path to an occurrence that ends in a uses occurrence.
 */
public interface UsesPathToOccurrence extends PathToOccurrence {
}
