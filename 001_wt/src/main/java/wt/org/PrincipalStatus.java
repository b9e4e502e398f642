package wt.org;

/**
 * The status of a principal in the directory. Constants are resolved from the value set when the
 * class loads.
 */
public class PrincipalStatus extends _PrincipalStatus {

    static final long serialVersionUID = 1L;

    /**
     * Each name must equal a value entry in PrincipalStatusRB. UNSET is displayed as "Active".
     */
    public static final PrincipalStatus UNSET = toPrincipalStatus("UNSET");
    public static final PrincipalStatus PENDING = toPrincipalStatus("PENDING");
    public static final PrincipalStatus REPLICATED = toPrincipalStatus("REPLICATED");
}
