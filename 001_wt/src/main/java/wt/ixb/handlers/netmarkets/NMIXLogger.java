package wt.ixb.handlers.netmarkets;

/**
 * Writes the log of a container import.
 */
public class NMIXLogger {
}
