package wt.ixb.handlers.netmarkets;

/**
 * Imports container templates and their workflows.
 */
public class ImportHandler extends NMHandler {
}
