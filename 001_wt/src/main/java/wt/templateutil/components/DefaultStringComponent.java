package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.identity.IdentityFactory;
import wt.templateutil.table.HTMLValueObject;
import wt.templateutil.table.TreeTableNode;
import wt.templateutil.table.WTAttribute;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;

/**
 * The text of a cell: the value of an attribute or value cell, else the display identifier of the
 * object, encoded for HTML.
 */
public class DefaultStringComponent extends DefaultHTMLComponent {

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        Object value = targetedObject;
        // Only one level is unwrapped: the display object of a WTAttribute is taken as it is.
        if (value instanceof WTAttribute) {
            value = ((WTAttribute) value).getDisplayObject();
        } else if (value instanceof HTMLValueObject) {
            value = ((HTMLValueObject) value).getValue();
        } else if (value instanceof TreeTableNode) {
            value = TreeTableNode.getCentralObject((TreeTableNode) value);
        }
        if (value == null) {
            // A non-breaking space keeps an empty cell drawn in the table.
            return "&nbsp;";
        }
        String text;
        // Plain values use toString; other objects use their localized display identifier, and
        // toString when they have none.
        if (value instanceof String || value instanceof Number || value instanceof java.util.Date) {
            text = value.toString();
        } else {
            LocalizableMessage identifier = IdentityFactory.getDisplayIdentifier(value);
            text = (identifier != null) ? identifier.getLocalizedMessage(locale) : value.toString();
        }
        // The text is encoded here, so callers add it to the HTML as it is.
        return HTMLEncoder.encodeForHTMLContent(text);
    }

    /** The object that a cell stands for: the source of an attribute or value cell, the central object of a tree node. */
    public static Object getCellObject(Object targetedObject) {
        // Unlike showSubComponents, which shows a cell's value, this gives the value's source;
        // icons, links and checkboxes are made from it.
        if (targetedObject instanceof WTAttribute) {
            return ((WTAttribute) targetedObject).getSource();
        }
        if (targetedObject instanceof HTMLValueObject) {
            return ((HTMLValueObject) targetedObject).getSource();
        }
        if (targetedObject instanceof TreeTableNode) {
            return TreeTableNode.getCentralObject((TreeTableNode) targetedObject);
        }
        return targetedObject;
    }
}
