package wt.facade.mpmlink;

import wt.util.WTProperties;

/**
 * Tells whether the manufacturing process management module is installed
 * (property wt.facade.mpmlink.installed).
 */
public class MPMLinkFacade {

   private static final boolean INSTALLED;

   static {
      boolean installed = false;
      try {
         installed = WTProperties.getLocalProperties().getProperty("wt.facade.mpmlink.installed", false);
      }
      catch (Throwable t) {
         throw new ExceptionInInitializerError(t);
      }
      INSTALLED = installed;
   }

   public static boolean isInstalled() {
      return INSTALLED;
   }
}
