package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * A life cycle state (such as In Work or Released) of a life cycle managed object; the values are those of the enumeration resource.
 */
@GenAsEnumeratedType
public class State extends _State {
    static final long serialVersionUID = 1;

    /**
     * The key must equal a value entry of StateRB, such as "INWORK".
     */
    public static final State INWORK = toState("INWORK");

    public static final State RELEASED = toState("RELEASED");
}
