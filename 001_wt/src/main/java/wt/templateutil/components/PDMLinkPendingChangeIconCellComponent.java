package wt.templateutil.components;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.util.WTProperties;

/**
 * The first cell of a row of a table of pending changes: the icon and text of the object (no
 * link), followed by the pending change glyph (property wt.html.icon.pendingChange).
 */
public class PDMLinkPendingChangeIconCellComponent extends PDMLinkIconFirstNoLinkCellComponent {

    public String show(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        String html = super.show(targetedObject, props, out, locale);
        String glyph;
        try {
            // The glyph path comes from the local properties, with a default image when it is not
            // set.
            glyph = WTProperties.getLocalProperties().getProperty("wt.html.icon.pendingChange", "wtcore/images/pending_change.gif");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The glyph goes inside the cell, just before the last </TD>, after the icon and text.
        int end = html.lastIndexOf("</TD>");
        return html.substring(0, end) + "<IMG BORDER=0 SRC=\"" + glyph + "\">" + html.substring(end);
    }
}
