package wt.pdmlink;

/**
 * The parts of a product or library template and configuration; the handlers keep one holder of
 * each part they read or write.
 */
public class PDMProductConstants {

   /**
    * Empty holder classes; each stands for one part a handler reads or writes.
    */
   public static class ProductTemplateInfo {
   }

   public static class ProductConfigInfo {
   }

   public static class LibraryTemplateInfo {
   }

   public static class LibraryConfigInfo {
   }
}
