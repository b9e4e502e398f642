package wt.phonehome;

import java.io.File;

/**
 * Fixed settings of the usage reports.
 */
public final class PhoneHomeTuningParameters {

    /** The folder of the created reports, relative to the installation folder (wt.home). */
    public static final String REPORT_HOME = "utilities" + File.separator + "qualityAgent" + File.separator + "reports";

    /**
     * Not instantiable; the class only holds constants.
     */
    private PhoneHomeTuningParameters() {
    }
}
