package com.ptc.core.meta.type.server;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.impl.WCTypeInstance;

import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * Fills type instances on the server.
 */
public class TypeInstanceUtility {

    /**
     * Brings the instance-based attribute values of the holder in line with the instance. This
     * program defines no instance-based attributes (an attribute is a property of the holder's
     * class, written by the translation of the instance), so a value of an attribute the holder's
     * class has no property for is refused.
     */
    public static void updateIBAValues(wt.iba.value.IBAHolder holder, TypeInstance typeInstance) throws WTException {
        for (AttributeTypeIdentifier attribute : typeInstance.getAttributeTypeIdentifiers()) {
            // An attribute without values is skipped, so it never causes a refusal.
            if (typeInstance.getAttributeIdentifiers(attribute).length == 0)
                continue;
            // Refuses on the first attribute with no matching property. Nothing is written to the
            // holder here.
            if (com.ptc.core.command.server.delegate.ServerCommandDelegateUtility.property(holder.getClass(), attribute) == null)
                throw new WTException("No instance-based attribute " + attribute.toLogicalForm() + " is defined for " + holder.getClass().getName());
        }
    }

    /**
     * Gives each attribute the value a new object of the instance's type starts with: the object
     * made by the class's factory ("new" and the class name), whose property is read. A class
     * without such a factory, or an attribute it has no property for or whose new value is null,
     * gives no value.
     */
    public static void populateDefaultContent(TypeInstance typeInstance, AttributeTypeIdentifier[] attributes) throws WTException {
        WCTypeInstance instance = (WCTypeInstance) typeInstance;
        try {
            Class c = Class.forName(TypedUtility.getClassname(instance.getTypeIdentifier()));
            Method factory;
            try {
                // Only a public no-argument factory, inherited ones included, is found: class Foo
                // looks for newFoo.
                factory = c.getMethod("new" + c.getSimpleName());
            }
            catch (NoSuchMethodException e) {
                factory = null;
            }
            // Invoked with no target. A non-static method of that name throws, and the error
            // surfaces as a WTException.
            Object object = factory == null ? null : factory.invoke(null);
            PropertyDescriptor[] properties = Introspector.getBeanInfo(c).getPropertyDescriptors();
            for (AttributeTypeIdentifier attribute : attributes) {
                // Every requested attribute is added with its localized label, even when no value
                // follows.
                instance.addAttribute(attribute, TypedUtility.getLocalizableMessage(attribute).getLocalizedMessage(null));
                String name = ((WCAttributeTypeIdentifier) attribute).getAttributeName();
                for (PropertyDescriptor pd : properties) {
                    // With no factory object, attributes stay without values. Property names are
                    // unique per class, so at most one value is added.
                    if (object == null || !pd.getName().equals(name) || pd.getReadMethod() == null)
                        continue;
                    Object value = pd.getReadMethod().invoke(object);
                    if (value != null)
                        instance.addValue(attribute, value);
                }
            }
        }
        catch (Exception e) {
            // Any failure, reflection or the factory itself included, is rethrown wrapped in a
            // WTException.
            throw new WTException(e);
        }
    }
}
