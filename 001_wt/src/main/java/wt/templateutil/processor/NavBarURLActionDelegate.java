package wt.templateutil.processor;

import java.util.HashMap;

import wt.enterprise.URLActionDelegate;

/**
 * The URL delegate of a navigation bar entry: the entry's link and label for the context object.
 */
public interface NavBarURLActionDelegate extends URLActionDelegate {

    /** Whether this delegate gives a URL for the entry (its map of settings) and the object. */
    boolean isURLProvider(HashMap entry, Object object);

    void setResourceKey(String key);

    void setResourceBundleStr(String bundle);

    void setMethod(String method);

    HTTPState getState();

    /**
     * The state must be set before URL is called. ActionRowTemplateProcessor sets it on each
     * node's delegate just before asking for the link.
     */
    void setState(HTTPState state);
}
