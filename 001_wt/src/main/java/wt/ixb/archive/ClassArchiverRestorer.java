package wt.ixb.archive;

/**
 * A class handler that also restores its objects from an archive.
 */
public interface ClassArchiverRestorer {
}
