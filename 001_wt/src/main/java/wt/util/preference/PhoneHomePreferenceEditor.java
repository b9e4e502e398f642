package wt.util.preference;

import java.io.File;

/**Editor for the phone home preferences stored in the preference.qualityAgent.xml file.
 */
public class PhoneHomePreferenceEditor extends AbstractPreferenceEditor  {
    //This string is used for the name attribute in the <csvname> tag for each <csvPreferenceDefinition> tag in the preference.qualityAgent.xml file
    public final String SERVICE_CONTRACT_NUMBER_PREFERENCE = "/phoneHome/scn";
    public final String OPT_IN_OUT_PREFERENCE = "/phoneHome/optInOut";
    public final String SYSTEM_TYPE_PREFERENCE = "/phoneHome/systemType";
    public final String CUSTOMER_NAME_PREFERENCE = "/phoneHome/customerName";
    public final String CUSTOMER_NUMBER_PREFERENCE = "/phoneHome/customerNumber";
    /**
     * Shares its value with CUSTOMER_NAME_PREFERENCE, so both constants address the same
     * definition.
     */
    public final String COMPANY_NAME_PREFERENCE = "/phoneHome/customerName";
    public final String TRANSMISSION_FREQ_PREFERENCE = "/phoneHome/transmissionFreq";
    public final String EMAIL_LIST_PREFERENCE = "/phoneHome/emailList";
    public final String SALES_ORDER_NUMBER_PREFERENCE = "/phoneHome/salesOrderNumber";
    public final String SCN_VALIDATION_PREFERENCE = "/phoneHome/scnValidationStatus";
    public final String TRANSMISSION_DELAY_PREFERENCE = "/phoneHome/transmissionDelay";

    /**
     * Resolved relative to the Windchill home passed to the constructor, which is also used as
     * WT_HOME for DTD lookup.
     */
    private static final String PREFERENCE_FILE_NAME = "loadFiles"+File.separator+"preference.qualityAgent.xml";
    
    public PhoneHomePreferenceEditor(File winchillHome) {
        super(new File(winchillHome, PREFERENCE_FILE_NAME), winchillHome);
    }

    public static void main(String[] args) {
    }

}
