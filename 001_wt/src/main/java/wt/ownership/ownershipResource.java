/*
 * Localized ownership messages, each looked up by its numeric string key; for entries with
 * placeholders, the caller passes the inserts.
 */
package wt.ownership;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the ownership package.
 */
@RBUUID("wt.ownership.ownershipResource")
public class ownershipResource extends WTListResourceBundle {

    /**
     * Lookups use the string values, not the constant names, so each value must stay unique in
     * this bundle.
     */
    @RBEntry("The ownership of the object cannot be changed.")
    public static final String CANNOT_CHANGE_OWNERSHIP = "1";

    /**
     * {0} is the object identifier.
     */
    @RBEntry("The object \"{0}\" is already stored; its owner cannot be set this way.")
    public static final String ALREADY_PERSISTENT = "3";

    /**
     * {0} is the name of the parameter.
     */
    @RBEntry("The parameter \"{0}\" cannot be null.")
    public static final String NULL_PARAMETER = "4";

    @RBEntry("The ownership of the object could not be released.")
    public static final String RELEASE_FAILED = "5";

    /**
     * This message has no placeholder, so callers pass no inserts for it.
     */
    @RBEntry("Only a user or a group can own an object.")
    public static final String PRINCIPAL_TYPE_NOT_SUPPORTED = "6";

    @RBEntry("The object must be stored before its ownership can be changed.")
    public static final String NOT_PERSISTENT = "7";
}
