package wt.facade;

import wt.util.WTProperties;

/**
 * Loads the implementation of a module facade: the class named by the property of the facade's
 * class name, registered when the module is installed, or else the facade class itself, which
 * answers for an absent module.
 */
public class FacadeLoader {

   public static Object load(Class facadeClass) {
      try {
         // With no property set, the facade class itself is created; either class needs a public
         // no-argument constructor.
         String name = WTProperties.getLocalProperties().getProperty(facadeClass.getName(), facadeClass.getName());
         return Class.forName(name).newInstance();
      }
      catch (Exception e) {
         // Any failure, including a class that cannot be found, is thrown as
         // ExceptionInInitializerError.
         throw new ExceptionInInitializerError(e);
      }
   }
}
