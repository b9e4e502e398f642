package wt.ixb.handlers.netmarkets;

/**
 * Helpers of container imports and exports.
 */
public class ProjectIXUtils {
}
