/*
 * Holds the shared constants for reading and writing project plan XML: element names, numeric
 * codes for link, task and constraint types, default plan settings, and extended-attribute field
 * IDs with their aliases. Most values are compile-time constants. The rest are blank finals filled
 * once by the second static block from local WTProperties, so site properties control verbosity,
 * schema, encoding, working hours and calendar defaults. The first static block fills a private
 * map from numeric extended-attribute field IDs to alias strings, and getEAKey reads it. Any
 * failure while loading properties aborts class initialization, which leaves the class unusable.
 */
package wt.projmgmt.msproject;

import java.util.HashMap;
import java.util.Map;

import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.util.WTProperties;

/**
 * Has only static members and keeps no instance state, so callers read the fields directly.
 */
public
class Constants
{
  /**
   * Debug switches, each read from a wt.projmgmt.msproject property ending in verbose. Each
   * defaults to false except WARNING_VERBOSE, which defaults to true.
   */
  public static final boolean VERBOSE;
  public static final boolean OBJECT_VERBOSE;
  public static final boolean BUILDER_VERBOSE;
  public static final boolean EA_BUILDER_VERBOSE;
  public static final boolean PL_BUILDER_VERBOSE;
  public static final boolean HANDLER_VERBOSE;
  public static final boolean CONTROL_VERBOSE;
  public static final boolean SAVE_VERBOSE;
  public static final boolean TIMING_VERBOSE;
  public static final boolean WARNING_VERBOSE;
  public static final boolean DATE_ADJ_VERBOSE;
  /**
   * Read from wt.server.codebase with no default passed, unlike most of the properties below.
   */
  public static final String SERVER_CODEBASE;
  /**
   * Set from wt.projmgmt.msproject.schema.name, falling back to DEFAULT_SCHEMA_NAME when the
   * property is absent.
   */
  public static final String SCHEMA_NAME;
  public static final String DEFAULT_SCHEMA_NAME = "http://schemas.microsoft.com/project";
  /**
   * Its default is an explicit null, so code that reads this must expect no schema location when
   * the property is unset.
   */
  public static final String SCHEMA_LOCATION;
  public static final String XML_SCHEMA_INSTANCE_NAME = "http://www.w3.org/2001/XMLSchema-instance";
  /**
   * Off unless wt.projmgmt.msproject.export.prettyprint is set to true.
   */
  public static final boolean EXPORT_PRETTY_PRINT;
  public static final String DEFAULT_ENCODING = "UTF-8";
  /**
   * Taken from wt.projmgmt.msproject.encoding, otherwise DEFAULT_ENCODING, which is UTF-8.
   */
  public static final String ENCODING;
  /**
   * These three switches each default to false and come from the setPlanOwner, setPlanManager and
   * dropMilestoneResource properties.
   */
  public static final boolean SET_PLAN_OWNER;
  public static final boolean SET_PLAN_MANAGER;
  public static final boolean DROPMILESTONERESOURCE;
  public static final String DEFAULT_NEWLINE_EXP_ENCODING = "<br>";
  /**
   * Replacement text for newlines, read from wt.projmgmt.msproject.newline.encoding. It falls back
   * to "<br>" when that property is unset.
   */
  public static final String NEWLINE_EXP_ENCODING;
  public static final String NOTIFICATION_MANAGER_KEY = "MANAGER";
  public static final String NOTIFICATION_EXECUTION_STATE = "executionState";
  /**
   * The three index constants below (0, 1, 2) all fall below this count of 3, so an array sized by
   * it holds one slot for each of them.
   */
  public static final int MISC_ELEM_COUNT = 3;
  public static final int MISC_EXECCONFIG_INDEX = 0;
  public static final int MISC_BDEADLINE_INDEX = 1;
  public static final int MISC_ADEADLINE_INDEX = 2;
  /**
   * Both deadline windows default to 3 when their properties are absent.
   */
  public static final int DEFAULT_TIME_TO_DEADLINE;
  public static final int DEFAULT_TIME_PAST_DEADLINE;
  /**
   * FEEDBACK_KEY is read from the property named by FEEDBACK_KEY_PROPERTY. Its default has the
   * same text as that property name, so an unset property yields the name itself.
   */
  public static final String FEEDBACK_KEY_PROPERTY = "wt.projmgmt.msproject.feedback.key";
  public static final String FEEDBACK_KEY;
  public static final String DEFAULT_FEEDBACK_KEY = "wt.projmgmt.msproject.feedback.key";
  /**
   * Unit conversions. Each millisecond constant builds on the one before it, for example
   * MS_PER_DAY = 24 × 3,600,000 = 86,400,000.
   */
  public static final int NANOS_PER_MS = 1000000;
  public static final long MS_PER_SEC = 1000L;
  public static final long MS_PER_MIN = 60000L;
  public static final long MS_PER_HOUR = 3600000L;
  public static final long MS_PER_DAY = 86400000L;
  public static final int MIN_PER_HOUR = 60;
  /**
   * XSD booleans have two lexical forms each, so both the word form and the digit form are kept
   * for true and for false.
   */
  public static final String XSD_BOOLEAN_TRUE = "true";
  public static final String XSD_INT_BOOLEAN_TRUE = "1";
  public static final String XSD_BOOLEAN_FALSE = "false";
  public static final String XSD_INT_BOOLEAN_FALSE = "0";
  /**
   * Both offsets are whole-hour property values converted to milliseconds. With the defaults 8 and
   * 7 they become 28,800,000 and 25,200,000.
   */
  public static final long WORKING_START_OFFSET;
  public static final long WORKING_END_OFFSET;
  /**
   * XML element and field names used in the plan document. Each value is the exact tag text, so a
   * change here changes what is read and written.
   */
  public static final String PROJECT = "Project";
  public static final String OUTLINE_CODES = "OutlineCodes";
  public static final String WBS_MASKS = "WBSMasks";
  public static final String EXTENDED_ATTRIBUTES = "ExtendedAttributes";
  public static final String CALENDARS = "Calendars";
  public static final String TASKS = "Tasks";
  public static final String RESOURCES = "Resources";
  public static final String ASSIGNMENTS = "Assignments";
  public static final String EXTENDED_ATTRIBUTE = "ExtendedAttribute";
  public static final String TASK = "Task";
  public static final String RESOURCE = "Resource";
  public static final String ASSIGNMENT = "Assignment";
  public static final String PREDECESSOR_LINK = "PredecessorLink";
  public static final String UID = "UID";
  public static final String PREDECESSOR_UID = "PredecessorUID";
  public static final String TASK_UID = "TaskUID";
  public static final String RESOURCE_UID = "ResourceUID";
  public static final String ID = "ID";
  public static final String NAME = "Name";
  public static final String TITLE = "Title";
  public static final String CATEGORY = "Category";
  public static final String COMPANY = "Company";
  public static final String MANAGER = "Manager";
  public static final String AUTHOR = "Author";
  public static final String CREATION_DATE = "CreationDate";
  public static final String REVISION = "Revision";
  public static final String LAST_SAVED = "LastSaved";
  public static final String SCHEDULE_FROM_START = "ScheduleFromStart";
  public static final String START_DATE = "StartDate";
  public static final String FINISH_DATE = "FinishDate";
  public static final String CRITICAL_SLACK_LIMIT = "CriticalSlackLimit";
  public static final String CURRENCY_DIGITS = "CurrencyDigits";
  public static final String CURRENCY_SYMBOL = "CurrencySymbol";
  public static final String CURRENCY_SYMBOL_POSITION = "CurrencySymbolPosition";
  public static final String DEFAULT_START_TIME = "DefaultStartTime";
  public static final String DEFAULT_FINISH_TIME = "DefaultFinishTime";
  public static final String MINUTES_PER_DAY = "MinutesPerDay";
  public static final String MINUTES_PER_WEEK = "MinutesPerWeek";
  public static final String DAYS_PER_MONTH = "DaysPerMonth";
  public static final String DEFAULT_TASK_TYPE = "DefaultTaskType";
  public static final String DEFAULT_FIXED_COST_ACCRUAL = "DefaultFixedCostAccrual";
  public static final String DEFAULT_STANDARD_RATE = "DefaultStandardRate";
  public static final String DEFAULT_OVERTIME_RATE = "DefaultOvertimeRate";
  public static final String DURATION_FORMAT = "DurationFormat";
  public static final String WORK_FORMAT = "WorkFormat";
  public static final String HONOR_CONSTRAINTS = "HonorConstraints";
  public static final String MULTIPLE_CRITICAL_PATHS = "MultipleCriticalPaths";
  public static final String NEW_TASKS_EFFORT_DRIVEN = "NewTasksEffortDriven";
  public static final String NEW_TASKS_ESTIMATED = "NewTasksEstimated";
  public static final String SPLITS_IN_PROGRESS_TASKS = "SplitsInProgressTasks";
  public static final String SPREAD_ACTUAL_COST = "SpreadActualCost";
  public static final String SPREAD_PERCENT_COMPLETE = "SpreadPercentComplete";
  public static final String TASK_UPDATES_RESOURCE = "TaskUpdatesResource";
  public static final String CURRENT_DATE = "CurrentDate";
  public static final String CREATE_DATE = "CreateDate";
  public static final String CONTACT = "Contact";
  public static final String OUTLINE_NUMBER = "OutlineNumber";
  public static final String OUTLINE_LEVEL = "OutlineLevel";
  public static final String PRIORITY = "Priority";
  public static final String START = "Start";
  public static final String FINISH = "Finish";
  public static final String DURATION = "Duration";
  public static final String ACTUAL_START = "ActualStart";
  public static final String ACTUAL_FINISH = "ActualFinish";
  public static final String ACTUAL_DURATION = "ActualDuration";
  public static final String REMAINING_DURATION = "RemainingDuration";
  public static final String MILESTONE = "Milestone";
  public static final String SUMMARY = "Summary";
  public static final String CRITICAL = "Critical";
  public static final String IS_SUBPROJECT = "IsSubproject";
  public static final String IS_SUBPROJECT_READ_ONLY = "IsSubprojectReadOnly";
  public static final String EXTERNAL_TASK = "ExternalTask";
  public static final String EARLY_START = "EarlyStart";
  public static final String EARLY_FINISH = "EarlyFinish";
  public static final String LATE_START = "LateStart";
  public static final String LATE_FINISH = "LateFinish";
  public static final String START_VARIANCE = "StartVariance";
  public static final String FINISH_VARIANCE = "FinishVariance";
  public static final String FREE_SLACK = "FreeSlack";
  public static final String TOTAL_SLACK = "TotalSlack";
  public static final String FIXED_COST = "FixedCost";
  public static final String FIXED_COST_ACCRUAL = "FixedCostAccrual";
  public static final String OVERTIME_COST = "OvertimeCost";
  public static final String OVERTIME_WORK = "OvertimeWork";
  public static final String CONSTRAINT_TYPE = "ConstraintType";
  public static final String CONSTRAINT_DATE = "ConstraintDate";
  public static final String CALENDAR_UID = "CalendarUID";
  public static final String LEVEL_ASSIGNMENTS = "LevelAssignments";
  public static final String LEVELING_CAN_SPLIT = "LevelingCanSplit";
  public static final String LEVELING_DELAY = "LevelingDelay";
  public static final String IGNORE_RESOURCE_CALENDAR = "IgnoreResourceCalendar";
  public static final String HIDE_BAR = "HideBar";
  public static final String ROLL_UP = "Rollup";
  public static final String DEADLINE = "Deadline";
  public static final String WORK = "Work";
  public static final String EFFORT_DRIVEN = "EffortDriven";
  public static final String RECURRING = "Recurring";
  public static final String OVER_ALLOCATED = "OverAllocated";
  public static final String ESTIMATED = "Estimated";
  public static final String ACTUAL_WORK = "ActualWork";
  public static final String ACTUAL_OVERTIME_WORK = "ActualOvertimeWork";
  public static final String REGULAR_WORK = "RegularWork";
  public static final String REMAINING_WORK = "RemainingWork";
  public static final String REMAINING_OVERTIME_WORK = "RemainingOvertimeWork";
  public static final String ACWP = "ACWP";
  public static final String PERCENT_COMPLETE = "PercentComplete";
  public static final String PERCENT_WORK_COMPLETE = "PercentWorkComplete";
  public static final String COST = "Cost";
  public static final String ACTUAL_COST = "ActualCost";
  public static final String ACTUAL_OVERTIME_COST = "ActualOvertimeCost";
  public static final String REMAINING_COST = "RemainingCost";
  public static final String REMAINING_OVERTIME_COST = "RemainingOvertimeCost";
  public static final String STANDARD_RATE = "StandardRate";
  public static final String OVERTIME_RATE = "OvertimeRate";
  public static final String COST_PER_USE = "CostPerUse";
  public static final String COST_RATE_TABLE = "CostRateTable";
  public static final String UNITS = "Units";
  public static final String CROSS_PROJECT = "CrossProject";
  public static final String LINK_LAG = "LinkLag";
  public static final String LAG_FMT = "LagFormat";
  public static final String MAX_UNITS = "MaxUnits";
  public static final String CAN_LEVEL = "CanLevel";
  public static final String ACCRUE_AT = "AccrueAt";
  public static final String NOTES = "Notes";
  public static final String EMAIL_ADDRESS = "EmailAddress";
  public static final String INITIALS = "Initials";
  public static final String WORK_GROUP = "WorkGroup";
  public static final String CONFIRMED = "Confirmed";
  public static final String RESPONSE_PENDING = "ResponsePending";
  public static final String UPDATE_NEEDED = "UpdateNeeded";
  public static final String WORK_CONTOUR = "WorkContour";
  public static final String DELAY = "Delay";
  public static final String LINKED_FIELDS = "LinkedFields";
  public static final String BASELINE = "Baseline";
  public static final String TIMEPHASED_DATA = "TimephasedData";
  public static final String OUTLINE_CODE = "OutlineCode";
  public static final String RATES = "Rates";
  public static final String AVAILABILITY_PERIODS = "AvailabilityPeriods";
  public static final String IS_NULL = "IsNull";
  public static final String TYPE = "Type";
  public static final String VALUE = "Value";
  public static final String VALUE_ID = "ValueID";
  public static final String FIELD_ID = "FieldID";
  public static final String ALIAS = "Alias";
  /**
   * The value begins with a space, so appending it to a name leaves a gap between the name and the
   * word.
   */
  public static final String PENDING_SUFFIX = " PENDING";
  public static final String EXISTING_PROJECT = "ExistingProject";
  public static final String FILE_PATH = "FilePath";
  public static final String SERVER_ADDRESS = "ServerAddress";
  public static final String ACTION = "Action";
  public static final String CLASS = "Class";
  public static final String PROJECT_NAME = "ProjectName";
  public static final String PLAN_LOCATION = "PlanLocation";
  public static final String IMPORT_INFO = "ImportInfo";
  /**
   * Numeric codes for the four dependency link types, in the order finish-finish, finish-start,
   * start-finish, start-start.
   */
  public static final int FINISH_FINISH = 0;
  public static final int FINISH_START = 1;
  public static final int START_FINISH = 2;
  public static final int START_START = 3;
  /**
   * Numeric task type codes, running 0 to 2.
   */
  public static final int FIXED_UNITS = 0;
  public static final int FIXED_DURATION = 1;
  public static final int FIXED_WORK = 2;
  /**
   * Constraint type codes. They run 0 through 7 and have no gaps.
   */
  public static final int AS_SOON_AS_POSSIBLE = 0;
  public static final int AS_LATE_AS_POSSIBLE = 1;
  public static final int MUST_START_ON = 2;
  public static final int MUST_FINISH_ON = 3;
  public static final int START_NO_EARLIER_THAN = 4;
  public static final int START_NO_LATER_THAN = 5;
  public static final int FINISH_NO_EARLIER_THAN = 6;
  public static final int FINISH_NO_LATER_THAN = 7;
  /**
   * Names of the calendar elements and their nested week-day and working-time elements.
   */
  public static final String CALENDAR = "Calendar";
  public static final String ISBASECALENDAR = "IsBaseCalendar";
  public static final String BASECALENDARUID = "BaseCalendarUID";
  public static final String WEEKDAYS = "WeekDays";
  public static final String WEEKDAY = "WeekDay";
  public static final String WORKINGTIMES = "WorkingTimes";
  public static final String WORKINGTIME = "WorkingTime";
  public static final String FROMTIME = "FromTime";
  public static final String TOTIME = "ToTime";
  public static final String DAYTYPE = "DayType";
  public static final String DAYWORKING = "DayWorking";
  /**
   * Defaults for a generated calendar. The base-calendar UID of -1 is a value distinct from the
   * calendar UID default of 1.
   */
  public static final int DEFAULT_ISBASECALENDAR = 1;
  public static final int DEFAULT_BASECALENDARUID = -1;
  public static final int DEFAULT_CALENDARUID = 1;
  /**
   * Day-working flag values: 1 marks a working day and 0 a non-working day.
   */
  public static final int ISWORKINGDAY = 1;
  public static final int ISNONWORKINGDAY = 0;
  public static final String STANDARD = "Standard";
  /**
   * Two working spans per day, each read from its own property. By default they are 08:00:00 to
   * 12:00:00 and 13:00:00 to 17:00:00, which leaves a one-hour gap between them.
   */
  public static final String DEFAULT_FROMTIME1;
  public static final String DEFAULT_TOTIME1;
  public static final String DEFAULT_FROMTIME2;
  public static final String DEFAULT_TOTIME2;
  /**
   * Kept as the raw comma-separated string from wt.calendar.nonWorkDaysOfTheWeek, default "1,7".
   * Any parsing is left to the code that uses it.
   */
  public static final String NON_WORKING_DAYS;
  /**
   * Equal to AS_SOON_AS_POSSIBLE.
   */
  public static final int DEFAULT_CONSTRAINT_TYPE = 0;
  public static final long MS_MAX_UID = 1048000L;
  /**
   * Fixed plan and task settings, prefixed PTC_, that are written when a plan is produced. Most
   * are literals, and a few are derived in the second static block.
   */
  public static final boolean PTC_SCHEDULE_FROM_START = true;
  public static final int PTC_CRITICAL_SLACK_LIMIT = 0;
  /**
   * Built from the working offsets in the static block below, so they stay consistent with
   * WORKING_START_OFFSET and WORKING_END_OFFSET.
   */
  public static final String PTC_DEFAULT_START_TIME;
  public static final String PTC_DEFAULT_FINISH_TIME;
  /**
   * Derived from ProjResourceHelper.DEFAULT_HOURS_PER_DAY. For example, 8 hours would give 480
   * minutes per day and 480 × 5 = 2,400 per week.
   */
  public static final int PTC_MINUTES_PER_DAY;
  public static final int PTC_MINUTES_PER_WEEK;
  /**
   * Consistent with each other: 5 days × 4 weeks = 20 days per month.
   */
  public static final int PTC_DAYS_PER_WEEK = 5;
  public static final int PTC_WEEKS_PER_MONTH = 4;
  public static final int PTC_DAYS_PER_MONTH = 20;
  /**
   * Equal to FIXED_DURATION.
   */
  public static final int PTC_TASK_TYPE = 1;
  public static final int PTC_COST_ACCRUAL = 3;
  public static final int PTC_DURATION_FORMAT = 7;
  public static final int PTC_WORK_FORMAT = 2;
  public static final boolean PTC_HONOR_CONSTRAINTS = true;
  public static final boolean PTC_MULTIPLE_CRITICAL_PATHS = false;
  /**
   * The task-level effort-driven default is true while the plan-level one is false. The two are
   * separate settings.
   */
  public static final boolean PTC_EFFORT_DRIVEN = true;
  public static final boolean PTC_PLAN_EFFORT_DRIVEN = false;
  public static final boolean PTC_NEW_TASKS_ESTIMATED = true;
  public static final boolean PTC_SPLITS_IN_PROGRESS_TASKS = true;
  public static final boolean PTC_SPREAD_ACTUAL_COST = false;
  public static final boolean PTC_SPREAD_PERCENT_COMPLETE = false;
  public static final boolean PTC_TASK_UPDATES_RESOURCE = true;
  public static final boolean PTC_RECURRING = false;
  public static final boolean PTC_OVER_ALLOCATED = false;
  public static final boolean PTC_ESTIMATED = false;
  public static final boolean PTC_CRITICAL = true;
  public static final boolean PTC_IS_SUB_PROJECT_READ_ONLY = false;
  public static final int PTC_FREE_SLACK = 0;
  public static final int PTC_TOTAL_SLACK = 0;
  public static final int PTC_START_VARIANCE = 0;
  public static final int PTC_FINISH_VARIANCE = 0;
  public static final int PTC_TASK_CALENDAR_UID = -1;
  /**
   * Leveling follows the same split: false for tasks and true for the plan.
   */
  public static final boolean PTC_LEVEL_ASSIGNMENTS = false;
  public static final boolean PTC_PLAN_LEVEL_ASSIGNMENTS = true;
  public static final boolean PTC_LEVELING_CAN_SPLIT = true;
  public static final int PTC_DELAY = 0;
  public static final boolean PTC_IGNORE_RESOURCE_CALENDAR = false;
  public static final boolean PTC_HIDE_BAR = false;
  public static final boolean PTC_ROLL_UP = false;
  public static final int PTC_WORK_GROUP = 1;
  public static final boolean PTC_CAN_LEVEL = true;
  public static final int PTC_COST_RATE_TABLE = 0;
  public static final boolean PTC_LINKED_FIELDS = false;
  public static final boolean PTC_UPDATE_NEEDED = false;
  public static final int PTC_WORK_CONTOUR = 0;
  /**
   * Shares the text of CONTACT, so the owner is written under the "Contact" element.
   */
  public static final String OWNER = CONTACT;
  public static final String TOP_LEVEL = "Top level";
  public static final int COMPLETE_PERCENTAGE = 100;
  /**
   * The project-summary task zero uses 0 for its UID, its ID and its outline level.
   */
  public static final int TASK0_UID = 0;
  public static final int TASK0_ID = 0;
  public static final int TASK0_OUTLINE_LEVEL = 0;
  /**
   * DELI_SEP and NOTEBOOK_SEP are both ":". MISC_SEP is "|" and differs from both.
   */
  public static final String DELI_SEP = ":";
  public static final String NOTEBOOK_SEP = ":";
  public static final String MISC_SEP = "|";
  public static final String MISC_NOTEBOOK_OTHER_SEP = "-";
  /**
   * Type codes for extended attributes. Each alias group below takes one of these three values as
   * its type.
   */
  public static final int EA_NUMBER = 5;
  public static final int EA_TEXT = 7;
  public static final int EA_DATE = 1;
  /**
   * Prepended to every alias below. For example, CODEBASE_ALIAS becomes "PTC.CODEBASE" at compile
   * time.
   */
  public static final String EA_PREFIX = "PTC.";
  /**
   * Each extended attribute is described by three constants: a field ID name, a PTC-prefixed alias
   * and a type code.
   */
  public static final String CODEBASE_FIELD_ID = "Text30";
  public static final String CODEBASE_ALIAS = EA_PREFIX + "CODEBASE";
  public static final int CODEBASE_TYPE = EA_TEXT;
  public static final String ACTION_FIELD_ID = "Text29";
  public static final String ACTION_ALIAS = EA_PREFIX + "ACTION";
  public static final int ACTION_TYPE = EA_TEXT;
  public static final String PROJECT_FIELD_ID = "Text21";
  public static final String PROJECT_ALIAS = EA_PREFIX + "PROJECT";
  public static final int PROJECT_TYPE = EA_TEXT;
  public static final String LOCATION_FIELD_ID = "Text19";
  public static final String LOCATION_ALIAS = EA_PREFIX + "LOCATION";
  public static final int LOCATION_TYPE = EA_TEXT;
  public static final String ID_FIELD_ID = "Number20";
  public static final String ID_ALIAS = EA_PREFIX + "ID";
  public static final int ID_TYPE = EA_NUMBER;
  public static final String CLASS_FIELD_ID = "Text20";
  public static final String CLASS_ALIAS = EA_PREFIX + "CLASS";
  public static final int CLASS_TYPE = EA_TEXT;
  public static final String DELIS_FIELD_ID = "Text28";
  public static final String DELIS_ALIAS = EA_PREFIX + "DELIVERABLES";
  public static final int DELIS_TYPE = EA_TEXT;
  public static final String MISC_FIELD_ID = "Text18";
  public static final String MISC_ALIAS = EA_PREFIX + "MISC";
  public static final int MISC_TYPE = EA_TEXT;
  public static final String OWNER_FIELD_ID = "Text27";
  public static final String OWNER_ALIAS = EA_PREFIX + "OWNER_EMAIL";
  public static final int OWNER_TYPE = EA_TEXT;
  public static final String RISK_FIELD_ID = "Text26";
  public static final String RISK_ALIAS = EA_PREFIX + "RISK";
  public static final int RISK_TYPE = EA_TEXT;
  public static final String RISK_DESC_FIELD_ID = "Text25";
  public static final String RISK_DESC_ALIAS = EA_PREFIX + "RISK_DESC";
  public static final int RISK_DESC_TYPE = EA_TEXT;
  public static final String STATUS_FIELD_ID = "Text24";
  public static final String STATUS_ALIAS = EA_PREFIX + "STATUS";
  public static final int STATUS_TYPE = EA_TEXT;
  public static final String STATUS_DESC_FIELD_ID = "Text23";
  public static final String STATUS_DESC_ALIAS = EA_PREFIX + "STATUS_DESC";
  public static final int STATUS_DESC_TYPE = EA_TEXT;
  public static final String EXEC_STATE_FIELD_ID = "Text22";
  public static final String EXEC_STATE_ALIAS = EA_PREFIX + "EXEC_STATE";
  public static final int EXEC_STATE_TYPE = EA_TEXT;
  /**
   * Its field ID name starts with Text, but its type code is EA_NUMBER.
   */
  public static final String TASK_IS_OVERRIDE_FIELD_ID = "Text15";
  public static final String TASK_IS_OVERRIDE_ALIAS = EA_PREFIX + "IS_OVERRIDE";
  public static final int TASK_IS_OVERRIDE_ALIAS_TYPE = EA_NUMBER;
  /**
   * Estimated start and finish use the date type. Estimated duration uses the number type.
   */
  public static final String EST_START_FIELD_ID = "Start10";
  public static final String EST_START_ALIAS = EA_PREFIX + "EST_START";
  public static final int EST_START_TYPE = EA_DATE;
  public static final String EST_FINISH_FIELD_ID = "Finish10";
  public static final String EST_FINISH_ALIAS = EA_PREFIX + "EST_FINISH";
  public static final int EST_FINISH_TYPE = EA_DATE;
  public static final String EST_DURATION_FIELD_ID = "Duration10";
  public static final String EST_DURATION_ALIAS = EA_PREFIX + "EST_DURATION";
  public static final int EST_DURATION_TYPE = EA_NUMBER;
  /**
   * Numeric field IDs that serve as the keys of EA_KEY_MAP, so getEAKey can turn each one into its
   * alias.
   */
  public static final long TASK_ID = 188743996L;
  public static final long TASK_CLASS = 188744006L;
  public static final long TASK_DELIS = 188744014L;
  public static final long TASK_OWNER = 188744013L;
  public static final long TASK_RISK = 188744012L;
  public static final long TASK_RISK_DESC = 188744011L;
  public static final long TASK_STATUS = 188744010L;
  public static final long TASK_STATUS_DESC = 188744009L;
  public static final long TASK_EXEC_STATE = 188744008L;
  public static final long TASK_MISC = 188744004L;
  public static final long TASK_CODEBASE = 188744016L;
  public static final long TASK_ACTION = 188744015L;
  public static final long TASK_PROJECT = 188744007L;
  public static final long TASK_LOCATION = 188744005L;
  public static final long TASK_EST_START = 188743970L;
  public static final long TASK_EST_FINISH = 188743971L;
  public static final long TASK_EST_DURATION = 188743961L;
  public static final long TASK_OVERRIDE = 188744001L;
  /**
   * The resource and assignment IDs map to the same ID and CLASS aliases as the task ones.
   */
  public static final long RES_ID = 205521115L;
  public static final long RES_CLASS = 205521130L;
  public static final long ASGN_ID = 255852756L;
  public static final long ASGN_CLASS = 255852771L;
  /**
   * Raw-typed map from Long field ID to String alias. It is sized for 18 entries, but the block
   * below stores 22, so HashMap grows as needed.
   */
  private static final Map EA_KEY_MAP = new HashMap( 18 );
  /**
   * Assigned in the second static block from the first element of the health status set.
   */
  public static final ProjectHealthStatus BEST_STATUS;

  /**
   * Static initializers run in textual order. The map field above is created first, then this
   * block fills it, and only then are the property-based values loaded.
   */
  static
  {
    // ID_ALIAS is stored under three different keys (task, resource and assignment), and
    // CLASS_ALIAS likewise. The lookup is therefore many-to-one and cannot be reversed.
    EA_KEY_MAP.put( new Long( TASK_ID ), ID_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_CLASS ), CLASS_ALIAS );
    EA_KEY_MAP.put( new Long( RES_ID ), ID_ALIAS );
    EA_KEY_MAP.put( new Long( RES_CLASS ), CLASS_ALIAS );
    EA_KEY_MAP.put( new Long( ASGN_ID ), ID_ALIAS );
    EA_KEY_MAP.put( new Long( ASGN_CLASS ), CLASS_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_CODEBASE ), CODEBASE_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_ACTION ), ACTION_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_PROJECT ), PROJECT_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_LOCATION ), LOCATION_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_DELIS ), DELIS_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_OWNER ), OWNER_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_RISK ), RISK_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_RISK_DESC ), RISK_DESC_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_STATUS ), STATUS_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_STATUS_DESC ), STATUS_DESC_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_EXEC_STATE ), EXEC_STATE_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_MISC ), MISC_ALIAS );
    // The estimate and override entries come from the Start10, Finish10, Duration10 and Text15
    // groups.
    EA_KEY_MAP.put( new Long( TASK_EST_START ), EST_START_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_EST_FINISH ), EST_FINISH_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_EST_DURATION ), EST_DURATION_ALIAS );
    EA_KEY_MAP.put( new Long( TASK_OVERRIDE ), TASK_IS_OVERRIDE_ALIAS );
  }

  /**
   * Maps a numeric extended-attribute field ID to its alias, for example TASK_ID or RES_ID to
   * "PTC.ID".
   */
  public static final String getEAKey( long fieldID )
  {
    // The ID is boxed into a Long, and Long compares by value, so any boxing matches the stored
    // key. A field ID that is not in the map returns null.
    return (String) EA_KEY_MAP.get( new Long( fieldID ) );
  }

  /**
   * Loads every property-based value. Each blank final is assigned exactly once on the normal
   * path, and the catch rethrows, which satisfies definite assignment.
   */
  static
  {
    try
    {
      // One property set serves every lookup in this block.
      WTProperties wtprops = WTProperties.getLocalProperties();
      SERVER_CODEBASE = wtprops.getProperty( "wt.server.codebase" );
      FEEDBACK_KEY = wtprops.getProperty( FEEDBACK_KEY_PROPERTY, DEFAULT_FEEDBACK_KEY );
      SCHEMA_NAME = wtprops.getProperty( "wt.projmgmt.msproject.schema.name", DEFAULT_SCHEMA_NAME );
      SCHEMA_LOCATION = wtprops.getProperty( "wt.projmgmt.msproject.schema.location", null );
      // Boolean, int and String lookups use the WTProperties overload that matches the type of the
      // default.
      EXPORT_PRETTY_PRINT = wtprops.getProperty( "wt.projmgmt.msproject.export.prettyprint", false );
      ENCODING = wtprops.getProperty( "wt.projmgmt.msproject.encoding", DEFAULT_ENCODING );
      SET_PLAN_OWNER = wtprops.getProperty( "wt.projmgmt.msproject.setPlanOwner", false );
      SET_PLAN_MANAGER = wtprops.getProperty( "wt.projmgmt.msproject.setPlanManager", false );
      DROPMILESTONERESOURCE = wtprops.getProperty( "wt.projmgmt.msproject.dropMilestoneResource", false );
      // The start offset counts hours after midnight. The end offset counts hours back from the
      // end of the day, as the 24 - finish below shows.
      long start = wtprops.getProperty( "wt.projmgmt.msproject.working.startOffset", 8 );
      long finish = wtprops.getProperty( "wt.projmgmt.msproject.working.endOffset", 7 );
      // Convert whole hours to milliseconds. The default start of 8 gives 8 × 3,600,000 =
      // 28,800,000.
      WORKING_START_OFFSET = start * MS_PER_HOUR;
      WORKING_END_OFFSET = finish * MS_PER_HOUR;

      // Left-pads the hour to two characters by prefixing "00" and keeping the last two. With
      // start 8, "008" becomes "08", which gives "08:00:00".
      String padded = "00" + start;
      String hours = padded.substring( padded.length() - 2 );
      PTC_DEFAULT_START_TIME = hours + ":00:00";
      // The finish hour counts back from midnight. With finish 7, 24 - 7 = 17, so "0017" becomes
      // "17", which gives "17:00:00".
      padded = "00" + ( 24 - finish );
      hours = padded.substring( padded.length() - 2 );
      PTC_DEFAULT_FINISH_TIME = hours + ":00:00";
      // Depends on ProjResourceHelper being initialized. An error there is caught below like any
      // other.
      PTC_MINUTES_PER_DAY = ProjResourceHelper.DEFAULT_HOURS_PER_DAY * 60;
      PTC_MINUTES_PER_WEEK = PTC_MINUTES_PER_DAY * PTC_DAYS_PER_WEEK;

      // The calendar defaults are read as plain strings and are not checked here.
      NON_WORKING_DAYS = wtprops.getProperty("wt.calendar.nonWorkDaysOfTheWeek", "1,7");
      DEFAULT_FROMTIME1 = wtprops.getProperty( "wt.projmgmt.msproject.calendar.fromTime1", "08:00:00");
      DEFAULT_TOTIME1 = wtprops.getProperty( "wt.projmgmt.msproject.calendar.toTime1", "12:00:00");
      DEFAULT_FROMTIME2 = wtprops.getProperty( "wt.projmgmt.msproject.calendar.fromTime2", "13:00:00");
      DEFAULT_TOTIME2 = wtprops.getProperty( "wt.projmgmt.msproject.calendar.toTime2", "17:00:00");

      // Debug switches. WARNING_VERBOSE alone defaults to true.
      VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.verbose", false );
      OBJECT_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.object.verbose", false );
      BUILDER_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.builder.verbose", false );
      EA_BUILDER_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.eabuilder.verbose", false );
      PL_BUILDER_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.plbuilder.verbose", false );
      HANDLER_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.handler.verbose", false );
      CONTROL_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.control.verbose", false );
      SAVE_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.save.verbose", false );
      TIMING_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.timing.verbose", false );
      WARNING_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.warning.verbose", true );
      DATE_ADJ_VERBOSE = wtprops.getProperty( "wt.projmgmt.msproject.date.adjust.verbose", false );
      NEWLINE_EXP_ENCODING = wtprops.getProperty( "wt.projmgmt.msproject.newline.encoding",
                                                  DEFAULT_NEWLINE_EXP_ENCODING );
      // Takes index 0 of the returned array, so an empty array throws here. That throw is wrapped
      // by the catch like any other failure.
      BEST_STATUS = ProjectHealthStatus.getProjectHealthStatusSet()[ 0 ];
      // Both deadline windows are read as ints with a default of 3.
      DEFAULT_TIME_TO_DEADLINE = wtprops.getProperty( "wt.projmgmt.msproject.defaultTimeToDeadline", 3);
      DEFAULT_TIME_PAST_DEADLINE = wtprops.getProperty( "wt.projmgmt.msproject.defaultTimePastDeadline", 3);
    }
    catch( Throwable t )
    {
      // Catches every Throwable, including errors. It prints the class name and stack trace to
      // standard error before rethrowing.
      System.err.println( "Error initializing: " + Constants.class.getName() );
      t.printStackTrace( System.err );
      // Rethrowing as ExceptionInInitializerError fails class initialization. The JVM then rejects
      // later uses of the class with NoClassDefFoundError.
      throw new ExceptionInInitializerError( t );
    }
  }

  /**
   * Public and empty. It creates no state, since every member is static.
   */
  public Constants()
  {
  }
}
