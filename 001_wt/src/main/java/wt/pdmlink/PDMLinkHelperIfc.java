package wt.pdmlink;

/**
 * Type of the site helper that PDMLinkHelperFactory creates from the class named by the
 * property wt.pdmlink.PDMLinkHelper (through that class's static no-argument factory method
 * "new" + simple class name).
 */
public interface PDMLinkHelperIfc {
}
