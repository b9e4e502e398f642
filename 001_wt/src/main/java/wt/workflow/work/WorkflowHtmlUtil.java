/*
 * Converts plain-text workflow activity instructions into HTML and, unless the XSS filter is
 * disabled and SSO is off, cleans the result through JTidy and two rich-text XSL filters.
 * translateToHtml turns newlines into <BR>, except on lines holding table tags, and then runs a
 * URL-aware formatter. disableXssFilter and tidyWrapLength are read once from local properties
 * when the class loads. The class also builds the process overview download servlet URL and checks
 * SSO through reflection.
 */
package wt.workflow.work;

import com.ptc.core.richtext.HTMLTextFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.tidy.Tidy;

import wt.content.ApplicationData;
import wt.htmlutil.UrlAwareTextFormatter;
import wt.log4j.LogR;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfProcessTemplate;

/**
 * This class provides utility API for workflow actions for
 * translating input html text & other operations.
 *
 */
public class WorkflowHtmlUtil {

    /**
     * Set from wt.workflow.disableXssFilter, but it only takes effect when SSO is not enabled.
     */
    private static boolean disableXssFilter = false;
    /**
     * Wrap length passed to JTidy: 2000 unless wt.workflow.tidyWrapLength overrides it.
     */
    private static int tidyWrapLength = 2000;
    private static final Logger log;
    /**
     * Looked up by name at runtime in isSSOEnable; if it cannot be loaded or invoked, SSO counts
     * as disabled.
     */
    private static String ssoUtilClassName = "com.ptc.netmarkets.workflow.util.SSOCheckUtility";

    // Initialization..
    static {
        // A failure here aborts class initialization, so later uses of this class fail with
        // NoClassDefFoundError.
        try {
            log = LogR.getLogger(WorkflowHtmlUtil.class.getName());
            WTProperties wtProp = WTProperties.getLocalProperties();
            disableXssFilter = wtProp.getProperty("wt.workflow.disableXssFilter",false);
            tidyWrapLength = wtProp.getProperty("wt.workflow.tidyWrapLength",2000);
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Translates activity instruction to html format.
     *
     * @param instructions html text to be translated into html format
     *
     * @return translated html text
     *
     * @throws wt.util.WTException
     */
    public static String getTranslatedInstruction(String instructions) throws WTException {

        String resultVal = "";

        try {
            log.trace("In getActivityInstructions value::"+disableXssFilter);
            // An enabled SSO forces the filtered path even when disableXssFilter is true.
            boolean isSSOEnable = isSSOEnable();
            log.info("Is SSO enable::"+isSSOEnable);
            if(disableXssFilter && !(isSSOEnable))
            {
                // Unfiltered path: markup in the instructions is passed through, changed only by
                // newline and URL handling.
                resultVal = translateToHtml(instructions);
                log.trace("In getActivityInstructions instructions ::"+resultVal);
            }
            else
            {
                String tidyinstructions = tidy(translateToHtml(instructions));
                // When tidy yields an empty string, the original text is attribute-encoded before
                // translation, so its markup shows as literal text instead of being lost.
                if(tidyinstructions!=null && tidyinstructions.equals(""))
                {
                    log.trace("tidyinstructions is empty");
                    resultVal = translateToHtml(HTMLEncoder.encodeForHTMLAttribute(instructions));
                    log.trace("resultVal is::"+resultVal);
                }
                else
                {
                    log.trace("tidyinstructions is not empty");
                    instructions = tidyinstructions;
                    log.trace("In getActivityInstructions tidyinstructions::"+instructions);
                    // The two XSL filters run in this order, the second working on the output of
                    // the first.
                    instructions = HTMLTextFilter.filterHTMLText( instructions, "com/ptc/core/richtext/richtexttransformation.xsl", true, false);
                    log.trace("In getActivityInstructions instructions after richtexttransformation::"+instructions);
                    instructions = HTMLTextFilter.filterHTMLText( instructions, "com/ptc/core/richtext/htmltextfilter.xsl", true, false);
                    log.trace("In getActivityInstructions instructions after htmltextfilter::"+instructions);
                    // Strips literal "</br>" strings from the filtered text; self-closing break
                    // tags are untouched.
                    resultVal = instructions.replaceAll("</br>", "");
                }
            }

        } catch(Exception exp) {

            exp.printStackTrace();
            // Any failure in tidy, the filters or the SSO log calls is wrapped in a WTException.
            throw new WTException(exp);
        }

        return resultVal;
    }

    /**
     * Translates text to html format.
     *
     * @param txt the string to be translated into html
     *
     * @return the translated string
     */
    public static String translateToHtml(String txt) {

        String delimit = "\n";
        int next = 0;
        int last = 0;
        String eStr;

        // Null and empty input both give an empty string.
        if (txt == null) {
            return "";
        }

        if (txt.equals("")) {
            return "";
        }

        // Single-line text skips the <BR> pass and goes straight to URL formatting.
        if (txt.indexOf(delimit) == -1) {
            try {
                return (String)(new UrlAwareTextFormatter(txt)).parse();
            }
            catch(java.io.IOException ioe) {
                ioe.printStackTrace();
                return txt;
            }
        }
        StringBuffer txt1 = new StringBuffer();
        // Example: "a\n<tr><td>x</td></tr>\nb" becomes "a<BR><tr><td>x</td></tr>b". The table line
        // gets no <BR>, and the final segment is added after the loop.
        while(next != -1){
            next = txt.indexOf(delimit,last);
            if (next != -1) {
                eStr = txt.substring(last,next);
                if (validateForHtmlTag(eStr)) {
                    txt1.append(eStr);
                }
                else {
                    txt1.append(eStr + "<BR>");
                }
                // Skips only the '\n' itself, so a '\r' from CRLF input stays at the end of the
                // segment.
                last = next + 1;
            }
        }

        // Text after the last newline, possibly empty, is appended without a <BR>.
        txt1.append(txt.substring(last));
        try { return (String)(new UrlAwareTextFormatter(txt1.toString())).parse(); }
        catch(java.io.IOException ioe1) {
            ioe1.printStackTrace();
            return txt1.toString();
        }
    }

    /*
     Returns true if the line contains a table related tag (table, tbody, tr, td)
    */
    private static boolean validateForHtmlTag(String eStr) {
        boolean hasTag = false;
        // The non-greedy group captures the inside of each <...> pair on the line.
        Pattern pattern = Pattern.compile("\\<(.*?)\\>");
        Matcher matcher = pattern.matcher(eStr);
        int count = 0;
        while (matcher.find()) {
            String pluginCode = matcher.group(1).toLowerCase();
            // This is a substring test on the lowercased tag text, so any tag containing "tr" or
            // "td", such as <strong>, also matches; one match is enough.
            if (pluginCode.contains(("TBODY").toLowerCase()) ||
                pluginCode.contains(("TR").toLowerCase()) ||
                pluginCode.contains(("TD").toLowerCase()) ||
                pluginCode.contains(("TABLE").toLowerCase())) {
                hasTag= true;
            }
        }

        return hasTag;
    }


    /**
     * Converts html text to valid xml by cleansing html text.
     * It doesn't remove any html tags from the input text.
     *
     * @param html input html text
     *
     * @return cleansed valid xml output
     *
     * @throws wt.util.WTException
     */
    public static String tidy(String html) throws WTException {

        try {
            Tidy tidy = new Tidy();
            // Returns only the body fragment, without html or head wrappers, with empty elements
            // trimmed and output written as XHTML.
            tidy.setPrintBodyOnly(true);
            tidy.setTrimEmptyElements(true);
            tidy.setXHTML(true);
            tidy.setWraplen(tidyWrapLength);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(output);
            tidy.parse(new StringReader(html), ps);
            return output.toString("UTF8");
        } catch(UnsupportedEncodingException e) {
            throw new WTException(e);
        }
    }


    /**
     * Generates Process Overview download URL.
     *
     * @param appData the application data which the process viewer URL will be generated against.
     * @param processTmpl the process template that the viewer will visualize
     *
     * @return the generated url string
     */
    public static String generateDownloadURL(ApplicationData appData,
            WfProcessTemplate processTmpl) {
        String referURL = "";
        try {
            WTProperties wtproperties = WTProperties.getServerProperties();
            String baseUrl = wtproperties.getProperty("wt.server.codebase");

            referURL = baseUrl + "/servlet/ProcessOverviewDownloadServlet?";
            // Result shape:
            // <codebase>/servlet/ProcessOverviewDownloadServlet?appData=<oid>&processTmpl=<oid>,
            // where each oid is the object identifier string of the persisted object.
            referURL = referURL + "appData=" + appData.getPersistInfo().getObjectIdentifier().toString() + "&processTmpl=" + processTmpl.getPersistInfo().getObjectIdentifier().toString();

            log.debug("WorktItemDataUtility.generateDownloadURL URL is::" + referURL);
        } catch(Exception e) {
            e.printStackTrace();
            if (log.isDebugEnabled()) {
                log.debug("WorktItemDataUtility.generateDownloadURL exception: " + e);
                log.debug(e.getLocalizedMessage(), e);
            }
        }
        return referURL;
    }

    /**
    Check if SingleSignOn is enabled or not.
    @return True- If SSO is enabled,
            False-If SSO is disabled.
    **/
    private static boolean isSSOEnable()
    {
        log.trace("In isSSOEnable");
        Boolean enable = new Boolean(false);
        try
        {
            // Needs a public no-arg constructor and a no-arg isSSOEnable method whose result is
            // cast to Boolean.
            Class ssoClass = Class.forName(ssoUtilClassName);
            Object ssoUtility = ssoClass.newInstance();
            Class ssoUtilityClass = ssoUtility.getClass();

            Method isEnable = ssoUtilityClass.getMethod("isSSOEnable",
                    new Class[]{});
            Object isSSOEnable = isEnable.invoke(ssoUtility,
                    new Object[]{});
            enable = (Boolean) isSSOEnable;
        }
        catch (Exception e)
        {
            // Any failure, including a missing class or a non-Boolean result, gives false.
            enable = new Boolean(false);
            e.printStackTrace();
        }
        log.trace("Out isSSOEnable:");
        return enable.booleanValue();
    }
}
