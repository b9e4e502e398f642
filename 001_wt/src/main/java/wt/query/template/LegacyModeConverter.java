/*
 * Command-line tool that rewrites the legacyMode attribute on the QML root of stored report
 * templates. main turns up to four optional arguments into a search value, a new value and an
 * exclusive modification date range, then invokes Server.convert through the method server.
 * convert queries the class name and id of report templates in that range and passes the rows to
 * ResultProcessor. ResultProcessor works in chunks bounded by CHUNK_SIZE: it parses each
 * template's QML and changes or removes legacyMode wherever the current value equals the search
 * value. Each chunk's changed templates are saved in one modify call, and the running count is
 * logged and returned.
 */
package wt.query.template;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.fc.AbstractOidChunkResultProcessor;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ClassAttribute;
import wt.query.DateExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.qml.Util;
import wt.util.WTException;

/**
 * Converts the legacyMode attribute of the QML of report templates.
 *
 * Execute: java wt.query.template.LegacyModeConverter legacyModeSearchValue legacyModeNewValue modifiedBegin modifiedEnd
 */
public class LegacyModeConverter {

    // The Logger to use
    private static final Logger LOGGER = LogR.getLogger("wt.query.template");
    /**
     * Class name handed to the remote invocation, so convert runs through the method server.
     */
    private static final String SERVER_CLASSNAME = Server.class.getName();
    /**
     * Limit used by both isAtChunkLimit overloads; each modify call covers at most one chunk's
     * changed templates.
     */
    private static final int CHUNK_SIZE = 300;

    public static void main(String[] args) {
        // A null args array counts as no arguments, leaving all four defaults.
        int argCount = args == null ? 0 : args.length;
        // Defaults: search for templates without a legacyMode value and set it to true
        Boolean searchValue = null;
        Boolean newValue = Boolean.TRUE;
        Date modifiedBegin = null;
        Date modifiedEnd = null;

        // Help is printed only for a single argument containing a question mark; with more
        // arguments a ? is just an unrecognized value.
        if(argCount == 1 && args[0].contains("?")) {
            System.out.println("Usage: <searchValue> <newValue> <modifiedBegin> <modifiedEnd>");
            System.out.println("       The first two arguments may be 'true', 'false', or 'null'.");
            System.out.println("       The last two arguments are a date range.");
            System.out.println("       All arguments are optional.");
            System.out.println("       The default search value is 'null' and the default new value is 'true'");
            System.exit(0);
        }

        // Convert the first argument if it exists
        if(argCount >= 1) {
            // Only the exact lower-case strings true and false are recognized; anything else, e.g.
            // TRUE, becomes null, which as a search value matches templates without the attribute.
            searchValue = "true".equals(args[0]) ? Boolean.TRUE : ("false".equals(args[0]) ? Boolean.FALSE : null);
        }

        // Convert the second argument if it exists
        if(argCount >= 2) {
            // A null new value makes matched templates lose the legacyMode attribute instead of
            // getting a value.
            newValue = "true".equals(args[1]) ? Boolean.TRUE : ("false".equals(args[1]) ? Boolean.FALSE : null);
        }

        // Convert the third argument if it exists
        if(argCount >= 3) {
            try {
                // Dates are parsed leniently in the short style of the default locale; an
                // unparsable date prints the error and exits with status -1 before anything is
                // converted.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                df.setLenient(true);
                modifiedBegin = df.parse(args[2]);
            } catch(Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }

        // Convert the fourth argument if it exists
        if(argCount >= 4) {
            try {
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                df.setLenient(true);
                modifiedEnd = df.parse(args[3]);
            } catch(Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }
        }

        try
        {
            Class[] argTypes = { Boolean.class, Boolean.class, Date.class, Date.class };
            Object[] argValues = { searchValue, newValue, modifiedBegin, modifiedEnd };
            // Any failure of the remote call is printed, and the process still exits with status 0
            // below.
            Integer convertedCount = (Integer) RemoteMethodServer.getDefault().invoke("convert", SERVER_CLASSNAME, null, argTypes, argValues);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Shutdown
        System.exit(0);
    }

    // An object for remote invocation
    public static class Server implements RemoteAccess {

        public static int convert(Boolean searchValue, Boolean newValue, Date modifiedBegin, Date modifiedEnd)
            throws WTException {

            LOGGER.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOGGER.info("  ");
            LOGGER.info("Converting: searchValue=" + searchValue + " newValue=" + newValue +
                " modifiedBegin=" + modifiedBegin + " modifiedEnd=" + modifiedEnd);
            LOGGER.info("  ");
            LOGGER.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // Find needed info
            int[]  index = { 0 };
            // Whole objects are not selected; only the class name and id columns are, and index
            // {0} points each select and condition at the first class-list entry.
            QuerySpec qs = new QuerySpec();
            qs.appendClassList(ReportTemplate.class, false);
            qs.appendSelect(new ClassAttribute(ReportTemplate.class, "thePersistInfo.theObjectIdentifier.classname"), index, false);
            qs.appendSelect(new ClassAttribute(ReportTemplate.class, "thePersistInfo.theObjectIdentifier.id"), index, false);

            // Apply any date restrictions
            if(modifiedBegin != null) {
                // Strict greater-than; together with the strict less-than below, a template
                // modified exactly at either bound is not converted.
                qs.appendWhere(
                    new SearchCondition(
                        new ClassAttribute(ReportTemplate.class, "thePersistInfo.modifyStamp"),
                        ">", DateExpression.newExpression(modifiedBegin)), index);
            }

            if(modifiedEnd != null) {
                // AND is needed only when both bounds exist; with one bound its single condition
                // stands alone, and with none every report template is returned.
                if(modifiedBegin != null) {
                    qs.appendAnd();
                }

                qs.appendWhere(
                    new SearchCondition(
                        new ClassAttribute(ReportTemplate.class, "thePersistInfo.modifyStamp"),
                        "<", DateExpression.newExpression(modifiedEnd)), index);
            }

            // Set up processor for results
            ResultProcessor rp = new ResultProcessor(searchValue, newValue);
            PersistenceHelper.manager.find(qs, rp);
            rp.complete();

            LOGGER.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOGGER.info("  ");
            LOGGER.info("Converted: " + rp.getConvertedCount());
            LOGGER.info("  ");
            LOGGER.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // The count covers only templates actually modified, not every template scanned.
            return rp.getConvertedCount();
        }
    }

   /**
     * A class that collects the ReportTemplate objects of each chunk, converts the QML,
     * and then stores the modified objects in one batch per chunk.
     */
    private static final class ResultProcessor extends AbstractOidChunkResultProcessor {
        /**
         * Sum of templates modified across all processed chunks.
         */
        private int convertedCount = 0;
        private String searchValue;
        private Boolean newValue;

        public ResultProcessor(Boolean searchValue, Boolean newValue) {
            // The search value is kept as a string to compare with the DOM attribute; null becomes
            // the empty string, which is what getAttribute gives for a missing attribute, so it
            // matches templates without legacyMode.
            this.searchValue = searchValue == null ? "" : searchValue.toString();
            this.newValue = newValue;
        }

        public int getConvertedCount() {
            return convertedCount;
        }

        /**
         * Both overloads report the limit once a chunk holds CHUNK_SIZE or more entries; e.g. 300
         * collected entries trigger it, 299 do not.
         */
        protected boolean isAtChunkLimit(String className, int sizeOfMap) {
            return sizeOfMap >= CHUNK_SIZE;
        }

        /**
         * The search results will be processed in batches of CHUNK_SIZE objects.
         */
        protected boolean isAtChunkLimit(int sizeOfMap) {
            return sizeOfMap >= CHUNK_SIZE;
        }

        protected void process(Class templateClass, WTSet templateData)
            throws WTException {
            LOGGER.info("Processing ReportTemplates: size=" + templateData.size());
            WTHashSet modifiedTemplates = new WTHashSet();

            for(Iterator i =  templateData.persistableIterator(); i.hasNext(); ) {
                ReportTemplate rt = (ReportTemplate) i.next();

                // Each template is handled on its own: a failure to parse or rewrite one is
                // printed and that template is left out, while the rest of the chunk goes on.
                try {
                    Document doc = (Document) ReportTemplateHelper.convertToDOM(rt.getXMLSource()).getNode();
                    Element qmlRoot = Util.getQmlElement(doc);

                    // A missing legacyMode attribute reads as an empty string
                    String qmlLegacyValue = qmlRoot.getAttribute("legacyMode");

                    // An empty search value matches a missing attribute
                    boolean match = searchValue.equals(qmlLegacyValue);

                    LOGGER.debug("Processing: name=" + rt.getName() + " legacyMode=" + qmlLegacyValue +
                        " match=" + match);

                    if(match) {
                        // Convert using newValue
                        if(newValue == null) {
                            qmlRoot.removeAttribute("legacyMode");
                        } else {
                            qmlRoot.setAttribute("legacyMode", newValue.toString());
                        }
                        // The whole document is serialized back into the template's xml; the
                        // template is only collected here and saved with the others below.
                        rt.setXml(convertToString(doc));
                        modifiedTemplates.add(rt);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Now store the results
            int size = modifiedTemplates.size();
            // modify is skipped for a chunk with no matches, and the count grows only by the
            // templates sent to modify.
            if(modifiedTemplates.size() > 0) {
                LOGGER.info("Modifying ReportTemplates: size=" + size);
                // One modify call per chunk; if it throws, the WTException leaves process and this
                // chunk is not added to the count.
                PersistenceHelper.manager.modify(modifiedTemplates);
                convertedCount += modifiedTemplates.size();
            }
        }
    }

    // Convert a org.w3c.dom.Document to a String.
    static String convertToString(Document doc) throws Exception {
        // Serializes the full DOM with the Xerces XMLSerializer, using an output format built from
        // the document itself, and returns the text as one string.
        StringWriter stringOut = new StringWriter();
        OutputFormat outputFormat = new OutputFormat(doc);
        XMLSerializer serializer = new XMLSerializer(stringOut, outputFormat);
        serializer.serialize(doc);
        return stringOut.toString();
    }
}
