package wt.introspection;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Locale;

import wt.util.LocalizableMessage;

/**
 * Message insert that shows the display name of a property of a class in the reader's locale.
 * It falls back to the property name when the class or property cannot be introspected.
 */
public class PropertyDisplayName implements LocalizableMessage, Serializable {

    private static final long serialVersionUID = 1L;

    private final String classname;
    private final String propertyName;

    public PropertyDisplayName(String classname, String propertyName) {
        this.classname = classname;
        this.propertyName = propertyName;
    }

    public String getClassname() {
        return classname;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        // An unknown class, a failed introspection and an unknown property all end in the bare
        // property name, so formatting a message does not throw on them.
        try {
            PropertyDescriptor pd = WTIntrospector.getClassInfo(classname).getPropertyDescriptor(propertyName);
            if (pd != null) {
                return ClassInfo.getPropertyDisplayName(pd, locale);
            }
        } catch (WTIntrospectionException e) {
            // the property name is shown instead
        }
        return propertyName;
    }

    @Override
    public String toString() {
        // Uses the JVM's default locale.
        return getLocalizedMessage(Locale.getDefault());
    }
}
