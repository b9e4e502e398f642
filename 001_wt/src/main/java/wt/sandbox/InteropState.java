package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Whether an object is checked out to a sandbox or checked in.
 */
@GenAsEnumeratedType
public class InteropState extends _InteropState {
    static final long serialVersionUID = 1;

    /**
     * The strings given here are the same as the value entries of InteropStateRB.
     */
    public static final InteropState CHECKED_IN = toInteropState("CHECKED_IN");

    public static final InteropState CHECKED_OUT = toInteropState("CHECKED_OUT");
}
