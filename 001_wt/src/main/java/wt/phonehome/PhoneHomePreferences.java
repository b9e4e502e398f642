/*
 * Reads and writes the System Quality Agent preferences stored under /phoneHome keys at the
 * WINDCHILL site context. Every read goes through getPreference, which runs the lookup as
 * administrator and turns any failure into a logged null, so each value getter maps null to its
 * own fallback. String values pass through getTrimmedStringPreference, and boolean values are cast
 * from the stored Boolean. Writes go through setPreference and, unlike reads, pass WTException to
 * the caller. getEMSLocation has a side effect: when no location is stored, it creates a default
 * directory under the WT home and saves that path as the preference.
 */
package wt.phonehome;

import com.ptc.wa.util.WAUtil;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.log4j.LogR;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.util.WTException;

/**
 * This class represents all preferences for the System Quality Agent. Provides
 * helper methods for the System Quality Agent data transfer.
 */

@SuppressWarnings("nls")
public class PhoneHomePreferences {

    private static final Logger logger = LogR.getLogger(PhoneHomePreferences.class.getName());

    /**
     * Preference paths, used as keys both for reading through getPreference and for writing
     * through setPreference.
     */
    public static final String TRANSMISSION_FREQ = "/phoneHome/transmissionFreq";
    public static final String OPT_IN = "/phoneHome/optInOut";
    public static final String SYSTEM_TYPE = "/phoneHome/systemType";
    public static final String EMAIL_LIST = "/phoneHome/emailList";
    public static final String SON_NUMBER = "/phoneHome/salesOrderNumber";
    public static final String COMPANY_NAME = "/phoneHome/customerName";
    public static final String TRANSMISSION_DELAY = "/phoneHome/transmissionDelay";
    public static final String EMS_ENABLED = "/phoneHome/emsEnabled";
    public static final String EMS_LOCATION = "/phoneHome/emsLocation";
    public static final String PA_AGENT_ENABLED = "/phoneHome/paAgentTabEnabled";

    /**
     * The stored system type must equal this string exactly, including case, for isProdSystem to
     * return true.
     */
    private static final String SYSTEM_TYPE_PRODUCTION = "PRODUCTION";
    /**
     * Stored values of the transmission frequency preference that getFrequencyNumberOfDays maps to
     * the day counts below.
     */
    private static final String TRANS_FREQ_30_DAYS = "30_DAYS";
    private static final String TRANS_FREQ_90_DAYS = "90_DAYS";
    private static final String TRANS_FREQ_180_DAYS = "180_DAYS";
    private static final String TRANS_FREQ_365_DAYS = "365_DAYS";

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long TIME_DAY = 86400000;

    private static final int NUMBER_OF_DAYS_30 = 30;
    private static final int NUMBER_OF_DAYS_90 = 90;
    private static final int NUMBER_OF_DAYS_180 = 180;
    private static final int NUMBER_OF_DAYS_365 = 365;

    public String getEmailList() {
        return getTrimmedStringPreference(EMAIL_LIST);
    }

    public String getCompanyName() {
        return getTrimmedStringPreference(COMPANY_NAME);
    }

    /**
     * Falls back to 90 days when the preference cannot be read and also when the stored string
     * matches none of the four known values.
     */
    public int getFrequencyNumberOfDays() {
        int numberDays = NUMBER_OF_DAYS_90;
        Object phrefFreq = getPreference(TRANSMISSION_FREQ);
        if (phrefFreq != null) {
            String freqString = (String) phrefFreq;
            if (freqString.equals(TRANS_FREQ_30_DAYS)) {
                numberDays = NUMBER_OF_DAYS_30;
            } else if (freqString.equals(TRANS_FREQ_90_DAYS)) {
                numberDays = NUMBER_OF_DAYS_90;
            } else if (freqString.equals(TRANS_FREQ_180_DAYS)) {
                numberDays = NUMBER_OF_DAYS_180;
            } else if (freqString.equals(TRANS_FREQ_365_DAYS)) {
                numberDays = NUMBER_OF_DAYS_365;
            }
        }
        return numberDays;
    }

    public long getNextScheduleTime() {
        long startingTime = System.currentTimeMillis();
        // The product is computed as a long; for example, 365 days gives 31,536,000,000 ms, which
        // is beyond int range, and 30 days adds 2,592,000,000 ms to the current time.
        return startingTime + ((long) getFrequencyNumberOfDays() * TIME_DAY);
    }

    public String getSONNumber() {
        return getTrimmedStringPreference(SON_NUMBER);
    }

    /**
     * The stored Boolean is returned as it is; when nothing could be read, the result is true.
     */
    public boolean isOptedIn() {

        boolean isOptedIn = true;

        Object optedOut = getPreference(OPT_IN);
        if (optedOut != null) {
            isOptedIn = ((Boolean) optedOut).booleanValue();
        }

        return isOptedIn;
    }

    /**
     * When the preference cannot be read, the result is false.
     */
    public boolean isDelayActivated() {
        boolean isDelayActivated = false;
        Object delayActivated = getPreference(TRANSMISSION_DELAY);
        if (delayActivated != null) {
            isDelayActivated = ((Boolean) delayActivated).booleanValue();
        }
        return isDelayActivated;
    }

    public boolean isProdSystem() {

        boolean isProductionSystem = false;

        Object isProdSystemObj = getPreference(SYSTEM_TYPE);
        if (isProdSystemObj != null) {
            isProductionSystem = ((String) isProdSystemObj).equals(SYSTEM_TYPE_PRODUCTION);
        }

        return isProductionSystem;
    }

    /**
     * Returns null when the value is unset or when the lookup fails; failures are logged, never
     * thrown, so every caller must handle null.
     */
    private Object getPreference(final String preferenceName) {
        Object preferenceValue = null;
        try {
            // read the value in the WINDCHILL site context as administrator
            preferenceValue = WTContextBeanHandler.runOperationAsAdmin(null, new Callable<Object>() {
                @Override
                public Object call() throws WTException {
                    Object value = null;
                    try {
                        value = PreferenceHelper.service.getValue(preferenceName, "WINDCHILL");
                    } catch (WTException wte) {
                        logger.warn("Could not load the System Quality Agent preference for " + preferenceName);
                        // The full stack trace is logged only when trace logging is on, while the
                        // warning is always logged.
                        if (logger.isTraceEnabled()) {
                            logger.trace(wte.getLocalizedMessage(), wte);
                        }
                    }
                    return value;
                }
            });
        } catch (Exception e) {
            logger.error("Error reading preference for System Quality Agent", e);
        }
        return preferenceValue;
    }

    /**
     * Whitespace-only values become null and others are trimmed; for example, "  abc " gives "abc"
     * and "   " gives null.
     */
    private String getTrimmedStringPreference(String prefname) {
        String value = (String) getPreference(prefname);
        if (value != null) {
            if (value.trim().length() == 0) {
                value = null;
            } else {
                value = value.trim();
            }
        }
        return value;
    }

    public void setOptedInStatus(boolean isOptedIn) throws WTException {
        setPreference(OPT_IN, Boolean.valueOf(isOptedIn));
    }

    private void setPreference(String preferenceName, Object preferenceValue) throws WTException {
        // Unlike getPreference, this call is not wrapped in runOperationAsAdmin, so it runs with
        // the caller's own context.
        PreferenceHelper.service.setValue(preferenceName, "WINDCHILL", preferenceValue, Boolean.valueOf(false));
    }

    private PreferenceDefinition getPreferenceDefinition(String prefName) throws WTException {
        return PreferenceHelper.service.getPreferenceDefinition(prefName);
    }

    private PreferenceDefinition getOptInPreferenceDefinition() throws WTException {
        return getPreferenceDefinition(OPT_IN);
    }

    public boolean getOptInDefaultValue() throws WTException {
        // Reads the default declared on the opt-in preference definition, not the current site
        // value; a failure to look up the definition is thrown as WTException.
        return new Boolean(getOptInPreferenceDefinition().getDefaultValue()).booleanValue();
    }

    public void setDelayStatus(boolean isDelayActivated) throws WTException {
        setPreference(TRANSMISSION_DELAY, Boolean.valueOf(isDelayActivated));
    }

    public boolean getDelayDefaultValue() throws WTException {
        return new Boolean(getPreferenceDefinition(TRANSMISSION_DELAY).getDefaultValue()).booleanValue();
    }

    public void setEMSStatus(boolean isEMSEnabled) throws WTException {
        setPreference(EMS_ENABLED, Boolean.valueOf(isEMSEnabled));
    }

    /**
     * When the preference cannot be read, the result is false, the same fallback as
     * isDelayActivated.
     */
    public boolean isEMSEnabled() {
        boolean isDelayActivated = false;
        Object EMSEnabled = getPreference(EMS_ENABLED);
        if (EMSEnabled != null) {
            isDelayActivated = ((Boolean) EMSEnabled).booleanValue();
        }
        return isDelayActivated;
    }

    public void setEMSLocation(String reportanalyzerURL) throws WTException {
        setPreference(EMS_LOCATION, reportanalyzerURL);
    }

    /**
     * When no location is stored, the default is <WT
     * home>/utilities/PerformanceAdvisor/Reports/PAA, built with the platform separator.
     */
    public String getEMSLocation() throws WTException {
        String directoryLocation = getTrimmedStringPreference(EMS_LOCATION);
        if (directoryLocation == null) {
            directoryLocation = WAUtil.getWTHome()
                    .concat(File.separator)
                    .concat("utilities")
                    .concat(File.separator)
                    .concat("PerformanceAdvisor")
                    .concat(File.separator)
                    .concat("Reports")
                    .concat(File.separator)
                    .concat("PAA");
            // The directory is created before the path is saved.
            new File(directoryLocation).mkdirs();
            // After the path is saved, later calls read it back and skip both building the default
            // and creating the directory; a failed save is thrown as WTException.
            setEMSLocation(directoryLocation);
        }
        return directoryLocation;
    }

    public boolean isPAAgentTabEnabled() {
        boolean isEnabled = false;
        Object value = getPreference(PA_AGENT_ENABLED);
        if (value != null) {
            // The stored Boolean is auto-unboxed.
            isEnabled = (Boolean) value;
        }
        return isEnabled;
    }
}
