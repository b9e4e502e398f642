package wt.ixb.clientAccess;

import java.io.File;
import java.io.IOException;

import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Server side of the import/export of clients: files that clients send are saved on the server
 * (in wt.temp, or the system's temporary directory) before they are imported.
 */
public class StandardIXBService {

   public static File getSaveFileOnServer() throws WTException {
      try {
         // wt.temp from the local properties wins; java.io.tmpdir is used only when it is not set.
         String tmp = WTProperties.getLocalProperties().getProperty("wt.temp", System.getProperty("java.io.tmpdir"));
         File dir = new File(tmp);
         // The result is ignored: an existing directory is fine, and one that cannot be made fails
         // in createTempFile with an IOException.
         dir.mkdirs();
         // Each call makes a new, uniquely named empty file; the caller owns it and must delete
         // it.
         return File.createTempFile("ixb", ".jar", dir);
      }
      catch (IOException e) {
         throw new WTException(e);
      }
   }
}
