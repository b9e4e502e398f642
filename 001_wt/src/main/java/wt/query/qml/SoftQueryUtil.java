/*
 * Gives query and report code access to a helper class that it reaches only by name and
 * reflection: the static initializer loads that class and looks up seven of its static methods,
 * and each public wrapper invokes one, casts the result and rethrows reflection failures as
 * WTException. buildSoftItemBuilder adds a per-QuerySpec cache of item builders kept in the
 * statement handler map, and buildSoftRelationalExpression builds on it. The remaining methods
 * parse and compose type strings that start with "WCTYPE|", which decide whether the enumeration
 * helpers are called at all.
 */
package wt.query.qml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.log4j.LogR;
import wt.pds.ItemBuilder;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.report.ColumnDef;
import wt.query.report.DisplayFactory;
import wt.query.report.ReportDisplayValue;
import wt.query.template.ReportTemplateHelper;
import wt.util.WTException;

public class SoftQueryUtil {
        
    private static final Logger LOGGER = LogR.getLogger("wt.query.qml");
        
        private static final Class SOFT_QUERY_HELPER_CLASS;
    /**
     * Each argument-type array must match the helper method's declared parameters exactly, because
     * getMethod matches on exact types and the lookup fails otherwise.
     */
    private static final Class[ ]  IS_SOFT_ENUMERATION_ARG_TYPES = new Class[] { String.class };
    private static final Method IS_SOFT_ENUMERATION_METHOD;
    private static final Class[] BUILD_ENUMERATED_LIST_ARG_TYPES = new Class[] { String.class, Locale.class };
    private static final Method BUILD_ENUMERATED_LIST_METHOD;
    private static final Class[] BUILD_DISPLAY_FACTORY_ARG_TYPES = new Class[] { String.class, Locale.class };
    private static final Method BUILD_DISPLAY_FACTORY_METHOD;
    /**
     * int.class rather than Integer.class, so the lookup finds a primitive int parameter;
     * Method.invoke unboxes the Integer that buildSoftItemBuilder passes.
     */
    private static final Class[] BUILD_QUERY_ELEMENT_ARG_TYPES = new Class[] { String.class, int.class, QuerySpec.class };
    private static final Method BUILD_QUERY_ELEMENT_METHOD;
    private static final Class[] BUILD_FROM_ELEMENT_ARG_TYPES = new Class[] { String.class, QuerySpec.class };
    private static final Method BUILD_FROM_ELEMENT_METHOD;
    private static final Class[] GET_VALUE_COLUMN_ARG_TYPES = new Class[] { ItemBuilder.class };
    private static final Method GET_VALUE_COLUMN_METHOD;
        private static final Class[] BUILD_COLUMN_DEF_ARG_TYPES = new Class[]{ String.class, int.class, Class.class, String.class, Locale.class, ColumnDef.class };
        private static final Method BUILD_COLUMN_DEF_METHOD;        
        
    static {
        try {
            SOFT_QUERY_HELPER_CLASS =
                Class.forName("com.ptc.core.query.report.generation.server.impl.SoftQueryHelper");
            IS_SOFT_ENUMERATION_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("isSoftEnumeration", IS_SOFT_ENUMERATION_ARG_TYPES);
            BUILD_ENUMERATED_LIST_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("buildEnumeratedList", BUILD_ENUMERATED_LIST_ARG_TYPES);
            BUILD_DISPLAY_FACTORY_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("buildDisplayFactory", BUILD_DISPLAY_FACTORY_ARG_TYPES);
            BUILD_QUERY_ELEMENT_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("buildQueryElement", BUILD_QUERY_ELEMENT_ARG_TYPES);
            BUILD_FROM_ELEMENT_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("buildFromElement", BUILD_FROM_ELEMENT_ARG_TYPES);
            GET_VALUE_COLUMN_METHOD =
                SOFT_QUERY_HELPER_CLASS.getMethod("getValueColumn", GET_VALUE_COLUMN_ARG_TYPES);
                BUILD_COLUMN_DEF_METHOD =
                        SOFT_QUERY_HELPER_CLASS.getMethod("buildColumnDef", BUILD_COLUMN_DEF_ARG_TYPES);
        }
        catch (Exception e) {
            // Any missing class or method makes class initialization fail here, so no wrapper ever
            // runs with a null Method; later uses of the class then fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
        
        
        public static ReportTemplateHelper.ColumnDefInfo buildColumnDef(String table, int index, Class< ? > type, String name,
            Locale locale, ColumnDef def) throws WTException {
        ReportTemplateHelper.ColumnDefInfo columnDef = null;
        try {
               // index is autoboxed to Integer inside the argument array and unboxed again by
               // Method.invoke to match the int parameter.
               columnDef = (ReportTemplateHelper.ColumnDefInfo)BUILD_COLUMN_DEF_METHOD.invoke(null, new Object[] {table,index,type,name,locale,def});
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            // The InvocationTargetException itself is wrapped, so the helper's own exception sits
            // one cause level further down; the same holds for every wrapper in this class.
            throw new WTException(e);
        }           
        return columnDef;
            }        
        

    public static boolean isSoftEnumeration(String type) throws WTException {
        boolean result = false;
        // Types without the "WCTYPE|" prefix are answered false without calling the helper.
        if (isSoftType(type)) {
            result = _isSoftEnumeration(type);
        }
        return result;
    }

    public static List<ReportDisplayValue> buildEnumeratedList(String type, Locale locale) throws WTException {
        List list = null;
        // Returns null, not an empty list, for a type without the prefix.
        if (isSoftType(type)) {
            list = _buildEnumeratedList(type, locale);
        }
        return list;
    }

    public static List<ReportDisplayValue> buildEnumeratedList(Element element, Locale locale) throws WTException {
        // Unlike the String overload, no prefix check is made; the external form, null when the
        // element is not a "column", goes straight to the helper.
        return _buildEnumeratedList(buildExternalForm(element), locale);
    }

    public static DisplayFactory buildDisplayFactory(Element element, Locale locale) throws WTException {
        return buildDisplayFactory(buildExternalForm(element), locale);
    }

    public static Integer buildTable(String value, QuerySpec qs) throws WTException {
        Integer index = null;
        try {
            // The helper receives the raw value string and the QuerySpec, and its result is cast
            // straight to Integer.
            index = (Integer)BUILD_FROM_ELEMENT_METHOD.invoke(null, new Object[] { value, qs });
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            throw new WTException(e);
        }
        return index;
    }

    /**
     * A private object used only as a key, so the list of attribute maps cannot be fetched or
     * replaced through any key other code can build.
     */
    private static final Object ATTRIBUTE_MAP_LIST_KEY = new Object();

    /**
     * builds a soft item builder
     *
     * @param qs
     * QuerySpec on which this soft query ItemBuilder will be added.
     */
    public static ItemBuilder buildSoftItemBuilder(Element element, QuerySpec qs) throws WTException {
        ItemBuilder itemBuilder = null;

        // get the attribute name
        String attribute = element.getFirstChild().getNodeValue().trim();

        // determine the fromIndex associated with this column ( from cached info contained
        // in the element )
        Element fromElement = Util.getAliasedFromElement(element, element.getAttribute("alias"));
        // The aliased from element must carry a numeric "index" attribute; a non-numeric value
        // throws NumberFormatException here.
        int fromIndex = new Integer(fromElement.getAttribute("index")).intValue();

        // check to see whether this attribute has already been processed
        // attributeMap is a list of maps - one for each element
        Map queryHandlerMap = AbstractQueryStatementHandler.getHandlerMap(qs);
        // The cache is a list indexed by from index, each entry mapping an attribute name to its
        // ItemBuilder; an index past the list's end simply means nothing is cached yet.
        ArrayList attributeMaps = (queryHandlerMap == null ? null : (ArrayList)queryHandlerMap.get(ATTRIBUTE_MAP_LIST_KEY));
        Map attributeMap = null;
        if (attributeMaps != null) {
            if (fromIndex < attributeMaps.size()) {
                attributeMap = (Map)attributeMaps.get(fromIndex);
            }
        }

        // if the attributeMap is non-null, attempt to get the ItemBuilder from the attributeMap
        // otherwise, set the item builder to null, and go get it the usual way
        itemBuilder = (attributeMap == null ? null : (ItemBuilder)attributeMap.get(attribute));

        if ( LOGGER.isDebugEnabled() ) {
            // Logs the cached lookup result, which is null on a miss, before any helper call.
            LOGGER.debug("buildSoftItemBuilder(): index=" + fromIndex + " attribute="+ attribute  +" itemBuilder(cached)=" + itemBuilder);
        }
        
            // Only a cache miss calls the helper; a null result is never stored, so it is
            // requested again on the next call.
            if (itemBuilder == null) {
            try {
                itemBuilder = (ItemBuilder)BUILD_QUERY_ELEMENT_METHOD.invoke(null, new Object[] { attribute, fromIndex, qs });
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("buildSoftItemBuilder(): index=" + fromIndex + " attribute="+ attribute  +" itemBuilder=" + itemBuilder);
                }                
                    // Caching happens only when the QuerySpec has a handler map; without one every
                    // call goes to the helper.
                    if (itemBuilder != null && queryHandlerMap != null) {
                        if (attributeMap == null) {
                            attributeMap = new HashMap();
                            if (attributeMaps == null) {
                                attributeMaps = new ArrayList();
                                // queryHandlerMap is non-null here; a QuerySpec without
                                // a handler map gets no cache.
                                queryHandlerMap.put(ATTRIBUTE_MAP_LIST_KEY, attributeMaps);
                            }
                            // A slot inside the list can only hold null here (a padding entry),
                            // since a non-null map would have been found above, so it is
                            // overwritten in place.
                            if (fromIndex < attributeMaps.size()) {
                                attributeMaps.set(fromIndex, attributeMap);
                            } else {
                                // Pads with nulls so the new map lands at position fromIndex: with
                                // size 1 and fromIndex 3, nulls fill slots 1 and 2 and the map is
                                // added at 3.
                                for (int i = attributeMaps.size(); i < fromIndex; i++) {
                                    attributeMaps.add(null);
                                }
                                attributeMaps.add(attributeMap);
                            }
                        }
                        // The builder is stored under the trimmed attribute name, the same key the
                        // lookup above uses.
                        attributeMap.put(attribute, itemBuilder);
                    }
                }
            catch (IllegalAccessException e) {
                throw new WTException(e);
            }
            catch (InvocationTargetException e) {
                throw new WTException(e);
            }
        }
        return itemBuilder;
    }

    /**
     * builds a soft IndexedRelationalExpression
     */
    public static IndexedRelationalExpression buildSoftRelationalExpression(Element element, QuerySpec qs)
        throws WTException {
        IndexedRelationalExpression result = null;
        ItemBuilder itemBuilder = buildSoftItemBuilder(element, qs);
        if (itemBuilder != null) {
            // The expression pairs the helper's value column with the first from index of the
            // builder; a null builder yields a null result.
            result =
                    new IndexedRelationalExpression(SoftQueryUtil.getValueColumn(itemBuilder), itemBuilder.getFromIndicies()[0]);
        }
        return result;
    }

    public static ColumnExpression getValueColumn(ItemBuilder itemBuilder) throws WTException {
        ColumnExpression valueColumnExpression = null;
        try {
            valueColumnExpression = (ColumnExpression)GET_VALUE_COLUMN_METHOD.invoke(null, new Object[] { itemBuilder });
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            throw new WTException(e);
        }
        return valueColumnExpression;
    }

    // attributes which must be handled as 'soft' types are identified by the WCTYPE| prefix
    public static final String SOFT_TYPE_SEPERATOR = "|";

    public static final String SOFT_TYPE_PREFIX = "WCTYPE" + SOFT_TYPE_SEPERATOR;

    /**
     * Seven characters, the offset at which the class name starts after the prefix.
     */
    public static final int SOFT_TYPE_PREFIX_LENGTH = SOFT_TYPE_PREFIX.length();

    public static boolean isSoftType(String type) throws WTException {
        return type == null ? false : type.startsWith(SOFT_TYPE_PREFIX);
    }

    public static String getClassName(String type) throws WTException {
        String result = null;
        // Returns the text between the prefix and the next separator: "WCTYPE|a.B|c" gives "a.B",
        // "WCTYPE|a.B" gives "a.B", and any string without the prefix gives null.
        if (type != null && type.startsWith(SOFT_TYPE_PREFIX)) {
            int index = type.indexOf(SOFT_TYPE_SEPERATOR, SOFT_TYPE_PREFIX_LENGTH);
            if (index < 0) {
                result = type.substring(SOFT_TYPE_PREFIX_LENGTH);
            } else {
                result = type.substring(SOFT_TYPE_PREFIX_LENGTH, index);
            }
        }
        return result;
    }

    public static String stripSoftType(String type) throws WTException {
        String result = null;
        if (type != null) {
            int index = 0;
            // Strips the prefix if present and then any suffix from the next separator on:
            // "WCTYPE|a.B|c" and "a.B|c" give "a.B", plain "a.B" is returned as is, and
            // "WCTYPE|a.B" takes the final branch, substring from offset 7, giving "a.B".
            if (type.startsWith(SOFT_TYPE_PREFIX)) {
                index = SOFT_TYPE_PREFIX_LENGTH;
            }
            int sepIndex = type.indexOf(SOFT_TYPE_SEPERATOR, index);
            if (index == 0 && sepIndex < 0) {
                result = type;
            } else if (sepIndex > 0) {
                result = type.substring(index, sepIndex);
            } else {
                result = type.substring(SOFT_TYPE_PREFIX_LENGTH);
            }
        }
        return result;
    }

    public static String buildExternalForm(Element element) throws WTException {

        String result = null;
        // A null element or any tag other than "column" yields null.
        if (element == null || !element.getTagName().equals("column")) {

            // nothing to do

        } else {

            // get the attribute name
            Node node = element.getFirstChild();
            String attribute = (node == null ? null : node.getNodeValue());

            attribute = (attribute == null ? null : attribute.trim());

            // quick first check to see if scriptletattribute is already formatted as an
            // externalized
            if (SoftQueryUtil.isSoftType(attribute)) {
                result = attribute;
            } else {
                Element selectTableReference = Util.getAliasedFromElement(element, element.getAttribute("alias"));
                if (selectTableReference != null) {
                    String type = selectTableReference.getFirstChild().getNodeValue().trim();
                    if (!SoftQueryUtil.isSoftType(type)) {
                        type = SOFT_TYPE_PREFIX + type;
                    }
                    // With from-element text "a.B" and column text "name" the result is
                    // "WCTYPE|a.B~MBA|name"; if no aliased from element is found, result stays
                    // null.
                    result = type + "~MBA" + SOFT_TYPE_SEPERATOR + attribute;
                }
            }
        }
        return result;
    }

    public static String buildExternalForm(String attName, String parentType) throws WTException {
        String result = null;
        // Same format as the element overload: ("name", "a.B") gives "WCTYPE|a.B~MBA|name"; a null
        // name or parent type yields null unless the name is already prefixed.
        if (isSoftType(attName)) {
            result = attName;
        } else if (attName != null && parentType != null) {
            String type = isSoftType(parentType) ? parentType : SOFT_TYPE_PREFIX + parentType;
            result = type + "~MBA" + SOFT_TYPE_SEPERATOR + attName;
        }
        return result;
    }

    /**
     * Passes the external form straight to the helper; the Element overload reaches it after
     * buildExternalForm.
     */
    public static DisplayFactory buildDisplayFactory(String externalForm, Locale locale) throws WTException {
        DisplayFactory factory = null;
        try {
            factory =
                    (DisplayFactory)BUILD_DISPLAY_FACTORY_METHOD.invoke(null, new Object[] { externalForm, locale });
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            throw new WTException(e);
        }
        return factory;
    }

    private static List<ReportDisplayValue> _buildEnumeratedList(String type, Locale locale) throws WTException {
        List list = null;
        try {
            list = (List<ReportDisplayValue>)BUILD_ENUMERATED_LIST_METHOD.invoke(null,
                                                                                 new Object[] { type, locale });
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            throw new WTException(e);
        }
        return list;
    }

    private static boolean _isSoftEnumeration(String type) throws WTException {
        boolean result = false;
        try {
            // The boxed Boolean returned by the helper is unboxed by this cast.
            result = (Boolean)IS_SOFT_ENUMERATION_METHOD.invoke(null, new Object[] { type });
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        catch (InvocationTargetException e) {
            throw new WTException(e);
        }
        return result;
    }
        
}
