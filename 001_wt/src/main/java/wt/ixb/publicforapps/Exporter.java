package wt.ixb.publicforapps;

/**
 * Exports objects to import/export documents through the registered class handlers.
 */
public class Exporter {
}
