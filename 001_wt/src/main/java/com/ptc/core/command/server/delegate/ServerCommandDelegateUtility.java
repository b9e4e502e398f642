package com.ptc.core.command.server.delegate;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

/**
 * Server helpers of the type commands: they check a type instance against its object and write
 * its values onto the object. An attribute is a bean property of the object's class.
 */
public class ServerCommandDelegateUtility {

    /**
     * Refuses to go on when the object was changed in the database since it was read: its stored
     * update count is no longer the one it holds.
     */
    public static void checkUpdateCount(TypeInstance instance, Persistable object) throws WTException {
        // An object that was never stored has no database copy to compare, so it passes.
        if (!PersistenceHelper.isPersistent(object))
            return;
        // Reads the stored copy by the object's identifier.
        Persistable stored = PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(object));
        // Any difference in update count, higher or lower, counts as a change by another
        // operation.
        if (stored.getPersistInfo().getUpdateCount() != object.getPersistInfo().getUpdateCount())
            throw new WTException("The object " + PersistenceHelper.getObjectIdentifier(object) + " was changed by another operation ("
                    + instance.getPersistenceIdentifier() + ")");
    }

    /**
     * Checks that each attribute the instance holds a value of can be set on objects of its type
     * for the operation: the class has a writable property of that name whose type takes the
     * value.
     */
    public static void enforceConstraints(TypeInstance instance, OperationIdentifier operation) throws WTException {
        for (AttributeIdentifier id : instance.getAttributeIdentifiers()) {
            Object value = instance.get(id);
            AttributeTypeIdentifier attribute = (AttributeTypeIdentifier) id.getDefinitionIdentifier();
            // Attributes whose context type does not name a loadable class are skipped, not
            // refused.
            Class type = typeClass(attribute);
            if (type == null)
                continue;
            PropertyDescriptor pd = property(type, attribute);
            if (pd == null || pd.getWriteMethod() == null)
                throw new WTException("Attribute " + attribute.toLogicalForm() + " cannot be set on " + type.getName());
            // A null value is accepted for any property. Primitives are compared through their
            // wrappers, so an Integer fits an int property.
            if (value != null && !wrap(pd.getPropertyType()).isInstance(value))
                throw new WTException("Attribute " + attribute.toLogicalForm() + " of " + type.getName() + " does not take the value " + value);
        }
    }

    /** Writes the instance's values onto the object's properties; returns the object. */
    public static Persistable translate(TypeInstance instance, Persistable object) throws WTException {
        for (AttributeTypeIdentifier attribute : instance.getAttributeTypeIdentifiers()) {
            // Only the first value of an attribute is written; an attribute with no values writes
            // null.
            AttributeIdentifier[] ids = instance.getAttributeIdentifiers(attribute);
            PropertyDescriptor pd = property(object.getClass(), attribute);
            if (pd == null || pd.getWriteMethod() == null)
                throw new WTException("Attribute " + attribute.toLogicalForm() + " cannot be set on " + object.getClass().getName());
            try {
                pd.getWriteMethod().invoke(object, ids.length == 0 ? null : instance.get(ids[0]));
            }
            catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
        }
        return object;
    }

    /** The property of the class that stands for the attribute, or null. */
    public static PropertyDescriptor property(Class type, AttributeTypeIdentifier attribute) throws WTException {
        // Names match exactly, case included: a WC identifier by its attribute name, any other
        // identifier by its logical form.
        String name = (attribute instanceof WCAttributeTypeIdentifier) ? ((WCAttributeTypeIdentifier) attribute).getAttributeName()
                : attribute.toLogicalForm();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors())
                if (pd.getName().equals(name))
                    return pd;
        }
        catch (IntrospectionException e) {
            throw new WTException(e);
        }
        return null;
    }

    private static Class typeClass(AttributeTypeIdentifier attribute) {
        if (!(attribute instanceof WCAttributeTypeIdentifier))
            return null;
        String name = ((WCAttributeTypeIdentifier) attribute).getContext().getTypename();
        try {
            // The type name is cut at the first '|', so "a.B|c" loads the class a.B.
            return Class.forName(name.indexOf('|') < 0 ? name : name.substring(0, name.indexOf('|')));
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Class wrap(Class type) {
        // Class.isInstance is always false for a primitive class, so its wrapper is used instead.
        if (!type.isPrimitive())
            return type;
        if (type == boolean.class)
            return Boolean.class;
        if (type == char.class)
            return Character.class;
        if (type == long.class)
            return Long.class;
        if (type == int.class)
            return Integer.class;
        if (type == short.class)
            return Short.class;
        if (type == byte.class)
            return Byte.class;
        // Float for float; any other primitive left maps to Double.
        return type == float.class ? Float.class : Double.class;
    }
}
