/*
 * Appends timestamped trace lines to replication.log through one shared writer that is opened on
 * first use and kept open. Both methods lock the class, so lines from concurrent threads never
 * interleave.
 */
package wt.replication.unit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

import wt.util.WTException;
import wt.wrmf.logs.LogFileManager;

/**
 * The trace file of the replication services (replication.log in the log directory): timestamped
 * lines, appended.
 */
public class ReplicationLog {

    /**
     * Null until an open succeeds; after that it is never closed or replaced.
     */
    private static PrintWriter writer;

    public static synchronized void openLog() throws WTException {
        if (writer != null) {
            return;
        }
        try {
            File file = new File(LogFileManager.getLogDirectory(), "replication.log");
            file.getParentFile().mkdirs();
            writer = new PrintWriter(new FileWriter(file, true));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    /**
     * Each call retries the open if an earlier attempt failed. If the open fails, the bare message
     * goes to standard error instead.
     */
    public static synchronized void writeLog(String message) {
        try {
            openLog();
        }
        catch (WTException e) {
            System.err.println(message);
            return;
        }
        writer.println(new Timestamp(System.currentTimeMillis()) + " " + message);
        writer.flush();
    }
}
