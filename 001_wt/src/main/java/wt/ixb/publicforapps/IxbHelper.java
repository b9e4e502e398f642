package wt.ixb.publicforapps;

/**
 * Entry points of the import/export framework for applications.
 */
public class IxbHelper {
}
