package wt.sysadm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import wt.util.WTException;

/**
 * Shows a log file of the installation: the query string names the file (a path whose parts are
 * separated by '/'); only files ending in ".log" are shown.
 */
public class LogFiles
{
  public static void printTopPage ( SysAdminRequest req, SysAdminResponse resp )
      throws IOException, WTException
  {
    // The whole query string is the path; a request without one leaves nothing to decode.
    String path = java.net.URLDecoder.decode ( req.getQueryString(), "UTF-8" );
    File file = new File ( path.replace ( '/', File.separatorChar ) );
    // Relative paths resolve against this working directory. The canonical form removes ".." and
    // links before the prefix test.
    File base = new File ( "" ).getCanonicalFile();
    // All three must hold: inside the base directory, named *.log, and a regular file.
    if ( !file.getCanonicalFile().toPath().startsWith ( base.toPath() )
        || !file.getName().endsWith ( ".log" ) || !file.isFile() )
      throw new WTException ( "Not a log file: " + path );
    resp.setContentType ( "text/plain" );
    Files.copy ( file.toPath(), resp.getOutputStream() );
  }
}
