/*
 * Collects the auxiliary parameters of a report's query and replays them as SAX events. The
 * constructor parses the template's XML source into a DOM and takes its auxiliary parameter
 * elements. It records each name in document order along with its value from the given table.
 * produceEvents then writes one auxData element with an auxParameter child for each recorded name.
 * Metadata that is not a ReportTemplate gives an empty auxData element.
 */
package wt.query.template;

import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.query.qml.Util;
import wt.util.WTException;
import wt.util.xml.xslt.SAXXMLSource;

/**
 * The auxiliary data of a report: the values of the auxiliary parameters that its query declares
 * (parameters for the stylesheets, not for the query), as
 * <code>&lt;auxData&gt;&lt;auxParameter name="..."&gt;value&lt;/auxParameter&gt;...&lt;/auxData&gt;</code>.
 */
public class AuxDataSAXSource implements SAXXMLSource, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * values holds only the names that had a non-null parameter, because a Hashtable rejects null
     * values; names keeps every declared name, duplicates included, so a parameter without a value
     * still yields an element.
     */
    private final Hashtable<String, String> values = new Hashtable<String, String>();
    private final java.util.List<String> names = new java.util.ArrayList<String>();

    public AuxDataSAXSource(ReportMetadata reportMetadata, Hashtable parameters) throws WTException {
        if (reportMetadata instanceof ReportTemplate) {
            NodeList list;
            try {
                list = Util.getAuxilliaryParameterElements(
                        ReportTemplateHelper.convertToDOM(((ReportTemplate) reportMetadata).getXMLSource()).getNode());
            }
            catch (SAXException e) {
                throw new WTException(e);
            }
            for (int i = 0, n = (list == null) ? 0 : list.getLength(); i < n; i++) {
                String name = ((Element) list.item(i)).getAttribute("name");
                // A null parameters table is allowed and makes every parameter count as missing.
                Object value = (parameters == null) ? null : parameters.get(name);
                names.add(name);
                if (value != null) {
                    values.put(name, value.toString());
                }
            }
        }
    }

    public String getBaseURI() {
        return null;
    }

    public void produceEvents(DocumentHandler handler) throws SAXException {
        // No startDocument or endDocument is sent, so these events form an element fragment; a
        // handler given them alone sees no document start or end.
        handler.startElement("auxData", new AttributeListImpl());
        for (String name : names) {
            AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute("name", "CDATA", name);
            handler.startElement("auxParameter", atts);
            String value = values.get(name);
            if (value != null) {
                handler.characters(value.toCharArray(), 0, value.length());
            }
            handler.endElement("auxParameter");
        }
        handler.endElement("auxData");
    }
}
