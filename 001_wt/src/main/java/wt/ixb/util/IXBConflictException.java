package wt.ixb.util;

/**
 * Thrown when an import stops on conflicts.
 */
public class IXBConflictException extends wt.util.WTException {
}
