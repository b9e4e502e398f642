package wt.introspection;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import wt.util.WTException;

/**
 * Reflection shortcuts: the read method of a bean property, and the call of a static method of a
 * class named at run time.
 */
public class ReflectionHelper {

    /** The read method of the property; NoSuchMethodException if the class has no such readable property. */
    public static Method getReadMethod(Class theClass, String propertyName) throws NoSuchMethodException {
        try {
            // Names are compared exactly. A property with only a setter does not match and falls
            // through to the NoSuchMethodException at the end.
            BeanInfo info = Introspector.getBeanInfo(theClass);
            PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                if (descriptors[i].getName().equals(propertyName) && descriptors[i].getReadMethod() != null) {
                    return descriptors[i].getReadMethod();
                }
            }
        } catch (IntrospectionException e) {
            // An introspection failure is reported as NoSuchMethodException too, so callers handle
            // a single exception type.
            throw new NoSuchMethodException(theClass.getName() + "." + propertyName + ": " + e.getMessage());
        }
        throw new NoSuchMethodException(theClass.getName() + "." + propertyName);
    }

    /**
     * Calls the static method of the named class with the given arguments; any failure is
     * returned as a WTException nesting the original exception.
     */
    public static Object dynamicInvoke(String className, String methodName, Class[] argTypes, Object[] args) throws WTException {
        try {
            Method method = Class.forName(className).getMethod(methodName, argTypes);
            // The target is null, so the method must be static; an instance method fails and is
            // wrapped like any other error. An exception thrown by the called method arrives
            // nested in an InvocationTargetException.
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }
}
