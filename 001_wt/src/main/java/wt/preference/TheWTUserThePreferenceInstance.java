package wt.preference;

/**
 * The link of a preference instance to the user it is set for (held as a reference in the instance).
 */
public class TheWTUserThePreferenceInstance extends _TheWTUserThePreferenceInstance {

    /**
     * Changing this value makes previously serialized links of this kind fail to deserialize.
     */
    static final long serialVersionUID = 1L;
}
