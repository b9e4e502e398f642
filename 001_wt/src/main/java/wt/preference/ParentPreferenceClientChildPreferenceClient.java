package wt.preference;

/**
 * The link of a preference client to its parent client (held as a reference in the child).
 */
public class ParentPreferenceClientChildPreferenceClient extends _ParentPreferenceClientChildPreferenceClient {

    /**
     * All behaviour comes from _ParentPreferenceClientChildPreferenceClient; only serialVersionUID
     * is declared here.
     */
    static final long serialVersionUID = 1L;
}
