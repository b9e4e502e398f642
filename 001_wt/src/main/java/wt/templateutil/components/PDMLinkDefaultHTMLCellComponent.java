package wt.templateutil.components;

/** The cell (TD) of a standard HTML table: the text of the cell's value, no wrapping. */
public class PDMLinkDefaultHTMLCellComponent extends DefaultHTMLCellComponent {

    public void init(String name, Object targetedObject, HTMLComponentFactory factory, String context, java.util.Properties props) {
        super.init(name, targetedObject, factory, context, props);
        // Set after super.init, which clears the attributes; the null value writes NOWRAP as a
        // bare attribute.
        setTagValue("NOWRAP", null);
    }
}
