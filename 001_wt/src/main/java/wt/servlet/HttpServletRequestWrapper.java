package wt.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that passes every call to the request it wraps; subclasses change some of them.
 */
public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper
{
    /**
     * Adds nothing to the javax.servlet wrapper; it only gives the type in wt.servlet.
     */
    public HttpServletRequestWrapper(HttpServletRequest request)
    {
        super(request);
    }
}
