/*
 * Resource bundle of the three MarkUpType values. Each value has a stored value, a display text
 * and a sort order, and annotation also has the default flag.
 */
package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.viewmarkup.MarkUpTypeRB")
public class MarkUpTypeRB extends WTListResourceBundle {

    @RBEntry("annotation")
    public static final String ANNOTATION_VALUE = "annotation.value";

    @RBEntry("Annotation")
    public static final String ANNOTATION_DISPLAY = "annotation.display";

    /**
     * The orders 0, 10 and 20 sort the types as annotation, interference, then interference
     * report.
     */
    @RBEntry("0")
    public static final String ANNOTATION_ORDER = "annotation.order";

    /**
     * Annotation is the only value marked as the default.
     */
    @RBEntry("true")
    public static final String ANNOTATION_DEFAULT = "annotation.defaultValue";

    /**
     * The stored value stays "clash" while users see "Interference", so only the display text can
     * change without changing the stored data.
     */
    @RBEntry("clash")
    public static final String CLASH_VALUE = "clash.value";

    @RBEntry("Interference")
    public static final String CLASH_DISPLAY = "clash.display";

    @RBEntry("10")
    public static final String CLASH_ORDER = "clash.order";

    @RBEntry("clashReport")
    public static final String CLASH_REPORT_VALUE = "clashReport.value";

    @RBEntry("Interference Report")
    public static final String CLASH_REPORT_DISPLAY = "clashReport.display";

    /**
     * The gaps of ten between orders leave room to sort a new type in between.
     */
    @RBEntry("20")
    public static final String CLASH_REPORT_ORDER = "clashReport.order";
}
