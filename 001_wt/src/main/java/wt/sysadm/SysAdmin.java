package wt.sysadm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.util.WTProperties;

/**
 * Carries out a system administration request: the path info "/class/method" names the static
 * method (taking the request and the response) that answers it; a class without package is one of
 * this package. An empty path shows the home page.
 */
public class SysAdmin
{
  public static final boolean VERBOSE;

  static
  {
    boolean verbose = false;
    try
    {
      // The value is read once, when the class loads, so a changed wt.sysadm.verbose needs a
      // restart. An IOException leaves it false.
      verbose = WTProperties.getLocalProperties().getProperty ( "wt.sysadm.verbose", false );
    }
    catch ( IOException e )
    {
      // not verbose
    }
    VERBOSE = verbose;
  }

  public void processRequest ( SysAdminRequest req, SysAdminResponse resp ) throws IOException
  {
    String path = req.getProperty ( "cgi.path_info", "" );
    // Leading slashes are dropped: "/PropFiles/printTopPage" gives class PropFiles and method
    // printTopPage. A path without a further slash, even "PropFiles", shows the home page.
    while ( path.startsWith ( "/" ) )
      path = path.substring ( 1 );
    int slash = path.indexOf ( '/' );
    String className = (slash < 0) ? SAHomePage.class.getName() : path.substring ( 0, slash );
    String methodName = (slash < 0) ? "printSAHomePage" : path.substring ( slash + 1 );
    // A name without a dot is taken from wt.sysadm, so "PropFiles" becomes wt.sysadm.PropFiles.
    if ( className.indexOf ( '.' ) < 0 )
      className = SysAdmin.class.getPackage().getName() + "." + className;
    if ( VERBOSE )
      System.out.println ( "SysAdmin calling " + className + "." + methodName );
    try
    {
      // Only public methods with exactly these two parameters are found, and invoking with a null
      // target needs them static.
      Method method = Class.forName ( className ).getMethod ( methodName, SysAdminRequest.class, SysAdminResponse.class );
      method.invoke ( null, req, resp );
    }
    catch ( InvocationTargetException e )
    {
      // This catch must stay before the ReflectiveOperationException one, which would otherwise
      // take this subclass too. An IOException from the page passes through unwrapped.
      Throwable t = e.getTargetException();
      if ( t instanceof IOException )
        throw (IOException) t;
      throw new IOException ( t.getLocalizedMessage(), t );
    }
    catch ( ReflectiveOperationException e )
    {
      // The class or the method does not exist or is not public.
      throw new IOException ( "No system administration page " + path, e );
    }
  }
}
