package com.ptc.windchill.bac;

import java.io.IOException;

import wt.services.ServiceFactory;
import wt.util.WTProperties;

/**
 * Gives access to the BAC service, and tells whether a BAC feature is switched on.
 */
public class BACHelper {

    /**
     * Looked up once, when the class is first loaded, and shared by all callers.
     */
    public static final BACService service = ServiceFactory.getService(BACService.class);

    /**
     * Whether the BAC feature with the given id is on: property
     * "wt.bac.feature.&lt;id&gt;" of wt.properties (off when not set).
     */
    public static boolean isFeatureEnabled(String featureId) {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.bac.feature." + featureId, false);
        }
        catch (IOException e) {
            // A properties file that cannot be read counts as the feature being off, as an unset
            // property does.
            return false;
        }
    }
}
