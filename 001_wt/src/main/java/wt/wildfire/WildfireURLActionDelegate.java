package wt.wildfire;

import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.WTException;

/**
 * A URL action delegate whose URL is built from the state of the page as well as from the object.
 */
public interface WildfireURLActionDelegate extends NavBarURLActionDelegate {

    /**
     * Like the navigation bar URL, but the page state is also given, so the URL can depend on it.
     */
    String URL(Object object, HTTPState state) throws WTException;
}
