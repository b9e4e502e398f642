/*
 * Provides file helpers for reports on disk: a recursive delete that retries with waits when a
 * deletion fails, and the location of the report home directory under wt.home.
 */
package wt.phonehome;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * This class provides System Quality Agent related utility methods.
 */

public final class PhoneHomeUtils {

    private static final Logger logger = LogR.getLogger(PhoneHomeUtils.class.getName());

    /**
     * Deletes depth-first, so children go before their directory, and tries the entry itself at
     * once only when all children were deleted. Otherwise it retries deleting this entry alone,
     * not its children, every 10 seconds, calls System.gc() after each failure from the second
     * retry on, and gives up after 20 retries, about 200 seconds.
     */
    public static boolean deleteFileOrDirectory(File file) {

        boolean allLocalFilesDeletedSuccessfully = true;

        if (logger.isDebugEnabled())
            logger.debug("Trying to delete this file or directory: " + file.getAbsolutePath());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File subfile : files) {
                boolean subfileDeletion = deleteFileOrDirectory(subfile);
                if (!subfileDeletion)
                    allLocalFilesDeletedSuccessfully = false;
            }
        }
        if (allLocalFilesDeletedSuccessfully) {
            logger.debug("Deleting " + file.getAbsolutePath());
            allLocalFilesDeletedSuccessfully = file.delete();
            logger.debug("Delete worked=" + allLocalFilesDeletedSuccessfully);
        }
        int count = 1;

        while (!allLocalFilesDeletedSuccessfully) {
            try {
                Thread.sleep(1000 * 10);
            } catch (InterruptedException e) {
                logger.error(e.getLocalizedMessage(), e);
            }

            logger.debug("Deleting " + file.getAbsolutePath());

            allLocalFilesDeletedSuccessfully = file.delete();
            logger.debug("Delete worked=" + allLocalFilesDeletedSuccessfully);

            if (!allLocalFilesDeletedSuccessfully) {
                if (count >= 2) {
                    // do garbage collection
                    System.gc();
                }
            }

            // tried too many times give up
            if (!allLocalFilesDeletedSuccessfully && (count >= 20)) {
                logger.debug("Deleting " + file.getAbsolutePath() + " but still failed.");
                logger.debug("Delete worked=" + allLocalFilesDeletedSuccessfully);
                break;
            }

            count++;

        }
        return allLocalFilesDeletedSuccessfully;
    }

    /**
     * Resolves REPORT_HOME against wt.home from the local properties; if those properties cannot
     * be loaded, it returns null.
     */
    public static File getPhoneHomeReportFile() {
        File reportHomeDir = null;

        try {
            reportHomeDir = new File(WTProperties.getLocalProperties().getProperty("wt.home"), PhoneHomeTuningParameters.REPORT_HOME);
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        return reportHomeDir;
    }

    public static String getPhoneHomeReportPath() {
        // When getPhoneHomeReportFile returns null, this call throws NullPointerException.
        return getPhoneHomeReportFile().getPath();
    }

    private PhoneHomeUtils() {

    }

}
