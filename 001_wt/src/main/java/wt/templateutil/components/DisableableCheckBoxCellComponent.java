package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.templateutil.table.HTMLValueObject;
import wt.templateutil.table.TreeTableNode;
import wt.templateutil.table.WTAttribute;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * The checkbox cell (TD) of a table row: a checkbox named CHECKBOX (property "CHECKBOX.NAME")
 * whose value is the reference of the row's object; it is disabled when isDisabled says so.
 */
public class DisableableCheckBoxCellComponent extends HTMLTableCellComponent {

    public static final String DEFAULT_NAME = "CHECKBOX";

    /** Whether the checkbox of the object is disabled; never here. */
    protected boolean isDisabled(Object object) {
        // Subclasses override this; they get the unwrapped object of the row, not the cell.
        return false;
    }

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        // The same unwrapping as DefaultStringComponent.getCellObject.
        Object object = targetedObject;
        if (object instanceof WTAttribute) {
            object = ((WTAttribute) object).getSource();
        } else if (object instanceof HTMLValueObject) {
            object = ((HTMLValueObject) object).getSource();
        } else if (object instanceof TreeTableNode) {
            object = TreeTableNode.getCentralObject((TreeTableNode) object);
        }
        String value;
        try {
            // A persistent object is identified by its reference; for any other object
            // String.valueOf is used, which gives "null" for null.
            value = (object instanceof Persistable) ? new ReferenceFactory().getReferenceString((Persistable) object) : String.valueOf(object);
        } catch (WTException e) {
            // A reference that cannot be made stops the rendering instead of writing a checkbox
            // without a value.
            throw new WTRuntimeException(e);
        }
        // The name comes from the properties given at init; the props passed to this call are not
        // consulted.
        String name = (getProperties() != null) ? getProperties().getProperty("CHECKBOX.NAME", DEFAULT_NAME) : DEFAULT_NAME;
        return "<INPUT TYPE=\"checkbox\" NAME=\"" + HTMLEncoder.encodeForHTMLAttribute(name) + "\" VALUE=\""
                + HTMLEncoder.encodeForHTMLAttribute(value) + "\"" + (isDisabled(object) ? " DISABLED" : "") + ">";
    }
}
