/*
 * Holds the team package's localizable messages: each constant's value is the lookup key, and the
 * @RBEntry annotation above it gives the text for that key. The keys are short numeric strings,
 * unique within the bundle but neither contiguous nor in order.
 */
package wt.team;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the team package.
 */
@RBUUID("wt.team.teamResource")
public class teamResource extends WTListResourceBundle {

    /**
     * Each value is a key of this bundle, so a new entry needs a value that no other constant here
     * uses, wherever it sits in the file.
     */
    @RBEntry("The folder path of the team template could not be determined.")
    public static final String FOLDER_PATH_FAILED = "1";

    @RBEntry("The location of the team template could not be determined.")
    public static final String LOCATION_FAILED = "2";

    @RBEntry("The team template reference could not be initialized.")
    public static final String REFERENCE_INIT_FAILED = "7";

    @RBEntry("You do not have permission to modify {0}.")
    public static final String MODIFY_NOT_AUTHORIZED = "3";

    @RBEntry("A team template cannot be stored in a personal cabinet.")
    public static final String TEMPLATE_IN_PERSONAL_CABINET = "5";

    /**
     * This entry and the other short ones are text pieces rather than sentences: their leading and
     * trailing spaces are part of the value, and this delimiter reads the same as NAME_DELIMITER.
     */
    @RBEntry(", ")
    public static final String PARTICIPANT_DELIMITER = "6";

    @RBEntry(": ")
    public static final String ROLE_SUFFIX = "9";

    /**
     * The placeholders run domain {0}, team name {1}. TEAM_NOT_FOUND below takes them the other
     * way round, so the inserts must be ordered to match each message.
     */
    @RBEntry("More than one team named \"{1}\" is in the domain \"{0}\".")
    public static final String DUPLICATE_TEAM = "10";

    @RBEntry("The argument \"{0}\" must not be null.")
    public static final String NULL_ARGUMENT = "11";

    @RBEntry("The object")
    public static final String THE_OBJECT = "15";

    @RBEntry("{0}: you do not have permission to change its team.")
    public static final String RETEAM_NOT_AUTHORIZED = "16";

    @RBEntry("The team of a working copy cannot be changed.")
    public static final String RETEAM_WORKING_COPY = "17";

    @RBEntry("{0} is not the latest iteration.")
    public static final String NOT_LATEST_ITERATION = "19";

    @RBEntry("{0} is checked out: its team cannot be changed.")
    public static final String RETEAM_CHECKED_OUT = "20";

    @RBEntry("Copy of")
    public static final String COPY_OF = "21";

    @RBEntry("The team template {0} is disabled: {1} cannot take its team from it.")
    public static final String TEMPLATE_DISABLED = "22";

    @RBEntry(", ")
    public static final String NAME_DELIMITER = "23";

    @RBEntry("The team template {0} cannot be deleted: it is in use.")
    public static final String TEMPLATE_IN_USE = "26";

    @RBEntry(" ")
    public static final String ROLE_PREFIX = "29";

    /**
     * No space follows the colon, so any text filled into {0} is joined directly after it.
     */
    @RBEntry("More than one team template has this name:{0}")
    public static final String DUPLICATE_TEMPLATE = "31";

    @RBEntry("No team named \"{0}\" is in the domain \"{1}\".")
    public static final String TEAM_NOT_FOUND = "34";

    @RBEntry("{0} is neither a team nor a principal: it cannot be a member of a pool.")
    public static final String NOT_A_POOL_MEMBER = "36";

    @RBEntry("More than one team distribution list has this name:{0}")
    public static final String DUPLICATE_DISTRIBUTION_LIST = "37";
}
