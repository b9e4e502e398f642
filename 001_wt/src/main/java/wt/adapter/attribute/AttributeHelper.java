package wt.adapter.attribute;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.meta.EnumeratedType;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;

/**
 * Reads the value of a property of an object as the text shown to a user: the display of an
 * enumerated value, the date of a timestamp, the display identifier of a referenced object.
 */
public class AttributeHelper {

    public AttributeHelper() {
    }

    /** The text of the object's property in the locale; "" when the property has no value. */
    public String getObjectPropertyValueString(Object object, String propertyName, Locale locale) throws WTException {
        Object value;
        try {
            // The property's read method is found through introspection and invoked with no
            // arguments.
            PropertyDescriptor descriptor = WTIntrospector.getClassInfo(object.getClass()).getPropertyDescriptor(propertyName);
            Method read = descriptor.getReadMethod();
            value = read.invoke(object, new Object[0]);
        } catch (WTIntrospectionException e) {
            throw new WTException(e);
        } catch (Exception e) {
            throw new WTException(e);
        }
        // A null value gives "".
        if (value == null) {
            return "";
        }
        // Enumerated values, dates and references are checked before the plain toString fallback.
        if (value instanceof EnumeratedType) {
            return ((EnumeratedType) value).getDisplay(locale);
        }
        if (value instanceof Date) {
            return WTStandardDateFormat.format((Date) value, locale);
        }
        if (value instanceof WTReference) {
            Object referenced = ((WTReference) value).getObject();
            // A reference whose object resolves to null gives "".
            return (referenced == null) ? "" : IdentityFactory.getDisplayIdentifier(referenced).getLocalizedMessage(locale);
        }
        return value.toString();
    }
}
