package wt.project;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the project package (projects as role holders and the project service).
 */
@RBUUID("wt.project.projectResource")
public class projectResource extends WTListResourceBundle {

	/**
	 * The keys are message ids. The gaps stay as they are, and a key must never be renumbered or
	 * reused for another text.
	 */
	@RBEntry("Cannot get the folder path of the project.")
	public static final String FOLDER_PATH_FAILED = "1";

	@RBEntry("Cannot get the location of the project.")
	public static final String LOCATION_FAILED = "2";

	@RBEntry("A project cannot be stored in a personal cabinet.")
	public static final String PERSONAL_CABINET = "4";

	/**
	 * PROJECT_NOT_FOUND and PROJECT_NOT_UNIQUE take the project name and the domain in opposite
	 * insert orders.
	 */
	@RBEntry("Cannot inflate the project reference.")
	public static final String INFLATE_FAILED = "7";

	/**
	 * {0} is the project name and {1} the domain.
	 */
	@RBEntry("Project \"{0}\" was not found in domain \"{1}\".")
	public static final String PROJECT_NOT_FOUND = "9";

	/**
	 * {0} is the domain and {1} the project name.
	 */
	@RBEntry("Domain \"{0}\" has more than one project named \"{1}\".")
	public static final String PROJECT_NOT_UNIQUE = "10";

	/**
	 * {0} is the kind of role holder.
	 */
	@RBEntry("The {0} must not be null.")
	public static final String NULL_HOLDER = "11";

	/**
	 * The operation messages NOT_LATEST and CHECKED_OUT fill {0} with an operation name.
	 */
	@RBEntry("Reproject")
	public static final String REPROJECT = "15";

	@RBEntry("A working copy cannot be reprojected.")
	public static final String WORKING_COPY = "17";

	/**
	 * {0} is the operation.
	 */
	@RBEntry("{0} is allowed only on the latest iteration.")
	public static final String NOT_LATEST = "19";

	/**
	 * {0} is the operation.
	 */
	@RBEntry("{0} is not allowed on a checked out object.")
	public static final String CHECKED_OUT = "20";

	@RBEntry("Copy of")
	public static final String COPY_OF = "21";

	/**
	 * {0} is the project and {1} the object.
	 */
	@RBEntry("Project {0} of {1} is disabled.")
	public static final String PROJECT_DISABLED = "22";

	@RBEntry("and")
	public static final String AND = "23";

	/**
	 * {0} lists the projects.
	 */
	@RBEntry("More than one project has that identity: {0}")
	public static final String IDENTITY_NOT_UNIQUE = "24";
}
