/*
 * Renders an icon and the object's display string side by side in one borderless single-row table,
 * so they are not split apart when the cell gets highlight or selection styling. init builds a
 * fixed tree: an outer LinkTableCell holding an icon cell and a text cell, each sharing this
 * component's state. At show time, LinkTableCell renders its children in the order they were added
 * and wraps their output in the table markup, using a cell padding read once from local
 * properties.
 */
package wt.templateutil.components;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.util.WTProperties;

public class PDMLinkIconFirstNoLinkCellComponent extends DefaultHTMLComponent {

    private static final String FRONT_SPACER = "&nbsp;";
    /**
     * Read at class load from wt.pdmlink.table.cell-padding with a default of "3"; if local
     * properties cannot be read, the class fails to initialize.
     */
    private static final String TABLE_CELLPADDING;
    static {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            TABLE_CELLPADDING = wtproperties.getProperty("wt.pdmlink.table.cell-padding", "3");
        } catch(IOException e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError(e);
        }
    }

    //exists so that icon/string don't  get separated when
    //table is classed for highlight or selection
    private static final String TABLE_START = "<TABLE BORDER=0 CELLPADDING=";
    /**
     * With the default padding, the opening markup becomes "<TABLE BORDER=0 CELLPADDING=3
     * CELLSPACING=0><TR>".
     */
    private static final String TABLE_CONTINUED = " CELLSPACING=0><TR>";
    private static final String TABLE_END = "</TR></TABLE>";

    public void init(String name, Object targetedObject,
        HTMLComponentFactory factory, String context, Properties props) {
        super.init(name, targetedObject, factory, context, props);

        // Ensures the child init calls below never receive null props.
        if (props == null) {
            props = new Properties();
        }

        HTMLTableCellComponent aCell = new LinkTableCell();
        // Children are initialized with no target; they receive the object later, through show.
        aCell.init(name, null, factory, context, props);

        HTMLTableCellComponent iCell = new HTMLTableCellComponent();
        iCell.setState(getState());
        iCell.init(name, null, factory, context, props);

        HTMLTableCellComponent tCell = new HTMLTableCellComponent();
        tCell.setState(getState());
        tCell.init(name, null, factory, context, props);

        HTMLComponent icon = new DefaultIconComponent();
        icon.setState(getState());
        icon.init(name, null, factory, context, props);
        iCell.getHtmlComponents().addElement(icon);

        HTMLComponent string = new DefaultStringComponent();
        string.setState(getState());
        tCell.getHtmlComponents().addElement(string);

        aCell.getHtmlComponents().addElement(iCell);
        aCell.getHtmlComponents().addElement(tCell);
        getHtmlComponents().addElement(aCell);
    }

    protected class LinkTableCell extends HTMLTableCellComponent {

        /**
         * Concatenates each child's show output between the table start and end markup, with the
         * icon cell first and the text cell second; a child that returns null adds the text
         * "null", because StringBuffer.append writes it that way.
         */
        public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale l){
            StringBuffer htmlBuffer = new StringBuffer();

            htmlBuffer.append(TABLE_START);
            htmlBuffer.append(TABLE_CELLPADDING);
            htmlBuffer.append(TABLE_CONTINUED);

            String value = null;
            Object component;
            int count = getHtmlComponents().size();
            for (int i = 0; i < count; i++) {
                component = getHtmlComponents().elementAt(i);
				value = ((HTMLComponent) component).show(targetedObject, props, out, l);

	    		htmlBuffer.append(value);
			}

			htmlBuffer.append(TABLE_END);

			return htmlBuffer.toString();

		}
    }
}
