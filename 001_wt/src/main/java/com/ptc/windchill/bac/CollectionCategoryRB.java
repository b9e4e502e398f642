/*
 * Holds the entries from which CollectionCategory builds its four values. Each has an internal
 * value, which is the same string its constant is looked up by, a display label and an order. Only
 * PREFERENCE has a defaultValue entry.
 */
package com.ptc.windchill.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of CollectionCategory: for each, its internal value, display and order.
 */
@RBUUID("com.ptc.windchill.bac.CollectionCategoryRB")
public class CollectionCategoryRB extends WTListResourceBundle {

    @RBEntry("PREFERENCE")
    public static final String PREFERENCE_VALUE = "PREFERENCE.value";

    @RBEntry("Preference")
    public static final String PREFERENCE_DISPLAY = "PREFERENCE.display";

    /**
     * Orders run 10, 20, 30 and 40 in the order the categories are listed here.
     */
    @RBEntry("10")
    public static final String PREFERENCE_ORDER = "PREFERENCE.order";

    @RBEntry("true")
    public static final String PREFERENCE_DEFAULT = "PREFERENCE.defaultValue";

    @RBEntry("WFPROCESSTEMPLATE")
    public static final String WFPROCESSTEMPLATE_VALUE = "WFPROCESSTEMPLATE.value";

    @RBEntry("Workflow Process Template")
    public static final String WFPROCESSTEMPLATE_DISPLAY = "WFPROCESSTEMPLATE.display";

    @RBEntry("20")
    public static final String WFPROCESSTEMPLATE_ORDER = "WFPROCESSTEMPLATE.order";

    @RBEntry("OIR")
    public static final String OIR_VALUE = "OIR.value";

    @RBEntry("Object Initialization Rule")
    public static final String OIR_DISPLAY = "OIR.display";

    @RBEntry("30")
    public static final String OIR_ORDER = "OIR.order";

    @RBEntry("PROFILE")
    public static final String PROFILE_VALUE = "PROFILE.value";

    @RBEntry("Profile")
    public static final String PROFILE_DISPLAY = "PROFILE.display";

    @RBEntry("40")
    public static final String PROFILE_ORDER = "PROFILE.order";
}
