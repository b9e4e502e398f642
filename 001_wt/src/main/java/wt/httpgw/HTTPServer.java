package wt.httpgw;

/**
 * The HTTP gateway's side of the method server: the request that the current thread is
 * serving, set by the gateway while it calls a method for that request.
 */
public class HTTPServer {

    private static final ThreadLocal<HTTPRequest> REQUEST = new ThreadLocal<HTTPRequest>();

    private HTTPServer() {
    }

    /** The request this thread serves, or null outside a gateway call. */
    public static HTTPRequest getHTTPRequest() {
        return REQUEST.get();
    }

    public static void setHTTPRequest(HTTPRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
