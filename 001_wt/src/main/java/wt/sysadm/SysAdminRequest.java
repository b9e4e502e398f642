package wt.sysadm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import wt.httpgw.HTTPRequest;

/**
 * A request to the system administration pages: the CGI properties of the request and its form
 * data, taken from the query string and, for a posted form, from the request body.
 */
public class SysAdminRequest extends HTTPRequest
{
  public SysAdminRequest ( Properties properties, InputStream input ) throws IOException
  {
    super ( properties, readFormData ( properties, input ), null );
  }

  private static Properties readFormData ( Properties properties, InputStream input ) throws IOException
  {
    // Query string fields come first, and a posted field of the same name then replaces the query
    // one.
    Properties form = splitQueryString ( properties.getProperty ( "cgi.query_string" ) );
    String type = properties.getProperty ( "cgi.content_type", "" );
    // The prefix match also admits "application/x-www-form-urlencoded; charset=...", but the body
    // is always decoded as UTF-8.
    if ( input != null && type.startsWith ( "application/x-www-form-urlencoded" ) )
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read returns -1 at the end of the stream. The whole body is held in memory.
      for ( int n; (n = input.read ( buffer )) > 0; )
        body.write ( buffer, 0, n );
      form.putAll ( splitQueryString ( body.toString ( "UTF-8" ) ) );
    }
    return form;
  }
}
