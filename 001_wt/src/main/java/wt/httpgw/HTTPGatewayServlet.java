/*
 * Turns an authenticated servlet request into one call on the method server and copies its answer
 * back. service turns away requests with no remote user or fewer than two path segments. It then
 * gathers the CGI properties and any POST body, and calls HTTPServer.processRequest through the
 * default RemoteMethodServer while holding that server's lock. The array it gets back is read by
 * position: status, content type, header map and body bytes.
 */
package wt.httpgw;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.RemoteMethodServer;

/**
 * The authenticated HTTP gateway (GatewayURL: servlet/AuthGW/&lt;class&gt;/&lt;method&gt;[/label]):
 * runs the static method (HTTPRequest, HTTPResponse) of the class in the method server
 * (HTTPServer.processRequest), as the user who signed in, on the CGI properties of the request,
 * and writes its response. The fields of a posted form (application/x-www-form-urlencoded) go
 * with the query string, where the template processors read their parameters; another posted
 * body (a multipart upload, its boundary in cgi.multipart_boundary) is handed on as it is.
 */
public class HTTPGatewayServlet extends HttpServlet {

    private static final Logger logger = LogR.getLogger(HTTPGatewayServlet.class.getName());

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = request.getRemoteUser();
        if (user == null || user.length() == 0) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Request not authenticated");
            return;
        }
        // substring(1) drops the leading '/', so "/A/b/label" splits into A, b and label, and only
        // the first two are used; a path info of just "/" gives one empty segment and a 404.
        String[] path = (request.getPathInfo() == null) ? new String[0] : request.getPathInfo().substring(1).split("/");
        if (path.length < 2) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No class and method in " + request.getRequestURI());
            return;
        }
        // put skips null values, so a field the request lacks is absent from cgi rather than
        // passed to setProperty, which rejects null.
        Properties cgi = new Properties();
        put(cgi, "cgi.request_method", request.getMethod());
        put(cgi, "cgi.query_string", request.getQueryString());
        put(cgi, "cgi.content_type", request.getContentType());
        put(cgi, "cgi.http_accept_language", request.getHeader("Accept-Language"));
        put(cgi, "cgi.http_user_agent", request.getHeader("User-Agent"));
        put(cgi, "cgi.remote_user", user);
        put(cgi, "cgi.remote_addr", request.getRemoteAddr());
        put(cgi, "cgi.script_name", request.getServletPath());
        put(cgi, "cgi.path_info", request.getPathInfo());
        put(cgi, "cgi.request_uri", request.getRequestURI());
        put(cgi, "cgi.server_name", request.getServerName());
        put(cgi, "cgi.server_port", String.valueOf(request.getServerPort()));
        // Only a POST body is read, and all of it goes into memory; other methods pass a null
        // body, and processRequest then makes no upload call.
        byte[] body = "POST".equals(request.getMethod()) ? request.getInputStream().readAllBytes() : null;
        // String.valueOf turns a missing content type into "null", so the tests below never see
        // null.
        String type = String.valueOf(request.getContentType());
        if (body != null && type.startsWith("application/x-www-form-urlencoded")) {
            String query = cgi.getProperty("cgi.query_string", "");
            String form = new String(body, "ISO-8859-1");
            // Form fields follow any URL query, so query "a=1" and body "b=2" give "a=1&b=2". The
            // body is then set to null, so the form is not also handed on as an upload.
            cgi.setProperty("cgi.query_string", (query.length() == 0) ? form : query + "&" + form);
            body = null;
        }
        else if (type.contains("boundary=")) {
            // The boundary is everything after the 9 characters of "boundary=", so
            // "multipart/form-data; boundary=XyZ" gives "XyZ".
            cgi.setProperty("cgi.multipart_boundary", type.substring(type.indexOf("boundary=") + 9));
        }

        Object[] result;
        RemoteMethodServer server = RemoteMethodServer.getDefault();
        try {
            // Holding the lock keeps another request from changing the user name between
            // setUserName and invoke.
            synchronized (server) {
                if (!user.equals(server.getUserName())) {
                    server.setUserName(user);
                }
                result = (Object[]) server.invoke("processRequest", HTTPServer.class.getName(), null,
                        new Class[] { String.class, String.class, Properties.class, byte[].class },
                        new Object[] { path[0], path[1], cgi, body });
            }
        }
        catch (InvocationTargetException e) {
            // A failure inside the called method arrives wrapped; its cause is logged, and its
            // message, or "null" when it has none, goes back with a 500.
            Throwable t = e.getTargetException();
            logger.error("Gateway call " + path[0] + "." + path[1] + " failed", t);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(t.getLocalizedMessage()));
            return;
        }
        response.setStatus((Integer) result[0]);
        // If the content type set next carries its own charset, it replaces this default.
        response.setCharacterEncoding(wt.htmlutil.HTMLTemplate.DEFAULT_ENCODING);
        response.setContentType((String) result[1]);
        for (Object header : ((Map) result[2]).entrySet()) {
            response.setHeader((String) ((Map.Entry) header).getKey(), (String) ((Map.Entry) header).getValue());
        }
        response.getOutputStream().write((byte[]) result[3]);
    }

    private static void put(Properties cgi, String name, String value) {
        if (value != null) {
            cgi.setProperty(name, value);
        }
    }
}
