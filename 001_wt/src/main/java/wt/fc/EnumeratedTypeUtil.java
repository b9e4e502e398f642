/*
 * Splits a "classname.VALUE" string into a class name and an internal value. It then asks that
 * class's static to<SimpleName>(String) method, found by reflection, for the value. Any failure
 * becomes a WTInvalidParameterException carrying the full string, except that a
 * WTInvalidParameterException thrown by the type's own method is rethrown unchanged.
 */
package wt.fc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.util.WTInvalidParameterException;

/**
 * Turns a stored enumerated value ("classname.VALUE", see EnumeratedType.getStringValue) back
 * into the value, through the type's static to&lt;Type&gt;(String) method.
 */
public class EnumeratedTypeUtil {

   private static final String RESOURCE = "wt.fc.fcResource";

   public static EnumeratedType toEnumeratedType(String stringValue) throws WTInvalidParameterException {
      if (stringValue == null)
         return null;
      // Splitting at the last dot keeps the package in the class name: "a.b.Foo.OPEN" gives class
      // "a.b.Foo" and value "OPEN". No dot, or a dot at index 0, is rejected.
      int dot = stringValue == null ? -1 : stringValue.lastIndexOf('.');
      if (dot <= 0)
         throw new WTInvalidParameterException(RESOURCE, fcResource.INVALID_ENUM_VALUE, new Object[] { stringValue });
      return toEnumeratedType(stringValue.substring(0, dot), stringValue.substring(dot + 1));
   }

   /** The value of the enumerated type class whose internal value is given. */
   public static EnumeratedType toEnumeratedType(String classname, String value) throws WTInvalidParameterException {
      String stringValue = classname + "." + value;
      try {
         Class type = Class.forName(classname);
         // The method name comes from the simple class name, so a class Foo must provide a public
         // static toFoo(String).
         Method to = type.getMethod("to" + type.getSimpleName(), new Class[] { String.class });
         return (EnumeratedType) to.invoke(null, new Object[] { value });
      }
      catch (InvocationTargetException e) {
         // Unwraps the exception thrown inside the reflected call so the type's own invalid-value
         // error reaches the caller as it was thrown.
         if (e.getTargetException() instanceof WTInvalidParameterException)
            throw (WTInvalidParameterException) e.getTargetException();
         throw new WTInvalidParameterException(e.getTargetException(), RESOURCE, fcResource.INVALID_ENUM_VALUE, new Object[] { stringValue });
      }
      catch (Exception e) {
         throw new WTInvalidParameterException(e, RESOURCE, fcResource.INVALID_ENUM_VALUE, new Object[] { stringValue });
      }
   }
}
