package wt.dndMicroApplet;

import java.util.Enumeration;
import java.util.Properties;

import wt.content.ContentHolder;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.util.HTMLEncoder;
import wt.util.WTException;

/**
 * Writes the APPLET tags of the drag-and-drop micro applet, the small browser applet that shows an
 * object's icon so that it can be dragged (or that files can be dropped on). The applet itself is
 * client code that this server does not hold: only its tag is written here.
 */
public class DnDMicroAppletUtil {

    /** The class of the applet, under the code base. */
    public static final String APPLET_CODE = "wt/dndMicroApplet/DnDMicroApplet.class";

    private DnDMicroAppletUtil() {
    }

    /** Whether the object can be dragged: a persistent object. */
    public static boolean isDndObject(WTObject object) {
        // False for null, for non-persistable objects, and for objects that have not been saved
        // yet.
        return object instanceof Persistable && ((Persistable) object).getPersistInfo() != null
                && ((Persistable) object).getPersistInfo().isPersisted();
    }

    /**
     * The tag of the applet that shows the object's icon (and glyph) on the background color; the
     * applet gets the reference of the object and of its content holder.
     */
    public static String makeAppletTag(WTObject object, String codebase, String iconUrl, String glyphUrl, String bgColor,
            ContentHolder holder) throws WTException {
        Properties params = new Properties();
        ReferenceFactory factory = new ReferenceFactory();
        params.put("oid", factory.getReferenceString((Persistable) object));
        if (holder != null) {
            params.put("holderOid", factory.getReferenceString(holder));
        }
        params.put("icon", iconUrl);
        if (glyphUrl != null) {
            params.put("glyph", glyphUrl);
        }
        if (bgColor != null) {
            params.put("bgcolor", bgColor);
        }
        // The icon applet is always 16 by 16.
        return appletTag(codebase, "16", "16", params);
    }

    /**
     * The tag of the drop target applet: its icon, the icon shown while dragging, the background
     * color, the JavaScript method called with the dropped files (joined by the delimiter), and
     * the other parameters (width and height among them).
     */
    public static String makeAppletTag(String codebase, String icon, String dragIcon, String bgColor, String jsMethod,
            String delimiter, Properties params) {
        Properties all = new Properties();
        if (params != null) {
            all.putAll(params);
        }
        // Width and height become tag attributes rather than PARAMs, and default to 16 when
        // absent.
        String width = (String) all.remove("width");
        String height = (String) all.remove("height");
        put(all, "icon", icon);
        put(all, "dragIcon", dragIcon);
        put(all, "bgcolor", bgColor);
        put(all, "jsMethod", jsMethod);
        put(all, "delimiter", delimiter);
        return appletTag(codebase, (width == null) ? "16" : width, (height == null) ? "16" : height, all);
    }

    private static void put(Properties params, String name, String value) {
        if (value != null && value.length() > 0) {
            params.put(name, value);
        }
    }

    /**
     * Every value and name is attribute-encoded. PARAM order follows the Properties enumeration,
     * not insertion order.
     */
    private static String appletTag(String codebase, String width, String height, Properties params) {
        StringBuffer tag = new StringBuffer("<APPLET CODE=\"").append(APPLET_CODE).append("\" CODEBASE=\"")
                .append(HTMLEncoder.encodeForHTMLAttribute(codebase)).append("\" WIDTH=\"").append(HTMLEncoder.encodeForHTMLAttribute(width))
                .append("\" HEIGHT=\"").append(HTMLEncoder.encodeForHTMLAttribute(height)).append("\" MAYSCRIPT>");
        for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            tag.append("<PARAM NAME=\"").append(HTMLEncoder.encodeForHTMLAttribute(name)).append("\" VALUE=\"")
                    .append(HTMLEncoder.encodeForHTMLAttribute(params.getProperty(name))).append("\">");
        }
        return tag.append("</APPLET>").toString();
    }
}
