package com.ptc.core.lwc.server;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.ptc.core.meta.common.OperationIdentifier;

import wt.util.WTException;

/**
 * Reads and changes the attributes of an object by name, for an operation: {@link #load} reads
 * the named attributes, {@link #get} and {@link #set} work on the loaded values, {@link #apply}
 * writes the changed values onto the object. An attribute is a bean property of the object's
 * class; it may be named plainly or in the type form "WCTYPE|class~name".
 */
public class PersistableAdapter {
    private final Object object;
    private final String type;
    private final Locale locale;
    private final OperationIdentifier operation;
    /**
     * values holds what was loaded or set, changed only what was set since the last apply; linked
     * maps keep first-insertion order.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final Map<String, Object> changed = new LinkedHashMap<String, Object>();

    public PersistableAdapter(Object object, String type, Locale locale, OperationIdentifier operation) {
        this.object = object;
        this.type = type;
        this.locale = locale;
        this.operation = operation;
    }

    public Object getObject() {
        return object;
    }

    public Locale getLocale() {
        return locale;
    }

    public OperationIdentifier getOperation() {
        return operation;
    }

    /** Reads the current values of the named attributes. */
    public void load(String... names) throws WTException {
        for (String name : names) {
            PropertyDescriptor pd = property(name);
            // A property without a getter stops the load; names earlier in the list are already
            // loaded.
            if (pd.getReadMethod() == null)
                throw new WTException("Attribute " + name + " of " + object.getClass().getName() + " cannot be read");
            try {
                values.put(name, pd.getReadMethod().invoke(object));
            }
            catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
        }
    }

    /** The loaded (or set) value of the attribute. */
    public Object get(String name) throws WTException {
        // containsKey rather than a null check, so a value loaded or set as null still counts as
        // loaded.
        if (!values.containsKey(name))
            throw new WTException("Attribute " + name + " is not loaded");
        return values.get(name);
    }

    public void set(String name, Object value) throws WTException {
        // Neither the existence nor the writability of the attribute is checked here; apply checks
        // both.
        values.put(name, value);
        changed.put(name, value);
    }

    /** Writes the values set since the load onto the object, and returns the object. */
    public Object apply() throws WTException {
        // Writes in the order attributes were first set; a failure leaves earlier writes done and
        // changed uncleared.
        for (Map.Entry<String, Object> entry : changed.entrySet()) {
            PropertyDescriptor pd = property(entry.getKey());
            if (pd.getWriteMethod() == null)
                throw new WTException("Attribute " + entry.getKey() + " of " + object.getClass().getName() + " cannot be set");
            try {
                pd.getWriteMethod().invoke(object, entry.getValue());
            }
            catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
        }
        // Cleared only after every write succeeded, so a repeated apply writes nothing again.
        changed.clear();
        return object;
    }

    private PropertyDescriptor property(String name) throws WTException {
        // Strips the type part and a leading prefix: "WCTYPE|wt.part.WTPart~number", "IBA|number"
        // and "number" all give "number".
        String basic = name.substring(name.lastIndexOf('~') + 1);
        basic = basic.substring(basic.indexOf('|') + 1);
        try {
            // Matched against the runtime class of the object; type is only used in the error
            // message.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors())
                if (pd.getName().equals(basic))
                    return pd;
        }
        catch (IntrospectionException e) {
            throw new WTException(e);
        }
        throw new WTException("No attribute " + name + " on " + (type == null ? object.getClass().getName() : type));
    }
}
