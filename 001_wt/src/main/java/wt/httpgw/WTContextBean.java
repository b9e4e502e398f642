package wt.httpgw;

import javax.servlet.http.HttpServletRequest;

import wt.method.MethodContext;

/**
 * The context of a page (a JSP) that calls server code: while active, the thread runs in a
 * method context of its own, for the request set on the bean.
 */
public class WTContextBean {

    private HttpServletRequest request;
    private MethodContext context;

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public boolean isActive() {
        return context != null;
    }

    /** Activating makes the method context of the request's host; deactivating ends it. */
    public synchronized void setActive(boolean active) {
        if (active && context == null) {
            // The request must be set before activation; otherwise the context gets a null host. A
            // second activation keeps the first context.
            context = new MethodContext((request == null) ? null : request.getRemoteHost(), null);
        } else if (!active && context != null) {
            // Unregistered before the reference is dropped, so the context does not outlive the
            // bean.
            context.unregister();
            context = null;
        }
    }

    public void destroy() {
        // Ends any active context first, so a destroyed bean never leaves one registered.
        setActive(false);
        request = null;
    }
}
