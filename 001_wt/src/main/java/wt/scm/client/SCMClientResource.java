/*
 * Maps message keys to English text for the SCM command-line client. Each public constant holds a
 * key string, and its @RBEntry annotation holds the text shown for that key. Commands pass a
 * constant and this class name to WTMessage, or name a key in an @OptionsAttribute description
 * with this bundle as rbName. Placeholders such as {0} and {1} are filled, in order, from the
 * argument array given to WTMessage. The @RBUUID value equals the fully qualified class name.
 */
package wt.scm.client;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.scm.client.SCMClientResource")
public class SCMClientResource extends WTListResourceBundle {

	@RBEntry("It exports the Objects.")
	public static final String GENERATE_PACKAGE_DESC = "GENERATE_PACKAGE_DESC";
	
	/**
	 * SCMExportCommand and SCMCreateBaselineCommand both use this key as the description of their
	 * -u/--user option.
	 */
	@RBEntry("User name.")
	public static final String USER_NAME = "USER_NAME";
	
	/**
	 * Describes the -p/--password option declared by SCMCreateBaselineCommand.
	 */
	@RBEntry("Password.")
	public static final String USER_PWD = "USER_PWD";
	
	/**
	 * SCMExportCommand uses this key for its second -h/--help option entry, the one resolved
	 * against this bundle rather than WncCMDRB.
	 */
	@RBEntry("Prints help of the command.")
    public static final String HELP_DESC="HELP_DESC";
	
	/**
	 * Describes the -j/--jobname option of the GeneratePackage command.
	 */
	@RBEntry("Name of the package.")
    public static final String PACKAGE_NAME="PACKAGE_NAME";
	
	@RBEntry("Refresh the package.")
	public static final String REFRESH_PACKAGE = "REFRESH_PACKAGE";
	
	@RBEntry("Target system for which the package is to be exported")
	public static final String EXPORT_TARGET_FOR_DELIVERY = "EXPORT_TARGET_FOR_DELIVERY";
		
	@RBEntry("Output directory for exported ZIP file.")
	public static final String OUTPUT_DIR = "OUTPUT_DIR";
		
	@RBEntry("Description of the package to be created.")
	public static final String PACKAGE_DESCRIPTION = "PACKAGE_DESCRIPTION";
	
	@RBEntry("All iterations.")
	public static final String ALL_ITERATIONS = "ALL_ITERATIONS";
	
	@RBEntry("List all packages in the system.")
	public static final String LIST = "LIST";
	
	@RBEntry("Get detail information about the package.")
	public static final String DETAIL = "DETAIL";

	/**
	 * {0} receives the directory path that was rejected.
	 */
	@RBEntry("Error: Invalid output directory path: {0}")
	public static final String INVALID_OUTPUT_DIR_PATH = "INVALID_OUTPUT_DIR_PATH";
	
	@RBEntry("Error: You do not have write permission for the following directory: {0}")
	public static final String NO_WRITE_PERMISSION_ON_FILE = "NO_WRITE_PERMISSION_ON_FILE";
	
	/**
	 * {0} receives the location the exported package was written to, as do the next two entries
	 * for their output.
	 */
	@RBEntry("The package is exported to {0}")
	public static final String EXPORTED_TO_DOWNLOAD_LOCATION = "EXPORTED_TO_DOWNLOAD_LOCATION";
	
	@RBEntry("The output is generated at {0}")
	public static final String OUTOUT_GENERATED_AT = "OUTOUT_GENERATED_AT";
	
	@RBEntry("The preview report is generated to {0}")
	public static final String REPORT_GENERATED = "REPORT_GENERATED";

	/**
	 * {0} receives the package name that was looked up.
	 */
	@RBEntry("Error: Package {0} is not found.")
	public static final String PACKAGE_NOT_FOUND = "PACKAGE_NOT_FOUND";

	@RBEntry("BAC delivery number.")
	public static final String BAC_DELIVERY_NUMBER = "BAC_DELIVERY_NUMBER";

	@RBEntry("Force deletion of dependent deliveries.")
	public static final String FORCE_DELETION = "FORCE_DELETION";
	
	@RBEntry("Zip file to import.")
	public static final String RD_LOCATION_OPTION_DESCRIPTION  = "RD_LOCATION_OPTION_DESCRIPTION";

	@RBEntry("Save the latest conflict resolutions provided by you during this import process.")
	public static final String SAVE_APPLIED_RESOLUTIONS_DESCRIPTION  = "SAVE_APPLIED_RESOLUTIONS_DESCRIPTION";

	@RBEntry("Use the default resolutions available for conflicts.")
	public static final String USE_DEFAULT_RESOLUTIONS_DESCRIPTION  = "USE_DEFAULT_RESOLUTIONS_DESCRIPTION";

	@RBEntry("Use the previously saved conflict resolutions.")
	public static final String USE_SAVED_RESOLUTIONS_DESCRIPTION  = "USE_SAVED_RESOLUTIONS_DESCRIPTION";

	/**
	 * In a Java string \' is a plain apostrophe, so {0} appears between single quotes in the text.
	 */
	@RBEntry("Error: The following received deliveries cannot be found : \'{0}\'.")
	public static final String NO_RD_FOUND_FOR_NUMBER  = "NO_RD_FOUND_FOR_NUMBER";

	@RBEntry("Waiting for received delivery \'{0}\' to be ready for import.")
	public static final String WAIT_FOR_READY_OR_FAIL  = "WAIT_FOR_READY_OR_FAIL";

	/**
	 * The text ends with \n, so the printed message carries its own trailing line break.
	 */
	@RBEntry("Error: Preparation failed for Received delivery: {0}\n")
	public static final String PREPARATION_FAILED  = "PREPARATION_FAILED";

	/**
	 * Takes three arguments: {0} is the list of failed deliveries, set on its own line by the \n
	 * on each side, {1} is the import log, and {2} is where the failed event is found.
	 */
	@RBEntry("Error: The following received deliveries could not be imported:\n{0}\nReview the server log or the import log \'{1}\' or failed event at \'{2}\' for more information.")
	public static final String RD_IMPORT_FAILED  = "RD_IMPORT_FAILED";

	@RBEntry("The host name of the target system.")
	public static final String HOST_NAME_DESC = "HOST_NAME_DESC";
	
	@RBEntry("Host Name.")
	public static final String HOST_NAME = "HOST_NAME";

	@RBEntry("The unique identifier (GUID) of the target system.")
	public static final String GUID_DESC = "GUID_DESC";
	
	@RBEntry("GUID.")
	public static final String GUID = "GUID";
	
	@RBEntry("Add a repository and specify the type of system.")
	public static final String ADD_REP = "ADD_REP";
	
	@RBEntry("Remove a repository.")
	public static final String REMOVE_REP = "REMOVE_REP";
	
	@RBEntry("List all available repositories and their types.")
	public static final String LIST_REP = "LIST_REP";

	/**
	 * The valid type names SYNCHRONIZED and SELECTIVEMODE are written into this text and into
	 * INVALID_TYPE, not passed as arguments, so both entries change together if the set of types
	 * changes.
	 */
	@RBEntry("The type of the target system. The possible options are SYNCHRONIZED and SELECTIVEMODE.")
	public static final String TYPE = "TYPE";

	@RBEntry("Target system name.")
	public static final String SYSTEM_NAME = "SYSTEM_NAME";

	@RBEntry("Error: Invalid system type. Valid system types include: SYNCHRONIZED, SELECTIVEMODE")
	public static final String INVALID_TYPE = "INVALID_TYPE";

	@RBEntry("Error: Required parameter GUID is missing.")
	public static final String GUID_MISSING = "GUID_MISSING";

	@RBEntry("Error: Required parameter System Name is missing.")
	public static final String SYSTEM_NAME_MISSING = "SYSTEM_NAME_MISSING";

	@RBEntry("Error: Required parameter Host Name is missing.")
	public static final String HOST_NAME_MISSING = "HOST_NAME_MISSING";

	@RBEntry("The Repository was removed successfully.")
	public static final String REP_DELETE_SUCCESS = "REP_DELETE_SUCCESS";
	
	/**
	 * {0} receives the repository and {1} the system type it was registered as.
	 */
	@RBEntry("The repository '{0}' is registered as a '{1}' system.")	
	public static final String REP_ADD_SUCCESS = "REP_ADD_SUCCESS";
	
	@RBEntry("System Type.")
	public static final String SYSTEM_TYPE = "SYSTEM_TYPE";

	/**
	 * {0} receives the list of options, one of which must be given.
	 */
	@RBEntry("Error: Required option is missing. Provide one of the following options: {0}")
	public static final String REQUIRED_OPT_MISSING = "REQUIRED_OPT_MISSING";

	@RBEntry("Error: No received deliveries are present on the server.")
	public static final String NO_RD_PRESENT = "NO_RD_PRESENT";

	@RBEntry("Error: The following received delivery is not found on the server: \'{0}\'")
	public static final String RD_NOT_FOUND = "RD_NOT_FOUND";

	/**
	 * Column heading for the received-delivery listing. The key value "RD NUMBER" differs from the
	 * field name, so callers must use the constant and not the field name as the key.
	 */
	@RBEntry("RECEIVED DELIVERY NUMBER")
	public static final String LIST_RD_RD_NUMBER = "RD NUMBER";

	/**
	 * This key and the following headings use the heading words themselves, spaces included, as
	 * the key string.
	 */
	@RBEntry("DELIVERY NUMBER")
	public static final String LIST_RD_DELIVERY_NUMBER = "DELIVERY NUMBER";

	@RBEntry("PACKAGE NAME")
	public static final String LIST_RD_PACKAGE_NAME = "PACKAGE NAME";

	@RBEntry("PACKAGE VERSION")
	public static final String LIST_RD_PACKAGE_VERSION = "PACKAGE VERSION";

	@RBEntry("SOURCE")
	public static final String LIST_RD_SOURCE = "SOURCE";

	@RBEntry("IMPORT STATUS")
	public static final String LIST_RD_IMPORT_STATUS = "IMPORT STATUS";

	@RBEntry("APPLICATION CONTEXT")
	public static final String LIST_RD_APPLICATION_CONTEXT = "APPLICATION CONTEXT";

	@RBEntry("Received delivery number.")
	public static final String RD_NUMBER_DESCRIPTION = "RD_NUMBER_DESCRIPTION";

	@RBEntry("The following received delivery was deleted successfully: \'{0}\'")
	public static final String RD_DELETED_SUCCESSFULLY = "RD_DELETED_SUCCESSFULLY";

	@RBEntry("Path of the output file.")
	public static final String OUTPUT_FILE = "OUTPUT_FILE";
	
	@RBEntry("Error: No target system is registered.")
	public static final String NO_REPOSITORY_REGISTERED = "NO_REPOSITORY_REGISTERED";
	
	@RBEntry("Error: Required parameter Package Name is missing.")
	public static final String PACKAGE_NAME_MANDATORY_FOR_DETAILS = "PACKAGE_NAME_MANDATORY_FOR_DETAILS";
	
	@RBEntry("Error: Required parameter List or Details is missing.")
	public static final String PROVIDE_LIST_OR_DETAIL_OPTION = "PROVIDE_LIST_OR_DETAIL_OPTION";
	
	@RBEntry("The output file is available in the following location:  {0}")
	public static final String OUTPUT_FILE_GENERATED = "OUTPUT_FILE_GENERATED";
	
	@RBEntry("The delivery {0} was deleted.")
	public static final String DELIVERY_DELETED = "DELIVERY_DELETED";
	
	@RBEntry("All iterations of package {0}  were deleted.")
	public static final String ALL_ITERATIONS_OF_PACKAGE_DELETED = "ALL_ITERATIONS_OF_PACKAGE_DELETED";
	
	@RBEntry("The latest iteration of package {0} was deleted.")
	public static final String LATEST_ITERATION_OF_PACKAGE_DELETED = "LATEST_ITERATION_OF_PACKAGE_DELETED";
	
	@RBEntry("Invalid output file path: {0}")
	public static final String INVALID_OUTPUT_FILE = "INVALID_OUTPUT_FILE";
	
	/**
	 * The accepted object types are written into the text. INVALID_OBJECT_TYPE receives its list
	 * as {0} instead.
	 */
	@RBEntry("Type of object to be collected for export. The possible options are Profile, AccessControlRules, OIR, Preference, All")
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	
	/**
	 * The text names the -s | --OBJECT_TYPE option literally, so it must be edited if that option
	 * is renamed.
	 */
	@RBEntry("Error: Required option -s | --OBJECT_TYPE is missing. See the -h | --help option for more details.")
	public static final String OBJECT_TYPE_MISSING = "OBJECT_TYPE_MISSING";
	
	@RBEntry("Error: The Object type entered was invalid. The object type can be {0}")
	public static final String INVALID_OBJECT_TYPE  = "INVALID_OBJECT_TYPE";
	
	@RBEntry("Error: The Object type entered was invalid or the spec file provided is not accessible")
	public static final String INVALID_OBJECT_TYPE_OR_SPEC_FILE = "INVALID_OBJECT_TYPE_OR_SPEC_FILE";
	
	/**
	 * SCMCreateBaselineCommand prints this text after BACHelper.service.createSystemBaseline
	 * returns without an exception.
	 */
	@RBEntry("The system baseline was created Successfully.")
	public static final String BASELINE_SUCCESS = "BASELINE_SUCCESS";

	/**
	 * SCMCreateBaselineCommand prints this text whenever execute catches an exception, whatever
	 * the cause.
	 */
	@RBEntry("Error:System baseline already created.")
	public static final String BASELINE_FAILURE = "BASELINE_FAILURE";
	
	@RBEntry("Error: No packages exist in the system.")
	public static final String NO_PACKAGE_FOUND = "NO_PACKAGE_FOUND";
	
	@RBEntry("Preview changes to be exported.")
	public static final String PREVIEW_ONLY = "PREVIEW_ONLY";
	
	@RBEntry("Output directory for import log file.")
	public static final String OUTPUT_DIR_FOR_IMPORT_LOG = "OUTPUT_DIR_FOR_IMPORT_LOG";
	
	@RBEntry("Import of the received delivery succeeded. An output log file is available in the following location: {0}")
	public static final String RD_IMPORT_SUCCESSFUL = "RD_IMPORT_SUCCESSFUL";
	
	@RBEntry("You do not have authorization on at least one of the objects. See the method server log for more details.")
	public static final String DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL = "DO_NOT_HAVE_READ_PERMISSION_ON_SOME_OR_ALL";
	
	@RBEntry("File path to the XSL mapping file.")
	public static final String MAPPING_XSL_FILE_PATH = "MAPPING_XSL_FILE_PATH";
	
	@RBEntry("Error: Invalid file path {0}")
	public static final String INVALID_FILE_PATH = "INVALID_FILE_PATH";
	
	@RBEntry("Error: Invalid XML file {0}")
	public static final String INVALID_XML_FILE = "INVALID_XML_FILE";

	@RBEntry("Error: Invalid XSL file {0}")
	public static final String INVALID_XSL_FILE = "INVALID_XSL_FILE";
	
	@RBEntry("Error: Failed to upload the conflict resolution file to server.")
	public static final String XML_FILE_UPLOAD_FAILED = "XML_FILE_UPLOAD_FAILED";
	
	@RBEntry("Error: Failed to upload the mapping file to server.")
	public static final String XSL_FILE_UPLOAD_FAILED = "XSL_FILE_UPLOAD_FAILED";

	@RBEntry("Error: Failed to download import log from server.")
	public static final String FAILED_TO_GET_IMPORT_LOG = "FAILED_TO_GET_IMPORT_LOG";

	/**
	 * The pattern MM/dd/yyyy HH:mm:ss is repeated in MODIFICATION_START_TIME and
	 * MODIFICATION_END_TIME. HH is the 24-hour field, so 2 PM is written 14.
	 */
	@RBEntry("Error: Invalid date format. Enter the date in the following format: MM/dd/yyyy HH:mm:ss")
	public static final String INVALID_DATE_FORMAT  = "INVALID_DATE_FORMAT";
	
	@RBEntry("The time from which changes to administrative objects start being tracked. The time should be entered in the following 24 hour format: \"MM/dd/yyyy HH:mm:ss\"")
	public static final String MODIFICATION_START_TIME = "MODIFICATION_START_TIME";
	
	@RBEntry("The time from which changes to administrative objects stop being tracked. The time should be entered in the following 24 hour format: \"MM/dd/yyyy HH:mm:ss\"")
	public static final String MODIFICATION_END_TIME = "MODIFICATION_END_TIME";
	
	@RBEntry("Review the server log \'{0}\' for more information.")
	public static final String CREATE_RD_FAILED = "CREATE_RD_FAILED";
	
	/**
	 * The key value "IGNORE_TARGET_CHECK" differs from the field name.
	 */
	@RBEntry("GUID of source repository for which target check will be bypassed.")
	public static final String IGNORE_TARGET_CHECK_FOR_GUID = "IGNORE_TARGET_CHECK";
	
	@RBEntry("File containing the conflict types and their resolutions")
	public static final String CONFLICT_RESOLUTION_FILE = "CONFLICT_RESOLUTION_FILE";
	
	@RBEntry("Target type needs to be provided.")
	public static final String NO_TARGET_PROVIDED = "NO_TARGET_PROVIDED";
	
	@RBEntry("Mapping file for internal name to display name is generated at following location: {0}")
	public static final String NAME_MAPPING_FILE_GENERATED = "NAME_MAPPING_FILE_GENERATED";
	
	@RBEntry("Output directory for the generated mapping file.")
	public static final String OUTPUT_DIR_FOR_MAPPING_FILE = "OUTPUT_DIR_FOR_MAPPING_FILE";
	
	@RBEntry("Locale in which the mapping file is to be generated.")
	public static final String USER_LOCALE = "USER_LOCALE";
	
	@RBEntry("Type of object whose internal names are to be fetched.")
	public static final String OBJECT_TYPE_FOR_INTERNAL_NAME = "OBJECT_TYPE_FOR_INTERNAL_NAME";
	
	/**
	 * Pairs with MODIFICATION_START_TIME and MODIFICATION_END_TIME, for when the end is not after
	 * the start.
	 */
	@RBEntry("Error: End time must be greater than start time")
	public static final String END_TIME_MUST_BE_GREATER_THAN_START_TIME = "END_TIME_MUST_BE_GREATER_THAN_START_TIME";
	
	/**
	 * {0} receives the locale text that could not be used.
	 */
	@RBEntry("Error: Invalid locale: {0}")
	public static final String INVALID_LOCALE = "INVALID_LOCALE";
	
	@RBEntry("Error: No object type was provided for export. Provide a valid object type.")
	public static final String BAC_SPEC_MISSING = "BAC_SPEC_MISSING";
}
