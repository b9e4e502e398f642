package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * A cell of an HTML table (TD): the text of the cell's value, or the HTML of its child
 * components when it has any. Properties "TD.X" are the attributes of the cell.
 */
public class DefaultHTMLCellComponent extends HTMLTableCellComponent {

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        // With children, they render inside the TD as usual; without any, the cell shows the text
        // of the targeted object instead.
        if (!getHtmlComponents().isEmpty()) {
            return super.showSubComponents(targetedObject, props, out, locale);
        }
        return new DefaultStringComponent().showSubComponents(targetedObject, props, out, locale);
    }
}
