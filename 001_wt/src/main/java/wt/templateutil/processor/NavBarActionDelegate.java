package wt.templateutil.processor;

import wt.enterprise.ActionDelegate;
import wt.util.WTPropertyVetoException;

/**
 * The action delegate of a navigation bar entry: says whether the entry's action applies to the
 * context object of the request.
 */
public interface NavBarActionDelegate extends ActionDelegate {

    String getActionName();

    /**
     * This may veto the name with WTPropertyVetoException, which callers must handle.
     */
    void setActionName(String actionName) throws WTPropertyVetoException;

    HTTPState getState();

    void setState(HTTPState state);
}
