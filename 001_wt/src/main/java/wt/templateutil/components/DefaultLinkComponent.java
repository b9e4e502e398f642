package wt.templateutil.components;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.URLData;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.util.HTMLEncoder;
import wt.util.WTException;

/**
 * A link (A tag) to the object of a cell, around the object's text: to its properties page, to
 * the content of an application data, or to the location of a URL data. The link attributes
 * ("href=...") are made by the get...Link methods; without a link only the text is written.
 */
public class DefaultLinkComponent extends DefaultHTMLComponent {

    private String tag = "A";
    private String id;
    /**
     * Set by startComponent and read by endComponent, so a closing tag is written only when an
     * opening one was.
     */
    private boolean linked = true;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /** The URL factory of the page, else one of the server. */
    public URLFactory getURLFactory() {
        try {
            // Without a URL factory in the state, a new server one is made on each call; its
            // WTException is rethrown unchecked because the callers declare none.
            return (getState() != null && getState().getURLFactory() != null) ? getState().getURLFactory() : new URLFactory();
        } catch (WTException e) {
            throw new wt.util.WTRuntimeException(e);
        }
    }

    public String startComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        String link = getObjectLink(DefaultStringComponent.getCellObject(targetedObject), out, locale);
        // Without a link no tag is written at all, only the text.
        linked = link != null;
        if (link == null) {
            return "";
        }
        // A non-null id is kept by getIDForLink, so once set here it stays for later renderings by
        // this component.
        setID(getIDForLink(getID(), DefaultStringComponent.getCellObject(targetedObject)));
        // The id goes right after the tag name: "<A href=\"...\">" becomes "<A ID=\"id\"
        // href=\"...\">".
        return insertID("<" + getTag() + " " + link + ">");
    }

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return new DefaultStringComponent().showSubComponents(targetedObject, props, out, locale);
    }

    public String endComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        // Mirrors startComponent: no closing tag when nothing was opened or the tag name is empty.
        return (!linked || getTag() == null || getTag().length() == 0) ? "" : "</" + getTag() + ">";
    }

    /** The attributes of the link to the properties page of a persistent object; null for another object. */
    public String getObjectLink(Object targetedObject, OutputStream out, Locale locale) {
        if (!(targetedObject instanceof Persistable)) {
            return null;
        }
        try {
            HashMap params = new HashMap();
            params.put("action", "ObjProps");
            params.put("oid", new ReferenceFactory().getReferenceString((Persistable) targetedObject));
            return "href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(GatewayServletHelper.buildAuthenticatedHREF(getURLFactory(),
                    "wt.enterprise.URLProcessor", "URLTemplateAction", params)) + "\"";
        } catch (WTException e) {
            // An object whose reference or URL cannot be made is shown as plain text, not as an
            // error.
            return null;
        }
    }

    /** The attributes of the link to the content of the application data of the holder. */
    public String getApplicationDataLink(ApplicationData data, ContentHolder holder, OutputStream out, Locale locale) {
        try {
            return "href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(data.getViewContentURL(holder).toExternalForm()) + "\"";
        } catch (WTException e) {
            return null;
        }
    }

    /** The attributes of the link to the location of the URL data. */
    public String getURLDataLink(URLData data, OutputStream out, Locale locale) {
        return "href=\"" + HTMLEncoder.encodeURIForHTMLAttribute(data.getUrlLocation()) + "\"";
    }

    /** The id of the link: the one given, else the reference of the object. */
    protected String getIDForLink(String id, Object object) {
        if (id != null || !(object instanceof Persistable)) {
            return id;
        }
        try {
            return new ReferenceFactory().getReferenceString((Persistable) object);
        } catch (WTException e) {
            return null;
        }
    }

    /** The tag with the id attribute of the link (when there is an id) after its name. */
    protected String insertID(String html) {
        String start = "<" + getTag();
        // HTML that does not start with this component's tag is returned unchanged.
        if (getID() == null || !html.startsWith(start)) {
            return html;
        }
        return start + " ID=\"" + HTMLEncoder.encodeForHTMLAttribute(getID()) + "\"" + html.substring(start.length());
    }
}
