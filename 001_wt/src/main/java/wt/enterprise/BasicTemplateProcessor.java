package wt.enterprise;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.log4j.LogR;
import wt.templateutil.processor.HTTPState;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Base of the template processors: holds the HTTP state (context object, action, query and form
 * data) of the request it answers, reads that context from the request, and processes the HTML
 * template of the action, whose script tags call the processor's methods.
 */
public class BasicTemplateProcessor implements TemplateProcessor, Externalizable {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";
    private static final String CLASSNAME = BasicTemplateProcessor.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static boolean VERBOSE = false;

    /** The localized text put before a link that the processor writes; filled on first use. */
    protected String linkPrefix;

    static {
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.template.verbose", false);
        } catch (Throwable t) {
            logger.error("Error reading wt.template.verbose", t);
        }
    }

    private transient HTTPState state = new HTTPState();

    public HTTPState getState() {
        if (state == null) {
            state = new HTTPState();
        }
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    public Object getContextObj() {
        return getState().getContextObj();
    }

    /** The parameters of the request's query string. */
    public java.util.Properties getQueryData() {
        return getState().getQueryData();
    }

    /** The fields of the submitted form. */
    public java.util.Properties getFormData() {
        return getState().getFormData();
    }

    public void setContextObj(Object contextObj) {
        getState().setContextObj(contextObj);
    }

    public String getContextAction() {
        return getState().getContextAction();
    }

    public void setContextAction(String contextAction) {
        getState().setContextAction(contextAction);
    }

    public String getContextClassName() {
        return getState().getContextClassName();
    }

    public void setContextClassName(String contextClassName) {
        getState().setContextClassName(contextClassName);
    }

    public Properties getContextProperties() {
        return getState().getContextProperties();
    }

    /** The names of the context entries (ACTION, CLASS, OID, ...) that pages pass on. */
    public String[] getContextListOut() {
        return getState().getContextListOut();
    }

    public void setContextListOut(String[] contextListOut) {
        getState().setContextListOut(contextListOut);
    }

    /** Writes the display name of the context object's property named by "propertyName". */
    public void objectPropertyName(Properties props, Locale locale, OutputStream out) throws WTException {
        java.beans.PropertyDescriptor pd = getPropertyDescriptor(props.getProperty("propertyName"));
        PrintWriter pw = getPrintWriter(out, locale);
        pw.print(wt.util.HTMLEncoder.encodeForHTMLContent(wt.introspection.ClassInfo.getPropertyDisplayName(pd, locale)));
        pw.flush();
    }

    /** Writes the value of the context object's property named by "propertyName". */
    public void objectPropertyValue(Properties props, Locale locale, OutputStream out) throws WTException {
        java.beans.PropertyDescriptor pd = getPropertyDescriptor(props.getProperty("propertyName"));
        Object value;
        try {
            value = pd.getReadMethod().invoke(getContextObj());
        } catch (Exception e) {
            throw new WTException(e, "Property " + pd.getName() + " cannot be read");
        }
        PrintWriter pw = getPrintWriter(out, locale);
        pw.print(wt.util.HTMLEncoder.encodeForHTMLContent(value == null ? "" : value.toString()));
        pw.flush();
    }

    private java.beans.PropertyDescriptor getPropertyDescriptor(String propertyName) throws WTException {
        if (getContextObj() == null || propertyName == null) {
            throw new WTException("No context object or property name to display");
        }
        return wt.introspection.WTIntrospector.getClassInfo(getContextObj().getClass()).getPropertyDescriptor(propertyName);
    }

    /** The objects of the query result, sorted by the keys (by their text when none is given). */
    public static java.util.Enumeration sortQueryResult(wt.fc.QueryResult result, wt.util.CollationKeyFactory keys) {
        java.util.Vector objects = new java.util.Vector();
        while (result.hasMoreElements()) {
            objects.addElement(result.nextElement());
        }
        return new wt.util.SortedEnumeration(objects.elements(), (keys != null) ? keys : new wt.util.CollationKeyFactory());
    }

    public Locale getLocale() {
        return WTContext.getContext().getLocale();
    }

    /**
     * Returns a writer on the template output, in the encoding the templates are written in.
     */
    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        try {
            return new PrintWriter(new OutputStreamWriter(out, HTMLTemplate.DEFAULT_ENCODING));
        } catch (UnsupportedEncodingException e) {
            return new PrintWriter(new OutputStreamWriter(out));
        }
    }

    /**
     * Calls the "method" named in props on a new instance of the "service" class, with (props,
     * locale, out); a template processor service gets this processor's state.
     */
    public void useProcessorService(Properties props, Locale locale, OutputStream out) {
        try {
            Class serviceClass = Class.forName(props.getProperty("service"));
            Object service = serviceClass.newInstance();
            if (service instanceof BasicTemplateProcessor) {
                ((BasicTemplateProcessor) service).setState(getState());
            } else if (service instanceof wt.templateutil.processor.ProcessorService) {
                ((wt.templateutil.processor.ProcessorService) service).setState(getState());
            }
            serviceClass.getMethod(props.getProperty("method"), Properties.class, Locale.class, OutputStream.class).invoke(service, props, locale, out);
        } catch (Exception e) {
            logger.error("Processor service " + props.getProperty("service") + "." + props.getProperty("method") + " failed", e);
        }
    }

    /**
     * Reads the context of the request into the state: query and form data, the action
     * (ACTION), the class (CLASS) and the context object (OID, a reference string).
     */
    public void readContext(HTTPRequest request) throws WTException {
        HTTPState httpState = getState();
        httpState.setRequestObj(request);
        httpState.setQueryData(request.splitQueryString());
        httpState.setFormData(request.getFormData());
        Properties props = new Properties();
        props.putAll(httpState.getQueryData());
        if (httpState.getFormData() != null) {
            props.putAll(httpState.getFormData());
        }
        if (props.getProperty("ACTION") != null) {
            httpState.setContextAction(props.getProperty("ACTION"));
        }
        if (props.getProperty("CLASS") != null) {
            httpState.setContextClassName(props.getProperty("CLASS"));
        }
        String oid = props.getProperty("OID");
        if (oid != null && oid.length() > 0) {
            httpState.setContextObj(new ReferenceFactory().getReference(oid).getObject());
        }
    }

    /**
     * Reads the context of the request and writes the template of the action (under the
     * templates directory of the code base) to the response.
     */
    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        if (request.bizData instanceof HTTPState) {
            setState((HTTPState) request.bizData);
        }
        readContext(request);
        String action = getContextAction();
        if (action == null) {
            throw new WTException(RESOURCE, "0", new Object[] { "ACTION" });
        }
        HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill(action));
        try {
            template.process(response.getOutputStream(), this);
        } catch (IOException e) {
            throw new WTException(e);
        } finally {
            template.closeInput();
        }
    }

    /**
     * Returns whether the action may be done on the object: a persistable object needs read
     * access.
     */
    public static boolean AccessOK(String action, Object object, HTTPRequest request) throws WTException {
        if (object instanceof Persistable) {
            return AccessControlHelper.manager.hasAccess(object, AccessPermission.READ);
        }
        return true;
    }

    /**
     * Returns the color of a style class of the HTML pages (property wt.html.color.KEY).
     */
    public static String getWCColor(String styleClass) {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.html.color." + styleClass, "");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the font family of the HTML pages (property wt.html.font.family).
     */
    public static String getWCFontFamily() {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.html.font.family", "");
        } catch (IOException e) {
            return "";
        }
    }

    public static String getObjectIconImgTag(Object object) {
        return getObjectIconImgTag(object, null);
    }

    /**
     * Returns the img tag of the icon of the object's class (property wt.html.icon.CLASSNAME,
     * else the image named after the class under wtcore/images).
     */
    public static String getObjectIconImgTag(Object object, String bgColor) {
        if (object == null) {
            return "";
        }
        String className = object.getClass().getName();
        String icon;
        try {
            icon = WTProperties.getLocalProperties().getProperty("wt.html.icon." + className,
                    "wtcore/images/" + className.substring(className.lastIndexOf('.') + 1).toLowerCase() + ".gif");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder tag = new StringBuilder("<img src=\"").append(icon).append("\" border=\"0\"");
        if (bgColor != null && bgColor.length() > 0) {
            tag.append(" style=\"background-color:").append(bgColor).append("\"");
        }
        return tag.append(">").toString();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Reads this class's part of the stream; it carries no fields, only its version marker.
     * Returns false for a marker that is not this class's, unless the caller requires it.
     */
    protected boolean readVersion(BasicTemplateProcessor thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return true;
        }
        if (superDone) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return false;
    }
}
