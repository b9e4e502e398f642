package wt.preference;

/**
 * The link of a preference instance to its definition (held as a reference in the instance).
 */
public class ThePreferenceDefinitionThePreferenceInstance extends _ThePreferenceDefinitionThePreferenceInstance {

    /**
     * Changing this value makes previously serialized links of this kind fail to deserialize.
     */
    static final long serialVersionUID = 1L;
}
