package wt.sysadm;

import wt.httpgw.URLFactory;
import wt.util.WTException;

/**
 * Builds URLs to the system administration servlet.
 */
public class SysAdmServletHelper
{
  /** Path of the system administration servlet, below the code base. */
  public static final String SYSADM_SERVLET = "servlet/SysAdmin/";

  /** The URL of the system administration home page, as text. */
  public static String buildSysAdmHREF ( URLFactory factory ) throws WTException
  {
    // With the trailing slash the path info is "/", which SysAdmin reduces to "" and answers with
    // the home page.
    return factory.getHREF ( SYSADM_SERVLET, true );
  }
}
