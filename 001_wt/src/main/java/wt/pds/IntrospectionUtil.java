package wt.pds;

import java.beans.PropertyDescriptor;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.introspection.WTIntrospectionException;

/**
 * Introspection helpers of the persistent data service.
 */
public final class IntrospectionUtil {

    /**
     * Static helpers only, so no instances.
     */
    private IntrospectionUtil() {
    }

    /** @return the reference class (e.g. ObjectReference) held by the reference property of the link */
    public static Class getReferenceType(LinkInfo linkInfo, String referenceName) throws WTIntrospectionException {
        // This is the declared type of the property, not the class of a value it holds.
        return linkInfo.getPropertyDescriptor(referenceName).getPropertyType();
    }

    /** @return the reference class held by the reference property of the class */
    public static Class getReferenceType(Class clazz, String referenceName) throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(clazz).getPropertyDescriptor(referenceName).getPropertyType();
    }

    /** @return the descriptor of the (reference) property of the class */
    public static PropertyDescriptor getPropertyDescriptor(wt.introspection.ClassInfo classInfo, String propertyName) throws WTIntrospectionException {
        return classInfo.getPropertyDescriptor(propertyName);
    }

    /**
     * @return the name the reference property of the class is queried by: its "QueryName", else the
     *         property name
     */
    public static String getQueryName(Class clazz, String referenceName) throws WTIntrospectionException {
        PropertyDescriptor pd = WTIntrospector.getClassInfo(clazz).getPropertyDescriptor(referenceName);
        // A "QueryName" descriptor attribute overrides the property name. Any non-null value is
        // used through toString.
        Object queryName = pd.getValue("QueryName");
        return queryName == null ? referenceName : queryName.toString();
    }
}
