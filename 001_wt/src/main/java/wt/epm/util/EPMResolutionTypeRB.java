/*
 * Supplies three keys for each resolution value, all sharing one prefix: the stored value, the
 * text shown to users and its sort position.
 */
package wt.epm.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of EPMResolutionType.
 */
@RBUUID("wt.epm.util.EPMResolutionTypeRB")
public class EPMResolutionTypeRB extends WTListResourceBundle {

    /**
     * This value string must match the one that EPMResolutionType's static block passes to
     * toEPMResolutionType, so that both name the same member.
     */
    @RBEntry("REMOVE_FROM_WORKSPACE_AND_DELETE")
    public static final String REMOVE_FROM_WORKSPACE_AND_DELETE_VALUE = "REMOVE_FROM_WORKSPACE_AND_DELETE.value";

    @RBEntry("Remove From Workspace And Delete")
    public static final String REMOVE_FROM_WORKSPACE_AND_DELETE_DISPLAY = "REMOVE_FROM_WORKSPACE_AND_DELETE.display";

    @RBEntry("0")
    public static final String REMOVE_FROM_WORKSPACE_AND_DELETE_ORDER = "REMOVE_FROM_WORKSPACE_AND_DELETE.order";
}
