/*
 * Supplies the default English texts, looked up by key, for a reporting feature's preference
 * screen, its choice values and its error messages. Each public constant holds a lookup key, and
 * its RBEntry annotation holds the default text for that key, so callers pass the constant's value
 * to the bundle and get back the localized string. Most settings use three keys: a label, a short
 * description and a long description. Choice values and error messages are single keys.
 */
package wt.phonehome;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID ("com.ptc.phonehome.phoneHomeResource")
public final class phoneHomeResource extends WTListResourceBundle {

    // For most keys in this class, the constant's value equals its name. The exceptions are the
    // day-count values, the 24-hour delay keys and the error messages with numeric keys.
    @RBEntry("Performance Advisor for PTC Windchill")
    public static final String PREFERENCE_PHONEHOME_CATEGORY = "PREFERENCE_PHONEHOME_CATEGORY";

    // This is the first of the label, short description and long description groups. Each setting
    // below uses the same _LABEL, _DESC and _LONG_DESC suffix pattern.
    @RBEntry("Performance Advisor for PTC Windchill Activation ")
    public static final String OPT_IN_OUT_LABEL = "OPT_IN_OUT_LABEL";
    @RBEntry("Turns on or off the interaction mechanism that automates sending Windchill data to PTC on a periodic basis. It also controls content of reports that are sent by System Configuration Collector.")
    public static final String OPT_IN_OUT_DESC = "OPT_IN_OUT_DESC";
    @RBEntry("Selecting Yes activates the interaction mechanism that sends full reports by an automated mechanism and by the System Configuration Collector. Selecting No deactivates the automated mechanism and limits the reports sent by the System Configuration Collector to include only Site level preferences and general report information.")
    public static final String OPT_IN_OUT_LONG_DESC = "OPT_IN_OUT_LONG_DESC";

    // The two choices for this setting are the PRODUCTION_VALUE and NON_PRODUCTION_VALUE keys
    // further down.
    @RBEntry("Environment")
    public static final String SYSTEM_TYPE_LABEL = "SYSTEM_TYPE_LABEL";
    @RBEntry("Select whether the Windchill solution is being used in a production environment.")
    public static final String SYSTEM_TYPE_DESC = "SYSTEM_TYPE_DESC";
    @RBEntry("Identify whether the current Windchill solution is a production system. Environments that are not considered production environments include testing or demo systems.")
    public static final String SYSTEM_TYPE_LONG_DESC = "SYSTEM_TYPE_LONG_DESC";

    @RBEntry("Company Name")
    public static final String CUSTOMER_NAME_LABEL = "CUSTOMER_NAME_LABEL";
    @RBEntry("Sets the company name to use when interacting with PTC about the current Windchill solution.")
    public static final String CUSTOMER_NAME_DESC = "CUSTOMER_NAME_DESC";
    @RBEntry("Enter the company name that you want used when information about your Windchill solution is sent to PTC and when receiving email correspondence from PTC that is related to the current Windchill solution.")
    public static final String CUSTOMER_NAME_LONG_DESC = "CUSTOMER_NAME_LONG_DESC";

    @RBEntry("Customer Number")
    public static final String CUSTOMER_NUMBER_LABEL = "CUSTOMER_NUMBER_LABEL";
    @RBEntry("Sets the customer number that PTC has assigned to the current Windchill solution.")
    public static final String CUSTOMER_NUMBER_DESC = "CUSTOMER_NUMBER_DESC";
    @RBEntry("Enter the customer number that PTC has assigned to your company when you purchased your Windchill solution.")
    public static final String CUSTOMER_NUMBER_LONG_DESC = "CUSTOMER_NUMBER_LONG_DESC";
    
    // The four intervals named in the long description correspond to the DAYS_30, DAYS_90,
    // DAYS_180 and DAYS_365 value keys below.
    @RBEntry("Frequency of Transmissions to PTC")
    public static final String TRANS_FREQ_LABEL = "TRANS_FREQ_LABEL";
    @RBEntry("Select how often to send information to PTC.")
    public static final String TRANS_FREQ_DESC = "TRANS_FREQ_DESC";
    @RBEntry("You can choose to send information once every 30 days, 90 days, 180 days, or 365 days.")
    public static final String TRANS_FREQ_LONG_DESC = "TRANS_FREQ_LONG_DESC";

    // The long description tells users to separate addresses with a semicolon, but nothing in this
    // bundle parses or checks that format.
    @RBEntry("Email Addresses")
    public static final String EMAIL_LIST_LABEL = "EMAIL_LIST_LABEL";
    @RBEntry("Sets the list of email addresses that PTC should use when sending information from PTC.")
    public static final String EMAIL_LIST_DESC = "EMAIL_LIST_DESC";
    @RBEntry("Enter valid email addresses for all users you want receiving correspondence from PTC about the current Windchill solution. Separate multiple addresses using the semicolon (;).")
    public static final String EMAIL_LIST_LONG_DESC = "EMAIL_LIST_LONG_DESC";

    // These are display texts for the two environment choices, keyed separately from the setting's
    // label and descriptions.
    @RBEntry("Production")
    public static final String PRODUCTION_VALUE = "PRODUCTION_VALUE";
    @RBEntry("Non-Production")
    public static final String NON_PRODUCTION_VALUE = "NON_PRODUCTION_VALUE";

    // The key string starts with the day count, and a Java identifier may not start with a digit.
    // So the constant is named DAYS_90_VALUE while the key it holds is 90_DAYS_VALUE; the other
    // three day keys follow the same pattern.
    @RBEntry("90 Days")
    public static final String DAYS_90_VALUE = "90_DAYS_VALUE";
    @RBEntry("180 Days")
    public static final String DAYS_180_VALUE = "180_DAYS_VALUE";
    @RBEntry("365 Days")
    public static final String DAYS_365_VALUE = "365_DAYS_VALUE";
    
    @RBEntry("30 Days")
    public static final String DAYS_30_VALUE = "30_DAYS_VALUE";
    
    @RBEntry("Sales Order Number")
    public static final String SON_LABEL = "SON_LABEL";
    @RBEntry("Sets the sales order number to use when interacting with PTC about the current Windchill solution.")
    public static final String SON_DESC = "SON_DESC";
    @RBEntry("Enter the sales order number that you want used when information about your Windchill solution is sent to PTC .")
    public static final String SON_LONG_DESC = "SON_LONG_DESC";

    // The error messages use short numeric string keys rather than named ones. At format time, the
    // {0} placeholder is filled with the first argument supplied, here the path that could not be
    // obtained.
    @RBEntry("Failed to obtain the send path {0}.")
    public static final String FAILED_TO_OBTAIN_PATH = "10";
    @RBEntry("Failed to obtain a Transport to send data.")
    public static final String FAILED_TO_OBTAIN_TRANSPORT = "20";
    // Here {0} receives the error supplied by the caller when the message is formatted.
    @RBEntry("Failed to send data with the error {0}.")
    public static final String FAILED_TO_SEND_DATA = "30";
    @RBEntry("Could not delete all of the report files or directories")
    public static final String DELETE_REPORT_DIR_FAILED = "40";
    
    @RBEntry("Service Contract Number")
    public static final String SCN_LABEL = "SCN_LABEL";
    // The short description repeats the label text word for word, as does each EMS_STATUS
    // description pair and the pair for PA_AGENT_TAB_FLAG.
    @RBEntry("Service Contract Number")
    public static final String SCN_DESC = "SCN_DESC";
    @RBEntry("Customer's Service Contract Number used to correctly identify and process data for Performance Advisor for PTC Windchill.")
    public static final String SCN_LONG_DESC = "SCN_LONG_DESC";
   
    @RBEntry("SCN Validation Status")
    public static final String SCN_VALIDATION_STATUS_LABEL = "SCN_VALIDATION_STATUS_LABEL";
    @RBEntry("Service Contract Number Validation Status")
    public static final String SCN_VALIDATION_STATUS_DESC = "SCN_VALIDATION_STATUS_DESC";
    @RBEntry("Tracks validation status of the SCN provided by the customer to determine internal processing behavior.")
    public static final String SCN_VALIDATION_STATUS_LONG_DESC = "SCN_VALIDATION_STATUS_LONG_DESC";
    
    // These are display values for the validation status setting above. Key and text differ only
    // for NOT_VALIDATED, whose text has a space where the key has an underscore.
    @RBEntry("LEGACY")
    public static final String LEGACY = "LEGACY";
    
    @RBEntry("VALID")
    public static final String VALID = "VALID";
    
    @RBEntry("NOT VALIDATED")
    public static final String NOT_VALIDATED = "NOT_VALIDATED";
    
    // As with the day values, the key begins with 24_, so the constant name moves HOUR_24 to the
    // front. Lookups use the key string exactly as written.
    @RBEntry("Transmission Delay")
    public static final String HOUR_24_TRANSMISSION_DELAY_LABLE = "24_HOUR_TRANSMISSION_DELAY_LABLE";
    @RBEntry("Delays sending of Windchill data to PTC by 24 hours after it is gathered and copied to disk.")
    public static final String HOUR_24_TRANSMISSION_DELAY_DESC = "24_HOUR_TRANSMISSION_DELAY_DESC";
    @RBEntry("Selecting Yes delays sending of reports to PTC by 24 hours after they are gathered and copied to disk. Selecting No sends reports immediately after they are gathered and copied to disk.")
    public static final String HOUR_24_TRANSMISSION_DELAY_LONG_DESC = "24_HOUR_TRANSMISSION_DELAY_LONG_DESC";

    @RBEntry("EMS for Performance Advisor")
    public static final String EMS_STATUS_LABEL = "EMS_STATUS_LABEL";
    @RBEntry("Turns on or off EMS status. If this is turned on then the report would be sent via EMS to PTC.")
    public static final String EMS_STATUS_DESC = "EMS_STATUS_DESC";
    @RBEntry("Turns on or off EMS status. If this is turned on then the report would be sent via EMS to PTC.")
    public static final String EMS_STATUS_LONG_DESC = "EMS_STATUS_LONG_DESC";
    
    @RBEntry("EMS Location for Performance Advisor")
    public static final String EMS_LOCATION_LABEL = "EMS_LOCATION_LABEL";
    @RBEntry("Storing the location path for EMS to pick up the reports to send to PTC.")
    public static final String EMS_LOCATION_DESC = "EMS_LOCATION_DESC";
    @RBEntry("Storing the location path for EMS to pick up the reports to send to PTC. User would be providing either the shared location or a path where the zip files will be stored.")
    public static final String EMS_LOCATION_LONG_DESC = "EMS_LOCATION_LONG_DESC";

    // The texts describe a true/false setting that shows or hides a configuration tab, rather than
    // a free-text value.
    @RBEntry("Performance Advisor Agent Manual Configuration")
    public static final String PA_AGENT_TAB_FLAG_LABEL = "PA_AGENT_TAB_FLAG_LABEL";
    @RBEntry("Set this preference to true to make visible the Configure tab in the Performance Advisor for PTC Windchill UI. The tab will allow for manual configuration of Windchill to store Performance Advisor packages in a location which is accessible to the Performance Advisor Agent.")
    public static final String PA_AGENT_TAB_FLAG_DESC = "PA_AGENT_TAB_FLAG_DESC";
    @RBEntry("Set this preference to true to make visible the Configure tab in the Performance Advisor for PTC Windchill UI. The tab will allow for manual configuration of Windchill to store Performance Advisor packages in a location which is accessible to the Performance Advisor Agent.")
    public static final String PA_AGENT_TAB_FLAG_LONG_DESC = "PA_AGENT_TAB_FLAG_LONG_DESC";
}
