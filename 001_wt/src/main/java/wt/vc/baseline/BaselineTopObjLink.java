package wt.vc.baseline;

/**
 * The link of a managed baseline (role B, "topForBaseline") to its top object (role A,
 * "topObject"), held as the top object reference of the baseline.
 */
public class BaselineTopObjLink extends _BaselineTopObjLink {

    static final long serialVersionUID = 1;
}
