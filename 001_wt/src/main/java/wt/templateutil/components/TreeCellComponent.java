package wt.templateutil.components;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;
import wt.templateutil.table.TreeTableNode;

/**
 * The first cell (TD) of a tree table row: the row's object indented by its depth in the tree,
 * with its icon and text.
 */
public class TreeCellComponent extends HTMLTableCellComponent {

    public String showSubComponents(Object targetedObject, Properties props, OutputStream out, Locale locale) {
        StringBuffer html = new StringBuffer();
        if (targetedObject instanceof TreeTableNode) {
            // Three non-breaking spaces per level of the node: a node at level 2 is indented by
            // six.
            for (int i = 0; i < ((TreeTableNode) targetedObject).getLevel(); i++) {
                html.append("&nbsp;&nbsp;&nbsp;");
            }
        }
        Object object = DefaultStringComponent.getCellObject(targetedObject);
        html.append(BasicTemplateProcessor.getObjectIconImgTag(object)).append("&nbsp;");
        // The text is that of the cell object, so a tree node shows its central object.
        html.append(new DefaultStringComponent().showSubComponents(object, props, out, locale));
        return html.toString();
    }
}
