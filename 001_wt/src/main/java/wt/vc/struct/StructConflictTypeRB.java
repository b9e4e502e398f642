/*
 * Resource of the conflict type enumeration: each value gets value, display and order entries
 * keyed by its name; OBJECT_IN_USE is the only value, ordered 0.
 */
package wt.vc.struct;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of StructConflictType.
 */
@RBUUID("wt.vc.struct.StructConflictTypeRB")
public class StructConflictTypeRB extends WTListResourceBundle {

    @RBEntry("OBJECT_IN_USE")
    public static final String OBJECT_IN_USE_VALUE = "OBJECT_IN_USE.value";

    @RBEntry("Object In Use")
    public static final String OBJECT_IN_USE_DISPLAY = "OBJECT_IN_USE.display";

    @RBEntry("0")
    public static final String OBJECT_IN_USE_ORDER = "OBJECT_IN_USE.order";
}
