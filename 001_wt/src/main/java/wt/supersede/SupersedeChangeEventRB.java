/*
 * Holds the resource entries for the six SupersedeChangeEvent values. Each value has three
 * entries: the .value entry holds the key that names the constant, the .display entry holds its
 * readable text, and the .order entry holds its sort position. In each case the annotation carries
 * the entry text and the String constant carries the resource key.
 */
package wt.supersede;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SupersedeChangeEvent.
 */
@RBUUID("wt.supersede.SupersedeChangeEventRB")
public class SupersedeChangeEventRB extends WTListResourceBundle {

    /**
     * The value text must equal the key passed to toSupersedeChangeEvent in SupersedeChangeEvent,
     * so the two match.
     */
    @RBEntry("CREATE_ADD_SUPERSEDED")
    public static final String CREATE_ADD_SUPERSEDED_VALUE = "CREATE_ADD_SUPERSEDED.value";

    @RBEntry("Create Add Superseded")
    public static final String CREATE_ADD_SUPERSEDED_DISPLAY = "CREATE_ADD_SUPERSEDED.display";

    /**
     * Order numbers go up in steps of ten, from 0 to 50, in the same sequence as the constants are
     * declared.
     */
    @RBEntry("0")
    public static final String CREATE_ADD_SUPERSEDED_ORDER = "CREATE_ADD_SUPERSEDED.order";

    @RBEntry("CREATE_ADD_SUPERSEDING")
    public static final String CREATE_ADD_SUPERSEDING_VALUE = "CREATE_ADD_SUPERSEDING.value";

    @RBEntry("Create Add Superseding")
    public static final String CREATE_ADD_SUPERSEDING_DISPLAY = "CREATE_ADD_SUPERSEDING.display";

    @RBEntry("10")
    public static final String CREATE_ADD_SUPERSEDING_ORDER = "CREATE_ADD_SUPERSEDING.order";

    @RBEntry("UPDATE_ADD_SUPERSEDED")
    public static final String UPDATE_ADD_SUPERSEDED_VALUE = "UPDATE_ADD_SUPERSEDED.value";

    @RBEntry("Update Add Superseded")
    public static final String UPDATE_ADD_SUPERSEDED_DISPLAY = "UPDATE_ADD_SUPERSEDED.display";

    @RBEntry("20")
    public static final String UPDATE_ADD_SUPERSEDED_ORDER = "UPDATE_ADD_SUPERSEDED.order";

    @RBEntry("UPDATE_ADD_SUPERSEDING")
    public static final String UPDATE_ADD_SUPERSEDING_VALUE = "UPDATE_ADD_SUPERSEDING.value";

    @RBEntry("Update Add Superseding")
    public static final String UPDATE_ADD_SUPERSEDING_DISPLAY = "UPDATE_ADD_SUPERSEDING.display";

    @RBEntry("30")
    public static final String UPDATE_ADD_SUPERSEDING_ORDER = "UPDATE_ADD_SUPERSEDING.order";

    @RBEntry("UPDATE_REMOVE_SUPERSEDED")
    public static final String UPDATE_REMOVE_SUPERSEDED_VALUE = "UPDATE_REMOVE_SUPERSEDED.value";

    @RBEntry("Update Remove Superseded")
    public static final String UPDATE_REMOVE_SUPERSEDED_DISPLAY = "UPDATE_REMOVE_SUPERSEDED.display";

    @RBEntry("40")
    public static final String UPDATE_REMOVE_SUPERSEDED_ORDER = "UPDATE_REMOVE_SUPERSEDED.order";

    @RBEntry("UPDATE_REMOVE_SUPERSEDING")
    public static final String UPDATE_REMOVE_SUPERSEDING_VALUE = "UPDATE_REMOVE_SUPERSEDING.value";

    @RBEntry("Update Remove Superseding")
    public static final String UPDATE_REMOVE_SUPERSEDING_DISPLAY = "UPDATE_REMOVE_SUPERSEDING.display";

    /**
     * UPDATE_REMOVE_SUPERSEDING has the highest order, 50, so it sorts last.
     */
    @RBEntry("50")
    public static final String UPDATE_REMOVE_SUPERSEDING_ORDER = "UPDATE_REMOVE_SUPERSEDING.order";
}
