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

    /**
     * Set once by the static block below. It stays false when the property cannot be read.
     */
    protected static boolean VERBOSE = false;

    /** The localized text put before a link that the processor writes; filled on first use. */
    protected String linkPrefix;

    static {
        // A failure reading the properties is logged and not rethrown, so the class still loads.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.template.verbose", false);
        } catch (Throwable t) {
            logger.error("Error reading wt.template.verbose", t);
        }
    }

    /**
     * Transient and not restored by readExternal, so it is null after deserialization. getState
     * recreates an empty state on first use.
     */
    private transient HTTPState state = new HTTPState();

    public HTTPState getState() {
        if (state == null) {
            state = new HTTPState();
        }
        return state;
    }

    /**
     * Passing null is allowed: the next getState starts a fresh, empty state.
     */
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
            // Any failure of the getter becomes a WTException, including a property without a read
            // method (a null getReadMethod).
            value = pd.getReadMethod().invoke(getContextObj());
        } catch (Exception e) {
            throw new WTException(e, "Property " + pd.getName() + " cannot be read");
        }
        PrintWriter pw = getPrintWriter(out, locale);
        pw.print(wt.util.HTMLEncoder.encodeForHTMLContent(value == null ? "" : value.toString()));
        pw.flush();
    }

    private java.beans.PropertyDescriptor getPropertyDescriptor(String propertyName) throws WTException {
        // Checked before introspection, so a missing context object or name fails with a
        // WTException rather than a NullPointerException.
        if (getContextObj() == null || propertyName == null) {
            throw new WTException("No context object or property name to display");
        }
        return wt.introspection.WTIntrospector.getClassInfo(getContextObj().getClass()).getPropertyDescriptor(propertyName);
    }

    /**
     * Returns the text of the object's property (named by propertyName) in the locale, through
     * wt.adapter.attribute.AttributeHelper; "" when the object or the name is missing.
     */
    public String getObjectPropertyValueString(String propertyName, Properties props, Locale locale, Object object) throws WTException {
        if (object == null || propertyName == null) {
            return "";
        }
        return new wt.adapter.attribute.AttributeHelper().getObjectPropertyValueString(object, propertyName, locale);
    }

    /** Returns the text of the context object's property in the locale. */
    public String objectPropertyValueString(String propertyName, Properties props, Locale locale) throws WTException {
        return getObjectPropertyValueString(propertyName, props, locale, getContextObj());
    }

    public java.util.Vector getResponseHeaders() {
        return getState().getResponseHeaders();
    }

    public java.util.Vector getResponseMessages() {
        return getState().getResponseMessages();
    }

    public java.util.Vector getResponseFooters() {
        return getState().getResponseFooters();
    }

    /** Shows the message of the exception in the footer of the page. */
    public void addToResponseFooters(WTException e) {
        getResponseFooters().addElement(e.getLocalizedMessage(getLocale()));
    }

    /** The value of the named parameter of the template call, or null. */
    public String parameterValue(Properties parameters, String name) {
        return (parameters == null) ? null : parameters.getProperty(name);
    }

    /**
     * Writes the actions bar of the page: for the action delegate named by the "delegate"
     * parameter, when it enables its action for the context object, the link of its URL form
     * (the class of the same name with URLActionDelegate for ActionDelegate).
     */
    public void createActionsBar(Properties parameters, Locale locale, OutputStream out) throws WTException {
        String name = parameterValue(parameters, "delegate");
        if (name == null) {
            return;
        }
        try {
            // Both classes need an accessible no-argument constructor.
            ActionDelegate delegate = (ActionDelegate) Class.forName(name).getDeclaredConstructor().newInstance();
            // A null answer counts as not enableable.
            if (Boolean.TRUE.equals(delegate.enableable(getContextObj()))) {
                // The URL delegate's class name comes from replacing every "ActionDelegate" in the
                // name, e.g. a.b.EditActionDelegate gives a.b.EditURLActionDelegate.
                URLActionDelegate link = (URLActionDelegate) Class.forName(name.replace("ActionDelegate", "URLActionDelegate"))
                    .getDeclaredConstructor().newInstance();
                PrintWriter writer = getPrintWriter(out, locale);
                writer.println("<A HREF=\"" + link.URL(getContextObj()) + "\">" + link.getURLLabel(locale) + "</A>");
                writer.flush();
            }
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            throw new WTException(e);
        }
    }

    public java.util.Vector getResponseExceptions() {
        return getState().getResponseExceptions();
    }

    /** Returns the preference of the node (e.g. "/wt/content") for the session's context, "" when unset. */
    public String getPreferenceValue(String node, String key) {
        wt.prefs.WTPreferences preferences = (wt.prefs.WTPreferences) wt.prefs.WTPreferences.root().node(node);
        // Set before get so that the value resolves for the current session's context.
        preferences.setContextMask(wt.prefs.PreferenceHelper.createContextMask());
        return preferences.get(key, "");
    }

    /** Returns the URL of the method of the URL processor, with the parameters as its query. */
    public String getURLProcessorLink(String method, Properties params) throws WTException {
        return wt.httpgw.GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", method, null, params).toExternalForm();
    }

    /**
     * Returns the container of the page: the context object when it is a container, else the
     * container of the context object, else the exchange (site) container.
     */
    public wt.inf.container.WTContainerRef getWTContainerRef(Properties props, Locale locale) throws WTException {
        Object context = getContextObj();
        // A container object is checked first, so it is used itself even if it is also contained.
        if (context instanceof wt.inf.container.WTContainer) {
            return wt.inf.container.WTContainerRef.newWTContainerRef((wt.inf.container.WTContainer) context);
        }
        // A contained object without a container reference falls through to the exchange
        // container.
        if (context instanceof wt.inf.container.WTContained && ((wt.inf.container.WTContained) context).getContainerReference() != null) {
            return ((wt.inf.container.WTContained) context).getContainerReference();
        }
        return wt.inf.container.WTContainerHelper.service.getExchangeRef();
    }

    /** Returns the container of that name, or null (also for a null name). */
    public static wt.inf.container.WTContainer getWTContainerByName(String name) throws WTException {
        if (name == null || name.length() == 0) {
            return null;
        }
        wt.query.QuerySpec spec = new wt.query.QuerySpec(wt.inf.container.WTContainer.class);
        // The spec holds only the container class, at index 0.
        spec.appendWhere(new wt.query.SearchCondition(wt.inf.container.WTContainer.class, "containerInfo.name", wt.query.SearchCondition.EQUAL, name), new int[] { 0 });
        wt.fc.QueryResult result = wt.fc.PersistenceHelper.manager.find(spec);
        // If several containers share the name, only the first found is returned.
        return result.hasMoreElements() ? (wt.inf.container.WTContainer) result.nextElement() : null;
    }

    /** Formats the time with the date and time style of java.text.DateFormat; "" for null. */
    public static String formatDate(int style, java.sql.Timestamp time, Locale locale) {
        if (time == null) {
            return "";
        }
        // The same style is used for both parts, so DateFormat.SHORT makes the date and the time
        // short. A null locale uses the JVM default.
        return java.text.DateFormat.getDateTimeInstance(style, style, (locale == null) ? Locale.getDefault() : locale).format(time);
    }

    /** Returns text (already encoded for HTML) with its line breaks as BR tags; a non-breaking space for null or empty text. */
    public static String translateToHtml(String text) {
        if (text == null || text.length() == 0) {
            return "&nbsp;";
        }
        // "\r\n" is collapsed first so that one Windows line break gives one BR, not two. For
        // example, "a\r\nb" gives "a<BR>b". A lone "\r" is left as it is.
        return text.replace("\r\n", "\n").replace("\n", "<BR>");
    }

    /** Returns the name of the principal, as a mailto link when the principal is a user with an e-mail address. */
    public static String getPrincipalEmailLink(wt.org.WTPrincipal principal, String attributes) throws WTException {
        if (principal == null) {
            return "&nbsp;";
        }
        // The full name is used only for users that have one. Other principals, and users without
        // a full name, show getName.
        String name = (principal instanceof wt.org.WTUser && ((wt.org.WTUser) principal).getFullName() != null)
                ? ((wt.org.WTUser) principal).getFullName() : principal.getName();
        String email = (principal instanceof wt.org.WTUser) ? ((wt.org.WTUser) principal).getEMail() : null;
        // Without an e-mail address, only the encoded name is returned, with no link.
        if (email == null || email.length() == 0) {
            return wt.util.HTMLEncoder.encodeForHTMLContent(name);
        }
        return wt.htmlutil.HtmlUtil.createLink("mailto:" + email, attributes, wt.util.HTMLEncoder.encodeForHTMLContent(name));
    }

    public static String getPrincipalEmailLink(wt.org.WTPrincipalReference reference, String attributes) throws WTException {
        return getPrincipalEmailLink((reference == null) ? null : reference.getPrincipal(), attributes);
    }

    /** Returns the display name of the property of the class in the locale, or the property name. */
    public static String getDisplayName(Class theClass, String propertyName, Locale locale) {
        try {
            return wt.introspection.ClassInfo.getPropertyDisplayName(
                    wt.introspection.WTIntrospector.getClassInfo(theClass).getPropertyDescriptor(propertyName), locale);
        } catch (WTException e) {
            return propertyName;
        }
    }

    /** Returns the icon of the object, as its icon delegate picks it. */
    public static wt.util.IconSelector getIconSelector(wt.fc.WTObject object, HTTPState state, String sharedFrom, String sharedTo,
            wt.inf.container.WTContainer container) throws WTException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
        wt.fc.IconDelegate delegate = new wt.fc.IconDelegate();
        delegate.setObject(object);
        return delegate.getStandardIconSelector();
    }

    /**
     * Returns the URL of the icon: its path as it is, or under the code base URL
     * (wt.server.codebase) when fully qualified; null without an icon.
     */
    public static String getIconResource(wt.util.IconSelector selector, boolean fullyQualified) {
        if (selector == null || selector.getIconKey() == null) {
            return null;
        }
        // A key starting with "/" is already rooted and returned unchanged even when
        // fullyQualified is set. Otherwise "images/a.gif" with code base C gives "C/images/a.gif".
        if (!fullyQualified || selector.getIconKey().startsWith("/")) {
            return selector.getIconKey();
        }
        try {
            return WTProperties.getLocalProperties().getProperty("wt.server.codebase", "") + "/" + selector.getIconKey();
        } catch (IOException e) {
            return selector.getIconKey();
        }
    }

    /**
     * Returns the paths of the glyphs drawn over the icon. An icon selector names a single image
     * (its adornments are drawn into it), so there are none unless the adornments are kept apart.
     */
    public static java.util.Vector getObjectIconGlyphs(wt.util.IconSelector selector, boolean useDndApplet) {
        return new java.util.Vector();
    }

    /** Returns the img tags of the glyphs (paths relative to the code base). */
    public static String getGlyphTagsNoDnD(wt.fc.WTObject object, java.util.Vector glyphs, boolean fullyQualified) {
        StringBuffer tags = new StringBuffer();
        // A null vector gives "".
        for (int i = 0; glyphs != null && i < glyphs.size(); i++) {
            tags.append("<IMG BORDER=0 SRC=\"").append(getIconResource(new wt.util.IconSelector((String) glyphs.elementAt(i)), fullyQualified)).append("\">");
        }
        return tags.toString();
    }

    /** Returns the img tag that marks a generic instance; objects here are never generic instances, so "". */
    public static String getGenericInstanceIconImgTag(wt.fc.WTObject object) {
        return "";
    }

    /** The objects of the query result, sorted by the keys (by their text when none is given). */
    public static java.util.Enumeration sortQueryResult(wt.fc.QueryResult result, wt.util.CollationKeyFactory keys) {
        java.util.Vector objects = new java.util.Vector();
        // The query result is drained into memory before sorting, so it cannot be read again
        // afterwards.
        while (result.hasMoreElements()) {
            objects.addElement(result.nextElement());
        }
        return new wt.util.SortedEnumeration(objects.elements(), (keys != null) ? keys : new wt.util.CollationKeyFactory());
    }

    public Locale getLocale() {
        // Comes from the current WTContext, which can differ from the locale argument the template
        // methods receive.
        return WTContext.getContext().getLocale();
    }

    /**
     * Returns a writer on the template output, in the encoding the templates are written in.
     */
    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        // Callers flush but never close this writer, because closing it would also close the
        // template output stream.
        try {
            // The locale does not affect the encoding. An unsupported template encoding falls back
            // to the platform default charset.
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
            // Class.newInstance needs an accessible no-argument constructor.
            Class serviceClass = Class.forName(props.getProperty("service"));
            Object service = serviceClass.newInstance();
            // The state is handed over before the call, so the service sees the same context
            // object and form data.
            if (service instanceof BasicTemplateProcessor) {
                ((BasicTemplateProcessor) service).setState(getState());
            } else if (service instanceof wt.templateutil.processor.ProcessorService) {
                ((wt.templateutil.processor.ProcessorService) service).setState(getState());
            }
            // The method must be public and take exactly (Properties, Locale, OutputStream).
            serviceClass.getMethod(props.getProperty("method"), Properties.class, Locale.class, OutputStream.class).invoke(service, props, locale, out);
        } catch (Exception e) {
            // Any failure is only logged, and the page goes on rendering without that part.
            logger.error("Processor service " + props.getProperty("service") + "." + props.getProperty("method") + " failed", e);
        }
    }

    /**
     * Reads the context of the request into the state: query and form data, the action
     * (ACTION or action), the class (CLASS) and the context object (OID or oid, a reference
     * string).
     */
    public void readContext(HTTPRequest request) throws WTException {
        HTTPState httpState = getState();
        httpState.setRequestObj(request);
        httpState.setQueryData(request.splitQueryString());
        httpState.setFormData(request.getFormData());
        Properties props = new Properties();
        // Form fields are added after query parameters, so a form field overrides a query
        // parameter of the same name.
        props.putAll(httpState.getQueryData());
        if (httpState.getFormData() != null) {
            props.putAll(httpState.getFormData());
        }
        // ACTION is read first and action only when ACTION is absent, so "ACTION=view&action=edit"
        // gives "view".
        String action = props.getProperty("ACTION", props.getProperty("action"));
        if (action != null) {
            httpState.setContextAction(action);
        }
        if (props.getProperty("CLASS") != null) {
            httpState.setContextClassName(props.getProperty("CLASS"));
        }
        String oid = props.getProperty("OID", props.getProperty("oid"));
        // An empty OID is ignored. A non-empty one is resolved right away, so failures from
        // resolving the reference end the request here.
        if (oid != null && oid.length() > 0) {
            httpState.setContextObj(new ReferenceFactory().getReference(oid).getObject());
        }
    }

    /**
     * Reads the context of the request and writes the template of the action (under the
     * templates directory of the code base) to the response.
     */
    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        // A state handed in through bizData replaces this processor's own before the request
        // context is read into it.
        if (request.bizData instanceof HTTPState) {
            setState((HTTPState) request.bizData);
        }
        readContext(request);
        String action = getContextAction();
        // Without an action there is no template to choose, so the request fails with resource
        // entry 0 naming ACTION.
        if (action == null) {
            throw new WTException(RESOURCE, "0", new Object[] { "ACTION" });
        }
        HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill(action));
        try {
            template.process(response.getOutputStream(), this);
        } catch (IOException e) {
            throw new WTException(e);
        } finally {
            // The template input is closed even when processing fails.
            template.closeInput();
        }
    }

    /**
     * Returns whether the action may be done on the object: a persistable object needs read
     * access.
     */
    public static boolean AccessOK(String action, Object object, HTTPRequest request) throws WTException {
        // Only persistables are checked, and only for READ. Any other object, including null, is
        // allowed.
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
            // A missing key and unreadable properties both give "".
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

    /**
     * Returns the entry of the resource bundle in the locale, or the default value when the bundle
     * or the key is missing.
     */
    public static String getResourceString(String key, Locale locale, String resource, String defaultValue) {
        try {
            // Only MissingResourceException falls back to the default. Other failures propagate.
            return wt.util.WTMessage.getLocalizedMessage(resource, key, null, locale);
        } catch (java.util.MissingResourceException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the icon of the object as the drag-and-drop applet when the applet is enabled
     * (wt.dndMicroApplet.enabled) and the object can be dragged, else as an img tag.
     */
    public static String getObjectIconDnDTag(wt.fc.WTObject object, String bgColor, wt.content.ContentHolder holder)
            throws WTException, java.beans.PropertyVetoException, java.lang.reflect.InvocationTargetException, IllegalAccessException {
        if (isDndMicroAppletEnabled() && wt.dndMicroApplet.DnDMicroAppletUtil.isDndObject(object)) {
            wt.fc.IconDelegate delegate = new wt.fc.IconDelegate();
            delegate.setObject(object);
            String codebase;
            try {
                codebase = WTProperties.getLocalProperties().getProperty("wt.server.codebase", "");
            } catch (IOException e) {
                throw new WTException(e);
            }
            return wt.dndMicroApplet.DnDMicroAppletUtil.makeAppletTag(object, codebase,
                    codebase + "/" + delegate.getStandardIconSelector().getIconKey(), null, bgColor, holder);
        }
        return getObjectIconImgTag(object, bgColor);
    }

    /** Whether the drag-and-drop applet is used for icons (property wt.dndMicroApplet.enabled). */
    public static boolean isDndMicroAppletEnabled() {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.dndMicroApplet.enabled", false);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the img tag of the shared glyph (property wt.html.icon.shared) when the object is
     * shared to a container, else "".
     */
    public static String getShareImage(Object object) throws WTException {
        // Only iterated objects are checked for sharing. Every other object gives "".
        if (object instanceof wt.vc.Iterated
                && wt.inf.sharing.DataSharingHelper.service.getObjectMaps((Persistable) object, null, 1).size() > 0) {
            try {
                return "<img src=\"" + WTProperties.getLocalProperties().getProperty("wt.html.icon.shared", "wtcore/images/shared.gif") + "\" border=\"0\">";
            } catch (IOException e) {
                throw new WTException(e);
            }
        }
        return "";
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
            // Example: wt.part.WTPart, with no wt.html.icon.wt.part.WTPart property, gives
            // wtcore/images/wtpart.gif.
            icon = WTProperties.getLocalProperties().getProperty("wt.html.icon." + className,
                    "wtcore/images/" + className.substring(className.lastIndexOf('.') + 1).toLowerCase() + ".gif");
        } catch (IOException e) {
            // Here unreadable properties throw an unchecked exception, unlike the other property
            // lookups in this class, which fall back to defaults.
            throw new IllegalStateException(e);
        }
        StringBuilder tag = new StringBuilder("<img src=\"").append(icon).append("\" border=\"0\"");
        if (bgColor != null && bgColor.length() > 0) {
            tag.append(" style=\"background-color:").append(bgColor).append("\"");
        }
        return tag.append(">").toString();
    }

    /** The reference string of the object, as a ReferenceFactory makes it (for an "oid" parameter). */
    public String getReferenceString(Persistable object) throws WTException {
        return new ReferenceFactory().getReferenceString(object);
    }

    /**
     * Writes the template of the "action" parameter (else of the context action) with this
     * processor; a template that fails is logged and added to the response footers.
     */
    public void processSubTemplate(Properties props, Locale locale, OutputStream out) {
        // An "action" parameter takes precedence over the context action.
        String action = (props == null) ? null : props.getProperty("action");
        if (action == null) {
            action = getContextAction();
        }
        HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill(action));
        try {
            template.init(locale);
            template.process(out, this);
        } catch (WTException e) {
            logger.error("Sub template " + action + " failed", e);
            addToResponseFooters(e);
        } finally {
            template.closeInput();
        }
    }

    /**
     * Writes an HTML table of the context object's attributes: the properties named in
     * "attributes" (comma separated), else the values of its soft attributes. The table takes
     * "attributes_table_alignment" and "attributes_table_width".
     */
    public void displayAttributesTable(Properties props, Locale locale, OutputStream out) throws WTException {
        displayStyleSheetAttributesTable(props, locale, out, false);
    }

    /** As displayAttributesTable; with useStyleSheet the cells take style sheet classes instead of colors. */
    public void displayStyleSheetAttributesTable(Properties props, Locale locale, OutputStream out, boolean useStyleSheet) throws WTException {
        if (props == null) {
            props = new Properties();
        }
        Object object = getContextObj();
        java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
        String names = props.getProperty("attributes");
        // A names list takes precedence, and soft attributes are shown only without one. A names
        // list with no context object gives an empty table.
        if (names != null && object != null) {
            for (String name : names.split(",")) {
                // Blank entries, as in "a,,b" or after a trailing comma, are skipped.
                name = name.trim();
                if (name.length() > 0) {
                    rows.add(new String[] { getDisplayName(object.getClass(), name, locale), getObjectPropertyValueString(name, props, locale, object) });
                }
            }
        } else if (object instanceof wt.iba.value.IBAHolder
                && ((wt.iba.value.IBAHolder) object).getAttributeContainer() instanceof wt.iba.value.DefaultAttributeContainer) {
            wt.iba.value.DefaultAttributeContainer container = (wt.iba.value.DefaultAttributeContainer) ((wt.iba.value.IBAHolder) object).getAttributeContainer();
            for (wt.iba.value.litevalue.AbstractValueView value : container.getAttributeValues()) {
                rows.add(new String[] { value.getDefinition().getName(), value.getLocalizedDisplayString() });
            }
        }
        PrintWriter pw = getPrintWriter(out, locale);
        // Defaults are LEFT alignment and 100% width.
        pw.print("<table align=\"" + props.getProperty("attributes_table_alignment", "LEFT") + "\" width=\""
                + props.getProperty("attributes_table_width", "100%") + "\"" + (useStyleSheet ? " class=\"attributesTable\">" : " border=\"0\">"));
        for (String[] row : rows) {
            // A null name or value prints as an empty cell.
            pw.print("<tr><td" + (useStyleSheet ? " class=\"attributeName\">" : " bgcolor=\"" + getWCColor("t1-bg-col-head") + "\">")
                    + wt.util.HTMLEncoder.encodeForHTMLContent(row[0] == null ? "" : row[0]) + "</td><td"
                    + (useStyleSheet ? " class=\"attributeValue\">" : ">")
                    + wt.util.HTMLEncoder.encodeForHTMLContent(row[1] == null ? "" : row[1]) + "</td></tr>");
        }
        pw.print("</table>");
        pw.flush();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the version marker is written. The HTTP state is not serialized, which is why it is
        // transient and rebuilt by getState.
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
        // A matching marker completes this class's part, since the class has no fields.
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return true;
        }
        // When superDone is set, the marker must be this class's. Otherwise false is returned and
        // the caller decides.
        if (superDone) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return false;
    }
}
