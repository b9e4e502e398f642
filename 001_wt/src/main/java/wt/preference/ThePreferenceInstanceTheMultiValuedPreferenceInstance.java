package wt.preference;

/**
 * The link of a value of a multi-valued preference to its preference instance (held as a reference in the value).
 */
public class ThePreferenceInstanceTheMultiValuedPreferenceInstance extends _ThePreferenceInstanceTheMultiValuedPreferenceInstance {

    /**
     * Changing this value makes previously serialized links of this kind fail to deserialize.
     */
    static final long serialVersionUID = 1L;
}
