package wt.preference;

/**
 * The link of a preference category to its parent category (held as a reference in the child).
 */
public class ParentPreferenceCategoryChildPreferenceCategory extends _ParentPreferenceCategoryChildPreferenceCategory {

    /**
     * All behaviour comes from _ParentPreferenceCategoryChildPreferenceCategory; only
     * serialVersionUID is declared here.
     */
    static final long serialVersionUID = 1L;
}
