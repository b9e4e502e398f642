/*
 * Serves system administration requests over HTTP, admitting only users on a configured
 * administrator list and handing each admitted request to SysAdmin.processRequest. A static
 * initializer reads the local properties once per class load: verbosity, log settings, affinity
 * cache size, the authentication challenge and the administrator names. Outside the method server
 * it does this under a temporary context. For each request, service checks the credentials, sets
 * the method server user, records the user agent and keys the server affinity cache by user or
 * address. It then copies request data into CGI-style properties through load_cgi_data and wraps
 * them, with the body stream and the response, into SysAdminRequest and SysAdminResponse. The
 * thread's context group is restored after every request, whether it succeeds or fails.
 */
package wt.sysadm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import wt.method.RemoteMethodServer;
import wt.util.LogOutputStream;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class SysAdminServlet extends HttpServlet implements CGIConstants
{
  private static final String versionID = "$Header: /Windchill/current/wt/sysadm/SysAdminServlet.java 12    6/15/98 9:12p Xyz $";
  /**
   * Read from wt.sysadm.verbose; when true, init and service print progress messages and header
   * dumps to standard output.
   */
  private static final boolean VERBOSE;
  private static final String LOG_FILE;
  private static final boolean LOG_ENABLED;
  private static final boolean LOG_APPEND;
  /**
   * Capacity of each servlet's ServerAffinityCache, read from wt.httpgw.affinityCacheSize with a
   * default of 25.
   */
  private static final int AFFINITY_CACHE_SIZE;
  /**
   * Holds the USER-AGENT header of the latest request served; because it is static, all instances
   * and threads share it.
   */
  protected static String USER_AGENT = null;
  /**
   * Challenge sent in the www-authenticate header of 401 replies; when wt.httpgw.wwwAuthenticate
   * is unset it is null and no header is sent.
   */
  private static String WWW_AUTHENTICATE;

  /**
   * Resource bundle that holds message 4, the localized text of the exception thrown when the user
   * is not an administrator.
   */
  private static final String AUTH_RESOURCE = "wt.auth.authResource";
  /**
   * Trimmed names from wt.sysadm.administrators, or the single default administrator name when
   * that list is empty.
   */
  private static final Vector sysadm_names;

  static {
    // Inside the method server the existing context is used; elsewhere the current group is saved
    // so the finally block can put it back.
    boolean isServer = RemoteMethodServer.ServerFlag;
    ThreadGroup contextGroup = isServer ? null : WTContext.getContextGroup();
    ThreadGroup gatewayGroup = null;
    try {

        // Outside the method server, set up a temporary context for this block
        if( !isServer ) {
          WTContext.setLenientLookup(false);

          // set new context group for contents of this static block only
          // After that restore the former group before exit
          // All threads will be added to gatewayGroup so this thread group
          // can be destroyed after use
          gatewayGroup = new ThreadGroup( "HTTPGatewayServlet" );
          WTContext.setContextGroup(gatewayGroup);
          // Runs only after gatewayGroup is made the context group, so the context created here is
          // the one the finally block destroys.
          WTContext.init( null, true );
        }
        WTProperties localProperties = WTProperties.getLocalProperties();
        VERBOSE = localProperties.getProperty("wt.sysadm.verbose", false);
        AFFINITY_CACHE_SIZE = localProperties.getProperty("wt.httpgw.affinityCacheSize", 25);
        WWW_AUTHENTICATE = localProperties.getProperty("wt.httpgw.wwwAuthenticate");
        LOG_FILE = localProperties.getProperty("wt.sysadm.log.file", "SysAdmin.log");
        LOG_ENABLED = localProperties.getProperty("wt.sysadm.log.enabled", false);
        LOG_APPEND = localProperties.getProperty("wt.sysadm.log.append", true);

    // Get the administrator list
    String administrators = localProperties.getProperty(
      "wt.sysadm.administrators", "");

    // Tokenize the string
    StringTokenizer tokenizer = new StringTokenizer(administrators, ",");

    // Store them in a vector
    sysadm_names = new Vector();
    // Each comma-separated token is trimmed, so "admin, ops" yields admin and ops; StringTokenizer
    // skips empty tokens between adjacent commas.
    while (tokenizer.hasMoreTokens())
      (sysadm_names).addElement(tokenizer.nextToken().trim());

    // If none configured, see if there's a default one
    if (sysadm_names.isEmpty()) {
      String defaultAdministrator = localProperties.getProperty(
        "wt.admin.defaultAdministratorName");
      // If neither property is set, the list stays empty and service rejects every request.
      if (defaultAdministrator != null)
        sysadm_names.addElement(defaultAdministrator.trim());
    }

        if( LOG_ENABLED ) {
          FileOutputStream logStream;
          try {
            // Appends to an existing log unless wt.sysadm.log.append is false.
            logStream = new FileOutputStream(LOG_FILE, LOG_APPEND);
          }
          catch (IOException e) {
            // If the first open fails, the missing parent folders are created and the open is
            // retried once; if there is no parent, or mkdirs creates nothing, the error reaches
            // the outer catch and class loading fails.
            String parent = new File(LOG_FILE).getParent();
            if (parent != null && new File(parent).mkdirs()) {
              logStream = new FileOutputStream(LOG_FILE, LOG_APPEND);
            } else {
              throw e;
            }
          }
          LogOutputStream logOutputStream = new LogOutputStream(logStream, null, true);
          PrintWriter writer = new PrintWriter(logOutputStream, true);

          writer.println("-----------------------------------------------------------------");
          writer.println("SysAdminServlet class loaded.");
          writer.println("See the servlet runner output log for output.");

          // Only the three banner lines are written; the stream is closed right away.
          logStream.close();
        }
    }
    catch( Throwable e ) {
      System.out.println("Error initializing " + SysAdminServlet.class.getName());
      e.printStackTrace(System.out);
      // Wrapping the cause in ExceptionInInitializerError makes the class fail to load, so the
      // servlet cannot be used.
      throw new ExceptionInInitializerError(e);
    } finally {
      if( !isServer ) {
        // Runs on both success and failure: the temporary context is destroyed and the saved group
        // restored before gatewayGroup is destroyed, and an exception from that destroy is
        // ignored.
        WTContext.getContext().destroy();
        WTContext.setContextGroup(contextGroup);
        if (gatewayGroup != null) {
          try {
            gatewayGroup.destroy();
          }
          catch(Exception e2) {
            // ignore it
          }
        }
      }
    }
  }

  /**
   * Prints a banner only when verbose; all configuration was already read by the static
   * initializer.
   */
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);

    if (VERBOSE) {
      System.out.println("-----------------------------------------------------------------");
      System.out.println("SysAdminServlet initialized.");
    }
  }

  /**
   * Does no cleanup; the affinity cache and the static state are left as they are.
   */
  public void destroy()
  {
  }

  /**
   * One cache per servlet instance, created when the instance is constructed.
   */
  private ServerAffinityCache serverAffinityCache = new ServerAffinityCache(AFFINITY_CACHE_SIZE);


  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    String remoteUser = request.getRemoteUser();
    // A request with neither a container user nor an Authorization header gets a 401 with no body.
    // One that has the header but no remote user goes on to the administrator check, where a null
    // name matches no entry.
    if (remoteUser == null || remoteUser.length() == 0) {
      String authorization = request.getHeader("AUTHORIZATION");
      if (authorization == null || authorization.length() == 0) {
          response.setStatus(HttpServletResponse.SC_UNAUTHORIZED,
              "Request not authenticated");
          if (WWW_AUTHENTICATE != null) {
              response.setHeader("www-authenticate", WWW_AUTHENTICATE);
          }
          return;
      }
    }

    // Reject the request if the user is not a configured administrator
    if (sysadm_names.isEmpty() | !sysadm_names.contains(remoteUser))
      throw new ServletException(WTMessage.getLocalizedMessage(
        AUTH_RESOURCE, "4", null, request.getLocale()));

    // The pages call the method server as the administrator who signed in
    RemoteMethodServer.getDefault().setUserName(remoteUser);

    // Set before the try block, so it changes even when later processing fails.
    USER_AGENT = request.getHeader("USER-AGENT");

    // Saved so the finally block can restore it, whatever group processing leaves set.
    ThreadGroup contextGroup = WTContext.getContextGroup();

    try {
      WTProperties.reset();
      // Print the header
      if( VERBOSE ) {
        System.out.println("-----------------------------------------------------------------");
        System.out.println("Processing SysAdminServlet request.");
      }

      // Compute the cache key
      String affinityKey = request.getRemoteUser();
      // Falls back to the client address when the container reports no remote user.
      if (affinityKey == null) {
        affinityKey = request.getRemoteAddr();
      }

      // Pass the key to the cache
      serverAffinityCache.setAffinity(affinityKey);

      // Move HTTP headers into a Properties object
      Properties properties = new Properties();
      // Fills the properties with cgi.* keys before SysAdminRequest is built from them; the body
      // stream is passed along unread.
      load_cgi_data(properties, request);

      SysAdminRequest sysAdminRequest = new SysAdminRequest(properties, request.getInputStream());

      SysAdminResponse sysAdminResponse = new SysAdminResponse(response);

      if( VERBOSE ) {
        System.out.println("HTTP headers are: ");
        // Keep the credentials out of the output
        Properties loggedProperties = (Properties) properties.clone();
        loggedProperties.remove("cgi.http_authorization");
        loggedProperties.list(System.out);
        System.out.println("------------------------");
      }

      // Forward the request
      SysAdmin admin = new SysAdmin();
      if( VERBOSE ) System.out.println("Calling SysAdmin.processRequest.");
      admin.processRequest(sysAdminRequest, sysAdminResponse);

    } catch (IOException | RuntimeException | Error e) {
      // Print the error message
      if( VERBOSE ) {
        System.err.println("SysAdminServlet service method error.");
        e.printStackTrace();
      }
      // IOException, runtime exceptions and errors are rethrown unchanged after the optional
      // trace; a ServletException passes through without a trace.
      throw e;	// Send this exception on up the chain.
    } finally {
      // restore the context group
      WTContext.setContextGroup( contextGroup );
    }
  }

  /**
   * Copies request attributes and selected headers into lowercase cgi.* keys named after CGI
   * variables, skipping every null value. Numbers are stored as text and only when positive, so a
   * content length of -1 for an unknown body adds no key.
   */
  private void load_cgi_data(Properties properties, HttpServletRequest request)
  {
    String authType;
    String field;
    if ((authType = request.getAuthType()) != null)
      properties.put("cgi.auth_type", authType);

    if ((field = request.getHeader("AUTHORIZATION")) != null)
      properties.put("cgi.http_authorization", field);

    int contentLength;
    if ((contentLength = request.getContentLength()) > 0)
      properties.put("cgi.content_length", String.valueOf(contentLength));

    String contentType;
    if ((contentType = request.getContentType()) != null)
      properties.put("cgi.content_type", contentType);

    // Headers are fetched by name through getHeader, which servlet containers match without regard
    // to case.
    if ((field = request.getHeader("GATEWAY_INTERFACE")) != null)
      properties.put("cgi.gateway_interface", field);

    if ((field = request.getHeader("ACCEPT")) != null)
      properties.put("cgi.http_accept", field);

    if ((field = request.getHeader("ACCEPT_CHARSET")) != null)
      properties.put("cgi.http_accept_charset", field);

    if ((field = request.getHeader("ACCEPT_LANGUAGE")) != null)
      properties.put("cgi.http_accept_language", field);

    if ((field = request.getHeader("CONNECTION")) != null)
      properties.put("cgi.http_connection", field);

    if ((field = request.getHeader("HOST")) != null)
      properties.put("cgi.http_host", field);

    if ((field = request.getHeader("PRAGMA")) != null)
      properties.put("cgi.http_pragma", field);

    if ((field = request.getHeader("REFERER")) != null)
      properties.put("cgi.http_referer", field);

    if ((field = request.getHeader("UA-COLOR")) != null)
      properties.put("cgi.http_ua_color", field);

    if ((field = request.getHeader("UA-CPU")) != null)
      properties.put("cgi.http_ua_cpu", field);

    if ((field = request.getHeader("UA-OS")) != null)
      properties.put("cgi.http_ua_os", field);

    if ((field = request.getHeader("UA-PIXELS")) != null)
      properties.put("cgi.http_ua_pixels", field);

    if ((field = request.getHeader("USER-AGENT")) != null)
      properties.put("cgi.http_user_agent", field);

    String pathInfo;
    if ((pathInfo = request.getPathInfo()) != null)
      properties.put("cgi.path_info", pathInfo);

    String pathTranslated;
    if ((pathTranslated = request.getPathTranslated()) != null)
      properties.put("cgi.path_translated", pathTranslated);

    String protocol;
    if ((protocol = request.getProtocol()) != null)
      properties.put("cgi.protocol", protocol);

    String queryString;
    if ((queryString = request.getQueryString()) != null)
      properties.put("cgi.query_string", queryString);

    String remoteAddr;
    if ((remoteAddr = request.getRemoteAddr()) != null)
      properties.put("cgi.remote_addr", remoteAddr);

    String remoteHost;
    if ((remoteHost = request.getRemoteHost()) != null)
      properties.put("cgi.remote_host", remoteHost);

    if ((field = request.getHeader("REMOTE-IDENT")) != null)
      properties.put("cgi.remote_ident", field);

    String remoteUser;
    if ((remoteUser = request.getRemoteUser()) != null)
      properties.put("cgi.remote_user", remoteUser);

    String method;
    if ((method = request.getMethod()) != null)
      properties.put("cgi.request_method", method);

    String requestURI;
    if ((requestURI = request.getRequestURI()) != null)
      properties.put("cgi.request_uri", requestURI);

    String requestUrl;
    // getRequestURL rebuilds the scheme, host, port and path but leaves out the query string,
    // which is stored separately under cgi.query_string.
    if ((requestUrl = HttpUtils.getRequestURL(request).toString()) != null)
      properties.put("cgi.request_url", requestUrl);

    String scheme;
    if ((scheme = request.getScheme()) != null)
      properties.put("cgi.scheme", scheme);

    String scriptName;
    if ((scriptName = request.getServletPath()) != null)
      properties.put("cgi.script_name", scriptName);

    String serverName;
    if ((serverName = request.getServerName()) != null)
      properties.put("cgi.server_name", serverName);

    int serverPort;
    // The port is stored as text, so 8080 becomes "8080"; a non-positive port adds no key.
    if ((serverPort = request.getServerPort()) > 0)
      properties.put("cgi.server_port", String.valueOf(serverPort));

    if ((field = request.getHeader("SERVER-SOFTWARE")) != null)
      properties.put("cgi.server_protocol", field);
  }

}
