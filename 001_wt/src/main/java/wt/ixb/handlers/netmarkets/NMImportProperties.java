/*
 * Reads the import settings once, at class load, into constants.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.io.IOException;

import wt.util.WTProperties;

/**
 * Settings of container template imports, read from wt.properties: verbose output
 * (wt.ixb.netmarkets.verbose) and where template files are loaded from.
 */
public class NMImportProperties {

   public static final boolean VERBOSE;
   public static final String DEFAULT_LOAD_PATH;
   public static final String DEFAULT_CONTENT_PATH;
   public static final String DEFAULT_TEMPLATE_FILE;

   static {
      WTProperties p = null;
      try {
         // If the local properties cannot be read, p stays null and every setting falls back:
         // VERBOSE is false and the paths sit under ./loadXMLFiles.
         p = WTProperties.getLocalProperties();
      }
      catch (IOException e) {
      }
      String home = p == null ? "." : p.getProperty("wt.home", ".");
      // Paths default to places under wt.home. For example, wt.home /opt/wt gives
      // /opt/wt/loadXMLFiles as both load and content path, and /opt/wt/loadXMLFiles/template.xml
      // as template file where the separator is /.
      String load = home + File.separator + "loadXMLFiles";
      VERBOSE = p != null && Boolean.parseBoolean(p.getProperty("wt.ixb.netmarkets.verbose", "false"));
      DEFAULT_LOAD_PATH = p == null ? load : p.getProperty("wt.ixb.netmarkets.loadPath", load);
      DEFAULT_CONTENT_PATH = p == null ? load : p.getProperty("wt.ixb.netmarkets.contentPath", load);
      DEFAULT_TEMPLATE_FILE = p == null ? load + File.separator + "template.xml"
            : p.getProperty("wt.ixb.netmarkets.templateFile", load + File.separator + "template.xml");
   }
}
