package wt.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.mbeans.Emailer;

/**
 * The WcUtils class contains utility methods for web components.
 */
public final class WcUtils {

    /**
     * Constants.
     */
    private static final String OMIT_STACK_TRACE_KEY =
        "wt.servlet.errorPage.omitStackTrace";
    private static final String ADMIN_EMAIL_LIST_KEY =
        "wt.servlet.errorPage.adminEmailList";


    /**
     * Checks a servlet context and request for the stack trace omission 
     * property.  If set, then this method will return true if the stack trace
     * should be omitted from any error pages.  If not set, this method will
     * return false only if the 
     * {@code wt.servlet.errorPage.omitStackTrace} property has
     * been set to {@code false}.
     *
     * @param   context     the servlet context
     * @param   req         the servlet request
     *
     * @return  the status of the stack trace omission flag
     */
    public static boolean shouldOmitStackTrace(
        final ServletContext context, final HttpServletRequest req) {

        //
        // Check flag in the user's session.
        //

        final HttpSession s = req.getSession(false);
        // The session setting wins over the context parameter and the server property. Any value
        // other than "true" there, including Boolean false, shows the stack trace.
        if (s != null) {
            final Object o  = s.getAttribute(OMIT_STACK_TRACE_KEY);
            if (o != null) {
                return "true".equals(o.toString());
            }
        }

        //
        // Check webapp-wide setting in the servlet context.
        //

        final String contextValue =
            context.getInitParameter(OMIT_STACK_TRACE_KEY);
        
        // A context parameter, when present, decides on its own, and only "true" omits the trace.
        // The server property is consulted only when neither the session nor the context sets the
        // key.
        if (contextValue != null) {
            return "true".equals(contextValue.toString());
        }

        // With the property absent or set to anything except "false", the trace is omitted.
        if ("false".equals(MBeanUtilities.getProperties().getProperty(
            OMIT_STACK_TRACE_KEY))) {

            //
            // The property is explicitly "false".
            //
            return false;
        }

        //
        // Default value is not to display the stack trace.
        //

        return true;
    }


    /**
     * Sets the "omit stack trace" value for the specified session.
     *
     * @param   s   the user's session
     * @param   b   {@code true} to omit the stack trace, or
     *              {@code false} to show it.
     */
    public static void setShouldOmitStackTrace(final HttpSession s,
                                               final boolean b) {

        // The value is stored as a Boolean, and shouldOmitStackTrace compares its toString with
        // "true".
        s.setAttribute(OMIT_STACK_TRACE_KEY, b);
    }


    /**
     * Retrieves a mailto URL for the list of administrator email addresses,
     * based on the settings for the server.  If no mail settings are present,
     * or the list of addresses is empty, then this method returns null.
     *
     * @param   errorId     the error id
     * @param   locale      the current locale
     *
     * @return  the mailto url, or null if one cannot be retrieved
     */
    public static String getAdminMailtoUrl(final Object errorId,
                                           final Locale locale)
        throws UnsupportedEncodingException {
        
        final Properties props = MBeanUtilities.getProperties();

        // A missing emailer, a null address list or an empty one all give null, so callers must
        // handle having no link.
        final Emailer emailer = Emailer.getInstance(null, false);
        if (emailer == null) {
            return null;
        }

        // With the list-name property unset, the "JMX-Administrators" list is used.
        final String[] addrs = emailer.getEmailAddressesForList(props.getProperty(ADMIN_EMAIL_LIST_KEY, "JMX-Administrators"));

        if (addrs == null) {
            return null;
        }

        if (addrs.length == 0) {
            return null;
        }

        final StringBuilder sb = new StringBuilder("mailto:");

        boolean firstOne = true;

        //
        // Build the list of email addresses.
        //

        for (final String addr : addrs) {

            if (firstOne) {
                firstOne = false;

            } else {
                // Addresses are joined with commas and no spaces, for example "a@x,b@y".
                sb.append(',');
            }

            sb.append(URLEncoder.encode(addr, "UTF-8"));
        }

        //
        // If error id present, add an open message.
        //
        
        if (errorId != null) {

            //
            // Add subject.
            //        

            sb.append("?subject=");
            final ResourceBundle rb =
                ResourceBundle.getBundle(errorPageResource.class.getName(),
                    locale);

            final String id = errorId.toString();

            sb.append(URLEncoder.encode(MBeanUtilities.formatMessage(
                rb.getString("9"), new Object[]{id}),
                "UTF-8"));

            //
            // Add message body.
            //

            sb.append("&body=");

            // The log viewer link is built from wt.server.codebase. When that property is unset,
            // the link starts with "null". The error id inside it is encoded here and again with
            // the rest of the body.
            final String logViewerUrl =
                props.getProperty("wt.server.codebase")
                + "/wtcore/jsp/jmx/logEvents.jsp?maxAge=9999&ageUnit=DAYS&crid=" 
                + URLEncoder.encode(id, "UTF-8");

            sb.append(URLEncoder.encode(
                MBeanUtilities.formatMessage(
                rb.getString("10"),
                new Object[]{logViewerUrl}), "UTF-8"));
        }

        //
        // URLEncoder encodes spaces as '+'; use %20 in the mailto URL.
        //

        return sb.toString().replaceAll("\\+", "%20");
    }
}
