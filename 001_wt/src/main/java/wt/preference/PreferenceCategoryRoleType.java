package wt.preference;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The role that a category plays for a preference definition linked to it: the definition's
 * category where it is displayed, or one it is downloaded with.
 */
@GenAsEnumeratedType
public class PreferenceCategoryRoleType extends _PreferenceCategoryRoleType {
    /**
     * Its values, display names and order are the entries of PreferenceCategoryRoleTypeRB.
     */
    static final long serialVersionUID = 1;
}
