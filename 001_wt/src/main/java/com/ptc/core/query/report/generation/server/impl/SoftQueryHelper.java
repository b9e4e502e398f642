package com.ptc.core.query.report.generation.server.impl;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.introspection.WTIntrospector;
import wt.pds.AttributeItemBuilder;
import wt.pds.ItemBuilder;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.qml.SoftQueryUtil;
import wt.query.report.ColumnDef;
import wt.query.report.DisplayFactory;
import wt.query.report.ObjectColumnDef;
import wt.query.report.RecursiveColumnDef;
import wt.query.report.StandardDisplayFactory;
import wt.query.template.ReportTemplateHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Builds the query parts of report columns named in the type form of an attribute,
 * "WCTYPE|&lt;class&gt;~MBA|&lt;attribute&gt;" (a modeled attribute of a class, reached like a
 * column of the class). Attributes defined on types only (instance-based attributes) have no
 * definitions in this program; a column that names one is refused. Plain column names are not
 * handled here (null is answered, and the caller builds a plain column).
 */
public class SoftQueryHelper {

    /**
     * Marker that separates the class from a modeled attribute in the type form. A type form
     * without it names an attribute defined on types only, which checkModeled refuses and
     * getAttributeClass answers with null.
     */
    private static final String MODELED = "~MBA" + SoftQueryUtil.SOFT_TYPE_SEPERATOR;

    private SoftQueryHelper() {
    }

    /** Whether the attribute of the type form is a modeled attribute of an enumerated type. */
    public static boolean isSoftEnumeration(String type) throws WTException {
        // Null for a plain name, a null name or a type-only attribute, so all of these answer
        // false rather than failing.
        Class attributeClass = getAttributeClass(type);
        return attributeClass != null && EnumeratedType.class.isAssignableFrom(attributeClass);
    }

    /** The values of an enumerated attribute of the type form, for display; null if it is not one. */
    public static List buildEnumeratedList(String type, Locale locale) throws WTException {
        Class attributeClass = getAttributeClass(type);
        // A non-enumerated attribute gives null, not an empty list, so callers can tell the two
        // apart.
        if (attributeClass == null || !EnumeratedType.class.isAssignableFrom(attributeClass)) {
            return null;
        }
        List list = new ArrayList();
        // Null when the class has no public static constant of its own type; the loop then yields
        // an empty list.
        EnumeratedType[] values = getValueSet(attributeClass);
        for (int i = 0; values != null && i < values.length; i++) {
            list.add(new StandardDisplayFactory.EnumeratedDisplayValue(values[i], attributeClass, locale));
        }
        return list;
    }

    /**
     * The display factory of a column of the type form: modeled attributes are shown by the
     * default factory, so null (no factory of their own) is answered.
     */
    public static DisplayFactory buildDisplayFactory(String externalForm, Locale locale) throws WTException {
        // The only effect is refusing type-only attributes; every other name, plain or modeled,
        // gets null.
        checkModeled(externalForm);
        return null;
    }

    /** The item builder that selects the attribute of the type form; null for a plain column name. */
    public static ItemBuilder buildQueryElement(String attribute, int fromIndex, QuerySpec qs) throws WTException {
        // Plain names leave before checkModeled, so they are never refused here.
        if (!SoftQueryUtil.isSoftType(attribute)) {
            return null;
        }
        // Refused before the class lookup, so a type-only attribute never reaches
        // getAttributeName, which needs the marker present.
        checkModeled(attribute);
        try {
            Class cls = Class.forName(SoftQueryUtil.getClassName(attribute));
            return new AttributeItemBuilder(fromIndex, new ClassAttribute(cls, getAttributeName(attribute)), false);
        }
        catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /** Adds the class of a type-form table ("WCTYPE|&lt;class&gt;") to the query; its from index. */
    public static Integer buildFromElement(String value, QuerySpec qs) throws WTException {
        // A value not in type form is taken as a class name as it stands.
        String className = SoftQueryUtil.isSoftType(value) ? SoftQueryUtil.getClassName(value) : value;
        try {
            return Integer.valueOf(qs.appendClassList(Class.forName(className), false));
        }
        catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }

    /**
     * Only the first column of the builder is taken as the value, so the builder must have at
     * least one column.
     */
    public static ColumnExpression getValueColumn(ItemBuilder itemBuilder) throws WTException {
        return itemBuilder.getColumns()[0];
    }

    /**
     * The column definition of an object column that names a type-form property (the object's
     * column, reusing the result slot of an earlier column of the same object); null for a plain
     * property (the caller then builds the column from the property path).
     */
    public static ReportTemplateHelper.ColumnDefInfo buildColumnDef(String table, int index, Class type, String name,
            Locale locale, ColumnDef def) throws WTException {
        // A null table is treated like a plain property and answered with null.
        if (table == null || !SoftQueryUtil.isSoftType(table)) {
            return null;
        }
        // Must run before getAttributeName below, which assumes the marker is in the string.
        checkModeled(table);
        try {
            Class cls = Class.forName(SoftQueryUtil.getClassName(table));
            PropertyDescriptor descriptor = WTIntrospector.getClassInfo(cls).getPropertyDescriptor(getAttributeName(table));
            // An earlier column of the same object reads the same result slot.
            ColumnDef object = (def instanceof RecursiveColumnDef) ? ((RecursiveColumnDef) def).getColumnDef() : def;
            // The number of new result slots this column takes: one when it makes its own object
            // column at index, none when it reuses an earlier one.
            int indexCount = 0;
            if (object == null) {
                object = new ObjectColumnDef(index, cls, name, locale);
                indexCount = 1;
            }
            RecursiveColumnDef column = new RecursiveColumnDef(descriptor, name, object);
            // The heading is the column name given, not a localized name of the attribute.
            column.setHeading(name);
            return new ReportTemplateHelper.ColumnDefInfo(column, indexCount);
        }
        catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private static void checkModeled(String type) throws WTException {
        // Null and plain names pass. Only a type form without the modeled marker is refused.
        if (type != null && SoftQueryUtil.isSoftType(type) && type.indexOf(MODELED) < 0) {
            throw new WTException("Attributes defined on types only are not supported: " + type);
        }
    }

    private static String getAttributeName(String type) {
        // Everything after the first marker and its separator is the name. The caller must have
        // checked that the marker is present, or the start index is wrong.
        return type.substring(type.indexOf(MODELED) + MODELED.length());
    }

    private static Class getAttributeClass(String type) throws WTException {
        // Any form that has no modeled attribute answers null, which the callers read as "not
        // enumerated".
        if (type == null || !SoftQueryUtil.isSoftType(type) || type.indexOf(MODELED) < 0) {
            return null;
        }
        return WTIntrospector.getClassInfo(SoftQueryUtil.getClassName(type)).getPropertyDescriptor(getAttributeName(type)).getPropertyType();
    }

    /** The values of an enumerated type, read from one of its constants. */
    private static EnumeratedType[] getValueSet(Class enumClass) throws WTException {
        try {
            // getFields sees only public fields. The first non-null static constant of the class's
            // own type is enough, since getValueSet on it answers the whole set.
            for (Field field : enumClass.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && enumClass.isAssignableFrom(field.getType())) {
                    EnumeratedType value = (EnumeratedType) field.get(null);
                    if (value != null) {
                        return value.getValueSet();
                    }
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        // No usable constant found; the caller lists no values.
        return null;
    }
}
