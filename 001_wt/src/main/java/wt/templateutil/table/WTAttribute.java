package wt.templateutil.table;

import java.lang.reflect.Method;
import java.util.Locale;

import wt.introspection.ReflectionHelper;

/**
 * A cell of an HTML table: the object of the row (source) and the name of the attribute shown.
 * The value shown is the one set with setDisplayObject, else the attribute read from the source
 * through its read method.
 */
public class WTAttribute {

    private Object source;
    private String attributeName;
    private Locale locale;
    private Method method;
    private Object displayObject;
    private boolean displayObjectSet;

    public WTAttribute() {
    }

    public void init(Object source, String attributeName) {
        this.source = source;
        this.attributeName = attributeName;
        this.displayObject = null;
        this.displayObjectSet = false;
        // Drops a method kept from an earlier source when it cannot be invoked on the new one. A
        // kept method still serves sources of its declaring class, so one instance can go from row
        // to row.
        if (method != null && (source == null || !method.getDeclaringClass().isInstance(source))) {
            method = null;
        }
    }

    public Object getSource() {
        return source;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setDisplayObject(Object displayObject) {
        this.displayObject = displayObject;
        this.displayObjectSet = true;
    }

    /** The value of the attribute on the source; null if the source has no such readable property. */
    public Object getDisplayObject() {
        // Read once and cached until the next init or setDisplayObject. A failed read caches null
        // and is not retried.
        if (!displayObjectSet && source != null && attributeName != null) {
            try {
                // A method set with setMethod wins over the lookup by attributeName.
                Method read = (method != null) ? method : ReflectionHelper.getReadMethod(source.getClass(), attributeName);
                displayObject = read.invoke(source, new Object[0]);
            } catch (Exception e) {
                // Any failure, including a missing read method, shows as no value.
                displayObject = null;
            }
            displayObjectSet = true;
        }
        return displayObject;
    }

    /** The class of the value shown; null when there is no value. */
    public Class getDisplayClass() {
        Object value = getDisplayObject();
        return (value == null) ? null : value.getClass();
    }

    public String toString() {
        Object value = getDisplayObject();
        // Null shows as an empty cell, not "null".
        return (value == null) ? "" : value.toString();
    }
}
