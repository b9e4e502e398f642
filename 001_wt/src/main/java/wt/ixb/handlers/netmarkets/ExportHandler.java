package wt.ixb.handlers.netmarkets;

/**
 * Exports container templates and their objects.
 */
public class ExportHandler {
}
