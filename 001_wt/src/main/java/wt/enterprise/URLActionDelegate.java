package wt.enterprise;

import java.util.Locale;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Gives the URL and the label of an action of the HTML pages on an object.
 */
public interface URLActionDelegate {

    String getActionName();

    /**
     * An implementation may refuse a value by throwing WTPropertyVetoException.
     */
    void setActionName(String actionName) throws WTPropertyVetoException;

    String getClassURL();

    void setClassURL(String classURL) throws WTPropertyVetoException;

    /** The URL that takes the action on the object. */
    String URL(Object object) throws WTException;

    /**
     * The link text of the action, in the given locale.
     */
    String getURLLabel(Locale locale);
}
