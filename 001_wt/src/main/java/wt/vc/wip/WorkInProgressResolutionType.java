package wt.vc.wip;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The resolutions a caller can give to work in progress conflicts.
 */
@GenAsEnumeratedType
public class WorkInProgressResolutionType extends _WorkInProgressResolutionType {
    static final long serialVersionUID = 1;

    public static final WorkInProgressResolutionType UNDO_CHECKOUT = toWorkInProgressResolutionType("UNDO_CHECKOUT");
}
