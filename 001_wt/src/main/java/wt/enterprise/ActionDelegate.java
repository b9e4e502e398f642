package wt.enterprise;

import wt.util.WTException;

/**
 * Decides whether an action of the HTML pages applies to an object.
 */
public interface ActionDelegate {

    /** TRUE when the action can be taken on the object. */
    Boolean enableable(Object object) throws WTException;
}
