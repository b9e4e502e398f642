/*
 * Supplies the English display text for server status, method server and site availability screens
 * as a list resource bundle. Each public constant holds a short numeric key string, and the
 * @RBEntry annotation above it gives the text for that key, so text is looked up through the
 * constant's value. Entries containing {n} placeholders are patterns that need matching arguments
 * filled in. Key values must stay unique within the class, but they do not form an unbroken
 * sequence.
 */
package wt.util.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The identifier spells out this class's own package and class name.
 */
@RBUUID("wt.util.jmx.serverStatusResource")
public final class serverStatusResource extends WTListResourceBundle
{
    /**
     * Days fill {0}, and hours, minutes, seconds and milliseconds fill {1} to {4}. For example,
     * the arguments 2, 3, 04, 05, 006 give "2 days, 3:04:05.006".
     */
    @RBEntry("{0} days, {1}:{2}:{3}.{4}")
    	/** Format for a time duration including day count. Displays day count, hours, minutes, seconds, and milliseconds */
	public static final String TIME_DURATION_FORMAT_W_DAYS = "0";
    /**
     * The pattern leaves out {0} but keeps positions {1} to {4}, so it takes the same argument
     * order as the day format. The arguments 2, 3, 04, 05, 006 give "3:04:05.006", and the day
     * count is ignored.
     */
    @RBEntry("{1}:{2}:{3}.{4}")
  	/** Format for a time duration excluding day count. Only hours, minutes, seconds, and milliseconds are displayed. */
	public static final String TIME_DURATION_FORMAT_WO_DAYS = "1";
    @RBEntry("MB")
	public static final String MB = "2";
    @RBEntry("Server Status")
	public static final String SERVER_STATUS = "3";
    @RBEntry("Current Active Users")
	public static final String CURRENT_ACTIVE_USERS = "4";
    @RBEntry("Server Managers")
	public static final String SERVER_MANAGERS = "5";
    @RBEntry("master")
	public static final String MASTER = "6";
    /**
     * Keys jump from "6" to "8" here; key "7" is not defined in this bundle.
     */
    @RBEntry("JMX URL")
	public static final String JMX_URL = "8";
    @RBEntry("Uptime")
	public static final String UPTIME = "9";
    @RBEntry("Recent")
	public static final String RECENT = "10";
    @RBEntry("Baseline")
	public static final String BASELINE = "11";
    @RBEntry("Time In Garbage Collection")
	public static final String TIME_IN_GC = "12";
    @RBEntry("CPU Used by Process")
	public static final String CPU_USED_BY_PROCESS = "13";
    @RBEntry("Active Sessions")
	public static final String ACTIVE_SESSIONS = "14";
    @RBEntry("Average Response Time")
	public static final String AVERAGE_RESPONSE_TIME = "15";	
    /**
     * Keys jump from "15" to "23", so no entry uses keys 16 through 22.
     */
    @RBEntry("In JNDI Calls")
	public static final String IN_JNDI_CALLS = "23";
    @RBEntry("Memory In Use")
	public static final String MEMORY_USED = "24";
    @RBEntry("Heap")
	public static final String HEAP = "25";
    @RBEntry("Metaspace")
	public static final String PERM_GEN = "26";
    @RBEntry("Available System Memory")
	public static final String AVAILABLE_SYSTEM_MEMORY = "27";
    @RBEntry("Physical")
	public static final String PHYSICAL = "28";
    @RBEntry("Swap")
	public static final String SWAP = "29";    
    @RBEntry("Other System Info")
	public static final String OTHER_SYSTEM_INFO = "30";
    @RBEntry("Load Average")
	public static final String LOAD_AVERAGE = "31";
    @RBEntry("Back to top")
	public static final String BACK_TO_TOP = "32";
    @RBEntry("Failed to retrieve server manager data")
	public static final String FAILED_TO_RETRIEVE_SERVER_MANAGER_DATA = "33";
    @RBEntry("ERROR")
    	/** Note: this string must be all upper-case. ERROR is used in emphasized form. */
	public static final String ERROR_EMPHASIZED = "34";
    @RBEntry("Server Manager")
	public static final String SERVER_MANAGER = "35";
    @RBEntry("Master Server Manager")
	public static final String MASTER_SERVER_MANAGER = "36";
    @RBEntry("Method Server Data")
	public static final String METHOD_SERVER_DATA = "37";
    /**
     * Key "38" is skipped between the method server data label and this one.
     */
    @RBEntry("Method Context Time")
	public static final String METHOD_CONTEXT_TIME = "39";
    @RBEntry("In JDBC Calls")
    public static final String IN_JDBC_CALLS = "40";
    @RBEntry("In JDBC Connection Wait")
    public static final String IN_JDBC_CONN_WAIT = "41";
    @RBEntry("Method Server")
	public static final String METHOD_SERVER = "42";    
    @RBEntry("Error")
    	/** Note: this string must be capitalized. Only the first letter is upper-case. */
	public static final String ERROR = "43";    	
    /**
     * {0} is the start of the collection period and {1} is its end, in that order.
     */
    @RBEntry("Data collected between {0} and {1}")
	public static final String DATA_COLLECTED_BETWEEN_MSG = "44";
    @RBEntry("Deadlocked")
	public static final String DEADLOCKED = "45";
    //return strings for Yes or No to deadlock query
    @RBEntry("No")
	public static final String NO = "46";
    @RBEntry("Yes")
	public static final String YES = "47";
    /**
     * Keys "48" and "49" are not defined; numbering continues at "50".
     */
    @RBEntry("Contact Technical Support")
    public static final String CONTACT_TECHNICAL_SUPPORT = "50";
    /**
     * {0} receives the technical support call number that the data was sent under.
     */
    @RBEntry("Successfully sent system data to Technical Support for call number: {0}")
    public static final String TECH_SUPPORT_CONTACTED_SUCCESSFULLY = "51";
    @RBEntry("OK")
    public static final String OK = "52";
    @RBEntry("Call number")
    public static final String CALL_NUMBER = "53";
    /**
     * {0} receives the call number text that was rejected.
     */
    @RBEntry("Invalid technical support call number: {0}")
    public static final String INVALID_CALL_NUMBER_MSG = "54";
    @RBEntry("Send system data to Technical Support and associate it with an existing support call number.")
	public static final String CONTACT_TECHNICAL_SUPPORT_TOOLTIP = "55";
    @RBEntry("Cancel")
	public static final String CANCEL = "56";
    @RBEntry("Close window")
	public static final String DISMISS_WINDOW_TOOLTIP = "57";
    @RBEntry("Enter call number to which the system data to be sent is related.")
    	public static final String CALL_NUMBER_TOOLTIP = "58";
    @RBEntry("Must be system administrator")
	public static final String MUST_BE_SYS_ADMIN_MSG = "59";
    @RBEntry("Help")
	public static final String HELP = "60";
    @RBEntry("Failed to retrieve method server data")
	public static final String FAILED_TO_RETRIEVE_METHOD_SERVER_DATA = "61";
    @RBEntry("Servlet Requests: General")
	public static final String GENERAL_SERVLET_REQUESTS_LABEL = "62";
    @RBEntry("Servlet Requests: Help Center")
	public static final String HELP_SERVLET_REQUESTS_LABEL = "63";
    @RBEntry("Servlet Requests: Solr")
	public static final String SOLR_SERVLET_REQUESTS_LABEL = "64";
    @RBEntry("Maximum Concurrency")
	public static final String MAXIMUM_CONCURRENCY = "65";
    @RBEntry("Average Concurrency")
	public static final String AVERAGE_CONCURRENCY = "66";
    @RBEntry("Completed Requests")
	public static final String COMPLETED_REQUESTS = "67";
    @RBEntry("Method Contexts")
	public static final String METHOD_CONTEXTS = "68";
    @RBEntry("Completed Contexts")
	public static final String COMPLETED_CONTEXTS = "69";
    //Site Availability
    @RBEntry("System Configuration Collector")
    public static final String SITE_INFORMATION_LINK = "70";    
    /**
     * UP and REACHABLE both read "Available" but have separate keys, so changing one text leaves
     * the other unchanged.
     */
    @RBEntry("Available")
    public static final String UP = "71";
    @RBEntry("Unavailable")
    public static final String UNREACHABLE = "72";
    @RBEntry("Available")
    public static final String REACHABLE = "73";
    /**
     * {0} is the count of available sites and {1} the count of unavailable ones. For example, 3
     * and 1 give "3 Available; 1 Unavailable".
     */
    @RBEntry("{0} Available; {1} Unavailable")
    public static final String REACHABLE_SITES_MSG = "74";
    //Site Availability table headers
    @RBEntry("Windchill Directory Server")
    public static final String WINDCHILL_DS = "75";
    @RBEntry("File Servers")
    public static final String FILE_VAULT_SITES = "76";
    @RBEntry("Site URL")
    public static final String SITE_URL = "77";
    @RBEntry("Name")
    public static final String NAME = "78";
    @RBEntry("Status")
    public static final String STATUS = "79";
    @RBEntry("Time of Last Ping")
    public static final String TIME_OF_LAST_PING = "80";   
    @RBEntry("Other Statistics")
    public static final String OTHER_STATS = "81";
    /**
     * A unit label shown as plain text; it has no placeholder, so the number it belongs to must be
     * formatted separately.
     */
    @RBEntry("sec")
    public static final String SECONDS = "82";
    //Site Availability side navigation
    @RBEntry("Availability")
    public static final String AVAILABILITY = "83";
    @RBEntry("Monitoring Tools")
	public static final String MONITORING_TOOLS = "84";
    @RBEntry("System Health Monitoring Tools")
	public static final String MONITORING_TOOLS_TOOLTIP = "85";
    @RBEntry("In Remote Cache Calls")
	public static final String IN_REMOTE_CACHE_CALLS = "86";
    /**
     * "87" is the highest key in the bundle. A new entry needs a key value that no other constant
     * here already uses.
     */
    @RBEntry("In CORBA Calls")
	public static final String IN_CORBA_CALLS = "87";
}
