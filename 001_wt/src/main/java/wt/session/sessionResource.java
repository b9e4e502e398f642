package wt.session;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the session service.
 */
@RBUUID("wt.session.sessionResource")
public class sessionResource extends WTListResourceBundle {

    /**
     * {0} is the name of the user to act as.
     */
    @RBEntry("You are not authorized to act as user \"{0}\".")
    public static final String NOT_AUTHORIZED_TO_SET_PRINCIPAL = "0";

    /**
     * {0} is the user name.
     */
    @RBEntry("The user \"{0}\" is not found.")
    public static final String USER_NOT_FOUND = "1";

    /**
     * {0} is the authenticated name.
     */
    @RBEntry("The authenticated user \"{0}\" is not a user of this system.")
    public static final String AUTHENTICATED_USER_NOT_FOUND = "2";

    /**
     * Keys name the entries in every translated bundle, so the values of existing keys must stay
     * as they are.
     */
    @RBEntry("The authentication names no session.")
    public static final String NO_SESSION_ID = "5";

    /**
     * This text has no placeholder, so it takes no arguments.
     */
    @RBEntry("The session cache cannot be created.")
    public static final String SESSION_CACHE_NOT_CREATED = "6";
}
