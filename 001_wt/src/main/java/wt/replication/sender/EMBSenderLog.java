package wt.replication.sender;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * The log file a mailbox send writes in the receiver's folder.
 */
public class EMBSenderLog {

    private static final org.apache.log4j.Logger logger = LogR.getLogger(EMBSenderLog.class.getName());

    private final File file;
    private PrintWriter out;

    public EMBSenderLog(String folder, String fileName) {
        this.file = new File(folder, fileName);
    }

    public void openLog() throws WTException {
        try {
            // Opened in append mode, so each send adds to the same file rather than replacing it.
            out = new PrintWriter(new FileWriter(file, true));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
    }

    public void writeLog(String line) {
        // Lines written before openLog or after closeLog are dropped without notice.
        if (out != null) {
            out.println(line);
            // Flushed per line, so the file shows progress while the send runs.
            out.flush();
        }
    }

    /** Writes the message and the failure to the log and closes it. */
    public void onException(Throwable t, String message) {
        logger.error(message, t);
        if (out != null) {
            out.println(message);
            t.printStackTrace(out);
        }
        // Always closes the log, so later writeLog calls are dropped until openLog is called
        // again.
        closeLog();
    }

    public void closeLog() {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
