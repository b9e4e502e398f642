/*
 * Appends timestamped, kind-tagged lines to export.log through one shared writer, opened lazily on
 * first write and then kept open. Each public write method supplies only its tag; write opens the
 * log when needed, falls back to standard error if opening fails, and flushes after each line.
 */
package wt.replication.export;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

import wt.util.WTException;
import wt.wrmf.logs.LogFileManager;

/**
 * The trace of what unit exports exported (export.log in the log directory): one timestamped
 * line per seed, part, document, link or baseline, tagged with its kind.
 */
public class ExportLog {

    /**
     * Shared by all callers; it stays null until an open succeeds.
     */
    private static PrintWriter writer;

    public static synchronized void openLog() throws WTException {
        // Repeated calls return here, so a second writer is never opened over the first.
        if (writer != null) {
            return;
        }
        try {
            File file = new File(LogFileManager.getLogDirectory(), "export.log");
            file.getParentFile().mkdirs();
            // Append mode keeps the lines of earlier exports.
            writer = new PrintWriter(new FileWriter(file, true));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    public static void writeSeedLog(String message) {
        write("SEED", message);
    }

    public static void writePartLog(String message) {
        write("PART", message);
    }

    public static void writeUsageLinkLog(String message) {
        write("USAGE", message);
    }

    public static void writeWTDocLog(String message) {
        write("DOCUMENT", message);
    }

    public static void writeDescribeLinkLog(String message) {
        write("DESCRIBE", message);
    }

    public static void writeEPMDocLog(String message) {
        write("CAD DOCUMENT", message);
    }

    public static void writeEPMMemberLinkLog(String message) {
        write("MEMBER", message);
    }

    public static void writeBuildLinksRuleLog(String message) {
        write("BUILD RULE", message);
    }

    public static void writeBaselineLog(String message) {
        write("BASELINE", message);
    }

    /**
     * Synchronized on the same class lock as openLog, so lines from concurrent threads do not
     * interleave.
     */
    private static synchronized void write(String kind, String message) {
        try {
            openLog();
        }
        catch (WTException e) {
            // The writer stays null after a failed open, so the next write tries to open the log
            // again.
            System.err.println(kind + " " + message);
            return;
        }
        writer.println(new Timestamp(System.currentTimeMillis()) + " " + kind + " " + message);
        writer.flush();
    }
}
