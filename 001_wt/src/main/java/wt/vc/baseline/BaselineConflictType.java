/*
 * Declares the single conflict type, MEMBER_OF_UNPROTECTED_BASELINES, whose key string matches the
 * value entry in BaselineConflictTypeRB.
 */
package wt.vc.baseline;

/**
 * The values are read from BaselineConflictTypeRB.
 */
public class BaselineConflictType extends _BaselineConflictType {

    static final long serialVersionUID = 1;

    public static final BaselineConflictType MEMBER_OF_UNPROTECTED_BASELINES = toBaselineConflictType("MEMBER_OF_UNPROTECTED_BASELINES");
}
