package wt.ixb.publicforhandlers;

/**
 * Helpers for import/export handlers.
 */
public class IxbHndHelper {
}
