/*
 * A resource bundle giving OBJECT_IN_WORKSPACE its stored value, its display text and its sort
 * order, which EPMConflictType reads by this bundle's name.
 */
package wt.epm.util;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of EPMConflictType.
 */
@RBUUID("wt.epm.util.EPMConflictTypeRB")
public class EPMConflictTypeRB extends WTListResourceBundle {

    @RBEntry("OBJECT_IN_WORKSPACE")
    public static final String OBJECT_IN_WORKSPACE_VALUE = "OBJECT_IN_WORKSPACE.value";

    @RBEntry("Object In Workspace")
    public static final String OBJECT_IN_WORKSPACE_DISPLAY = "OBJECT_IN_WORKSPACE.display";

    /**
     * Order 0 lists this value first among the type's values.
     */
    @RBEntry("0")
    public static final String OBJECT_IN_WORKSPACE_ORDER = "OBJECT_IN_WORKSPACE.order";
}
