package wt.lifecycle.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import wt.util.WTProperties;

/**
 * The log of a command-line utility run in the method server: each line goes to the server's
 * output and, between startLogging and stopLogging, to the file
 * <code>&lt;wt.logs.dir or wt.home/logs&gt;/&lt;name&gt;_&lt;timestamp&gt;.log</code>.
 */
public class UtilityLogger {
    private PrintWriter out;

    public void startLogging(String name) {
        // Closes a file left open by an earlier start, so the old writer is not kept open.
        stopLogging();
        try {
            WTProperties props = WTProperties.getLocalProperties();
            String dir = props.getProperty("wt.logs.dir", props.getProperty("wt.home", ".") + File.separator + "logs");
            new File(dir).mkdirs();
            // The timestamp has one-second resolution, so two runs of the same name within a
            // second write to one file, appending.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File file = new File(dir, name + "_" + stamp + ".log");
            // Opened for append with auto-flush, so each println reaches the file even if
            // stopLogging is never called.
            out = new PrintWriter(new FileWriter(file, true), true);
            System.out.println(name + ": logging to " + file.getPath());
        } catch (IOException e) {
            System.err.println(name + ": cannot open its log file: " + e);
            // Lines still go to the server output without a file.
            out = null;
        }
    }

    public void output(String line) {
        System.out.println(line);
        if (out != null) {
            out.println(line);
        }
    }

    public void stopLogging() {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
