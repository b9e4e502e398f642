package wt.vc;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Whether an iteration is under version control (CONTROLLED) or was taken out of it
 * (UNCONTROLLED), as when it is superseded or rolled back.
 */
@GenAsEnumeratedType
public class IterationState extends _IterationState {
    static final long serialVersionUID = 1;

    /**
     * The codes "c" and "u" must match the value entries in IterationStateRB.
     */
    public static final IterationState CONTROLLED = toIterationState("c");

    public static final IterationState UNCONTROLLED = toIterationState("u");
}
