package wt.sysadm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import wt.util.WTException;

/**
 * Shows a properties file of the installation (the property page of the system administration
 * pages): the query string names the file (a path whose parts are separated by '/'); only files
 * ending in ".properties" are shown.
 */
public class PropFiles
{
  public static void printTopPage ( SysAdminRequest req, SysAdminResponse resp )
      throws IOException, WTException
  {
    // The query string is decoded as UTF-8, then '/' becomes the platform separator, so
    // "conf/a.properties" also resolves on Windows.
    String path = java.net.URLDecoder.decode ( req.getQueryString(), "UTF-8" );
    File file = new File ( path.replace ( '/', File.separatorChar ) );
    File base = new File ( "" ).getCanonicalFile();
    // The canonical file must lie under the working directory after ".." and links are resolved.
    // It must also exist as a regular file named "*.properties".
    if ( !file.getCanonicalFile().toPath().startsWith ( base.toPath() )
        || !file.getName().endsWith ( ".properties" ) || !file.isFile() )
      throw new WTException ( "Not a properties file: " + path );
    resp.setContentType ( "text/plain" );
    Files.copy ( file.toPath(), resp.getOutputStream() );
  }
}
