package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * A table cell (TD) around its child components; the "COLSPAN" property, when given at init,
 * spans it over columns.
 */
public class HTMLTableCellComponent extends DefaultHTMLComponent {

    public void init(String name, Object targetedObject, HTMLComponentFactory factory, String context, Properties props) {
        super.init(name, targetedObject, factory, context, props);
        // Set after super.init, so a COLSPAN property replaces any TD.COLSPAN value while keeping
        // that attribute's place.
        if (props != null && props.getProperty("COLSPAN") != null) {
            setTagValue("COLSPAN", props.getProperty("COLSPAN"));
        }
    }

    public String getTag() {
        return "TD";
    }

    public String startComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "<TD" + getTagAttributes() + ">";
    }

    public String endComponent(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        return "</TD>";
    }
}
