package wt.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.verification.CallContext;

/**
 * <p>Filter which removes properties from the properties file response.</p>
 * <p><table border = '1'>
 * <tr><td><code>propertiesToExclude</code></td><td>Comma or whitespace-separated list of properties which should be excluded from the response.  The <code>$(propertyName)</code> notation for property substitution is also supported</td></tr>
 * <tr><td><code>trustedHostsUnfiltered</code></td><td>If {@code "false"}, then this filter will perform properties filtering for all hosts</td></tr>
 * </table></p>
 * <pre>
 *  &lt;filter&gt;
 *      &lt;filter-name&gt;propFilter&lt;/filter-name&gt;
 *      &lt;filter-class&gt;wt.servlet.PropertiesFilter&lt;/filter-class&gt;
 *      &lt;init-param&gt;
 *          &lt;param-name&gt;propertiesToExclude&lt;/param-name&gt;
 *          &lt;param-value&gt;$(excludeProps)&lt;/param-value&gt;
 *      &lt;/init-param&gt;
 *  &lt;/filter&gt;
 *  &lt;filter-mapping&gt;
 *      &lt;filter-name&gt;propFilter&lt;/filter-name&gt;
 *      &lt;servlet-name&gt;PropertiesServlet&lt;/servlet-name&gt;
 *  &lt;/filter-mapping&gt;
 * </pre>
 */
public final class PropertiesFilter implements Filter {

    /**
     * The logger.
     */
    private Logger logger;
    
    /**
     * The name of this filter.
     */
    private String filterName;

    /**
     * If {@code true}, then trusted hosts are returned without properties filtering.
     */
    private boolean trustedHostsUnfiltered;

    /**
     * The list of properties to exclude.
     */
    private String[] propertiesToExclude;

    /**
     * Performs filter initialization.
     */
    public void init(final FilterConfig cfg) throws ServletException {

        logger = LogR.getLogger(PropertiesFilter.class.getName());
        filterName = cfg.getFilterName();
        // Any value other than exactly "false", including an absent parameter, leaves trusted
        // hosts unfiltered.
        trustedHostsUnfiltered =
            !"false".equals(cfg.getInitParameter("trustedHostsUnfiltered"));

        final String propsToExclude =
            cfg.getInitParameter("propertiesToExclude");

        // With no parameter, propertiesToExclude stays null and filterProperties removes nothing.
        // The response is still parsed and re-stored.
        if (propsToExclude != null) {

            final ArrayList<String> list = new ArrayList<String>();
            addStringEntries(list, propsToExclude,
                MBeanUtilities.getProperties());

            propertiesToExclude = list.toArray(new String[list.size()]);

            if (logger.isDebugEnabled()) {
                logger.debug(filterName +
                    ": Properties to exclude - " +
                    Arrays.toString(propertiesToExclude));
            }

        } else if (logger.isDebugEnabled()) {
            logger.debug(filterName + ": No properties excluded");
        }
    }

    /**
     * Parses the list of properties to exclude into the list of String
     * property identifiers.  Values which begin with {@code $(} and end with
     * {@code )} are treated as property substitutions, and evaluated using
     * the specified properties.
     *
     * @param   list    the list to which parsed property entries will be added
     * @param   value   the value to be parsed
     * @param   props   the properties object used to resolve property
     *                  substitutions
     */
    private static void addStringEntries(final ArrayList<String> list,
                                         final String value,
                                         final Properties props) {

        //
        // Separate input by commas or other whitespace.
        //

        final String[] entries = value.split("(\\s|,)+");
        // A leading separator makes split return an empty first entry, so an empty string can end
        // up in the list. Removing it has no effect.
        list.ensureCapacity(list.size() + entries.length);

        for (final String entry : entries) {

            //
            // Check if entry is formatted as $(propertyEntry).
            //

            if (entry.startsWith("$(") && entry.endsWith(")")) {

                //
                // If yes, extract the propertyEntry and look it
                // up in the properties object.
                //

                final String propValue =
                    props.getProperty(entry.substring(2, entry.length()-1));

                //
                // If the property exists, recursively parse the property
                // value.  If not, do nothing.
                //

                if (propValue != null) {
                    // A substituted value is split and resolved again, so it may itself hold
                    // several names or further $(name) references. A property that refers to
                    // itself, directly or through others, recurses without end. An unknown name
                    // adds nothing.
                    addStringEntries(list, propValue, props);
                }

            } else {

                //
                // Otherwise, this is a valid entry; add it to the list.
                //

                list.add(entry);
            }
        }
    }

    /**
     * Performs filter cleanup.
     */
    public void destroy() {
        propertiesToExclude = null;
        trustedHostsUnfiltered = false;
        filterName = null;
        logger = null;
    }

    /**
     * Forwards the request through the filter chain.
     */
    public void doFilter(final ServletRequest req, 
                         final ServletResponse resp, 
                         final FilterChain cf)
        throws IOException, ServletException {

        if (!(resp instanceof HttpServletResponse)) {

            //
            // Should never happen, but if it does, don't try to do anything.
            //

            if (logger.isEnabledFor(Level.WARN)) {
                logger.warn(filterName +
                    ": Non-HTTP request received, but this " +
                    "filter only filters HTTP requests");
            }

            cf.doFilter(req, resp);
            return;
        }

        if (trustedHostsUnfiltered) {

            //
            // If trustedHostsUnfiltered is enabled, and the remote host
            // is trusted, then forward the request without filtering.
            //

            final String host = req.getRemoteHost();
            // Only trusted hosts skip filtering. Every other host falls through to the buffered,
            // filtered response.
            if (CallContext.isTrustedHost(host, false)) {

                if (logger.isDebugEnabled()) {
                    logger.debug(filterName +
                        ": Not filtering response to trusted host - " + host);
                }

                cf.doFilter(req, resp);
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(filterName + ": filtering request");
        }

        final FilteredResponse frsp = 
            new FilteredResponse((HttpServletResponse) resp);

        // The whole downstream output is buffered in the wrapper. Nothing reaches the client until
        // finish parses it, removes excluded keys and writes it out again.
        cf.doFilter(req, frsp);
        // finish is not reached if the chain throws, so buffered output is then discarded.
        frsp.finish();
    }

    /**
     * Removes excluded properties from the specified properties object.
     *
     * @param   props   the properties object to filter
     */
    void filterProperties(final Properties props) {
        if (this.propertiesToExclude != null) {
            for (final String prop : this.propertiesToExclude) {
                props.remove(prop);
            }
        }
    }

    /**
     * Wrapper for HTTP servlet response which filters output in order to
     * remove excluded properties.
     */
    private final class FilteredResponse extends HttpServletResponseWrapper {

        /**
         * Creates a new FilteredResponse for the specified HTTP response.
         *
         * @param   resp    the HTTP response to wrap.
         */
        FilteredResponse(final HttpServletResponse resp) {
            super(resp);
        }

        /**
         * Returns the response writer, optionally filtering properties.
         */
        @Override
        public PrintWriter getWriter() throws IOException {

            // The writer is created once and reused, so every write in one response lands in the
            // same buffer.
            if (writer == null) {
                 writer = new FilteredPrintWriter(super.getWriter(),
                     new StringWriter());
            }

            return writer;
        }

        /**
         * Returns the response output stream, optionally filtering properties.
         */
        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (outputStream == null) {
                outputStream = new FilteredOutputStream(super.getOutputStream());
            }
            return outputStream;
        }

        /**
         * Clears cached values so that subsequent invocations of
         * {@code getWriter} and {@code getOutputStream} will return
         * newly-created values.
         */
        @Override
        public void reset() {
            super.reset();
            // Dropping the cached wrappers after a reset discards any buffered, unfiltered content
            // along with the backing response's buffer.
            outputStream = null;
            writer = null;
        }

        /**
         * Clears cached values so that subsequent invocations of
         * {@code getWriter} and {@code getOutputStream} will return
         * newly-created values.
         */
        @Override
        public void resetBuffer() {
            super.resetBuffer();
            outputStream = null;
            writer = null;
        }

        /**
         * Flushes any unfiltered content to the backing response.
         *
         * @throws IOException
         *              if an I/O error occurs
         */
        void finish() throws IOException {
             // Only one of the two buffers is flushed, and the stream takes precedence. Output
             // written through both getWriter and getOutputStream would lose the writer's content.
             if (outputStream != null) {
                 outputStream.finish();
                 outputStream = null;

             } else if (writer != null) {
                 writer.finish();
                 writer = null;
             }
        }

        /**
         * The filtered print writer.
         */
        private FilteredPrintWriter writer;

        /**
         * The filtered output stream.
         */
        private FilteredOutputStream outputStream;

        //
        // Methods which override behavior in the backing response.
        //

        /**
         * Ignores the content length, since the filtered output differs
         * in length from the original.
         *
         * @param   len     the length value to be ignored
         */
        public void setContentLength(final int len) {
        }

        /**
         * Ignores the content length, since the filtered output differs
         * in length from the original.
         *
         * @param   len     the length value to be ignored
         */
        public void setContentLengthLong(final long len) {
        }

        /**
         * Adds an integer header to this response, ignoring the Content-Length
         * header.
         *
         * @param   name    the header name
         * @param   value   the header value
         */
        @Override
        public void addIntHeader(final String name, final int value) {
            // Content-Length is blocked in every header form, because the re-stored properties
            // differ in length from what the servlet declared.
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.addIntHeader(name, value);
            }
        }

        /**
         * Sets an integer header on this response, ignoring the Content-Length
         * header.
         *
         * @param   name    the header name
         * @param   value   the header value
         */
        @Override
        public void setIntHeader(final String name, final int value) {
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.setIntHeader(name, value);
            }
        }

        /**
         * Adds a string header to this response, ignoring the Content-Length
         * header.
         *
         * @param   name    the header name
         * @param   value   the header value
         */
        @Override
        public void addHeader(final String name, final String value) {
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.addHeader(name, value);
            }
        }

        /**
         * Sets a string header on this response, ignoring the Content-Length
         * header.
         *
         * @param   name    the header name
         * @param   value   the header value
         */
        @Override
        public void setHeader(final String name, final String value) {
            if (!"Content-Length".equalsIgnoreCase(name)) {
                super.setHeader(name, value);
            }
        }
    }

    /**
     * PrintWriter which delays writing an unfiltered response until finished.
     */
    private final class FilteredPrintWriter extends PrintWriter {

        private final StringWriter stringWriter;
        private final PrintWriter writer;

        /**
         * Creates a FilteredPrintWriter.
         *
         * @param   pw  the PrintWriter to back
         * @param   sw  the String in which the original output will be stored
         */
        FilteredPrintWriter(final PrintWriter pw, final StringWriter sw) {
            super(sw);
            this.stringWriter = sw;
            this.writer = pw;
        }

        /**
         * Processes the response, removing any excluded properties, and
         * writes the resultant properties to the backing writer.
         * @throws IOException
         *              if an I/O error occurs
         */
        void finish() throws IOException {

            final Properties props = new Properties();
            // The buffered text is parsed as properties. Comments and formatting in the original
            // are lost, and store writes its own timestamp comment instead.
            props.load(new StringReader(stringWriter.toString()));

            filterProperties(props);
            // Output goes to the backing writer, which is then left to the container to flush and
            // close.
            props.store(writer, null);
        }
    }

    /**
     * ServletOutputStream which delays writing an unfiltered response until
     * finished.
     */
    private final class FilteredOutputStream extends ServletOutputStream {

        /**
         * The original response output stream.
         */
        private final ServletOutputStream out;

        /**
         * The buffer holding the unfiltered output.
         */
        private final ByteArrayOutputStream baos = 
            new ByteArrayOutputStream();

        /**
         * Creates a new FilteredOutputStream.
         *
         * @param   out     the original backing output stream
         */
        FilteredOutputStream(final ServletOutputStream out) {
            this.out = out;
        }

        /**
         * Writes a single byte to the buffer.
         */
        public void write(final int i) throws IOException {
            this.baos.write(i);
        }

        /**
         * Writes multiple bytes to the buffer.
         */
        public void write(final byte[] buf, final int off, final int len)
            throws IOException {

            baos.write(buf, off, len);
        }

        /**
         * Flushes filtered response to the backing stream.
         *
         * @throws IOException
         *              if an I/O error occurs
         */
        void finish() throws IOException {

            final Properties props = new Properties();
            // Properties.load on a byte stream reads ISO-8859-1 with escapes, and store writes the
            // same way. Characters outside that range come out as unicode escapes.
            props.load(new ByteArrayInputStream(baos.toByteArray()));

            filterProperties(props);
            props.store(this.out, null);
        }

        @Override
        public boolean isReady() {
            // Readiness and listeners are delegated to the backing stream. Writes only fill the
            // in-memory buffer, so the backing stream sees bytes only at finish.
            return out.isReady();
        }

        /**
         * Specifies the write listener for this stream.
         *
         * @param   listener    the write listener
         */
        @Override
        public void setWriteListener(final WriteListener listener) {
            this.out.setWriteListener(listener);
        }
    }
}
