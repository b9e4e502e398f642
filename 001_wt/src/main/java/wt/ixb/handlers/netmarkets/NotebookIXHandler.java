package wt.ixb.handlers.netmarkets;

/**
 * Exports and imports notebooks of containers.
 */
public class NotebookIXHandler {
}
