/*
 * Loads the PDMLinkHelperIfc implementation named by the local property wt.pdmlink.PDMLinkHelper
 * and obtains an instance by calling that class's public static no-argument factory method, named
 * "new" followed by the class's simple name. When the property is missing or empty, it returns
 * null and loads nothing.
 */
package wt.pdmlink;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class PDMLinkHelperFactory {
    public static final String HELPER_IMPL_KEY = "wt.pdmlink.PDMLinkHelper";

    public PDMLinkHelperIfc getHelper() throws ClassNotFoundException, IOException,
                                               NoSuchMethodException,
                                               IllegalAccessException,
                                               InvocationTargetException {

        PDMLinkHelperIfc helper = null;

        // get the name of the helper class from properties ***

        WTProperties props = WTProperties.getLocalProperties();
        // A missing property falls back to "", which skips the lookup and returns null.
        String className = props.getProperty(HELPER_IMPL_KEY, "");
        if (!"".equals(className)) {
            // create the Class object for the helper class ****
            Class cls = Class.forName(className);

            // For the class a.b.MyHelper, the factory method name is newMyHelper.
            String factMetName = "new" + WTStringUtilities.tail(cls.getName(), '.');

            // create the factory method object ****

            Class[] types = new Class[] {};
            // getMethod finds public methods, including inherited ones, and throws
            // NoSuchMethodException when there is no match.
            Method meth = cls.getMethod(factMetName, types);

            if (meth != null) {
                // The method is invoked with a null target, so it must be static. A result that is
                // not a PDMLinkHelperIfc fails the cast with a ClassCastException.
                Object[] args = new Object[] {};
                // invoke the static factory method ****
                helper = (PDMLinkHelperIfc) meth.invoke(null, args);
            }
        }

        return helper;
    }

}
