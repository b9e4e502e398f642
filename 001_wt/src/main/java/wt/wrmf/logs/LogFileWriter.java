/*
 * Renders an event log in its XML file format to a stream the caller owns. writeNewLog writes the
 * prolog, the opening log element with name and current segment, and the closing tag all at once.
 * writeRecord writes one record element. All text goes out as UTF-8, and the writer neither
 * buffers nor closes the stream.
 */
package wt.wrmf.logs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes a log file in its XML form: <code>&lt;log name=".." segment=".."&gt;</code>, one
 * <code>&lt;record&gt;</code> element a record, <code>&lt;/log&gt;</code>.
 */
public class LogFileWriter {

    /**
     * The same constant names the encoding in the XML declaration and encodes the bytes, so the
     * two always agree.
     */
    private static final String ENCODING = "UTF-8";

    private final EventLog log;
    private final OutputStream out;

    public LogFileWriter(EventLog log, OutputStream out) {
        this.log = log;
        this.out = out;
    }

    /** Writes an empty log, ending with the closing tag. */
    public void writeNewLog() throws IOException {
        write("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>\n<log name=\"" + escape(log.getName())
              + "\" segment=\"" + log.getCurrentSegment() + "\">\n</log>");
    }

    /** Writes one record element (the caller writes the closing tag after it). */
    public void writeRecord(LogRecord record) throws IOException {
        // The time attribute is the Timestamp's toString and is not escaped; that form holds only
        // digits, dashes, colons, dots and a space.
        StringBuilder sb = new StringBuilder("<record time=\"").append(record.getTime()).append("\">\n");
        element(sb, "user", record.getUser());
        element(sb, "category", record.getCategory());
        element(sb, "event", record.getEvent());
        element(sb, "target-name", record.getTargetName());
        element(sb, "target-url", record.getTargetURL());
        element(sb, "target-class", record.getTargetClass());
        element(sb, "target-version", record.getTargetVersion());
        element(sb, "message", record.getMessage());
        // Properties come out in the order they were set, since LogRecord keeps them in a
        // LinkedHashMap. A null key or value is written as empty text through escape.
        for (Iterator i = record.getProperties().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append("  <property name=\"").append(escape((String) e.getKey())).append("\">")
              .append(escape((String) e.getValue())).append("</property>\n");
        }
        write(sb.append("</record>\n").toString());
    }

    /**
     * A null field is left out entirely, whereas a null property value still yields an empty
     * property element.
     */
    private static void element(StringBuilder sb, String name, String value) {
        if (value != null)
            sb.append("  <").append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        // The & is replaced first, so the entities added by the later replacements are not escaped
        // again; for example a<b&c becomes a&lt;b&amp;c. Apostrophes are kept as they are, since
        // attributes here use double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void write(String s) throws IOException {
        out.write(s.getBytes(ENCODING));
    }
}
