/*
 * Gives the resource entries of the three RuleType values: each has a stored value, a display text
 * and an order, and INIT also has a default entry.
 */
package wt.rule;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of RuleType.
 */
@RBUUID("wt.rule.RuleTypeRB")
public class RuleTypeRB extends WTListResourceBundle {

    @RBEntry("INIT")
    public static final String INIT_VALUE = "INIT.value";

    @RBEntry("Initialization")
    public static final String INIT_DISPLAY = "INIT.display";

    @RBEntry("0")
    public static final String INIT_ORDER = "INIT.order";

    /**
     * The defaultValue entry set to true is given for INIT alone.
     */
    @RBEntry("true")
    public static final String INIT_DEFAULT = "INIT.defaultValue";

    @RBEntry("COPY")
    public static final String COPY_VALUE = "COPY.value";

    @RBEntry("Copy")
    public static final String COPY_DISPLAY = "COPY.display";

    /**
     * Orders 0, 10 and 20 rank INIT, COPY and TYPE in that order, with gaps between them.
     */
    @RBEntry("10")
    public static final String COPY_ORDER = "COPY.order";

    @RBEntry("TYPE")
    public static final String TYPE_VALUE = "TYPE.value";

    @RBEntry("Type")
    public static final String TYPE_DISPLAY = "TYPE.display";

    @RBEntry("20")
    public static final String TYPE_ORDER = "TYPE.order";
}
