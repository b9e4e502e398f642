package wt.phonehome;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.phonehome.reports.WindchillReport;

/**
 * Creates one usage report: the report XML is written into a new folder below the report home,
 * named by the time of creation (the time path).
 */
public class ReportCreator {

    private static final Logger logger = LogR.getLogger(ReportCreator.class.getName());

    /** The file name of the report in its folder. */
    public static final String REPORT_FILE_NAME = "QualityAgentReport.xml";

    /**
     * Fixed when the creator is made, in yyyyMMdd-HHmmss-SSS form, so two creators made in the
     * same millisecond share one folder.
     */
    private final String timePath = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());

    /** The folder of this report, relative to the report home. */
    public String getTimePath() {
        return timePath;
    }

    /** Creates and writes the report; false when it could not be written. */
    public boolean generateReport() {
        try {
            File folder = new File(PhoneHomeUtils.getPhoneHomeReportPath(), timePath);
            // An existing folder is reused; if it cannot be created, the result is false.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                logger.error("Cannot create the report folder " + folder);
                return false;
            }
            File file = new File(folder, REPORT_FILE_NAME);
            new WindchillReport().writeReport(file);
            // File.length() is 0 for a missing file, so both a missing and an empty report count
            // as failures.
            return file.length() > 0;
        } catch (RuntimeException e) {
            logger.error("Error creating the usage report", e);
            return false;
        }
    }
}
