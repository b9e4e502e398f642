package wt.org;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages and labels of the organization package (wt.org).
 */
@RBUUID("wt.org.orgResource")
public class orgResource extends WTListResourceBundle {

    /**
     * {0} is the name of the principal.
     */
    @RBEntry("The principal \"{0}\" cannot be deleted or disabled.")
    public static final String PRINCIPAL_PROTECTED = "2";

    /**
     * {0} is the value that matched more than one principal.
     */
    @RBEntry("More than one principal matches \"{0}\".")
    public static final String AMBIGUOUS_PRINCIPAL = "18";

    /**
     * {0} is a separator placed before the status.
     */
    @RBEntry("{0}(Disabled)")
    public static final String DISABLED_STATUS = "21";

    /**
     * {0} is the name of the attribute.
     */
    @RBEntry("The value of \"{0}\" cannot be null.")
    public static final String NULL_VALUE = "22";

    /**
     * {0} is the class name of the type.
     */
    @RBEntry("\"{0}\" is not a type that can be created in a directory subtree.")
    public static final String UNSUPPORTED_SUBTREE_TYPE = "30";

    /**
     * {0} is the text given as a URL.
     */
    @RBEntry("\"{0}\" is not a valid URL.")
    public static final String INVALID_URL = "34";

    /**
     * The key is the constant's value ("37"), not its name; callers pass the constant, so changing
     * a value leaves any entry under the old key unreachable.
     */
    @RBEntry("Organization")
    public static final String ORGANIZATION_LABEL = "37";

    /**
     * {0} is the name of the context.
     */
    @RBEntry("Principal administration in context \"{0}\".")
    public static final String PRINCIPAL_ADMINISTRATION_EVENT = "46";

    /**
     * {0} is the internet domain.
     */
    @RBEntry("The internet domain \"{0}\" cannot contain the character \"_\".")
    public static final String DOMAIN_UNDERSCORE = "49";

    /**
     * No insert: the allowed extensions are written into the text, not passed in.
     */
    @RBEntry("The picture must be a .gif, .jpg or .jpeg file.")
    public static final String INVALID_PICTURE_FILE = "50";

    /**
     * {0} is the principal name and {1} the characters that are not allowed.
     */
    @RBEntry("The principal name \"{0}\" contains characters that are not allowed: {1}")
    public static final String INVALID_PRINCIPAL_NAME = "INVALID_PRINCIPAL_NAME";

    /**
     * {0} is the characters that are not allowed.
     */
    @RBEntry("One or more principal names contain characters that are not allowed: {0}")
    public static final String INVALID_PRINCIPAL_NAMES = "INVALID_PRINCIPAL_NAMES";

    /**
     * Unlike INVALID_PRINCIPAL_NAME, this message takes no insert and does not list the refused
     * characters.
     */
    @RBEntry("The password contains characters that are not allowed.")
    public static final String USER_PASSWORD_RESTRICT_CHAR_SET_MSG = "USER_PASSWORD_RESTRICT_CHAR_SET_MSG";

    /**
     * The labels from here to CONTEXT_TEAM_ROLE take no inserts; their keys equal their constant
     * names.
     */
    @RBEntry("Pseudo Role")
    public static final String PSEUDO_ROLE = "PSEUDO_ROLE";

    @RBEntry("Owner")
    public static final String OWNER = "OWNER";

    @RBEntry("All")
    public static final String ALL = "ALL";

    @RBEntry("Organization Role")
    public static final String ORGANIZATION_ROLE = "ORGANIZATION_ROLE";

    @RBEntry("Context Team Role")
    public static final String CONTEXT_TEAM_ROLE = "CONTEXT_TEAM_ROLE";

    /**
     * {0} is the name of the operation.
     */
    @RBEntry("\"{0}\" needs a directory service; the principals of this server are kept in the database only.")
    public static final String DIRECTORY_ONLY = "DIRECTORY_ONLY";

    /**
     * {0} is the name of the operation.
     */
    @RBEntry("\"{0}\" is not supported by the organization service of this server.")
    public static final String ORG_OPERATION_NOT_SUPPORTED = "ORG_OPERATION_NOT_SUPPORTED";

    /**
     * The property name is part of the text, so it must change if the property is renamed.
     */
    @RBEntry("No directory service is found: none is named and none is configured (wt.federation.org.defaultAdapter).")
    public static final String NO_DIRECTORY_SERVICE = "NO_DIRECTORY_SERVICE";
}
