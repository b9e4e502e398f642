package wt.templateutil.table;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.templateutil.components.HTMLTableCellComponent;
import wt.util.HTMLEncoder;

/**
 * The header cell of the checkbox column: a checkbox that checks or clears every row checkbox
 * (named CHECKBOX) of its form. Its id is the property named by getCheckboxContext.
 */
public class PDMLinkCheckboxHeader extends HTMLTableCellComponent {

    public static final String CHECKBOX_CONTEXT = "CHECKBOXALL.ID";

    /** The property that holds the id of the checkbox. */
    public String getCheckboxContext() {
        return CHECKBOX_CONTEXT;
    }

    public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
        // With no properties or no id, the checkbox gets no ID attribute.
        String id = (getProperties() == null) ? null : getProperties().getProperty(CHECKBOX_CONTEXT);
        // The script changes only enabled elements named CHECKBOX, so other inputs stay as they
        // are. "f &&" stops it when the box is outside a form.
        return "<INPUT TYPE=\"checkbox\" NAME=\"CHECKBOXALL\"" + ((id == null) ? "" : " ID=\"" + HTMLEncoder.encodeForHTMLAttribute(id) + "\"")
                + " onclick=\"var f=this.form; for (var i=0; f && i<f.elements.length; i++) { if (f.elements[i].name=='CHECKBOX' && !f.elements[i].disabled) f.elements[i].checked=this.checked; }\">";
    }
}
