package wt.query;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.StringTokenizer;

import wt.util.CollationKeyFactory;
import wt.util.WTRuntimeException;

/**
 * Sorts query results in the order of a locale by the value of one attribute (a property path
 * such as "master.name"). A row of selected values (an Object array) is sorted by its first value;
 * with no attribute the object itself is the value.
 */
public class QueryCollationKeyFactory extends CollationKeyFactory {

    /**
     * Null means the object or first row value is itself the sort value, not a property of it.
     */
    private final String attribute;

    public QueryCollationKeyFactory(Locale locale, String attribute) {
        super(locale);
        this.attribute = attribute;
    }

    @Override
    public String getCollationString(Object obj) {
        // An empty array is not unwrapped: the array itself becomes the value.
        Object value = obj instanceof Object[] && ((Object[]) obj).length > 0 ? ((Object[]) obj)[0] : obj;
        if (attribute != null) {
            // The walk stops at the first null step, and a null anywhere gives the empty string as
            // the key.
            for (StringTokenizer path = new StringTokenizer(attribute, "."); value != null && path.hasMoreTokens();) {
                value = getProperty(value, path.nextToken());
            }
        }
        return value == null ? "" : value.toString();
    }

    private static Object getProperty(Object bean, String name) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                // Only a property with a read method matches; a name with no getter yields null,
                // as if the value were missing.
                if (pd.getName().equals(name) && read != null) {
                    return read.invoke(bean);
                }
            }
        } catch (Exception e) {
            // Rethrown unchecked because getCollationString declares no checked exception.
            throw new WTRuntimeException(e);
        }
        return null;
    }
}
