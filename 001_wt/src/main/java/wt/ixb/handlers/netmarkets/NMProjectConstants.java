package wt.ixb.handlers.netmarkets;

/**
 * Tag names of container templates.
 */
public class NMProjectConstants {
}
