/*
 * Maps each message key used by the work list classes to its English text. Most keys are numbers,
 * and a few are names such as WORKFLOW_PROCESS_DEADLINE. A class gets a message by passing this
 * bundle's name and a key constant to WTMessage, as the process column classes do for their
 * headers.
 */
package wt.workflow.worklist;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.worklist package, by the keys its classes use.
 */
@RBUUID("wt.workflow.worklist.worklistResource")
public class worklistResource extends WTListResourceBundle {

	@RBEntry("The task was completed.")
	public static final String KEY_7 = "7";

	@RBEntry("The object could not be submitted for approval.")
	public static final String KEY_8 = "8";

	@RBEntry("Process")
	public static final String KEY_10 = "10";

	@RBEntry("The task is not available: it was completed or reassigned.")
	public static final String KEY_17 = "17";

	/**
	 * {0} is filled with the first argument supplied together with this key.
	 */
	@RBEntry("The task could not be completed: {0}")
	public static final String KEY_18 = "18";

	@RBEntry("Accept")
	public static final String KEY_25 = "25";

	@RBEntry("Reassign")
	public static final String KEY_26 = "26";

	@RBEntry("Update Due Date")
	public static final String KEY_27 = "27";

	@RBEntry("Build Work List")
	public static final String KEY_30 = "30";

	@RBEntry("Task")
	public static final String KEY_40 = "40";

	@RBEntry("All Users")
	public static final String KEY_58 = "58";

	@RBEntry("Message.")
	public static final String KEY_59 = "59";

	@RBEntry("Message.")
	public static final String KEY_60 = "60";

	@RBEntry("Message.")
	public static final String KEY_61 = "61";

	@RBEntry("Message.")
	public static final String KEY_62 = "62";

	@RBEntry("Message.")
	public static final String KEY_63 = "63";

	@RBEntry("The task could not be completed.")
	public static final String KEY_76 = "76";

	@RBEntry("The task cannot be completed in the current state of its process.")
	public static final String KEY_77 = "77";

	@RBEntry("Not available")
	public static final String KEY_79 = "79";

	@RBEntry("(suspended)")
	public static final String KEY_80 = "80";

	@RBEntry("The task {0} was completed.")
	public static final String KEY_85 = "85";

	@RBEntry("{0} is not a valid user, group, role or team.")
	public static final String KEY_88 = "88";

	@RBEntry("The ad hoc activities were created.")
	public static final String KEY_100 = "100";

	@RBEntry("Initiate Process")
	public static final String KEY_101 = "101";

	@RBEntry("Running Processes")
	public static final String KEY_102 = "102";

	@RBEntry("All Processes")
	public static final String KEY_103 = "103";

	@RBEntry("Completed Processes")
	public static final String KEY_104 = "104";

	@RBEntry("Manage Processes")
	public static final String KEY_105 = "105";

	@RBEntry("No ad hoc activity was defined: give each activity a name.")
	public static final String KEY_109 = "109";

	@RBEntry("Process Search")
	public static final String KEY_111 = "111";

	@RBEntry("Message.")
	public static final String KEY_119 = "119";

	/**
	 * Several keys share the same text, but each is looked up on its own, so changing one entry
	 * leaves the others as they are.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_120 = "120";

	@RBEntry("Message: {0}")
	public static final String KEY_121 = "121";

	@RBEntry("Message: {0}")
	public static final String KEY_122 = "122";

	@RBEntry("Message: {0}")
	public static final String KEY_123 = "123";

	@RBEntry("Work List of {0}")
	public static final String KEY_132 = "132";

	@RBEntry("Manage Layouts")
	public static final String KEY_147 = "147";

	@RBEntry("Team")
	public static final String KEY_156 = "156";

	/**
	 * Lookups use the key string, so changing a value such as 163.1 breaks any stored or passed
	 * key, while renaming the constant does not.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_163_1 = "163.1";

	/**
	 * From here on each key string equals its constant's name, unlike the numbered keys above.
	 */
	@RBEntry("Primary Business Object")
	public static final String PRIMARY_BUSINESS_OBJECT = "PRIMARY_BUSINESS_OBJECT";

	@RBEntry("Primary Business Object State")
	public static final String PRIMARY_BUSINESS_OBJECT_STATE = "PRIMARY_BUSINESS_OBJECT_STATE";

	@RBEntry("Primary Business Object Type")
	public static final String PRIMARY_BUSINESS_OBJECT_TYPE = "PRIMARY_BUSINESS_OBJECT_TYPE";

	/**
	 * The deadline, start and description column classes use these three keys for their column
	 * headers.
	 */
	@RBEntry("Process Deadline")
	public static final String WORKFLOW_PROCESS_DEADLINE = "WORKFLOW_PROCESS_DEADLINE";

	@RBEntry("Process Started")
	public static final String WORKFLOW_PROCESS_START = "WORKFLOW_PROCESS_START";

	@RBEntry("Process Description")
	public static final String WORKFLOW_PROCESS_DESCRIPTION = "WORKFLOW_PROCESS_DESCRIPTION";

	@RBEntry("Submit")
	public static final String KEY_29 = "29";

	@RBEntry("Selected Work Items")
	public static final String KEY_65 = "65";

	@RBEntry("Work Item Actions")
	public static final String KEY_75 = "75";
}
