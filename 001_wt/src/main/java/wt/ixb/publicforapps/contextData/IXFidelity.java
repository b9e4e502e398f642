package wt.ixb.publicforapps.contextData;

/**
 * How faithfully an import reproduces the exported objects.
 */
public class IXFidelity {
}
