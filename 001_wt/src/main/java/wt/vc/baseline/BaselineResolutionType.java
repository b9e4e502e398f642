/*
 * Declares two resolution choices, DELETE_MEMBER and SKIP, and looks each one up by a key string
 * that matches its value entry in BaselineResolutionTypeRB.
 */
package wt.vc.baseline;

/**
 * The values are read from BaselineResolutionTypeRB.
 */
public class BaselineResolutionType extends _BaselineResolutionType {

    static final long serialVersionUID = 1;

    public static final BaselineResolutionType DELETE_MEMBER = toBaselineResolutionType("DELETE_MEMBER");
    public static final BaselineResolutionType SKIP = toBaselineResolutionType("SKIP");
}
