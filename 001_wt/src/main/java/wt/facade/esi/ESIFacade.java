package wt.facade.esi;

import java.util.HashMap;
import java.util.Map;

import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;

/**
 * Stand-in for the facade of the enterprise systems integration (the link to an outside ERP
 * system and its option and variant expressions), which is not part of this program: it reports
 * the integration as not installed, and so the objects have no expressions from it.
 */
public class ESIFacade {

    /**
     * Both checks answer false, so callers take the path without the integration.
     */
    public static boolean isInstalled() {
        return false;
    }

    public static boolean isESIOVIntegrationInstalled() {
        return false;
    }

    /**
     * The option expressions of the objects, keyed by object reference: none, since the
     * integration is not installed.
     */
    public static Map getExpression(WTCollection objects, WTContainerRef container) {
        // A new empty map on each call, so a caller that adds to it affects no other caller.
        return new HashMap();
    }
}
