package wt.ixb.handlers.netmarkets;

/**
 * Resolves the principals named in imported workflows.
 */
public class WfImportOrgUtils {
}
