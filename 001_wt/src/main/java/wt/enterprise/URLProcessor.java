package wt.enterprise;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.log4j.LogR;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.FormTaskDelegateFactory;
import wt.templateutil.processor.HTTPState;
import wt.util.HTMLEncoder;
import wt.util.WTException;

/**
 * The processor behind the URLTemplateAction links: reads the context of a request, finds the
 * template processor of its action and context object and lets it answer; form posts are handed
 * to the form task delegate of the action.
 */
public class URLProcessor extends BasicTemplateProcessor {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";
    private static final Logger logger = LogR.getLogger(URLProcessor.class.getName());

    static final long serialVersionUID = 1;

    public static void URLTemplateAction(HTTPRequest request, HTTPResponse response) throws WTException {
        HTTPState httpState = new HTTPState();
        httpState.setRequestObj(request);
        httpState.setResponseObj(response);
        try {
            URLProcessor reader = new URLProcessor();
            reader.setState(httpState);
            // This must come before the lookup, which takes the context action, object and class
            // name from the state that readContext fills.
            reader.readContext(request);
            TemplateProcessorFactory factory = new TemplateProcessorFactory();
            // With no context object, the processor is chosen by class name, and the factory then
            // makes an instance of that class.
            TemplateProcessor tp = (httpState.getContextObj() != null)
                    ? factory.getTemplateProcessor(httpState.getContextAction(), httpState.getContextObj())
                    : factory.getTemplateProcessor(httpState.getContextAction(), httpState.getContextClassName());
            // The state is attached before handling so the processor can reach it through bizData.
            request.bizData = httpState;
            // Only a BasicTemplateProcessor takes the state. Other processors see only the request
            // and response.
            if (tp instanceof BasicTemplateProcessor) {
                ((BasicTemplateProcessor) tp).setState(httpState);
            }
            tp.handleRequest(request, response);
        } catch (Exception e) {
            // Every failure in the try, the processor lookup included, is answered as an error
            // response instead of being thrown.
            handleException(request, response, e);
        }
    }

    /**
     * The locale of the request: the first of the languages it accepts (cgi.http_accept_language)
     * that the server has, else the server's default locale.
     */
    public static java.util.Locale getLocale(HTTPRequest request) {
        return wt.httpgw.LanguagePreference.getLocale((request == null) ? null : request.getProperty("cgi.http_accept_language"));
    }

    /**
     * Returns a copy of the properties whose keys are in upper case.
     */
    public static Properties copyToUpperCase(Properties props) {
        Properties upper = new Properties();
        if (props != null) {
            for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                // Keys that differ only in case fold into one, and the value met last in the
                // enumeration wins. Null props give an empty result.
                upper.setProperty(key.toUpperCase(), props.getProperty(key));
            }
        }
        return upper;
    }

    /**
     * Returns the first properties with the entries of the second added (the second's win).
     */
    public static Properties mergeProperties(Properties into, Properties from) {
        // into is changed in place and returned. Only a null into gets a new Properties.
        Properties merged = (into == null) ? new Properties() : into;
        if (from != null) {
            // putAll copies only the entries in from's own table, not its defaults.
            merged.putAll(from);
        }
        return merged;
    }

    /**
     * Rejects posted values that carry script into the page.
     */
    public static void validatePostStringStatic(Properties props) throws WTException {
        if (props == null) {
            return;
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            // The check ignores case and finds "<script" anywhere in a value; keys are not
            // checked. Only the first offending key met is reported.
            if (value != null && value.toLowerCase().contains("<script")) {
                throw new WTException(RESOURCE, "0", new Object[] { key });
            }
        }
    }

    /**
     * Answers a failed request: status 500 and the message of the exception.
     */
    public static void handleException(HTTPRequest request, HTTPResponse response, Exception exception) {
        logger.error("URLTemplateAction failed", exception);
        // The status is set before any body is written. A null message is written as the text
        // "null", HTML-encoded.
        response.setStatus(500);
        try {
            OutputStream out = response.getOutputStream();
            String message = exception.getLocalizedMessage();
            out.write(HTMLEncoder.encodeForHTMLContent(String.valueOf(message)).getBytes(HTMLTemplate.DEFAULT_ENCODING));
            out.flush();
        } catch (IOException e) {
            logger.error("Cannot write the error response", e);
        }
    }

    /**
     * Lets the form task delegate of the state's context object and action process the posted
     * form.
     */
    protected static void processAction(HTTPState state, HTTPRequest request, ContentHTTPStream stream) throws WTException {
        FormTaskDelegate delegate = new FormTaskDelegateFactory().getFormTaskDelegate(state.getContextObj(), state.getContextAction());
        delegate.setState(state);
        try {
            delegate.processAction(stream);
        } catch (WTException e) {
            // A WTException passes through unchanged; any other exception is wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new WTException(e);
        }
        // The state is attached to the request only after the delegate has finished without error.
        request.bizData = state;
    }
}
