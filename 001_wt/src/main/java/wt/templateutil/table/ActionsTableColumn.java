package wt.templateutil.table;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayURL;
import wt.templateutil.components.DefaultStringComponent;
import wt.templateutil.components.HTMLTableCellComponent;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * The actions column of a standard HTML table: an icon (property wt.html.icon.actions) linked to the
 * actions page of the row's object.
 */
public class ActionsTableColumn extends HTMLTableColumn {

    public ActionsTableColumn(int modelIndex) {
        super(modelIndex, new ActionsCell());
        setIdentifier("actions");
    }

    /** The cell: the actions icon linked to the object's actions page (none for a row without an object). */
    public static class ActionsCell extends HTMLTableCellComponent {

        public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
            Object object = DefaultStringComponent.getCellObject(targetedObject);
            // Rows without a Persistable object, null included, get a blank cell.
            if (!(object instanceof Persistable)) {
                return "&nbsp;";
            }
            try {
                Properties query = new Properties();
                query.put("action", "ObjectActions");
                query.put("oid", new ReferenceFactory().getReferenceString((Persistable) object));
                // Example: the query action=ObjectActions, plus the object's reference string as
                // oid, goes to URLTemplateAction of wt.enterprise.URLProcessor.
                String url = GatewayURL.getAuthenticatedGateway(null).getURL("wt.enterprise.URLProcessor", "URLTemplateAction", null, query).toExternalForm();
                // This falls back to wtcore/images/actions.gif when the property is unset.
                String icon = WTProperties.getLocalProperties().getProperty("wt.html.icon.actions", "wtcore/images/actions.gif");
                return HtmlUtil.createLink(url, null, "<IMG BORDER=0 SRC=\"" + icon + "\">");
            } catch (WTException | IOException e) {
                // A failed link shows a blank cell rather than failing the whole table.
                return "&nbsp;";
            }
        }
    }
}
