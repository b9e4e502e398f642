package wt.projmgmt.monitor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the project monitoring package.
 */
@RBUUID("wt.projmgmt.monitor.monitorResource")
public class monitorResource extends WTListResourceBundle {

    /**
     * {0} is the user, {1} the permission and {2} the object.
     */
    @RBEntry("{0} does not have {1} permission on \"{2}\".")
    public static final String NOT_AUTHORIZED = "32";

    /**
     * The permissions of a manager, named in NOT_AUTHORIZED.
     */
    @RBEntry("Change Deadline")
    public static final String CHANGE_DEADLINE_PERMISSION = "34";

    /**
     * Another permission name, put into {1} of NOT_AUTHORIZED.
     */
    @RBEntry("Change Owner")
    public static final String CHANGE_OWNER_PERMISSION = "35";

    /**
     * {0} is the object.
     */
    @RBEntry("\"{0}\" is cancelled and cannot be changed.")
    public static final String CANCELLED_NO_CHANGE = "37";

    /**
     * {0} is the object; the change is refused unless it is running.
     */
    @RBEntry("\"{0}\" must be running for this change.")
    public static final String NOT_RUNNING = "38";

    /**
     * Another permission name for NOT_AUTHORIZED.
     */
    @RBEntry("Change Start Time")
    public static final String CHANGE_START_PERMISSION = "43";

    /**
     * {0} is the object and {1} its plan.
     */
    @RBEntry("The state of \"{0}\" can only be changed while its plan \"{1}\" is running.")
    public static final String PLAN_NOT_RUNNING = "44";

    @RBEntry("\"{0}\" has already started; its planned start cannot be changed.")
    public static final String ALREADY_STARTED = "45";

    /**
     * {0} is the node and {1} the earliest allowed start.
     */
    @RBEntry("\"{0}\" cannot start before {1}.")
    public static final String START_TOO_EARLY = "46";

    /**
     * {0} is the node and {1} the activity.
     */
    @RBEntry("\"{0}\" has started and cannot depend on \"{1}\", which has not.")
    public static final String DEPENDENCY_STATE = "47";

    /**
     * {0} is the node and {1} the activity.
     */
    @RBEntry("Linking \"{0}\" and \"{1}\" would make a circular dependency.")
    public static final String CIRCULAR_DEPENDENCY = "48";

    /**
     * {0} is the object whose own deadline would come after the deadline it inherits.
     */
    @RBEntry("The deadline of \"{0}\" cannot be after the deadline it inherits.")
    public static final String DEADLINE_AFTER_INHERITED = "50";

    @RBEntry("\"{0}\" is neither completed nor cancelled, so it has no finish time to change.")
    public static final String NOT_CLOSED = "51";

    @RBEntry("The finish time of \"{0}\" cannot be before its start.")
    public static final String FINISH_BEFORE_START = "52";

    /**
     * {0} is the object; the given time is later than its finish.
     */
    @RBEntry("The time given for \"{0}\" is after its finish.")
    public static final String AFTER_FINISH = "53";

    /**
     * Another permission name for NOT_AUTHORIZED.
     */
    @RBEntry("Change Finish Time")
    public static final String CHANGE_FINISH_PERMISSION = "54";

    @RBEntry("\"{0}\" is disabled.")
    public static final String DISABLED = "55";

    @RBEntry("\"{0}\" cannot be moved before itself.")
    public static final String MOVE_BEFORE_ITSELF = "56";

    @RBEntry("\"{0}\" cannot be moved after itself.")
    public static final String MOVE_AFTER_ITSELF = "57";

    /**
     * {0} is the summary activity and {1} one of its children.
     */
    @RBEntry("\"{0}\" cannot be moved before \"{1}\", which it contains.")
    public static final String MOVE_BEFORE_CHILD = "58";

    /**
     * {0} is the summary activity and {1} one of its children.
     */
    @RBEntry("\"{0}\" cannot be moved after \"{1}\", which it contains.")
    public static final String MOVE_AFTER_CHILD = "59";

    /**
     * {0} is the largest allowed number of days.
     */
    @RBEntry("A duration cannot exceed {0} days.")
    public static final String DURATION_TOO_LONG = "62";

    @RBEntry("The finish time cannot be removed.")
    public static final String FINISH_REQUIRED = "63";

    @RBEntry("\"{0}\" has no start time, so it cannot have a finish time.")
    public static final String NO_START = "64";

    /**
     * Same text as FINISH_BEFORE_START under its own key; rewording one does not change the other.
     */
    @RBEntry("The finish time of \"{0}\" cannot be before its start.")
    public static final String FINISH_BEFORE_START_TIME = "65";

    @RBEntry("The start time of \"{0}\" cannot be after its finish.")
    public static final String START_AFTER_FINISH = "66";

    /**
     * A date pattern, not a message: month, day, then four-digit year. Changing it changes how
     * dates are formatted, so keep the pattern letters intact when translating.
     */
    @RBEntry("MM/dd/yyyy")
    public static final String DATE_FORMAT = "103";
}
