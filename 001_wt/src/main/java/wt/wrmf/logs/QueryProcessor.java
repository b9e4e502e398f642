package wt.wrmf.logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.util.WTException;

/**
 * Selects the records of an event log (its XML files in a folder) that meet a criterion, and
 * writes them as an HTML table to a file. A criterion is "field op value": field is "time" or a
 * record element written with '/' for '-' (target/name), op is =, &gt; or &lt; (also "&amp;lt;"), and
 * the value may be quoted; the value * selects every record.
 */
public class QueryProcessor {

    private static final Pattern CRITERION = Pattern.compile("^\\s*([\\w/]+)\\s*(=|>|<|&lt;)\\s*'?([^']*)'?\\s*$");

    private static final String[] COLUMNS = { "user", "event", "target-name", "message" };

    /**
     * Writes the matching records of the log (only its current file when recentOnly, else its
     * backup segments too) to a new HTML file in destDir, and returns that file's path.
     */
    public String executeQueryHTML(String criterion, String logName, String sourceDir, String destDir, boolean recentOnly)
        throws WTException, IOException {
        Matcher m = CRITERION.matcher(criterion);
        if (!m.matches()) {
            throw new WTException("Not a log query criterion: " + criterion);
        }
        String field = m.group(1);
        String op = m.group(2);
        String value = m.group(3);
        File result = File.createTempFile("logquery", ".html", new File(destDir));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(result), StandardCharsets.UTF_8));
        try {
            out.println("<TABLE BORDER=1><TR><TH>time</TH><TH>user</TH><TH>event</TH><TH>target</TH><TH>message</TH></TR>");
            for (File file : logFiles(logName, new File(sourceDir), recentOnly)) {
                NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("record");
                for (int i = 0; i < records.getLength(); i++) {
                    Element record = (Element) records.item(i);
                    String actual = field.equals("time") ? record.getAttribute("time") : text(record, field.replace('/', '-'));
                    if (matches(actual, op, value)) {
                        out.print("<TR><TD>" + escape(record.getAttribute("time")) + "</TD>");
                        for (String column : COLUMNS) {
                            out.print("<TD>" + escape(text(record, column)) + "</TD>");
                        }
                        out.println("</TR>");
                    }
                }
            }
            out.println("</TABLE>");
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
        finally {
            out.close();
        }
        return result.getPath();
    }

    private static List<File> logFiles(String logName, File dir, boolean recentOnly) {
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles();
        if (all == null) {
            return files;
        }
        for (File f : all) {
            String name = f.getName();
            if (name.equals(logName + ".xml")) {
                files.add(f);
            }
            else if (!recentOnly && name.startsWith(logName + ".") && name.endsWith(".xml")
                && name.substring(logName.length() + 1, name.length() - 4).matches("\\d+")) {
                files.add(f);
            }
        }
        return files;
    }

    private static boolean matches(String actual, String op, String value) {
        if ("*".equals(value)) {
            return true;
        }
        if (actual == null) {
            return false;
        }
        int c = actual.compareTo(value);
        return op.equals("=") ? c == 0 : op.equals(">") ? c > 0 : c < 0;
    }

    private static String text(Element record, String name) {
        NodeList nodes = record.getElementsByTagName(name);
        return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        return (s == null) ? "&nbsp;" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
