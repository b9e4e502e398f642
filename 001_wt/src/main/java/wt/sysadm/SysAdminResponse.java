/*
 * Wraps the servlet response and exposes only status, headers, content type and the byte output
 * stream; each call is forwarded unchanged.
 */
package wt.sysadm;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * The response to a system administration request, written to the servlet response.
 */
public class SysAdminResponse
{
  /**
   * The constructor does not check this for null; a null response fails on the first forwarded
   * call.
   */
  private final HttpServletResponse response;

  public SysAdminResponse ( HttpServletResponse response )
  {
    this.response = response;
  }

  public void setStatus ( int status )
  {
    response.setStatus ( status );
  }

  public void setHeader ( String name, String value )
  {
    response.setHeader ( name, value );
  }

  /**
   * Following the servlet API, this takes effect only if it is called before the response is
   * committed, so set it before writing to the output stream.
   */
  public void setContentType ( String contentType )
  {
    response.setContentType ( contentType );
  }

  public OutputStream getOutputStream() throws IOException
  {
    return response.getOutputStream();
  }
}
