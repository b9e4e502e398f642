/*
 * Keeps each attribute's values in a Vector inside one map, with every method except toString
 * synchronized on the holder.
 */
package wt.org;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An attribute holder kept in memory, in the order the attributes were first set.
 */
public class DefaultAttributeHolder implements AttributeHolder {

    static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Vector<Object>> values = new LinkedHashMap<String, Vector<Object>>();

    public DefaultAttributeHolder() {
    }

    public synchronized Enumeration getAttrNames() {
        // Returns an enumeration over a copy, so later changes to the holder do not affect a
        // caller still enumerating.
        return new Vector<String>(values.keySet()).elements();
    }

    public synchronized Enumeration getValues(String attrName) {
        Vector<Object> v = values.get(attrName);
        return (v == null) ? Collections.enumeration(Collections.emptyList()) : new Vector<Object>(v).elements();
    }

    public synchronized Object getSingleValue(String attrName) {
        Vector<Object> v = values.get(attrName);
        // A name held with an empty Vector gives null, just as a missing name does.
        return (v == null || v.isEmpty()) ? null : v.firstElement();
    }

    public synchronized void addValue(String attrName, Object value) {
        Vector<Object> v = values.get(attrName);
        if (v == null) {
            v = new Vector<Object>(1);
            values.put(attrName, v);
        }
        v.addElement(value);
    }

    /**
     * Replaces the whole Vector: after addValue("a",1), addValue("a",2), setValue("a",3), the
     * values of "a" are just 3. A name already held keeps its place in the order.
     */
    public synchronized void setValue(String attrName, Object value) {
        Vector<Object> v = new Vector<Object>(1);
        v.addElement(value);
        values.put(attrName, v);
    }

    public synchronized void removeAttribute(String attrName) {
        values.remove(attrName);
    }

    public String toString() {
        return values.toString();
    }
}
