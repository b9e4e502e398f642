package wt.ixb.handlers.netmarkets;

/**
 * Settings of container imports.
 */
public class NMImportProperties {
}
