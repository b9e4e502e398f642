package wt.templateutil.table;

import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import wt.fc.BinaryLink;

/**
 * A row of a tree table: a tree node whose user object is the row's object, or a Vector of the
 * objects of the row (for example a usage link and the part it leads to).
 */
public class TreeTableNode extends DefaultMutableTreeNode {

    public TreeTableNode() {
    }

    public TreeTableNode(Object userObject) {
        super(userObject);
    }

    /**
     * The object that the row stands for: the user object, or, for a Vector, its first element
     * that is neither a link nor a set of properties (else its first element).
     */
    public static Object getCentralObject(TreeTableNode node) {
        Object userObject = node.getUserObject();
        if (userObject instanceof Vector) {
            Vector row = (Vector) userObject;
            for (int i = 0; i < row.size(); i++) {
                Object element = row.elementAt(i);
                // Links, property sets and nested nodes are skipped, since they are not the row's
                // own object.
                if (!(element instanceof BinaryLink) && !(element instanceof Properties) && !(element instanceof TreeTableNode)) {
                    return element;
                }
            }
            // When every element is skipped the first one is returned; an empty Vector gives null.
            return row.isEmpty() ? null : row.firstElement();
        }
        return userObject;
    }
}
