package wt.workflow.work;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.TemplateProcessor;
import wt.enterprise.TemplateProcessorFactory;
import wt.enterprise.URLProcessor;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.FormTaskDelegateFactory;
import wt.templateutil.processor.HTTPState;
import wt.util.MPInputStream;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Entry points for workflow task pages. URLTemplateAction renders a page through a
 * TemplateProcessor, and processForm handles submitted task forms.
 */
public class WorkItemURLProcessor extends URLProcessor {
    private static final boolean VERBOSE;
    private static final String SERVICE_NAME = "WorkflowService";
    private static final String RESOURCE = "wt.workflow.work.workResource";

    private static final Logger logger = LogR.getLogger(WorkItemURLProcessor.class.getName());

    static {
        try {
            // The property defaults to true when absent, and when true the logger is forced to
            // DEBUG. Any failure here stops the class from loading.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.verbose", true);
            if(VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch(Throwable t) {
            logger.error(SERVICE_NAME + ": Error reading wt.workflow.* properties", t);
            throw new ExceptionInInitializerError(t);
        }
    }


    /**
     * Failures are not thrown to the caller. Both a WTException from setup and any exception from
     * handleRequest are passed to URLProcessor.handleException.
     */
    public static void URLTemplateAction(HTTPRequest httpRequestObj, HTTPResponse httpResponseObj ) throws WTException {
        try {
            if (logger.isDebugEnabled())
            {
                logger.debug("Entering URLProcessor.URLTemplateAction()...");
                logger.debug("Type of HTTP request is GET = " + httpRequestObj.isGetRequest());
            }
            String msgString = null;

            // construct an HTTPState object.
            // the HTTPState object will contain all required
            // information extracted from the HTTP request object,
            // i.e. the query string, form data if applicable, the
            // context object name, MIME type of the HTTP response object,
            // contextObject and context action.
            // this way, only the HTTPState object will be required
            // to passed to the URL template processing classes
            HTTPState httpState = new HTTPState();
            httpState.setRequestObj(httpRequestObj);
            httpState.setResponseObj(httpResponseObj);

            // check for multipart processing
            if (httpRequestObj.isPostRequest() && httpRequestObj.getProperty("cgi.multipart_boundary") != null)
            {
                // multipart input is not supported here
                msgString = WTMessage.getLocalizedMessage(RESOURCE, "202", null);
                throw new WTException(msgString);
            }

            // get the form data if this is a POST
            httpState.setFormData(httpRequestObj.getFormData());

            // get the query string data
            httpState.setQueryData(
                    HTTPRequest.splitQueryString(
                            httpRequestObj.getProperty("cgi.query_string", ""),
                            httpRequestObj.getEncoding()));
            // The key lookups that follow use uppercase names (OID, ACTION, CLASS), which is why
            // both property sets are converted by readContextStatic first.
            readContextStatic(httpState);

            if (logger.isDebugEnabled()) {
                logger.debug("  query string: " + httpState.getQueryData().toString());
                logger.debug("  action is: " + httpState.getContextAction());
                logger.debug("  contextObject: "+ httpState.getContextObj());
                logger.debug("  contextClass: " + httpState.getContextClassName());
            }
            TemplateProcessorFactory tpf = new TemplateProcessorFactory();
            TemplateProcessor tp = null;

            // retrieve the TemplatePorcessor
            if (httpState.getContextObj() != null ) {
                // The processor is chosen by context object when one was resolved, otherwise by
                // context class name.
                tp = tpf.getTemplateProcessor( httpState.getContextAction(), httpState.getContextObj() );
            } else {
                tp = tpf.getTemplateProcessor( httpState.getContextAction(), httpState.getContextClassName() );
            }

            if(logger.isDebugEnabled())
            {
                logger.debug("  TemplateProcessor from factory -> " + tp);
                logger.debug("  tp.getClass().getName() -> "  + tp.getClass().getName() );
            }
            // without an OID in the request there is no context object
            if (((httpState.getQueryData().getProperty("OID") == null) || (httpState.getQueryData().getProperty("OID").equals(""))) && ((httpState.getFormData().getProperty("OID") == null) || (httpState.getFormData().getProperty("OID").equals("")))) {
                // This happens after the processor was chosen, so the placeholder object set for
                // requests with neither OID nor CLASS still drives the lookup, but it is not
                // handed on to the processor.
                httpState.setContextObj(null);
            }
            httpRequestObj.bizData = httpState;

            if (tp instanceof BasicTemplateProcessor)
            {
                ((BasicTemplateProcessor) tp).setState( httpState );
            }

            try {
                tp.handleRequest(httpRequestObj, httpResponseObj);
            }
            catch (Exception exc) {
                URLProcessor.handleException(httpRequestObj,httpResponseObj,exc);
            }
        } catch (WTException exc) {
            URLProcessor.handleException(httpRequestObj,httpResponseObj,exc);
        }
    }

    /**
     * Resolves the action and the context from the merged query and form data. _ACTION wins over
     * ACTION. For the context, a non-empty OID wins over CLASS; with neither, a bare placeholder
     * Object is used.
     */
    public static void readContextStatic(HTTPState httpState) throws WTException {
        Properties inFormData= httpState.getFormData();
        inFormData = copyToUpperCase(inFormData);
        httpState.setFormData(inFormData);
        Properties inQueryData= httpState.getQueryData();
        inQueryData = copyToUpperCase(inQueryData);
        httpState.setQueryData(inQueryData);
        Properties queryProps=new Properties();
        queryProps = mergeProperties(queryProps, inQueryData);
        Properties props = mergeProperties(queryProps, inFormData);
        // Captured before validation. When a context object is already set, only the action is
        // resolved.
        boolean hasContextObj = httpState.getContextObj() != null;
        validatePostStringStatic(props);

        // get the context action
        // if there's both a 'ACTION' and '_ACTION' field defined,
        // use the '_ACTION' as the action.
        String cA = null;
        if (props.getProperty("_ACTION")!=null)
            cA = props.getProperty("_ACTION");
        else
            cA = props.getProperty("ACTION");
        //get workflow ACTION
        httpState.setContextAction( cA );

        if (hasContextObj)
            return;

        if ( props.getProperty("OID") != null &&
                !props.getProperty("OID").equals("") )
        {
            if (logger.isDebugEnabled())//======================
                logger.debug("processPostStringStatic : OID =  " + props.getProperty("OID"));
            ReferenceFactory rf = new ReferenceFactory();
            try
            {
                httpState.setContextObj((WTObject)rf.getReference(props.getProperty("OID")).getObject() );
            }
            catch (WTRuntimeException wre)
            {
                //look through the WTRuntimeException for an ObjectNoLongerExists
                //exception.  There may be several nested WTExceptions. they
                //will all be checked.
                Throwable th = wre.getNestedThrowable();
                // Walks the nested exceptions. A deleted object turns into the WfMessage action
                // plus an informational header rather than an error. The first non-WTException in
                // the chain, including null, ends the walk and rethrows the original failure
                // wrapped.
                while (true)
                {
                    if (th instanceof ObjectNoLongerExistsException)
                    {
                        //the object got deleted. set the action so that
                        //when the next page is constructed, an informational
                        //message can be displayed to the user.
                        httpState.addToResponseHeaders(new WTMessage(RESOURCE, "34", null));
                        httpState.setContextAction("WfMessage");
                        return;
                    }
                    //loop through the nested throwables
                    if (th instanceof WTException)
                        th = ((WTException)th).getNestedThrowable();
                    else //no further nested exception, the lookup failed
                        throw new WTException(wre);
                }
            }
        }
        else if ( props.getProperty("CLASS") != null &&
                !props.getProperty("CLASS").equals("") )
        {
            try
            {
                // CLASS must be loadable. Only the name is stored, and an unknown class becomes a
                // localized error.
                Class.forName( props.getProperty("CLASS") );
            }
            catch(ClassNotFoundException ex)
            {
                logger.debug("",ex);
                String newmsg = WTMessage.getLocalizedMessage(RESOURCE,
                        "206",
                        null);
                throw new WTException(newmsg);
            }
            if (logger.isDebugEnabled())
                logger.debug("processPostStringStatic : CLASS = " +
                        props.getProperty("CLASS"));
            httpState.setContextClassName( props.getProperty("CLASS") );
        }
        else
        {
            logger.debug("processPostStringStatic : using default context object");

            // Non-null so that the template processor is looked up by object. URLTemplateAction
            // clears it again when the request carries no OID.
            httpState.setContextObj( new Object() );
        }
    }

    /*
     * This method reads the form data passed in the HTTPRequest object
     * and processes the task action.
     * @param The bound HTTPRequest object.
     * @exception wt.util.WTException
     **/

    public static void processForm(HTTPRequest httpRequestObj, HTTPResponse httpResponseObj, InputStream inputStream) throws WTException {
        try {
            ContentHTTPStream chs= null;

            // construct an HTTPState object.
            // the HTTPState object will contain all required
            // information extracted from the HTTP request object,
            // i.e. the query string, form data if applicable, the
            // context object name, MIME type of the HTTP response object,
            // contextObject and context action.
            // this way, only the HTTPState object will be required
            // to passed to the URL template processing classes
            HTTPState httpState = new HTTPState();
            httpState.setRequestObj(httpRequestObj);
            httpState.setResponseObj(httpResponseObj);
            httpState.setQueryData(
                    HTTPRequest.splitQueryString(
                            httpRequestObj.getProperty("cgi.query_string", ""),
                            httpRequestObj.getEncoding()));

            // check for multipart processing
            if (httpRequestObj.getProperty("cgi.multipart_boundary") != null) {
                Properties intialProps = new Properties();
                // we have a multipart input stream to process.
                MPInputStream mis= new MPInputStream(inputStream,	httpRequestObj.getProperty("cgi.multipart_boundary"));
                if (mis==null)
                    logger.info("ERROR - MPInputStream mis is null");

                String name = null;
                String tmp=null;
                // Part encoding follows the windchill template for the request's accept-language.
                // Failure is only logged and the stream keeps its default encoding.
                try {
                    Vector httpAL = LanguagePreference.getAcceptLanguagePreferences(httpRequestObj.getProperty("cgi.http_accept_language"));
                    HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill("windchill"));
                    try {
                        template.init(httpAL);
                        mis.setEncoding(template.getEncoding());
                    } finally {
                        template.closeInput();
                    }

                } catch (Exception e) {
                    logger.debug("\nFormProcessor.processForm : Exception trying to set MPInputStream encoding\n", e);
                }

                // iterate through the input stream.
                // the stream should contain pairs of value in the following manner:
                //   Content-Disposition: form-data; name="PRIMARY_CONTENT"; filename="DC:XXXXXX"
                //   BBZZZZZZ (binary data)
                logger.debug("processForm : Before loop over mis");
                boolean verbose = logger.isDebugEnabled();
                while (mis.hasMoreObjectBodies()) {
                    name = mis.getBodyHeader("name");
                    if(verbose) {
                        logger.debug("VERBOSE: processForm - " + name);
                    }
                    // Values are trimmed, and a part sent twice keeps the later value because put
                    // overwrites.
                    tmp = mis.readString().trim();
                    if(verbose) {
                        logger.debug("VERBOSE: tmp = " + tmp);
                    }
                    if (name.equals("BeginContent"))
                    { // We have found the beginning of the file.  Set up a
                        // stream for the content handlers
                        chs = new ContentHTTPStream(mis);
                        break;
                    }
                    else
                    {
                        intialProps.put(name, tmp);
                        if(verbose) {
                            logger.debug("processForm : intialProps added "+name +" and "+tmp);
                        }
                    }
                }
                httpState.setFormData(intialProps);

            }
            else
            {
                // get the form data
                httpState.setFormData(httpRequestObj.getFormData());
            }

            readContextStatic(httpState);

            // After readContextStatic this is null only when CLASS named the context or the OID's
            // object was deleted. Those cases take the branch that creates a new WorkItem.
            if (httpState.getContextObj() != null )
                // there is a context object
            {
                boolean oldValue = false;
                try
                {
                    //set temporary security settings:
                    //bypass security verf, so workflow engine can be operational
                    oldValue = SessionServerHelper.manager.setAccessEnforced(false);
                    // A completed work item is refused with a localized error instead of being
                    // processed again.
                    if (((WorkItem)httpState.getContextObj()).isComplete()) {
                        throw new WTException(
                                WTMessage.getLocalizedMessage(RESOURCE, "46", null)
                        );
                    } else {
                        processAction( httpState, httpRequestObj, chs );
                    }
                }
                catch( WTException wte ) {
                    logger.error("", wte );
                    Exception exc = (Exception)wte;
                    // The failure is logged and stored for the caller rather than propagated.
                    httpRequestObj.bizData = exc;
                }
                finally {
                    //must make sure that enforceAccess is restored
                    SessionServerHelper.manager.setAccessEnforced(oldValue);
                }
            }
            else {
                processAction( httpState, httpRequestObj, chs, true );
            }

        }
        catch(Exception wte) {
            Exception exc = (Exception)wte;
            httpRequestObj.bizData = exc;
        }
    }

    /**
     * Saves a new WorkItem whose source references itself. The source is set after save because
     * the object identifier comes from the save. With createNewContextObject, that item becomes
     * the context and the action becomes WfTaskComplete.
     */
    protected static void processAction( HTTPState state, HTTPRequest HTTPRequestObj, ContentHTTPStream chs, boolean createNewContextObject  ) throws WTException {
        WorkItem wiObj;
        // Captured before the action may be replaced. AccessOK therefore checks the action that
        // was requested, while the delegate lookup uses the current action.
        String contextAction = state.getContextAction().toUpperCase();

        wiObj = WorkItem.newWorkItem();
        PersistenceHelper.manager.save(wiObj);
        wiObj.setSource( ObjectReference.newObjectReference(
                PersistenceHelper.getObjectIdentifier(wiObj)));

        if( createNewContextObject ) {
            state.setContextObj( wiObj );
            state.setContextAction("WfTaskComplete");
        }
        try {
            FormTaskDelegate ftd;
            FormTaskDelegateFactory ftdf = new FormTaskDelegateFactory();
            ftd = null;

            //check valid action
            if (!BasicTemplateProcessor.AccessOK(contextAction, wiObj, HTTPRequestObj)){
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "208", null));
            }
            ftd = ftdf.getFormTaskDelegate( state.getContextObj(), state.getContextAction() );

            if( state.getFormData() == null ) {
                logger.debug("URLProcessor - processAction : httpState.getFormData() == null");
            }
            ftd.setState( state );
            // The delegate gets the state first. The context object and all response headers are
            // then cleared before the delegate runs.
            state.setContextObj( null );
            state.getResponseHeaders().removeAllElements();

            //let the delegate process the action
            ftd.processAction( chs );

            HTTPRequestObj.bizData = state;
        }
        catch( Exception exc ) {
            // Every failure, including an access refusal, reaches the caller as a WTException.
            throw new WTException(exc );
        }
    }
}
