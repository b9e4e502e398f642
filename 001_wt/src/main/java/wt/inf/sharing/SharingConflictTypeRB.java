/*
 * Holds the value key, display text and sort order of each sharing conflict type;
 * SharingConflictType builds its value set from these entries, grouped by the prefix before the
 * dot.
 */
package wt.inf.sharing;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SharingConflictType.
 */
@RBUUID("wt.inf.sharing.SharingConflictTypeRB")
public class SharingConflictTypeRB extends WTListResourceBundle {

    @RBEntry("PROJECT_SHARE_DELETE")
    public static final String PROJECT_SHARE_DELETE_VALUE = "PROJECT_SHARE_DELETE.value";

    @RBEntry("Shared Object Delete")
    public static final String PROJECT_SHARE_DELETE_DISPLAY = "PROJECT_SHARE_DELETE.display";

    @RBEntry("0")
    public static final String PROJECT_SHARE_DELETE_ORDER = "PROJECT_SHARE_DELETE.order";
}
