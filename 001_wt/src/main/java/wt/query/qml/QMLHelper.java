package wt.query.qml;

import java.util.Hashtable;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.query.template.ReportTemplate;
import wt.query.template.ReportTemplateHelper;
import wt.query.template.ReportTemplateServerHelper;
import wt.util.WTException;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.XMLSource;

/**
 * Reads and prepares QML documents (the queries of report templates): the working copy of a
 * template's QML, the copy with the conditions of unvalued parameters dropped, and the facts
 * about elements that the report helpers ask for.
 */
public class QMLHelper {

    private QMLHelper() {
    }

    /**
     * The QML of the template (or, with no template, of the source) as a document of its own, so
     * that what is done to it leaves the template's QML as it is, with the report views that it
     * uses merged in.
     */
    public static DOMXMLSource getMergedQml(ReportTemplate template, XMLSource source) throws WTException {
        XMLSource xml = (template != null) ? template.getXMLSource() : source;
        try {
            Node node = ReportTemplateHelper.convertToDOM(xml).getNode();
            // The conversion may give a document or a node inside one. Either way the whole owning
            // document is copied.
            Document document = (node instanceof Document) ? (Document) node : node.getOwnerDocument();
            // A deep clone, so removing conditions later leaves the template's own DOM as it is.
            // The source's base URI is kept with the copy.
            DOMXMLSource copy = new DOMXMLSource(document.cloneNode(true), xml.getBaseURI());
            // The merge works on the copy, not on the template's document.
            return (template != null) ? ReportTemplateServerHelper.getMergedQml(template, copy)
                    : ReportTemplateServerHelper.getMergedQml(copy);
        }
        catch (SAXException e) {
            throw new WTException(e);
        }
        catch (TransformerException e) {
            throw new WTException(e);
        }
    }

    /**
     * The merged QML with the conditions dropped whose parameter targets have no value among the
     * parameters (optional criteria), and the composite conditions left empty by that.
     */
    public static DOMXMLSource getPreProcessedQML(ReportTemplate template, XMLSource source, Hashtable parameters)
            throws WTException {
        DOMXMLSource merged = getMergedQml(template, source);
        NodeList targets;
        try {
            // The list is taken before any removal, so targets inside an already removed condition
            // are still visited.
            targets = Util.getNodeList(merged.getNode(), "descendant::" + DTDConstants.PARAMETER_TARGET_TAG);
        }
        catch (SAXException e) {
            throw new WTException(e);
        }
        for (int i = 0, n = (targets == null) ? 0 : targets.getLength(); i < n; i++) {
            Element target = (Element) targets.item(i);
            Object value = (parameters == null) ? null : parameters.get(target.getAttribute(DTDConstants.NAME_ATTRIBUTE));
            // A value that is only whitespace counts as missing, just like null.
            if (value == null || value.toString().trim().length() == 0) {
                // A target that is in no condition is left in place.
                Element condition = Util.findParentElement(target, DTDConstants.CONDITION_TAG);
                // A null parent means that an earlier target of the same condition already
                // detached it.
                if (condition != null && condition.getParentNode() != null) {
                    removeCondition(condition);
                }
            }
        }
        return merged;
    }

    private static void removeCondition(Element condition) {
        Node parent = condition.getParentNode();
        // After removal, a composite or negated condition left with no child element is removed
        // too, up to the first ancestor that still has one. The where element itself is never
        // removed this way.
        parent.removeChild(condition);
        if (parent instanceof Element && (((Element) parent).getTagName().equals(DTDConstants.COMPOSITE_CONDITION_TAG)
                || ((Element) parent).getTagName().equals(DTDConstants.NEGATED_CONDITION_TAG))
                && Util.getFirstChildElement(parent) == null) {
            removeCondition((Element) parent);
        }
    }

    /**
     * Whether the object columns are read as object ids to inflate after the query: asked for
     * by inflate="true" on the qml element (the statements built here select whole objects).
     */
    public static boolean isInflateRequired(Element element) throws WTException {
        // A null element answers false.
        Element qml = (element == null) ? null : Util.getQmlElement(element);
        // Only the attribute on the qml element itself counts.
        return qml != null && Util.getAttributeAsBoolean(qml, "inflate");
    }

    /**
     * Whether the query goes beyond plain selects of its tables: sub-queries, sub-selects,
     * compound statements or scripts.
     */
    public static boolean isAdvancedQuery(Node node) throws WTException {
        // The search is descendant-or-self, so a node that is itself one of these tags counts.
        String[] tags = { DTDConstants.SUB_QUERY_TAG, DTDConstants.FROM_SUB_SELECT_TAG, DTDConstants.COMPOUND_TAG, DTDConstants.SCRIPT_TAG };
        for (int i = 0; i < tags.length; i++) {
            NodeList list = Util.getNodeList(node, "descendant-or-self::" + tags[i]);
            if (list != null && list.getLength() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the values of the delimited list are bound as strings (the column is not a number). */
    public static boolean isStringBound(Element delimitedList) throws WTException {
        String type = getOtherOperandType(delimitedList);
        // No type, or an empty one, binds as strings. double and float are not in the number list,
        // so they bind as strings too.
        return type == null || type.length() == 0 || !isNumberType(type);
    }

    private static boolean isNumberType(String type) {
        return type.equals("long") || type.equals("int") || type.equals("short") || type.equals("byte")
                || type.equals(Long.class.getName()) || type.equals(Integer.class.getName())
                || type.equals(Short.class.getName()) || type.equals(Byte.class.getName());
    }

    /** The type of the column that the operand element is compared with; null if none. */
    public static String getOtherOperandType(Element element) throws WTException {
        // Takes the first column of the nearest enclosing condition, other than the element
        // itself, whose type is not empty. Columns of nested conditions are included.
        Element condition = Util.findParentElement(element, DTDConstants.CONDITION_TAG);
        NodeList columns = (condition == null) ? null : Util.getNodeList(condition, "descendant::" + DTDConstants.COLUMN_TAG);
        for (int i = 0, n = (columns == null) ? 0 : columns.getLength(); i < n; i++) {
            Element column = (Element) columns.item(i);
            if (column != element && column.getAttribute(DTDConstants.TYPE_ATTRIBUTE).length() > 0) {
                return column.getAttribute(DTDConstants.TYPE_ATTRIBUTE);
            }
        }
        // Also null when the element is in no condition.
        return null;
    }

    /**
     * In a LIKE condition, the value's wildcards '*' and '?' become SQL's '%' and '_'; other
     * values are returned as given.
     */
    public static Object replaceLikeWildcard(Element element, Object value) throws WTException {
        if (!(value instanceof String)) {
            return value;
        }
        Element condition = Util.findParentElement(element, DTDConstants.CONDITION_TAG);
        NodeList operators = (condition == null) ? null : Util.getNodeList(condition, "descendant::" + DTDConstants.OPERATOR_TAG);
        // Only the first operator found in the condition decides.
        String type = (operators == null || operators.getLength() == 0) ? null : ((Element) operators.item(0)).getAttribute(DTDConstants.TYPE_ATTRIBUTE);
        if (DTDConstants.OPERATOR_TYPE_LIKE.equals(type) || DTDConstants.OPERATOR_TYPE_NOT_LIKE.equals(type)) {
            // For example, "ab*c?" becomes "ab%c_". A % or _ already in the value is left as it
            // is.
            return ((String) value).replace('*', '%').replace('?', '_');
        }
        return value;
    }

    /** The trimmed text of the element's first child; null if it has none. */
    public static String getChildNodeData(Element element) {
        // Only the first child is read. If that child is an element, the result is null.
        Node child = (element == null) ? null : element.getFirstChild();
        String data = (child == null) ? null : child.getNodeValue();
        return (data == null) ? null : data.trim();
    }

    /** The parameter target compared with the column in the condition; null if none. */
    public static Element getParameterTargetFromCondition(Element column, Element condition) throws WTException {
        NodeList targets = Util.getNodeList(condition, "descendant::" + DTDConstants.PARAMETER_TARGET_TAG);
        for (int i = 0, n = (targets == null) ? 0 : targets.getLength(); i < n; i++) {
            Element target = (Element) targets.item(i);
            // A target counts only when its nearest condition is the column's own, not a nested
            // one.
            if (Util.findParentElement(target, DTDConstants.CONDITION_TAG) == Util.findParentElement(column, DTDConstants.CONDITION_TAG)) {
                return target;
            }
        }
        return null;
    }

    /** Whether the parameter target stands in a condition nested in a sub-query. */
    public static boolean isParameterEmbedded(Element parameterTarget) throws WTException {
        // Any sub-query ancestor counts, however deep.
        NodeList list = Util.getNodeList(parameterTarget, "ancestor::" + DTDConstants.SUB_QUERY_TAG);
        return list != null && list.getLength() > 0;
    }

    /** Whether the two column elements name the same column of the same alias. */
    public static boolean columnsMatch(Element column1, Element column2) {
        String name1 = getChildNodeData(column1);
        // A column with no text never matches. Missing alias attributes read as empty and match
        // each other.
        return name1 != null && name1.equals(getChildNodeData(column2))
                && column1.getAttribute(DTDConstants.ALIAS_ATTRIBUTE).equals(column2.getAttribute(DTDConstants.ALIAS_ATTRIBUTE));
    }
}
