package wt.templateutil.navigationbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class is the model for rendering a tree in the navigation bar.
 * Each model has a name, root node and contains navigation tree nodes.
 */
public class NavigationTreeModel implements TreeModel {

    //model name
    private String name = null;

    //the root node of the tree
    private NavigationTreeNode root = null;

    //node that is selected
    private List selectedNodeList = new ArrayList();


    public NavigationTreeModel(String name, NavigationTreeNode root) {
        this.name = name;
        this.root = root;
    }

    /**
     * Returns the name of the model tree
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the root of the tree
     *
     * @return the root of the tree
     */
    public Object getRoot() {
       return root;
    }

    /**
     * Returns the child of <I>parent</I> at index <I>index</I> in the parent's
     * child array.
     *
     * @param parent a node in the tree
     * @param index the index of the child to retrieve
     * @return the child of <I>parent</I> at <I>index</I> position in
     * <I>parent</I>'s child array
     */
     public Object getChild(Object parent, int index) {
         // Non-node parents yield null rather than a ClassCastException.
         if (!(parent instanceof NavigationTreeNode))
             return null;

         return ((NavigationTreeNode)parent).getChildAt(index);
     }

    /**
     * Returns the number of children of the receiver.
     */
    public int getChildCount(Object parent) {
        // -1 signals a parent that is not a navigation node, not an empty one.
        if (!(parent instanceof NavigationTreeNode))
            return -1;

        return ((NavigationTreeNode)parent).getChildCount();
    }

    /**
     * Returns true if <I>node</I> is a leaf; a node without any children.
     */
    public boolean isLeaf(Object node) {
        if (!(node instanceof NavigationTreeNode))
            return false;

        return ((NavigationTreeNode)node).isLeaf();
    }

    /**
     * Not used in the HTML client.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Nothing to do
    }

    /**
     * Returns the index of child in parent.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (!(parent instanceof NavigationTreeNode))
            return -1;

        if (!(child instanceof NavigationTreeNode))
            return -1;

        return ((NavigationTreeNode)parent).getIndex((NavigationTreeNode) child);
    }

    /**
     * Not used in the HTML client.
     */
    public void addTreeModelListener(TreeModelListener listener) {
        // Listeners are refused outright because the model never fires change events.
        throw new UnsupportedOperationException(getClass().getName() +
                                " : addTreeModelListener method " +
                                "is not supported in the HTML client");
    }

    /**
     * Not used in the HTML client.
     */
    public void removeTreeModelListener(TreeModelListener listener) {
        throw new UnsupportedOperationException(getClass().getName() +
                                " : removeTreeModelListener method " +
                                "is not supported in the HTML client");
    }

    /**
     *  Test to see if node is in the selected list
     */
    public boolean isSelectedNode( NavigationTreeNode node ) {
        return selectedNodeList.contains( node );
    }

    /**
     *  Determine which nodes are selected
     */
    public void buildSelectedNodeList( HashMap requestParameters, Object businessObject ) {
        // A fresh list replaces the old one, so lists earlier returned by getSelectNodeList keep
        // the old selection.
        selectedNodeList = new ArrayList();
        addSelectedNode( root, requestParameters, businessObject );
    }

    /**
     * Return the read only list of selected nodes
     */
    public List getSelectNodeList() {
        return Collections.unmodifiableList(selectedNodeList);
    }

    /**
     * Determine which children of the node should be selected.
     * Only the first selected child at each level is added,
     * then its own children are checked.
     */
    protected void addSelectedNode( NavigationTreeNode node, HashMap requestParameters, Object businessObject ) {
        NavigationTreeNode childNode = null;
        Enumeration enumeration = node.children();

        while(enumeration.hasMoreElements()) {
            childNode = (NavigationTreeNode)enumeration.nextElement();
            if ( childNode.isNodeSelected( requestParameters, businessObject ) ) {
                selectedNodeList.add( childNode );
                //add selected node's children
                addSelectedNode( childNode, requestParameters, businessObject );
                // Only the first selected sibling is taken, so the selection forms at most one
                // path down from the root; the root itself is never added.
                break;
            }
        }
    }
}
