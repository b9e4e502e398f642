/*
 * Supplies the single DESIGN entry of DepartmentList: its stored value, display text, sort order 0
 * and default flag, each key formed as the value plus an attribute suffix.
 */
package wt.doc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.doc.DepartmentListRB")
public class DepartmentListRB extends WTListResourceBundle {

    @RBEntry("DESIGN")
    public static final String VALUE = "DESIGN.value";

    @RBEntry("Design")
    public static final String DISPLAY = "DESIGN.display";

    @RBEntry("0")
    public static final String ORDER = "DESIGN.order";

    @RBEntry("true")
    public static final String DEFAULT = "DESIGN.defaultValue";
}
