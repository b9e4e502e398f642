package wt.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.EncodingConverter;

/**
 * Bridge servlet for mapping trustedAuth requests to a path handled by
 * the protocol authentication portal or processed in the unprotected virtual
 * host.  If the {@link #PREFIX_REQUEST_ATTR_NAME} request attribute exists
 * on the first invocation, then it indicates that the original access to
 * {@code trustedAuth} was via the protocol authentication URL.
 */
public final class AuthBridgeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The class name.
     */
    private static final String CLASSNAME = AuthBridgeServlet.class.getName();

    /**
     * The protocol authentication prefix.
     */
    public static final String PROTOCOL_AUTH_PREFIX = "protocolAuth";

    /**
     * The name of the trusted authentication servlet context.
     */
    public static final String TRUSTED_AUTH_PREFIX = "trustedAuth";

    /**
     * The name of the servlet request attribute for the authentication path
     * prefix.
     */
    public static final String PREFIX_REQUEST_ATTR_NAME = "wt.servlet.AuthBridgeServlet.authPrefix";

    /**
     * The logger.
     */
    private Logger logger;

    /**
     * Initializes this servlet.
     */
    @Override
    public void init() throws ServletException {
        super.init();
        logger = LogR.getLogger(CLASSNAME);
    }

    /**
     * Destroys this servlet.
     */
    @Override
    public void destroy() {
        logger = null;
        super.destroy();
    }

    /**
     * Services the request.
     */
    @Override
    protected void service(final HttpServletRequest req,
                           final HttpServletResponse res)
        throws ServletException, IOException {

        // Only authenticated requests are bridged. Without a remote user, the request gets a 403
        // and is never forwarded.
        if (req.getRemoteUser() == null) {

            //
            // no authentication, report an error
            //

            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            logger.error("Request rejected due to lack of remote user");
            return;
        }

        //
        // validate the original request path
        //

        final String path = req.getPathInfo();
        // A request to the bare servlet mapping has no path info and so nothing to forward to. It
        // is rejected with the same 403.
        if (path == null) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            logger.error("Request rejected due to lack of path info");
            return;
        }

        //
        // forward request
        //

        // The path is URL-escaped before it is used for dispatching.
        final String escapedPath = EncodingConverter.escape(path);
        // The escaped path is resolved relative to the current request, so the dispatcher reaches
        // the same path under whichever context mapping received this request.
        final RequestDispatcher rd = req.getRequestDispatcher(escapedPath);

        if (rd == null) {

            //
            // Should never happen: valid auth requests with a remote user
            // should have a protocolAuth handler in the application context
            // under /protocolAuth/* or the unprotected virtual host under
            // /trustedAuth/*.
            //

            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            logger.error("Request rejected because a request dispatcher " +
                "could not be obtained for " + escapedPath);
            return;
        }

        final Object currentPrefix =
            req.getAttribute(PREFIX_REQUEST_ATTR_NAME);
        final String requestPrefix = getRequestPrefix(req);

        // When this servlet is reached again through a forward, the prefix from the earlier pass
        // is joined to this pass's servlet path with a slash, for example "protocolAuth" and
        // "/trustedAuth" give "protocolAuth/trustedAuth". If this pass has no servlet path, the
        // result ends in a bare slash.
        final String prefix = (currentPrefix != null)
                            ? (currentPrefix + "/" + 
                               (requestPrefix != null ? requestPrefix : ""))
                            : requestPrefix;

        if (logger.isDebugEnabled()) {
            logger.debug("prefix: " + prefix);
        }

        try {

            if (prefix != null) {
                // A null prefix leaves the attribute unset for the forward. The finally block
                // still clears it.
                req.setAttribute(PREFIX_REQUEST_ATTR_NAME, prefix);
            }

            rd.forward(req, res);

        } finally {

            // The attribute is restored after the forward returns or throws, so code further up
            // the dispatch chain sees only its own prefix and never the one set for this nested
            // forward.
            if (currentPrefix != null) {
                req.setAttribute(PREFIX_REQUEST_ATTR_NAME, currentPrefix);

            } else {

                //
                // NOTE: If there is no authentication prefix, it must be unset
                // in case it has been set higher in the dispatcher chain.
                // The saved (null) value is restored unconditionally, in
                // order to handle the case in which the value was set
                // temporarily.
                //

                req.removeAttribute(PREFIX_REQUEST_ATTR_NAME);
            }
        }
    }

    /**
     * Returns the request prefix which should be added as the prefix in a
     * logon URL to redirect back to the original request.
     *
     * @param   req     the servlet request
     *
     * @return
     *          the authentication prefix if the servlet path is non-zero in
     *          length, or {@code null}
     */
    private String getRequestPrefix(final HttpServletRequest req) {

        final String servletPath = req.getServletPath();
        if (servletPath == null) {
            logger.debug("Servlet path was null");
            return null;
        }

        // An empty servlet path, as with a default or root mapping, gives no prefix.
        if (servletPath.length() == 0) {
            logger.debug("Servlet path was empty string");
            return null;
        }

        // The servlet path starts with a slash, so "/trustedAuth" becomes "trustedAuth".
        return servletPath.substring(1);
    }

}
