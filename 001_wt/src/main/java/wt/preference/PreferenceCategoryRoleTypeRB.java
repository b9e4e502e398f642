/*
 * Entries for the PreferenceCategoryRoleType values. Each value has keys ending in ".value",
 * ".display", ".order" and ".defaultValue": the stored value, the shown label, the sort position
 * and the default flag.
 */
package wt.preference;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of PreferenceCategoryRoleType.
 */
@RBUUID("wt.preference.PreferenceCategoryRoleTypeRB")
public class PreferenceCategoryRoleTypeRB extends WTListResourceBundle {

    @RBEntry("DISPLAY")
    public static final String DISPLAY_VALUE = "DISPLAY.value";

    @RBEntry("Display")
    public static final String DISPLAY_DISPLAY = "DISPLAY.display";

    @RBEntry("0")
    public static final String DISPLAY_ORDER = "DISPLAY.order";

    /**
     * Only DISPLAY carries a default flag, so it is the default role; DOWNLOAD (order 1) sorts
     * after DISPLAY (order 0).
     */
    @RBEntry("true")
    public static final String DISPLAY_DEFAULT = "DISPLAY.defaultValue";

    @RBEntry("DOWNLOAD")
    public static final String DOWNLOAD_VALUE = "DOWNLOAD.value";

    @RBEntry("Download")
    public static final String DOWNLOAD_DISPLAY = "DOWNLOAD.display";

    @RBEntry("1")
    public static final String DOWNLOAD_ORDER = "DOWNLOAD.order";
}
