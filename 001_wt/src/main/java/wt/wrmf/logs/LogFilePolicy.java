package wt.wrmf.logs;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * How large a log file may grow before it is rolled over, and how many backups are kept
 * (properties <code>wt.wrmf.logs.maxFileSize</code>, in bytes, and
 * <code>wt.wrmf.logs.maxBackupFiles</code>).
 */
public class LogFilePolicy {

    /**
     * Defaults of 1 MB (1024 × 1024 = 1,048,576 bytes) and 5 backups apply when the properties are
     * unset.
     */
    private long maxFileSize = 1024 * 1024;
    private int maxBackupFiles = 5;

    public LogFilePolicy() throws IOException {
        WTProperties props = WTProperties.getLocalProperties();
        // A value that is not a number makes the constructor throw NumberFormatException.
        maxFileSize = Long.parseLong(props.getProperty("wt.wrmf.logs.maxFileSize", String.valueOf(maxFileSize)));
        maxBackupFiles = Integer.parseInt(props.getProperty("wt.wrmf.logs.maxBackupFiles", String.valueOf(maxBackupFiles)));
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxBackupFiles() {
        return maxBackupFiles;
    }
}
