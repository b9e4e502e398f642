package wt.util.preference;

import java.io.File;

/**
 * Command-line tool that writes the given phoneHome values into a preference file as new default
 * values.
 */
public class UpdatePhoneHomePreferences {
    PhoneHomePreferenceEditor theEditor;
    private String theLoadPoint = null;
    private String theOptIn = null;
    private String theType = null;
    private String theEmailAddress = null;
    private String theCustomerName = null;
    private String theSalesOrderNumber = null;
    private String theLdapUserDn = null;
    private String theServiceContractNumber = null;
    private String theScnValidationStatus = null;

    public UpdatePhoneHomePreferences() {
    }

    public static void main(String[] args) throws Exception {
        UpdatePhoneHomePreferences theUpdate = new UpdatePhoneHomePreferences();

        // Exactly eight arguments are required, one per key; the count is checked but repeats are
        // not, so a repeated key can stand in for another, and the later value wins.
        if (args.length != 8) {
            //invalid number of arguments - print usage
            usage();
        } else {

            // process arguments
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("loadPoint=")) {
                    theUpdate.setLoadPoint(theUpdate.normalizePath(args[i].substring(10)));
                } else if (args[i].startsWith("scn=")) {
                    theUpdate.setServiceContractNumber(args[i].substring(4));
                } else if (args[i].startsWith("optIn=")) {
                    theUpdate.setOptIn(args[i].substring(6));
                } else if (args[i].startsWith("type=")) {
                    theUpdate.setType(args[i].substring(5));
                } else if (args[i].startsWith("emailAddress=")) {
                    theUpdate.setEmailAddress(args[i].substring(13));
                } else if (args[i].startsWith("customerName=")) {
                    theUpdate.setCustomerName(args[i].substring(13));
                } else if (args[i].startsWith("salesOrderNumber=")) {
                    theUpdate.setSalesOrderNumber(args[i].substring(17));
                } else if (args[i].startsWith("scnValidationStatus=")) {
                    theUpdate.setScnValidationStatus(args[i].substring(20));
                }

                    // Else, unrecognized argument - exit
                else {
                    System.err.println(args[i]);
                    // usage() always throws, so one unknown argument ends the program before
                    // run().
                    usage();
                }
            }

            theUpdate.run();
        }
    }

    /**
     * Prints the accepted syntax, then throws so the caller sees a failure rather than a normal
     * return.
     */
    private static void usage() throws Exception {
        StringBuffer message = new StringBuffer();
        message.append("usage: java wt.util.preference.UpdatePhoneHomePreferences " +
                "loadPoint=<loadpoint> " +
                "scn=<contract number> " +
                "optIn=<True | False> " +
                "type=<PRODUCTION | NON_PRODUCTION> " +
                "emailAddress=<email address> " +
                "customerName=<company name> " +
                "salesOrderNumber=<order number> " +
                "scnValidationStatus=<LEGACY>"
        );

        System.err.println(message);
        throw new Exception("Invalid input parameters.");
    }

    /** * Sets common path for LoadPoint
     *    * @param thePath
     *    */
    public void setLoadPoint(String thePath) {
        this.theLoadPoint = thePath;
    }
    /** * Return common path for LoadPoint
     *    */
    public String getLoadPoint() {
        return theLoadPoint;
    }

    /** * Sets options for opt-in
     *    * @param option
     *    */
    public void setOptIn(String option) {
        this.theOptIn = option;
    }

    /** * Return options for opt-in
     *    */
    public String getOptIn() {
        return theOptIn;
    }

    /** * Sets options for type
     *    * @param type
     *    */
    public void setType(String type) {
        this.theType = type;
    }

    /** * Return options for type
     *    */
    public String getType() {
        return theType;
    }

    /** * Sets options for emailAddress
     *    * @param emailAddress
     *    */
    public void setEmailAddress(String emailAddress) {
        this.theEmailAddress = emailAddress;
    }

    /** * Return options for emailAddress
     *    */
    public String getEmailAddress() {
        return theEmailAddress;
    }

    /** * Sets options for customer name
     *    * @param customerName
     *    */
    public void setCustomerName(String customerName) {
        this.theCustomerName = customerName;
    }

    /** * Return options for customer name
     *    */
    public String getCustomerName() {
        return theCustomerName;
    }

    /** * Sets options for sales order number
     *    * @param salesOrderNumber
     *    */
    public void setSalesOrderNumber(String salesOrderNumber) {
        this.theSalesOrderNumber = salesOrderNumber;
    }

    /** * Return options for sales order number
     *    */
    public String getSalesOrderNumber() {
        return theSalesOrderNumber;
    }

    /** * Sets options for service contract number
     *    * @param serviceContractNumber
     *    */
    public void setServiceContractNumber(String serviceContractNumber) {
        this.theServiceContractNumber = serviceContractNumber;
    }

    /** * Return options for service contract number
     *    */
    public String getServiceContractNumber() {
        return theServiceContractNumber;
    }

    /** * Sets options for SCN validation status
     *    * @param scnValidationStatus
     *    */
    public void setScnValidationStatus(String scnValidationStatus) {
        this.theScnValidationStatus = scnValidationStatus;
    }

    /** * Return options for SCN validation status
     *    */
    public String getScnvalidationStatus() {
        return theScnValidationStatus;
    }

    /**
     * Any exception while loading or writing is printed to stdout and rethrown, so the final
     * "status ok" line is printed only on success.
     */
    public void run() throws Exception {


        System.out.println("UpdatePhoneHomePreferences:run: Start");

        try {
            // The load point is passed as a File to the editor exactly as normalised, with no
            // existence check here.
            File wtProps = new File(theLoadPoint);

            theEditor = new PhoneHomePreferenceEditor(wtProps);

            // Update the preferences (null or blank values are skipped)
            setPreference("/phoneHome/scn", theServiceContractNumber);
            setPreference("/phoneHome/optInOut", theOptIn);
            setPreference("/phoneHome/systemType", theType);
            setPreference("/phoneHome/emailList", theEmailAddress);
            setPreference("/phoneHome/customerName", theCustomerName);
            setPreference("/phoneHome/salesOrderNumber", theSalesOrderNumber);
            setPreference("/phoneHome/scnValidationStatus", theScnValidationStatus);

            // Nothing reaches disk until this single write after all updates, so an exception in
            // an earlier step writes nothing.
            theEditor.writePreferenceFile();
        } catch (Exception e) {
            System.out.println("UpdatePhoneHomePreferences --- Properties file creation failed: ");
            e.printStackTrace(System.out);
            throw e;
        }

        System.out.println("UpdatePhoneHomePreferences.run: End - status ok");
    }

    /**
     * Empty or null values leave the existing default unchanged. A name the editor does not know
     * is skipped with no message beyond the "Setting" line already printed.
     */
    protected void setPreference(String nameIn, String value) {

        if ((value != null) && !value.equals("")) {
            System.out.println("PhoneHome --- Setting Phone Home pref '" + nameIn + "' = '" + value + "'");

            PreferenceDefinition prefDef = theEditor.getPreference(nameIn);
            if (prefDef != null) {
                prefDef.setDefaultValue(value);
                theEditor.updatePreference(prefDef);
            }
        } else {
            System.out.println("PhoneHome --- Variable '" + nameIn + "' was not set.  Pref " + nameIn + " will use default.");
        }
    }

    /**
     * Only the last trailing slash is removed: "a//" becomes "a/". An input of "/" becomes the
     * empty string.
     */
    String normalizePath(String inPath) {
        String outPath = inPath;

        // Convert "\" to "/"
        outPath = outPath.replace('\\', '/');

        // Remove any trailing slash
        if (outPath.endsWith("/")) {
            outPath = outPath.substring(0, outPath.length() - 1);
        }

        return outPath;
    }
}
