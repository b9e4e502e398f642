package wt.facade.mpmlink;

import wt.util.WTProperties;

/**
 * Tells whether the manufacturing process management module is installed
 * (property wt.facade.mpmlink.installed).
 */
public class MPMLinkFacade {

   private static final boolean INSTALLED;

   static {
      // Read once at class load, so a change to the property takes effect only in a new JVM.
      boolean installed = false;
      try {
         installed = WTProperties.getLocalProperties().getProperty("wt.facade.mpmlink.installed", false);
      }
      catch (Throwable t) {
         // A failure to read the properties fails class initialization; later uses of the class
         // then get NoClassDefFoundError.
         throw new ExceptionInInitializerError(t);
      }
      INSTALLED = installed;
   }

   public static boolean isInstalled() {
      return INSTALLED;
   }

   /**
    * @return true if the module is installed and the object is of one of its classes (those of the
    * package that the property wt.facade.mpmlink.package names)
    */
   public static boolean isMPMLinkInstance(Object obj) {
      if (!INSTALLED || obj == null)
         return false;
      try {
         // The package is read on each call. The trailing "." keeps "a.b" from matching a class in
         // "a.bc", while subpackages of "a.b" still match. A missing property or a read failure
         // answers false.
         String pkg = WTProperties.getLocalProperties().getProperty("wt.facade.mpmlink.package");
         return pkg != null && obj.getClass().getName().startsWith(pkg + ".");
      }
      catch (java.io.IOException e) {
         return false;
      }
   }
}
