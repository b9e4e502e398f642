package wt.ixb.publicforhandlers;

/**
 * Logs import/export messages.
 */
public class LogHelper {
}
