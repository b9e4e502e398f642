package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The interoperation state of an object shared between a project (sandbox) and its PDM system: not applicable, one-off working copy, deprecated, abandoned or terminal.
 */
@GenAsEnumeratedType
public class IOPState extends _IOPState {
    static final long serialVersionUID = 1;

    /**
     * The string is the key of the state's entries in IOPStateRB, for example "IOP_N_A.value".
     */
    public static final IOPState IOP_N_A = toIOPState("IOP_N_A");

    public static final IOPState IOP_O_O = toIOPState("IOP_O_O");

    public static final IOPState IOP_DEPRECATED = toIOPState("IOP_DEPRECATED");

    public static final IOPState IOP_ABANDONED = toIOPState("IOP_ABANDONED");

    public static final IOPState IOP_TERMINAL = toIOPState("IOP_TERMINAL");
}
