package wt.ixb.logging;

/**
 * A logger of import/export messages.
 */
public interface IxLoggingIfc {
}
