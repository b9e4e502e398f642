package wt.prefs;

import org.apache.log4j.Logger;

import wt.util.WTException;

/**
 * Static helpers for preference contexts. A user context is "$USER" followed by ':' and the user
 * name.
 */
public final class PreferenceHelper {

    public static final String USER_CONTEXT = "$USER";

    private PreferenceHelper() {
    }

    public static String joinContextUser(String context, String userName) {
        return context + ":" + userName;
    }

    /**
     * Only the bare user context gets the user name; any other context is returned as given.
     */
    public static String transformContext(String context) throws WTException {
        return PreferenceHelperService.transformContext(context);
    }

    /**
     * Example: "$USER" with "u1" gives "$USER:u1". "$USER:u1" or any other context is returned
     * unchanged.
     */
    public static String transformContext(String context, String userName) {
        if (USER_CONTEXT.equals(context)) {
            return joinContextUser(context, userName);
        }
        return context;
    }

    /**
     * The context mask of the current user, with no preference group. Null when it cannot be
     * built.
     */
    public static String[] createContextMask() {
        try {
            return PreferenceHelperService.createContextMask((String) null);
        }
        catch (WTException e) {
            return null;
        }
    }

    /**
     * Logs at debug level which preference node and name are accessed.
     */
    public static void log(Logger logger, String node, String name) {
        // The check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("preference access: node=" + node + " name=" + name);
        }
    }
}
