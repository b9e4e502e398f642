/*
 * Builds every navigation tree model from the configured tree file and prints each one depth-first
 * to standard error. main creates a tester and calls printAllModels. That method calls printModel
 * for each model, and printModel calls printNode, which recurses over the node's children. Each
 * node's fields are written by printNodeValues, with one more tab of indent for each level down.
 */
package wt.templateutil.navigationbar;

import java.util.Enumeration;
import java.util.List;

/**
 * This is a test class to see if the Navigation Model
 * is being correctly built
 */
public class NavigationModelTester {

    public static final String TAB = "\t";

    /**
     * Start
     */
    public static void main( String []args ) {
        NavigationModelTester modelTester = new NavigationModelTester();
        modelTester.printAllModels();
    }

    /**
     * Constructor
     */
    public NavigationModelTester() {
        super();
    }

    /**
     * Print all the models
     */
    public void printAllModels() {
        NavigationTreeModel tempModel = null;

        //Build the models
        NavigationBarTreeBuilder treeBuilder = new NavigationBarTreeBuilder();
        // The list holds NavigationTreeModel instances, one per tree in the file named by
        // NavigationLinkTreePool.
        List modelList = treeBuilder.buildNavigationTrees( NavigationLinkTreePool.getTreeFile() );

        int size = modelList.size();
        for( int i = 0; i < size; i++ ) {
            tempModel = (NavigationTreeModel) modelList.get(i);
            printModel( tempModel );
        }
    }

    /**
     * Print the model
     */
    public void printModel( NavigationTreeModel model ) {
        System.err.println( "\n\n*********** New Model *******************\n\n");
        // The root starts with one tab, so its children print with two and their children with
        // three.
        printNode( (NavigationTreeNode) model.getRoot(), TAB );
    }

    /**
     * Print the node and its kids
     */
    public void printNode( NavigationTreeNode node, String indent ) {
        printNodeValues( node, indent );

        // This header is printed for leaves too, with nothing listed under it.
        System.err.println( indent + " *** Child Nodes *** ");
        NavigationTreeNode children = null;
        Enumeration enum_ = node.children();

        // The indent is widened once, before the loop, so all siblings share the same depth.
        indent = indent + TAB;
        while( enum_.hasMoreElements() ) {
            children = (NavigationTreeNode) enum_.nextElement();
            printNode( children, indent );
        }
    }

    /**
     * Print the values the node
     */
    public void printNodeValues( NavigationTreeNode node, String indent ) {
        System.err.println( indent + " Name = " + node.getName() );
        System.err.println( indent + " Action = " + node.getAction() );
        System.err.println( indent + " Resource Bundle = " + node.getResourceBundle() );
        System.err.println( indent + " Resource Bundle Key = " + node.getResouceBundleKey() );
        System.err.println( indent + " Is In Minimum List = " + node.isInMinimumList() );
    }

}
