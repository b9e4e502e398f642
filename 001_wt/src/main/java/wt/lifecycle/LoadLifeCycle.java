package wt.lifecycle;

import java.util.Hashtable;

import wt.load.LoadServerHelper;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * Value readers for the loaders of life cycle and workflow data.
 */
public class LoadLifeCycle {

    /**
     * Returns the role named by the value of the attribute (from the row, else the command line).
     * A missing value is an error when required, else null; a value that names no role is an
     * error when strict, else null.
     */
    public static Role getRoleValue(Hashtable attributes, Hashtable cmdLineArgs, String name, boolean required, boolean strict)
            throws WTException {
        String value = LoadServerHelper.getValue(name, attributes, cmdLineArgs, required ? 0 : 1);
        // A blank or whitespace-only value counts as missing here. getStringValue treats only null
        // as missing.
        if (value == null || value.trim().length() == 0) {
            if (required) {
                throw new WTException("No value for " + name);
            }
            return null;
        }
        try {
            // The value is trimmed before lookup, so surrounding spaces do not make a known role
            // fail.
            return Role.toRole(value.trim());
        } catch (WTInvalidParameterException e) {
            if (strict) {
                // In strict mode the lookup's exception is rethrown unchanged; otherwise an
                // unknown role name quietly becomes null.
                throw e;
            }
            return null;
        }
    }

    /**
     * Returns the value of the attribute (from the row, else the command line); a missing value is
     * an error when required, else null.
     */
    public static String getStringValue(Hashtable attributes, Hashtable cmdLineArgs, String name, boolean required)
            throws WTException {
        // Missing optional values give null.
        return getStringValue(attributes, cmdLineArgs, name, required, true);
    }

    /**
     * As above; a missing value that is not required gives null when allowNull, else "".
     */
    public static String getStringValue(Hashtable attributes, Hashtable cmdLineArgs, String name, boolean required,
            boolean allowNull) throws WTException {
        String value = LoadServerHelper.getValue(name, attributes, cmdLineArgs, required ? 0 : 1);
        if (value == null) {
            if (required) {
                throw new WTException("No value for " + name);
            }
            return allowNull ? null : "";
        }
        // The value is returned untrimmed, and a blank string is returned as it is.
        return value;
    }
}
