package com.infoengine.object.factory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One object of a task's output group (a directory entry): its attributes, each with its values.
 * Attribute names are matched ignoring case, as the directory does.
 */
public class Element {

    private final Map<String, Att> atts = new LinkedHashMap<String, Att>();

    /** Adds a value to the attribute. */
    public void addValue(String name, Object value) {
        // The key is lower-cased but the Att keeps the case of the first add. Adding "CN" and then
        // "cn" gives one Att named "CN" with both values.
        String key = name.toLowerCase();
        Att att = atts.get(key);
        if (att == null) {
            att = new Att(name);
            atts.put(key, att);
        }
        att.addValue(value);
    }

    /** Returns the values of the attribute; empty if the element has none. */
    public Vector getValues(String name) {
        Att att = atts.get(name.toLowerCase());
        // Returns a fresh copy on each call, so changing it leaves the element untouched.
        return att == null ? new Vector() : new Vector(Collections.list(att.getValues()));
    }

    /** Returns the first value of the attribute, or null. */
    /** The attribute of the name (any case), or null. */
    public Att getAtt(String name) {
        return atts.get(name.toLowerCase());
    }

    public Object getValue(String name) {
        Att att = atts.get(name.toLowerCase());
        return att == null ? null : att.getRawValue();
    }

    public Enumeration<Att> getAtts() {
        return Collections.enumeration(atts.values());
    }
}
