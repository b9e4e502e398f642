package wt.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * A response that passes every call to the response it wraps; subclasses change some of them.
 */
public class HttpServletResponseWrapper extends javax.servlet.http.HttpServletResponseWrapper
{
    /**
     * Adds nothing to the javax.servlet wrapper; it only gives the type in wt.servlet.
     */
    public HttpServletResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }
}
