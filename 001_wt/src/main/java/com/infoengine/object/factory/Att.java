package com.infoengine.object.factory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One attribute of an element: its name and its values.
 */
public class Att {

    private final String name;
    /**
     * Values keep the order they were added in; duplicates and nulls are kept.
     */
    private final Vector values = new Vector();

    public Att(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    /** Returns the first value, or null. */
    public Object getRawValue() {
        // Null both when there are no values and when the first stored value is null.
        return values.isEmpty() ? null : values.get(0);
    }

    public int getValueCount() {
        return values.size();
    }

    public Enumeration getValues() {
        return values.elements();
    }
}
