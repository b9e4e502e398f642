package wt.templateutil.processor;

import java.util.HashMap;
import java.util.Locale;

import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * The state that a navigation bar URL delegate keeps (action, method, label resource, request
 * state), for delegates that hand their accessors to it.
 */
public class NavBarURLActionDelegateHelper {

    private String actionName;
    private String classURL;
    private String method;
    private String resourceBundleStr;
    private String resourceKey;
    private HTTPState state;

    public String getActionName() {
        return actionName;
    }

    /**
     * This never vetoes here; the throws clause matches NavBarActionDelegate.setActionName.
     */
    public void setActionName(String actionName) throws WTPropertyVetoException {
        this.actionName = actionName;
    }

    public String getClassURL() {
        return classURL;
    }

    public void setClassURL(String classURL) {
        this.classURL = classURL;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getResourceBundleStr() {
        return resourceBundleStr;
    }

    public void setResourceBundleStr(String resourceBundleStr) {
        this.resourceBundleStr = resourceBundleStr;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    /** The entry's label from its resource bundle and key; the action name when none is set. */
    public String getURLLabel(Locale locale) {
        // Both the bundle and the key are needed. With either missing, the raw action name is the
        // label, and that may be null.
        if (resourceBundleStr != null && resourceKey != null) {
            return WTMessage.getLocalizedMessage(resourceBundleStr, resourceKey, null, locale);
        }
        return actionName;
    }

    /** True when the entry names an action to link to. */
    public boolean isURLProvider(HashMap entry, Object object) {
        // The entry and the object are ignored: any helper with an action name provides a URL.
        return actionName != null;
    }
}
