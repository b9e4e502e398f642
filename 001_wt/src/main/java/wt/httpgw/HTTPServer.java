package wt.httpgw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

import wt.method.RemoteAccess;

/**
 * The HTTP gateway's side of the method server: the request that the current thread is
 * serving, set by the gateway while it calls a method for that request.
 */
public class HTTPServer implements RemoteAccess {

    private static final ThreadLocal<HTTPRequest> REQUEST = new ThreadLocal<HTTPRequest>();

    private HTTPServer() {
    }

    /** The request this thread serves, or null outside a gateway call. */
    public static HTTPRequest getHTTPRequest() {
        return REQUEST.get();
    }

    public static void setHTTPRequest(HTTPRequest request) {
        if (request == null) {
            // remove rather than set(null), so a pooled thread keeps no entry.
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    /**
     * Called by the gateway servlet in the method server: runs the static method
     * (HTTPRequest, HTTPResponse) of the class on the request of these CGI properties; a posted
     * body is first handed to the method's upload form (HTTPRequest, HTTPResponse, InputStream),
     * where the class has one. Returns the response: status, content type, headers and body.
     */
    public static Object[] processRequest(String className, String methodName, Properties cgi, byte[] body) throws Exception {
        HTTPRequest request = new HTTPRequest(cgi, null, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HTTPResponse response = new HTTPResponse(out);
        // The class is loaded before the request is set, so a missing class leaves this thread's
        // request untouched.
        Class<?> target = Class.forName(className);
        // Set before the call and cleared in finally, so code the method calls can reach the
        // request through getHTTPRequest, and the next call on this thread does not see it.
        setHTTPRequest(request);
        try {
            if (body != null) {
                Method upload = null;
                try {
                    upload = target.getMethod(methodName, HTTPRequest.class, HTTPResponse.class, InputStream.class);
                }
                catch (NoSuchMethodException e) {
                    // the method takes the request alone
                }
                if (upload != null) {
                    // The upload form only takes in the body. The two-argument form below always
                    // runs after it and writes the response, so the class needs both.
                    upload.invoke(null, request, response, new ByteArrayInputStream(body));
                }
            }
            target.getMethod(methodName, HTTPRequest.class, HTTPResponse.class).invoke(null, request, response);
        }
        catch (InvocationTargetException e) {
            // An Exception from the method is thrown as it is; an Error stays wrapped.
            throw (e.getTargetException() instanceof Exception) ? (Exception) e.getTargetException() : e;
        }
        finally {
            setHTTPRequest(null);
        }
        // Copied into a HashMap, so the servlet may set the headers in a different order than they
        // were set here.
        return new Object[] { response.getStatus(), response.getContentType(),
                new HashMap<String, String>(response.getHeaders()), out.toByteArray() };
    }
}
