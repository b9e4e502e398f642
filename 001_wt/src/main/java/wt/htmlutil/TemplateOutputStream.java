package wt.htmlutil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The stream that a template page is written to. Text goes out in the templates' encoding
 * (HTMLTemplate.DEFAULT_ENCODING). While a long page is being prepared, a keep-alive text can be
 * written every few seconds that nothing else was, so that the browser does not give up.
 */
public class TemplateOutputStream extends FilterOutputStream {

    /**
     * One daemon thread serves all streams, so pending keep-alives never keep the JVM running.
     */
    private static final Timer TIMER = new Timer("TemplateOutputStream keep-alive", true);

    /**
     * volatile, because the timer thread reads what the writing threads set.
     */
    private volatile long lastWrite = System.currentTimeMillis();
    private TimerTask keepAlive;

    public TemplateOutputStream(OutputStream out) {
        super(out);
    }

    /** A writer of text to the stream in the templates' encoding; flush it when done. */
    public static PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        // locale is not used. The caller must flush, or buffered text is never written.
        return new PrintWriter(new OutputStreamWriter(out, Charset.forName(HTMLTemplate.DEFAULT_ENCODING)));
    }

    /**
     * Writes the text every given number of seconds in which nothing else was written, until
     * the stream is closed. Only a TemplateOutputStream keeps a page alive; other streams are
     * left as they are.
     */
    public static void setKeepAlive(OutputStream out, String text, int seconds) {
        if (out instanceof TemplateOutputStream) {
            ((TemplateOutputStream) out).startKeepAlive(text, seconds);
        }
    }

    private synchronized void startKeepAlive(final String text, final int seconds) {
        // A new call replaces any keep-alive that is already running.
        stopKeepAlive();
        // Long arithmetic keeps large second counts from overflowing. seconds must be positive,
        // because Timer rejects a period of zero or less.
        final long period = seconds * 1000L;
        keepAlive = new TimerTask() {
            public void run() {
                // With seconds 5 and a write at 3 s, the check at 5 s skips and the check at 10 s
                // writes, so gaps can reach nearly two periods.
                if (System.currentTimeMillis() - lastWrite >= period) {
                    try {
                        // This goes through write(byte[], int, int), which updates lastWrite like
                        // any other write.
                        write(text.getBytes(HTMLTemplate.DEFAULT_ENCODING));
                        flush();
                    } catch (IOException e) {
                        // A failed write stops this task for good.
                        cancel();
                    }
                }
            }
        };
        TIMER.schedule(keepAlive, period, period);
    }

    private synchronized void stopKeepAlive() {
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
    }

    public synchronized void write(int b) throws IOException {
        lastWrite = System.currentTimeMillis();
        out.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        lastWrite = System.currentTimeMillis();
        out.write(b, off, len);
    }

    public void close() throws IOException {
        // Cancelled before closing, so the task does not run again on a closed stream.
        stopKeepAlive();
        super.close();
    }
}
