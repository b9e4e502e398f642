/*
 * Holds the texts of the report template messages and page labels. Each constant is a lookup key,
 * and its RBEntry gives the default text. Messages with {0}-style placeholders take their
 * arguments in that order. Keys are number strings, the constant's own name, or lower-case
 * operator words.
 */
package wt.query.template;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages and labels of the report templates and their pages.
 */
@RBUUID("wt.query.template.templateResource")
public class templateResource extends WTListResourceBundle {

	/**
	 * From here to REPORT_VIEWS_NOT_FOUND the keys are number strings. The lookup uses the
	 * constant's value, not its name, so each number must stay unique in the bundle.
	 */
	@RBEntry("The query of the report template is not valid.")
	public static final String XML_INVALID = "0";

	/**
	 * Takes one argument, shown in quotes: the thing that was found not to be a report template.
	 */
	@RBEntry("\"{0}\" is not a report template.")
	public static final String NOT_A_REPORT_TEMPLATE = "1";

	@RBEntry("This report template uses an advanced query, which you are not allowed to create or run.")
	public static final String ADVANCED_QUERY_NOT_ALLOWED = "3";

	@RBEntry("No SQL statement was generated for this query.")
	public static final String NO_SQL_STATEMENT = "4";

	/**
	 * {0} is the unknown macro and {1} the list of available macros. {1} follows the colon with no
	 * space, so the argument supplies its own leading separator.
	 */
	@RBEntry("The macro \"{0}\" is not known. The available macros are:{1}")
	public static final String UNKNOWN_MACRO = "5";

	/**
	 * Takes seven arguments: {0} is the unreadable date text and {1} to {6} are the accepted
	 * formats, separated only by spaces.
	 */
	@RBEntry("The date \"{0}\" cannot be read. The accepted formats are: {1} {2} {3} {4} {5} {6}")
	public static final String INVALID_DATE = "6";

	/**
	 * {0} is the stylesheet, {1} the locale and {2} the names that were tried.
	 */
	@RBEntry("The stylesheet \"{0}\" was not found for the locale {1} (looked for: {2}).")
	public static final String XSL_NOT_FOUND = "7";

	/**
	 * Three arguments: the template being updated, its column heading, and the report view that
	 * uses that column.
	 */
	@RBEntry("The report template \"{0}\" cannot be updated: its column \"{1}\" is used by the report view \"{2}\".")
	public static final String REPORT_VIEW_HEADING_USED = "20";

	/**
	 * {0} is the view's current name and {1} the name it would get.
	 */
	@RBEntry("The report view \"{0}\" cannot be renamed to \"{1}\".")
	public static final String REPORT_VIEW_NAME_CHANGED = "21";

	/**
	 * {1} and {2} are the container the view is in and the container it would move to.
	 */
	@RBEntry("The report view \"{0}\" cannot be moved from {1} to {2}.")
	public static final String REPORT_VIEW_CONTAINER_CHANGED = "22";

	/**
	 * {0} is the template that cannot be removed and {1} what uses it.
	 */
	@RBEntry("The report template \"{0}\" is used by \"{1}\".")
	public static final String REPORT_VIEW_IN_USE = "30";

	/**
	 * The same text is also stored under GENERATE_LEGACY_MODE_OUTPUT_BUTTON. The separate keys let
	 * a localized bundle word the two differently.
	 */
	@RBEntry("Generate")
	public static final String GENERATE = "101";

	@RBEntry("Format")
	public static final String FORMAT_DELEGATE = "102";

	@RBEntry("Custom XSL")
	public static final String FORMAT_CUSTOM = "103";

	@RBEntry("XSL 1:")
	public static final String XSL_URL_1 = "104";

	@RBEntry("XSL 2:")
	public static final String XSL_URL_2 = "105";

	@RBEntry("Input Parameters")
	public static final String INPUT_PARAMETERS = "106";

	@RBEntry("Output Format")
	public static final String OUTPUT_FORMAT = "107";

	@RBEntry("Macro")
	public static final String IS_MACRO = "108";

	@RBEntry("Report:")
	public static final String REPORT_TITLE = "109";

	@RBEntry("Report Template")
	public static final String REPORT_TEMPLATE = "200";

	/**
	 * Yes and No are the display texts for true and false values.
	 */
	@RBEntry("Yes")
	public static final String TRUE_VALUE = "201";

	@RBEntry("No")
	public static final String FALSE_VALUE = "202";

	/**
	 * The singular form names one view in {0}. REPORT_VIEWS_NOT_FOUND takes several in {0}, and in
	 * both {1} is where they were looked for.
	 */
	@RBEntry("The report view \"{0}\" was not found in {1}.")
	public static final String REPORT_VIEW_NOT_FOUND = "300";

	@RBEntry("The report views {0} were not found in {1}.")
	public static final String REPORT_VIEWS_NOT_FOUND = "301";

	/**
	 * StringLimitException's constructor builds its message from this key with null arguments, so
	 * the text has no placeholders to fill. The 65535 is fixed wording here.
	 */
	@RBEntry("The text is longer than the limit of 65535 characters.")
	public static final String STRING_LIMIT = "STRING_LIMIT";

	/**
	 * From here to WEEK_WED each key equals its constant's name, and the entries run in ASCII
	 * order of the key.
	 */
	@RBEntry("Between")
	public static final String BETWEEN = "BETWEEN";

	/**
	 * Cancel is also stored under DATEPICKER_CANCEL, and Today under both DATEPICKER_TODAY_TEXT
	 * and THISDAY. Distinct keys let each be translated on its own.
	 */
	@RBEntry("Cancel")
	public static final String CANCEL_ADHOC_PAGE = "CANCEL_ADHOC_PAGE";

	@RBEntry("Close this page")
	public static final String CANCEL_ADHOC_PAGE_TOOLTIP = "CANCEL_ADHOC_PAGE_TOOLTIP";

	@RBEntry("Clear")
	public static final String CLEAR_ADHOC_PAGE = "CLEAR_ADHOC_PAGE";

	@RBEntry("Clear all criteria")
	public static final String CLEAR_ADHOC_PAGE_TOOLTIP = "CLEAR_ADHOC_PAGE_TOOLTIP";

	@RBEntry("Clear All Values")
	public static final String CLEAR_ALL_VALUES = "CLEAR_ALL_VALUES";

	@RBEntry("Close")
	public static final String CLOSE = "CLOSE";

	@RBEntry("Cancel")
	public static final String DATEPICKER_CANCEL = "DATEPICKER_CANCEL";

	/**
	 * The DATEPICKER entries are the labels and tooltips of the date picker controls.
	 */
	@RBEntry("Choose a month")
	public static final String DATEPICKER_MONTH_YEAR = "DATEPICKER_MONTH_YEAR";

	@RBEntry("Next Month")
	public static final String DATEPICKER_NEXT_MONTH = "DATEPICKER_NEXT_MONTH";

	@RBEntry("OK")
	public static final String DATEPICKER_OK = "DATEPICKER_OK";

	@RBEntry("Previous Month")
	public static final String DATEPICKER_PREV_MONTH = "DATEPICKER_PREV_MONTH";

	@RBEntry("Today")
	public static final String DATEPICKER_TODAY_TEXT = "DATEPICKER_TODAY_TEXT";

	@RBEntry("Select today")
	public static final String DATEPICKER_TODAY_TIP = "DATEPICKER_TODAY_TIP";

	@RBEntry("Deselect All")
	public static final String DESELECT_ALL = "DESELECT_ALL";

	@RBEntry("Deselect all fields")
	public static final String DESELECT_ALL_FIELDS = "DESELECT_ALL_FIELDS";

	@RBEntry("Enter a name for the saved report")
	public static final String ENTER_SAVED_REPORT_NAME = "ENTER_SAVED_REPORT_NAME";

	@RBEntry("This report uses functions and cannot be changed here.")
	public static final String FUNCTIONS_IN_REPORT = "FUNCTIONS_IN_REPORT";

	@RBEntry("Run Report")
	public static final String GENERATE_ADHOC_RESULTS = "GENERATE_ADHOC_RESULTS";

	@RBEntry("Run the report with these criteria")
	public static final String GENERATE_ADHOC_RESULTS_TOOLTIP = "GENERATE_ADHOC_RESULTS_TOOLTIP";

	@RBEntry("Generate")
	public static final String GENERATE_LEGACY_MODE_OUTPUT_BUTTON = "GENERATE_LEGACY_MODE_OUTPUT_BUTTON";

	@RBEntry("HTML")
	public static final String HTML = "HTML";

	/**
	 * Reported when one parameter is matched against more than one column.
	 */
	@RBEntry("The same parameter is compared with more than one column.")
	public static final String ILLEGAL_PARAMETER_MATCH = "ILLEGAL_PARAMETER_MATCH";

	@RBEntry("Include all fields")
	public static final String INCLUDE_ALL_FIELDS = "INCLUDE_ALL_FIELDS";

	@RBEntry("Criteria")
	public static final String INPUT_PARAMETER_HEADER = "INPUT_PARAMETER_HEADER";

	@RBEntry("The end date is not valid.")
	public static final String INVALID_END_DATE = "INVALID_END_DATE";

	@RBEntry("The start date is not valid.")
	public static final String INVALID_START_DATE = "INVALID_START_DATE";

	/**
	 * The LAST, THIS and NEXT keys label relative date ranges from a day to a year. The DAY keys
	 * read Yesterday, Today and Tomorrow rather than repeating the key.
	 */
	@RBEntry("Yesterday")
	public static final String LASTDAY = "LASTDAY";

	@RBEntry("Last Month")
	public static final String LASTMONTH = "LASTMONTH";

	@RBEntry("Last Quarter")
	public static final String LASTQUARTER = "LASTQUARTER";

	@RBEntry("Last Week")
	public static final String LASTWEEK = "LASTWEEK";

	@RBEntry("Last Year")
	public static final String LASTYEAR = "LASTYEAR";

	@RBEntry("This report has no input parameters.")
	public static final String LEGACY_MODE_NO_INPUT_PARAMETERS = "LEGACY_MODE_NO_INPUT_PARAMETERS";

	@RBEntry("Choose the output format")
	public static final String LEGACY_MODE_OUTPUT_FORMAT_TOOLTIP = "LEGACY_MODE_OUTPUT_FORMAT_TOOLTIP";

	@RBEntry("Modify Report")
	public static final String MODIFY_REPORT = "MODIFY_REPORT";

	/**
	 * Month names are keyed by three-letter abbreviation and sit in key order, not calendar order.
	 * The WEEK entries below are keyed the same way.
	 */
	@RBEntry("April")
	public static final String MON_APR = "MON_APR";

	@RBEntry("August")
	public static final String MON_AUG = "MON_AUG";

	@RBEntry("December")
	public static final String MON_DEC = "MON_DEC";

	@RBEntry("February")
	public static final String MON_FEB = "MON_FEB";

	@RBEntry("January")
	public static final String MON_JAN = "MON_JAN";

	@RBEntry("July")
	public static final String MON_JUL = "MON_JUL";

	@RBEntry("June")
	public static final String MON_JUN = "MON_JUN";

	@RBEntry("March")
	public static final String MON_MAR = "MON_MAR";

	@RBEntry("May")
	public static final String MON_MAY = "MON_MAY";

	@RBEntry("November")
	public static final String MON_NOV = "MON_NOV";

	@RBEntry("October")
	public static final String MON_OCT = "MON_OCT";

	@RBEntry("September")
	public static final String MON_SEP = "MON_SEP";

	@RBEntry("Tomorrow")
	public static final String NEXTDAY = "NEXTDAY";

	@RBEntry("Next Month")
	public static final String NEXTMONTH = "NEXTMONTH";

	@RBEntry("Next Quarter")
	public static final String NEXTQUARTER = "NEXTQUARTER";

	@RBEntry("Next Week")
	public static final String NEXTWEEK = "NEXTWEEK";

	@RBEntry("Next Year")
	public static final String NEXTYEAR = "NEXTYEAR";

	@RBEntry("This report uses a NOT condition and cannot be changed here.")
	public static final String NOT_CONDITION_IN_REPORT = "NOT_CONDITION_IN_REPORT";

	@RBEntry("Select at least one field.")
	public static final String NO_FIELDS_SELECTED = "NO_FIELDS_SELECTED";

	@RBEntry("No Fields Selected")
	public static final String NO_FIELDS_SELECTED_TITLE = "NO_FIELDS_SELECTED_TITLE";

	@RBEntry("This report has no fields that can be shown.")
	public static final String NO_REPORTABLE_FIELDS_MSG = "NO_REPORTABLE_FIELDS_MSG";

	@RBEntry("There are no saved reports.")
	public static final String NO_SAVED_REPORTS = "NO_SAVED_REPORTS";

	@RBEntry("This type has no subtypes.")
	public static final String NO_SUBTYPES_FOR_TYPE = "NO_SUBTYPES_FOR_TYPE";

	@RBEntry("This report uses an OR condition and cannot be changed here.")
	public static final String OR_CONDITION_IN_REPORT = "OR_CONDITION_IN_REPORT";

	@RBEntry("This report uses a custom stylesheet.")
	public static final String REPORT_USES_CUSTOM_XSL = "REPORT_USES_CUSTOM_XSL";

	@RBEntry("Saved Reports")
	public static final String SAVED_REPORTS_BUTTON = "SAVED_REPORTS_BUTTON";

	@RBEntry("Open a saved report")
	public static final String SAVED_REPORTS_BUTTON_TOOLTIP = "SAVED_REPORTS_BUTTON_TOOLTIP";

	@RBEntry("Created by me")
	public static final String SAVED_REPORTS_CREATED_BY_ME = "SAVED_REPORTS_CREATED_BY_ME";

	@RBEntry("Save as New Report")
	public static final String SAVE_NEW_REPORT = "SAVE_NEW_REPORT";

	@RBEntry("Save")
	public static final String SAVE_REPORT_BUTTON = "SAVE_REPORT_BUTTON";

	@RBEntry("Save these criteria")
	public static final String SAVE_REPORT_BUTTON_TOOLTIP = "SAVE_REPORT_BUTTON_TOOLTIP";

	@RBEntry("Select All")
	public static final String SELECT_ALL = "SELECT_ALL";

	@RBEntry("Show all reports")
	public static final String SHOW_ALL_REPORTS = "SHOW_ALL_REPORTS";

	@RBEntry("This report uses a sub-select and cannot be changed here.")
	public static final String SUBSELECT_IN_REPORT = "SUBSELECT_IN_REPORT";

	@RBEntry("Today")
	public static final String THISDAY = "THISDAY";

	@RBEntry("This Month")
	public static final String THISMONTH = "THISMONTH";

	@RBEntry("This Quarter")
	public static final String THISQUARTER = "THISQUARTER";

	@RBEntry("This Week")
	public static final String THISWEEK = "THISWEEK";

	@RBEntry("This Year")
	public static final String THISYEAR = "THISYEAR";

	@RBEntry("Fri")
	public static final String WEEK_FRI = "WEEK_FRI";

	@RBEntry("Mon")
	public static final String WEEK_MON = "WEEK_MON";

	@RBEntry("Sat")
	public static final String WEEK_SAT = "WEEK_SAT";

	@RBEntry("Sun")
	public static final String WEEK_SUN = "WEEK_SUN";

	@RBEntry("Thu")
	public static final String WEEK_THU = "WEEK_THU";

	@RBEntry("Tue")
	public static final String WEEK_TUE = "WEEK_TUE";

	@RBEntry("Wed")
	public static final String WEEK_WED = "WEEK_WED";

	/**
	 * The comparison operator labels are keyed by lower-case operator words, unlike the upper-case
	 * keys above.
	 */
	@RBEntry("equals")
	public static final String EQUAL = "equal";

	@RBEntry("greater than")
	public static final String GREATERTHAN = "greaterThan";

	@RBEntry("greater than or equal to")
	public static final String GREATERTHANOREQUAL = "greaterThanOrEqual";

	/**
	 * isNull and notNull read as is empty and is not empty.
	 */
	@RBEntry("is empty")
	public static final String ISNULL = "isNull";

	@RBEntry("less than")
	public static final String LESSTHAN = "lessThan";

	@RBEntry("less than or equal to")
	public static final String LESSTHANOREQUAL = "lessThanOrEqual";

	@RBEntry("is like")
	public static final String LIKE = "like";

	@RBEntry("does not equal")
	public static final String NOTEQUAL = "notEqual";

	@RBEntry("is not like")
	public static final String NOTLIKE = "notLike";

	@RBEntry("is not empty")
	public static final String NOTNULL = "notNull";

}
