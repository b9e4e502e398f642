package wt.team;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the team package.
 */
@RBUUID("wt.team.teamResource")
public class teamResource extends WTListResourceBundle {

    @RBEntry("The folder path of the team template could not be determined.")
    public static final String FOLDER_PATH_FAILED = "1";

    @RBEntry("The location of the team template could not be determined.")
    public static final String LOCATION_FAILED = "2";

    @RBEntry("The team template reference could not be initialized.")
    public static final String REFERENCE_INIT_FAILED = "7";
}
