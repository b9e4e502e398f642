/*
 * Wraps the parent's icon-and-text cell in a link to the object's properties page. show takes the
 * parent's TD markup, builds an authenticated gateway URL with action ObjProps and the object's
 * reference string as oid, and inserts the link inside the cell.
 */
package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.htmlutil.HtmlUtil;
import wt.util.WTException;

/**
 * The first cell of a standard HTML table row: the icon and the text of the row's object, as a link to
 * the object's properties page.
 */
public class PDMLinkIconFirstCellComponent extends PDMLinkIconFirstNoLinkCellComponent {

    public String show(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        String html = super.show(targetedObject, props, out, locale);
        Object object = DefaultStringComponent.getCellObject(targetedObject);
        // Only a Persistable has a reference string, so any other object keeps the plain cell.
        if (!(object instanceof Persistable)) {
            return html;
        }
        try {
            Properties query = new Properties();
            query.put("action", "ObjProps");
            query.put("oid", new ReferenceFactory().getReferenceString((Persistable) object));
            String url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query).toExternalForm();
            // The link goes between the first '>' and the last "</TD>": for "<TD>x</TD>", start is
            // 4, end is 5, and the link text is "x".
            int start = html.indexOf('>') + 1;
            int end = html.lastIndexOf("</TD>");
            return html.substring(0, start) + HtmlUtil.createLink(url, null, html.substring(start, end)) + html.substring(end);
        } catch (WTException e) {
            return html;
        }
    }
}
