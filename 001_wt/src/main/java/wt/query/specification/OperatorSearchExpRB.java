/*
 * Resource bundle of the five values of OperatorSearchExp, giving each value, under keys prefixed
 * with its name, its stored value, its display text and a sort order; only AND also has a default
 * flag.
 */
package wt.query.specification;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of OperatorSearchExp.
 */
@RBUUID("wt.query.specification.OperatorSearchExpRB")
public class OperatorSearchExpRB extends WTListResourceBundle {

    /**
     * This value entry is the same string that OperatorSearchExp passes to toOperatorSearchExp for
     * AND.
     */
    @RBEntry("AND")
    public static final String AND_VALUE = "AND.value";

    @RBEntry("And")
    public static final String AND_DISPLAY = "AND.display";

    /**
     * The order entries run 0, 10, 20, 30, 40 from AND to CLOSE_PAREN, so sorting by order gives
     * the sequence declared here.
     */
    @RBEntry("0")
    public static final String AND_ORDER = "AND.order";

    /**
     * Only AND has a defaultValue entry, set to true; none of the other four values has one.
     */
    @RBEntry("true")
    public static final String AND_DEFAULT = "AND.defaultValue";

    @RBEntry("OR")
    public static final String OR_VALUE = "OR.value";

    @RBEntry("Or")
    public static final String OR_DISPLAY = "OR.display";

    @RBEntry("10")
    public static final String OR_ORDER = "OR.order";

    @RBEntry("NOT")
    public static final String NOT_VALUE = "NOT.value";

    @RBEntry("Not")
    public static final String NOT_DISPLAY = "NOT.display";

    @RBEntry("20")
    public static final String NOT_ORDER = "NOT.order";

    @RBEntry("OPEN_PAREN")
    public static final String OPEN_PAREN_VALUE = "OPEN_PAREN.value";

    @RBEntry("(")
    public static final String OPEN_PAREN_DISPLAY = "OPEN_PAREN.display";

    @RBEntry("30")
    public static final String OPEN_PAREN_ORDER = "OPEN_PAREN.order";

    @RBEntry("CLOSE_PAREN")
    public static final String CLOSE_PAREN_VALUE = "CLOSE_PAREN.value";

    @RBEntry(")")
    public static final String CLOSE_PAREN_DISPLAY = "CLOSE_PAREN.display";

    @RBEntry("40")
    public static final String CLOSE_PAREN_ORDER = "CLOSE_PAREN.order";
}
