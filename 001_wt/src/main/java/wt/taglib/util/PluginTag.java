/*
 * Renders a JSP tag that either writes an applet-embedding tag through PluginTagGenerator or
 * forwards the request to a Java Web Start JNLP generator servlet. The setters collect tag
 * attributes into one Properties object, and a nested params subtag hands over applet parameters
 * through setParameters. doEndTag reads both, and it installs a WTContextBean on the request only
 * when none is there, tearing it down afterwards. Web Start is chosen only when the User-Agent
 * matches a configured pattern, the response is uncommitted and the parameters or a system
 * property opt in. In that case getJnlpRequestParameters builds a parameter map, and
 * ForwardedRequest presents that map to the servlet in place of the original request parameters.
 */
package wt.taglib.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import wt.httpgw.WTContextBean;
import wt.jmx.core.MBeanUtilities;
import wt.servlet.HttpServletRequestWrapper;

/**
 * Provides a handler for the &lt;plugin&gt; tag.  The tag defines
 * the Java plug-in applet tag and provides additional functions,
 * such as checking for the existence of the JRE on the browser.
 *
 */
public class PluginTag extends BodyTagSupport
    implements ParamsSubtag, FallbackSubtag
{
    ////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;
    // Tag attributes
    Properties attributes = new Properties();
    // Applet parameters
    Properties parameters;
    // System properties
    public static final String BROWSER_RUN_VIA_JWS_KEY = "wt.applet.chrome.runViaJavaWebStart";

    ////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////

    public PluginTag() throws JspException
    {
    }

    // Set tag attributes
    public void setType(String value) {attributes.setProperty("type", value);}
    public void setCode(String value) {attributes.setProperty("code", value);}
    public void setCodebase(String value) {attributes.setProperty("codebase", value);}
    public void setName(String value) {attributes.setProperty("name", value);}
    public void setId(String value) {attributes.setProperty("id", value);}
    /**
     * A null or empty value removes the key, so the property is absent rather than stored as an
     * empty string.
     */
    public void setUseMicrosoftEolasWorkaround(String value) {
        if(null != value && value.length() > 0) {
            attributes.setProperty("useMicrosoftEolasWorkaround", value);
        } else {
            attributes.remove("useMicrosoftEolasWorkaround");
        }
    }
    public void setArchive(String value) {attributes.setProperty("archive", value);}
    public void setAlign(String value) {attributes.setProperty("align", value);}
    public void setHeight(String value) {attributes.setProperty("height", value);}
    public void setWidth(String value) {attributes.setProperty("width", value);}
    public void setHspace(String value) {attributes.setProperty("hspace", value);}
    public void setVspace(String value) {attributes.setProperty("vspace", value);}
    public void setJreversion(String value) {attributes.setProperty("jreversion", value);}
    public void setNspluginurl(String value) {attributes.setProperty("nspluginurl", value);}
    public void setIepluginurl(String value) {attributes.setProperty("iepluginurl", value);}
    public void setCheckerApplet(String value) {attributes.setProperty("checkerApplet", value);}
    @Override
    public void setFallback(String fallback) {attributes.setProperty("fallback", fallback);}

    // Set the nested body (optional) parameters for this tag.
    @Override
    public void setParameters(Properties props)
    {
        // Stores the caller's Properties reference. It stays null when no nested params tag calls
        // this, and a null value rules out the Web Start path in doEndTag.
        parameters = props;
    }


    // Writes applet tag to HTML body
    public int doEndTag() throws JspException
    {

        try {
            ServletRequest request = pageContext.getRequest();
            WTContextBean context_bean = null;
            if (request != null) {
                Object obj = request.getAttribute("wtcontext");
                // A bean is created only when the request lacks one. Otherwise context_bean stays
                // null, so the inner finally block tears down only a bean this tag created and
                // leaves an existing one in place.
                if (!(obj instanceof WTContextBean)) {
                    context_bean = new WTContextBean();
                    request.setAttribute("wtcontext", context_bean);
                    // activate wt context
                    context_bean.setActive(true);
                    if (request instanceof HttpServletRequest) {
                        // set the request into the bean
                        context_bean.setRequest((HttpServletRequest) request);
                    }
                }
            }

            try
            {
                // Non-HTTP requests give a null userAgent, which willRunViaJavaWebStartStatic
                // rejects, so those requests always take the generator path.
                String userAgent = request instanceof HttpServletRequest
                        ? ((HttpServletRequest) request).getHeader("User-Agent") : null;

                // Java Web Start is used only when several conditions all hold. The user agent
                // must match a configured pattern, and the response must not be committed yet,
                // because forward() needs an uncommitted response. Then either the tag parameters
                // opt in with "true" or the system property is "force". The parameters object must
                // have been set by a nested params tag, or Web Start is not used.
                boolean runViaJWS = willRunViaJavaWebStartStatic(userAgent)
                        && !pageContext.getResponse().isCommitted()
                        && parameters != null
                        && ("true".equals(parameters.getProperty(BROWSER_RUN_VIA_JWS_KEY))
                           || "force".equals(MBeanUtilities.getProperties().getProperty(BROWSER_RUN_VIA_JWS_KEY)));

                if (!runViaJWS)
                {
                    PluginTagGenerator generator = new PluginTagGenerator(
                            userAgent);
                    generator.setAttributes(attributes);
                    generator.setParameters(parameters);
                    generator.printTag(new PrintWriter(pageContext.getOut()));
                }
                else
                {
                    // The map is wrapped as unmodifiable so the forward target cannot change what
                    // ForwardedRequest returns from getParameterMap.
                    Map<String, String[]> jnlpReqParamMap =
                            Collections.unmodifiableMap(getJnlpRequestParameters());

                    ServletRequest forwardedRequest =
                            new ForwardedRequest(request, jnlpReqParamMap);

                    request.getRequestDispatcher("/servlet/JNLPGeneratorServlet")
                            .forward(forwardedRequest, pageContext.getResponse());
                    // the response now belongs to the forward target, so the rest of the page is skipped
                    return SKIP_PAGE;
                }
            } finally {
                // This runs before the outer finally, on both the normal and the forwarded path.
                // It removes the attribute and destroys the bean this tag added.
                if (context_bean != null) {
                    if (request != null) {
                        request.removeAttribute("wtcontext");
                    }
                    // deactivate context
                    context_bean.setActive(false);
                    context_bean.destroy();
                }
            }
        } catch (Exception other)
        {
            // Any failure, whether from the forward, the generator or the context bean, reaches
            // the page as a JspException.
            throw new JspException(other);
        } finally
        {
            // release() runs on every exit: the SKIP_PAGE return, the EVAL_PAGE return and thrown
            // exceptions.
            release();
        }

        // continue evaluating the rest of the page
        return EVAL_PAGE;
    }



    ////////////////////////////////////////////////////////////
    // Java Web Start related stuff
    ////////////////////////////////////////////////////////////

    // Patterns for userAgent of browsers that are configured to run applet via Java Web Start
    private static final class RunViaJWSBrowserVersions
    {
        /**
         * This holder class makes the patterns load once, on the first call to
         * willRunViaJavaWebStartStatic. Property changes made after that are not seen by this
         * class.
         */
        static final List<String> REGEX_PATTERNS = getJWSBrowserVersionRegexPatterns();
    }

    private static List<String> getJWSBrowserVersionRegexPatterns()
    {
        Properties props = MBeanUtilities.getProperties();
        String browserListString = props.getProperty("wt.applet.runViaJavaWebStart.browserList", "");
        // Tokens are not trimmed. A browserList of "chrome,edge" looks up
        // wt.applet.chrome.runViaJavaWebStart.userAgentPattern and the matching key for edge, but
        // "chrome, edge" would look up a key containing " edge".
        StringTokenizer toker = new StringTokenizer(browserListString, ",");
        List<String> regexPatterns = new ArrayList<>();
        while (toker.hasMoreElements())
        {
            String browser = (String) toker.nextElement();
            String pattern = props.getProperty("wt.applet." + browser + ".runViaJavaWebStart.userAgentPattern", "");
            // A browser with a missing or empty pattern adds nothing to the list.
            if (!pattern.isEmpty())
            {
                regexPatterns.add(pattern);
            }
        }
        return regexPatterns;
    }

    /**
     * Determines, whether applet for this user agent will run via Java Web Start
     * @param userAgent the User-Agent header of the request
     * @return true if applet would run via Java Web Start for the specified useragent
     */
    public static boolean willRunViaJavaWebStartStatic(String userAgent)
    {
        if (userAgent == null || userAgent.isEmpty())
            return false;

        boolean matches = false;
        for (String pattern : RunViaJWSBrowserVersions.REGEX_PATTERNS)
        {
            // String.matches needs the whole header to match the regex. A pattern of just "Chrome"
            // matches only a User-Agent that is exactly "Chrome".
            if (userAgent.matches(pattern))
            {
                matches = true;
                break;
            }
        }
        if (!matches)
        {
            return false;
        }

        // Running via JWS can still be suppressed by the property
        String chromeRunViaJWSProperty = MBeanUtilities.getProperties().getProperty(BROWSER_RUN_VIA_JWS_KEY, "true");
        return "true".equals(chromeRunViaJWSProperty) ||
               "force".equals(chromeRunViaJWSProperty);
    }

    /**
     * These names are skipped when copying tag parameters, so a parameter cannot add a second
     * mainClass, appletClass or boot_class entry next to the fixed ones added below.
     */
    private static final Set<String> RESERVED_PARAM_NAMES = new HashSet<>(Arrays.asList(
            "appletClass", "boot_class", "mainClass"));

    private Map<String, String[]> getJnlpRequestParameters()
    {
        // This dereferences parameters without a null check, so it depends on doEndTag having
        // already required a non-null parameters object.
        boolean signedCheckerApplet = "true".equals(parameters.getProperty("signedCheckerAppletJar"));
        Map<String, String[]> reqParamMap = new LinkedHashMap<>();

        // When cache_archive is unset, jars is "" and the value sent becomes
        // ",lib/JWSUtil.jar,wtClientChecker.jar", with a leading comma.
        String jars = parameters.getProperty("cache_archive", "");
        if (signedCheckerApplet)
        {
            setRequestParameter(reqParamMap, "jars", jars + ",lib/JWSUtil.jar,wtClientChecker-signed.jar");
            setRequestParameter(reqParamMap, "allperm", "1");
            setRequestParameter(reqParamMap, "mainclass", "com.ptc.jws.AppletRunner");
            setRequestParameter(reqParamMap, "omitSid", "true");
        }
        else
        {
            setRequestParameter(reqParamMap, "jars", jars + ",lib/JWSUtil.jar,wtClientChecker.jar");
            setRequestParameter(reqParamMap, "mainclass", "com.ptc.jws.JNLPApplicationLauncher");
        }


        setRequestParameter(reqParamMap, "vm_args", parameters.getProperty("java_arguments"));

        String title = parameters.getProperty("title");
        if (title == null && jars != null)
        {
            // Splitting on dots and commas gives the first jar's name without its extension. For
            // example, "lib/app.jar,lib/x.jar" gives the title "lib/app", and an empty jars string
            // gives the title "".
            String[] jarArr = jars.split("[\\.,]");
            title = jarArr[0];
        }
        setRequestParameter(reqParamMap, "title", title);
        setRequestParameter(reqParamMap, "jnlpFilename", parameters.getProperty("jnlpFilename"));

        List<String> jnlpParams = new ArrayList<>();
        // The signed branch sends AppletRunner directly as the mainclass request parameter, so it
        // is passed as an applet parameter only in the unsigned case.
        if (!signedCheckerApplet)
            jnlpParams.add("mainClass=com.ptc.jws.AppletRunner");
        jnlpParams.add("appletClass=wt.clients.checker.CheckerApplet");
        jnlpParams.add("boot_class=" + attributes.getProperty("code"));

        boolean resizable = false;
        // A percent size marks the window as resizable and is not passed on. A fixed size is added
        // only when the parameters lack that key, because the copy loop below already emits the
        // parameter's own value. For example, width "100%" and height "600" give resizable=true
        // and height=600.
        for (String dimension : new String[] {"width", "height"})
        {
            String value = attributes.getProperty(dimension);
            if (value != null)
            {
                if (value.contains("%"))
                {
                    resizable = true;
                }
                else
                {
                    if (!parameters.containsKey(dimension))
                    {
                        jnlpParams.add(dimension + '=' + value);
                    }
                }
            }
        }
        // An explicit resizable parameter wins, since the copy loop below adds it instead.
        if (!parameters.containsKey("resizable"))
        {
            jnlpParams.add("resizable=" + resizable);
        }



        // stringPropertyNames also includes default properties, and its order is unspecified, so
        // the order of these entries can vary.
        for (String parameterName : parameters.stringPropertyNames())
        {
            if (!RESERVED_PARAM_NAMES.contains(parameterName))
            {
                jnlpParams.add(parameterName + '=' + parameters.getProperty(parameterName));
            }
        }
        // All applet parameters travel as one multi-valued "params" request parameter in the form
        // "name=value".
        reqParamMap.put("params", jnlpParams.toArray(new String[jnlpParams.size()]));
        return reqParamMap;
    }

    private void setRequestParameter(final Map<String, String[]> reqParamMap, final String name, final String value)
    {
        // Null values are left out, so a missing java_arguments or title leaves that key absent
        // instead of mapping it to null.
        if (value != null)
        {
            reqParamMap.put(name, new String[]{value});
        }
    }

    /**
     * Only the parameter accessors are overridden; other request calls go to the wrapped request.
     * The cast is valid because the Web Start path needs a non-null User-Agent, which only an
     * HttpServletRequest supplies in doEndTag.
     */
    private static final class ForwardedRequest extends HttpServletRequestWrapper
    {
        private final Map<String, String[]> forwardedRequestParameters;

        ForwardedRequest(final ServletRequest originalRequest, final Map<String, String[]> reqParamMap)
        {
            super((HttpServletRequest) originalRequest);
            this.forwardedRequestParameters = reqParamMap;
        }

        public String[] getParameterValues(final String name)
        {
            return forwardedRequestParameters.get(name);
        }

        public Enumeration<String> getParameterNames()
        {
            return Collections.enumeration(forwardedRequestParameters.keySet());
        }

        public Map<String, String[]> getParameterMap()
        {
            return forwardedRequestParameters;
        }

        @Override
        public String getParameter(final String name)
        {
            // Returns the first value, or null when the name is absent or maps to an empty array.
            String[] value = forwardedRequestParameters.get(name);
            return value != null && value.length > 0
                            ? value[0]
                            : null;
        }
    }
}
