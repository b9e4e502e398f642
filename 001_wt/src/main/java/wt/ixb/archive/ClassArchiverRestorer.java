package wt.ixb.archive;

/**
 * Marks a class handler that restores archived objects under the object identifiers they had
 * when they were archived.
 */
public interface ClassArchiverRestorer {
}
