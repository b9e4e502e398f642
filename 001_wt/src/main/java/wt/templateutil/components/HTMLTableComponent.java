package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * A TABLE whose rows are the HTML of its sub components (showSubComponents); properties
 * "TABLE.X" are the attributes of the table.
 */
public class HTMLTableComponent extends DefaultHTMLComponent {

    public String getTag() {
        return "TABLE";
    }

    public String startComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        // The TABLE.X properties given at init become the attributes here: TABLE.BORDER=0 gives
        // <TABLE BORDER="0">.
        return "<TABLE" + getTagAttributes() + ">";
    }

    public String endComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "</TABLE>";
    }
}
