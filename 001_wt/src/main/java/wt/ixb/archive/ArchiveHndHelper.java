package wt.ixb.archive;

/**
 * Helpers for the handlers that archive and restore objects.
 */
public class ArchiveHndHelper {
}
