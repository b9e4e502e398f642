package wt.query.qml;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Element;

import wt.query.ArrayExpression;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.DateExpression;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.report.MacroExpressionProcessor;
import wt.query.template.ReportTemplateHelper;
import wt.util.WTException;

/**
 * Builds the operand of a QML condition: a column, a constant, a parameter target (valued from
 * the parameters), a delimited list or a keyword.
 */
public class OperandElementFactory {

    private static final ColumnHandler COLUMN_HANDLER = new ColumnHandler();

    public IndexedRelationalExpression buildRelationalExpression(QuerySpec query, Element element, Hashtable extra)
            throws QMLException {
        String tag = element.getTagName();
        try {
            if (tag.equals(DTDConstants.COLUMN_TAG)) {
                return COLUMN_HANDLER.buildRelationalExpression(query, element, extra);
            }
            // Both hold one value: the constant's text, or the parameter's value from extra.
            if (tag.equals(DTDConstants.CONSTANT_TAG) || tag.equals(DTDConstants.PARAMETER_TARGET_TAG)) {
                return new IndexedRelationalExpression(buildValue(element, extra));
            }
            if (tag.equals(DTDConstants.DELIMITED_LIST_TAG)) {
                StringBuffer values = new StringBuffer();
                String delimiter = element.getAttribute(DTDConstants.DELIMITER_ATTRIBUTE);
                // Children whose value is null (an unset parameter, or an element with no text)
                // are left out. For example, a, unset, b with delimiter "," gives "a,b".
                for (Element item = Util.getFirstChildElement(element); item != null; item = Util.getNextSiblingElement(item)) {
                    Object value = getValue(item, extra);
                    if (value != null) {
                        // Each value is trimmed, and the delimiter goes only between values, never
                        // before the first.
                        values.append(values.length() == 0 ? "" : delimiter).append(value.toString().trim());
                    }
                }
                return new IndexedRelationalExpression(
                        ArrayExpression.newArrayExpression(values.toString(), delimiter, QMLHelper.isStringBound(element)));
            }
            if (tag.equals(DTDConstants.KEYWORD_TAG)) {
                return new IndexedRelationalExpression(DTDConstants.getKeyword(element.getAttribute(DTDConstants.TYPE_ATTRIBUTE)));
            }
        }
        catch (QMLException e) {
            // Must stay before the WTException catch: a QMLException is a WTException and would
            // otherwise be wrapped a second time.
            throw e;
        }
        catch (WTException e) {
            throw new QMLException(e);
        }
        // Reached for any tag that is not one of the four operand kinds.
        throw new QMLException("10", new Object[] { tag });
    }

    /** The value of a constant (its text) or of a parameter target (the named parameter). */
    private static Object getValue(Element element, Hashtable extra) {
        if (element.getTagName().equals(DTDConstants.PARAMETER_TARGET_TAG)) {
            // Looked up by the target's name attribute. Null when there are no parameters or no
            // value of that name.
            return (extra == null) ? null : extra.get(element.getAttribute(DTDConstants.NAME_ATTRIBUTE));
        }
        return QMLHelper.getChildNodeData(element);
    }

    /**
     * The expression of a value: a macro's expression, a date, or a constant (with the LIKE
     * wildcards of the condition turned into SQL ones).
     */
    private static RelationalExpression buildValue(Element element, Hashtable extra) throws WTException {
        Object value = getValue(element, extra);
        // A parameter value that is a macro processor builds its own expression, ahead of the
        // is-macro attribute.
        if (value instanceof MacroExpressionProcessor) {
            return ((MacroExpressionProcessor) value).buildExpression(element, extra);
        }
        // Counts only when the attribute reads "true" in any case. Any other text, or no
        // attribute, is false.
        if (Boolean.valueOf(element.getAttribute(DTDConstants.IS_MACRO_ATTRIBUTE)).booleanValue()) {
            return ReportTemplateHelper.getMacroExpression(element, value);
        }
        String type = QMLHelper.getOtherOperandType(element);
        if (value != null) {
            Locale locale = ReportTemplateHelper.getLocale(extra);
            // A value that parses as a date for the other operand's type and the locale of extra
            // becomes a date expression, before any wildcard or number conversion.
            Date date = ReportTemplateHelper.parseDate(value.toString(), type, locale);
            if (date != null) {
                return DateExpression.newExpression(date);
            }
        }
        // Wildcards are replaced before conversion. A value that is not a String passes both steps
        // unchanged.
        Object bound = convert(QMLHelper.replaceLikeWildcard(element, value), type);
        // A typed constant needs both a type and a value. Otherwise the constant is built without
        // a type.
        return (type != null && bound != null) ? ConstantExpression.newExpression(bound, type) : new ConstantExpression(bound);
    }

    /** A text value as a number or a boolean when the other operand is of that type. */
    private static Object convert(Object value, String type) {
        // Only text is converted, and only when the other operand's type is known.
        if (!(value instanceof String) || type == null) {
            return value;
        }
        String text = ((String) value).trim();
        if (type.equals("long") || type.equals("int") || type.equals("short") || type.equals(Long.class.getName())
                || type.equals(Integer.class.getName()) || type.equals(Short.class.getName())) {
            // All integer types are bound as Long, e.g. " 42 " becomes 42L. Text that is not a
            // number throws NumberFormatException, which the catches above do not take.
            return Long.valueOf(text);
        }
        if (type.equals("double") || type.equals("float") || type.equals(Double.class.getName()) || type.equals(Float.class.getName())) {
            // Float and double both become Double.
            return Double.valueOf(text);
        }
        if (type.equals("boolean") || type.equals(Boolean.class.getName())) {
            // Any text other than "true" (in any case) gives false.
            return Boolean.valueOf(text);
        }
        return value;
    }
}
