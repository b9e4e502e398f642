package wt.vc.views;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * A variation (the 1st of two) a ViewManageable version may be kept in besides its view. The
 * values are those of the enumeration's resource, and may be added to at run time.
 */
@GenAsEnumeratedType
public class Variation1 extends _Variation1 {
    /**
     * Changing this value makes streams written with the current value unreadable.
     */
    static final long serialVersionUID = 1;
}
