package wt.preference;

/**
 * The link of a preference instance to the container it is set in (held as a reference in the instance).
 */
public class TheWTContainerThePreferenceInstance extends _TheWTContainerThePreferenceInstance {

    /**
     * Changing this value makes previously serialized links of this kind fail to deserialize.
     */
    static final long serialVersionUID = 1L;
}
