package wt.preference;

/**
 * The link of a preference instance to the client it is set for (held as a reference in the instance).
 */
public class PreferenceClientInstance extends _PreferenceClientInstance {

    /**
     * All behaviour comes from _PreferenceClientInstance; only serialVersionUID is declared here.
     */
    static final long serialVersionUID = 1L;
}
