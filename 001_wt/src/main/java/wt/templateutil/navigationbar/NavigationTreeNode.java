package wt.templateutil.navigationbar;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListResourceBundle;

import javax.swing.tree.TreeNode;

import wt.enterprise.ActionDelegate;
import wt.enterprise.ActionDelegateFactory;
import wt.enterprise.URLActionDelegate;
import wt.enterprise.URLActionDelegateFactory;
import wt.services.applicationcontext.implementation.UnableToLoadServiceProperties;
import wt.templateutil.processor.NavBarActionDelegate;
import wt.templateutil.processor.NavBarURLActionDelegate;
import wt.util.WTPropertyVetoException;

/**
 * The nodes in the NavigationTree.
 */
public class NavigationTreeNode implements TreeNode {

    //Keys of the initial values map
    public static final String NAME                 = "Name";
    public static final String ACTION               = "Action";
    public static final String METHOD               = "Method";
    public static final String TREE_ACTION_DELEGATE = "Tree_Action_Delegate";
    public static final String IN_MINIMUM_LIST      = "In_Minimum_List";
    public static final String RESOURCE_BUNDLE      = "Resource_Bundle";
    public static final String RESOURCE_KEY         = "Resource_Key";
    public static final String DEFAULT_METHOD       = "URLTemplateAction";

    //node's name
    private String name = null;

    // node's url action value
    private String action = null;

    // node's method to invoke when selected, default to URLTemplateAction
    private String method = DEFAULT_METHOD;

    //node's resource bundle value
    private ListResourceBundle resourceBundle = null;

    //node's label
    private String resouceBundleKey = null;
    
    //whether the node is in the minimum list
    private boolean isInMinimumList = true;

    //node's url action delegate
    private NavBarURLActionDelegate urlActionDelegate = null;
    
    //node's action delegate
    private NavBarActionDelegate actionDelegate = null;
    
    //node's child nodes
    private List children = new ArrayList();

    //node's parent
    private NavigationTreeNode parent = null;

    //the resource bundle string
    private String resourceBundleStr = null;
    
    //whether the node is the last node of the navigation tree
    private boolean isLastNavigationNode = false; 
    
    //whether the node is a filler node
    private boolean isFillerNode = false;
    
    /**
     * Constructor
     */
    private NavigationTreeNode() {
        super();
    }
    
    /**
     * This constructor should be used to generate the Root node.
     */
    public NavigationTreeNode( boolean isRoot) {
        super();
        // The root gets fixed placeholder values and is kept out of the minimum list.
        if( isRoot ) {
            String routeName = "ROOT";
            setAction( routeName );
            setName(   routeName );
            setResouceBundleKey( routeName );
            setResourceBundle( "wt.enterprise.UrlLinkResource" );
            setInMinimumList( false );
        }
    }
    
    /**
     * Builds the node from a map of initial values.
     */
    public NavigationTreeNode( HashMap initialValuesMap ) { 
        super();
        if( initialValuesMap == null ) {
            throw new IllegalArgumentException(getClass().getName() +
                " - Constructor : " + "initialValuesMap" + " cannot be null" );
        }
        
        String key   = null;
        String value = null;
        Iterator iter = initialValuesMap.keySet().iterator();
        while( iter.hasNext() ) {
            key = (String) iter.next();
            // Every value must be a String, or this cast throws ClassCastException; unknown keys
            // are ignored.
            value = (String) initialValuesMap.get( key );
            if( ACTION.equals( key ) ) {
                setAction( value );
            }
            else if( NAME.equals( key ) ) {
                setName( value );
            }
            else if( RESOURCE_BUNDLE.equals( key ) ) {
                // Stores only the bundle name, not a ListResourceBundle, so getResourceBundle
                // stays null for nodes built from a map.
                setResourceBundle( value );
            }
            else if( RESOURCE_KEY.equals( key ) ) {
                setResouceBundleKey( value );
            }
            else if( TREE_ACTION_DELEGATE.equals( key ) ) {
                setUrlActionDelegate( value );
            }
            else if( IN_MINIMUM_LIST.equals( key ) ) {
                // Any value other than "true", ignoring case, or a missing value gives false.
                setInMinimumList( Boolean.valueOf(value).booleanValue() );
            }
            else if( METHOD.equals( key ) ) {
                // Keys arrive in hash order, so a delegate set earlier from TREE_ACTION_DELEGATE
                // is initialized again after all values are set.
                setMethod( value );
            }
        }
        if( urlActionDelegate != null ) {
            initializeNavBarURLActionDelegate();
        }
    }
    
    /**
     * Returns the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name
     */
    private void setName( String name ) {
        this.name = name;
    }

    /**
     * Returns the action name
     */
    public String getAction() {
        return action;
    }

    /**
     * Set the action name
     */
     private void setAction( String action ) {
        this.action = action;
    }

    /**
     * Return the resource bundle
     */
    public ListResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Set the resource bundle
     */
    private void setResourceBundle(ListResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    /**
     * Set the resource bundle name
     */
     private void setResourceBundle( String resourceBundleStr ) {
        this.resourceBundleStr = resourceBundleStr;
    }
    
    /**
     * Returns whether the node is in the minimum list
     */
    public boolean isInMinimumList() {
        return isInMinimumList;
    }

    /**
     * Set whether the node is in the minimum list
     */
    private void setInMinimumList( boolean value ) {
        isInMinimumList = value;
    }
    
    /**
     * Returns the label
     */
    public String getResouceBundleKey() {
        return resouceBundleKey;
    }

    /**
     * Set the label
     */
    private void setResouceBundleKey( String label ) {
        this.resouceBundleKey = label;
    }

    /**
     * Returns the url action delegate
     */
    public NavBarURLActionDelegate getUrlActionDelegate( ) {
        return getUrlActionDelegate( null );
    }

    /**
     * Returns the url action delegate with a business object as a parameter
     */
    public NavBarURLActionDelegate getUrlActionDelegate( Object businessObject ) {
        try{
            // The delegate is created once and cached, so a business object passed on later calls
            // has no effect.
            if( urlActionDelegate == null ) {
                URLActionDelegateFactory urlActionDelegateFactory = null;
                try {
                    //create the url action delegate factory
                    urlActionDelegateFactory = new URLActionDelegateFactory();
                } catch ( UnableToLoadServiceProperties e ) {
                    // If the factory cannot load, it stays null and the next line throws, which
                    // the outer catch turns into a RuntimeException.
                    e.printStackTrace();
                }

                if ( businessObject != null ) {
                    // The action name is upper-cased to form the factory key; a null action fails
                    // here.
                    setUrlActionDelegate( urlActionDelegateFactory.getDelegate( getAction().toUpperCase(), businessObject.getClass() ) );
                }
                else{
                    setUrlActionDelegate( urlActionDelegateFactory.getDelegate( getAction().toUpperCase() ) );
                }
                initializeNavBarURLActionDelegate();
            }
        }
        catch(Exception erp) {
            String errorMsg = "\n\n*** NavigationTreeNode : FAILED TO LOAD NEW URLACTIONDELEGATE ***" +
                              "\n\n*** action = "+ getAction() + " ***\n\n";
            System.err.println( errorMsg );
            erp.printStackTrace();
            // Callers get a RuntimeException whose message names the action; the original cause is
            // only printed.
            throw new RuntimeException( errorMsg );
        }

        return urlActionDelegate;
    }

    /**
     * Returns the action delegate
     */
    public NavBarActionDelegate getActionDelegate( ) {

        if( actionDelegate == null ) {
            try{
               ActionDelegateFactory actionDelegateFactory = null;
               try {
                  //create the action delegate factory
            	  actionDelegateFactory = new ActionDelegateFactory();
               } catch ( UnableToLoadServiceProperties e ) {
                  e.printStackTrace();
               }

               setActionDelegate( actionDelegateFactory.getDelegate(getAction().toUpperCase()));
               try {
                  // Calls the getter again, which returns the field just set, since it is now
                  // non-null.
                  getActionDelegate().setActionName(getAction());
               } catch (WTPropertyVetoException e) {
                  e.printStackTrace();
               }
            }
            catch(Exception e) {
                String errorMsg = "\n\n*** NavigationTreeNode : FAILED TO LOAD NEW ACTIONDELEGATE ***" +
                "\n\n*** action = "+ getAction() + " ***\n\n";
                System.err.println( errorMsg );
                e.printStackTrace();
                throw new RuntimeException( errorMsg );
            }
        }

        return actionDelegate;
    }
    
    /**
     * Set the url action delegate
     */
     private void setUrlActionDelegate( URLActionDelegate urlActionDelegate ) {
        // Throws ClassCastException if the factory returns a delegate that is not a
        // NavBarURLActionDelegate.
        this.urlActionDelegate = (NavBarURLActionDelegate) urlActionDelegate;
    }

    /**
     * Set the action delegate
     */
     private void setActionDelegate( ActionDelegate actionDelegate ) {
        this.actionDelegate = (NavBarActionDelegate) actionDelegate;
    }

    /**
     * Set the url action delegate
     */
    private void setUrlActionDelegate( String urlActionDelegateStr ) {
        try{
            Class delegateClass = Class.forName( urlActionDelegateStr );
            // The named class needs a no-argument constructor it can reach; on failure the trace
            // is printed and the delegate stays unset, so it is later looked up by action.
            urlActionDelegate = (NavBarURLActionDelegate) delegateClass.newInstance();
            initializeNavBarURLActionDelegate();
        } catch( ClassNotFoundException cfe ) {
            cfe.printStackTrace();
        } catch( InstantiationException ie ) {
            ie.printStackTrace();
        } catch( IllegalAccessException iae ) {
            iae.printStackTrace();
        }
    }

    /**
     * Returns the child <I>TreeNode</I> at index
     * childIndex.
     */
    public TreeNode getChildAt(int childIndex) {
        return (TreeNode) children.get( childIndex );
    }

    /**
     * Returns the number of children <I>TreeNode</I>s the receiver
     * contains.
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns the parent <I>TreeNode</I> of the receiver.
     */
    public TreeNode getParent() {
        return parent;
    }

    /**
     * Returns the index of <I>node</I> in the receivers children.
     * If the receiver does not contain <I>node</I>, -1 will be
     * returned.
     */
    public int getIndex(TreeNode node) {
        return children.indexOf( node );
    }

    /**
     * Returns true if the receiver allows children.
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Returns true if the receiver is a leaf.
     */
    public boolean isLeaf(){
        return children.isEmpty();
    }


    /**
     * Returns the children of the receiver as an <I>Enumeration</I>.
     */
    public Enumeration children() {
        return new NodeEnumerator( children );
    }

    /**
     * Add nodes to the list of children
     */
    public void addChild( NavigationTreeNode child ) {
        children.add( child );
    }

    /**
     * Sets the parent
     */
    public void setParent( NavigationTreeNode parent ) {
        this.parent = parent;
    }

    /**
     * Enumerates the nodes of a list in order.
     */
    final class NodeEnumerator implements Enumeration {

        List nodeList        = null;
        /**
         * Walks the live list, so children added during enumeration are also visited.
         */
        int index;

        NodeEnumerator(List nodeList) {
            this.nodeList = nodeList;
            index         = 0;
        }

        public boolean hasMoreElements() {
             return index < nodeList.size();
        }

        public Object nextElement() {
             return nodeList.get(index++);
        }
    }

    /**
     * Nodes are equal when their name, action, resource key and
     * minimum list state match.
     */
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
 
        // Accepts obj only if its class is this class or a superclass of it.
        if ( !obj.getClass().isAssignableFrom( this.getClass() ) ) { 
                return false; 
        }

        NavigationTreeNode aNode = (NavigationTreeNode) obj;
        if( !stringsEqual( getName(), aNode.getName() ) ) {
            return false;
        }
        // This repeats the name check above.
        if( !stringsEqual( getName(), aNode.getName() ) ) {
            return false;
        }
        if( !stringsEqual( getAction(), aNode.getAction() ) ) {
            return false;
        }
        if( !stringsEqual( getResouceBundleKey(), aNode.getResouceBundleKey() ) ) {
            return false;
        }
        // Method, bundle name, delegates, parent and children take no part in equality.
        if( isInMinimumList() != aNode.isInMinimumList() ) {
            return false;
        }

        return true;
    }

    /**
     * Check to see if the strings are the same
     */
    protected boolean stringsEqual( String str1, String str2 ) {
        if( str1 == null ) {
            if( str2 == null ) {
                return true;
            }
            else {
                return false;
            }
        }
        
        return str1.equals( str2 );

    }

    /**
     * Sees if the node is selected
     */
    public boolean isNodeSelected( HashMap requestParameters, Object businessObject ) {
        return isNodeSelected( this, requestParameters, businessObject );
    }

    /**
     * Sees if the node or any node below it is selected
     */
    protected boolean isNodeSelected( NavigationTreeNode aNode, HashMap requestParameters, Object businessObject ) {
        
        // Each call may create and cache the node's delegate; a failure there is thrown as a
        // RuntimeException.
        if( aNode.getUrlActionDelegate( businessObject ).isURLProvider( requestParameters, businessObject ) ) {
            return true;
        }
        
        if( aNode.isLeaf() ) {
            return false;
        }
              
        NavigationTreeNode childNode = null;
        // Depth-first: the node counts as selected if it or any descendant provides the requested
        // URL.
        int numOfNodes = aNode.children.size();
        for( int i = 0; i < numOfNodes; i++ ) {
            childNode = (NavigationTreeNode) aNode.children.get( i );
            if( isNodeSelected( childNode, requestParameters, businessObject ) ) {
                return true;
            }
        }
      
        return false;
    }

    /**
     * Initialize the url action delegate
     */
    public void initializeNavBarURLActionDelegate() {
      
        try {
            // Requires urlActionDelegate to be set; a veto on the action name is printed and the
            // remaining fields are still set.
            urlActionDelegate.setActionName( getAction() );
        } catch( WTPropertyVetoException e ) {
            e.printStackTrace();
        }
        urlActionDelegate.setMethod( getMethod() );
        urlActionDelegate.setResourceBundleStr( resourceBundleStr );
        urlActionDelegate.setResourceKey( getResouceBundleKey() );
    }

    /**
     * Return if node is the last node of the navigation tree
     */
    public boolean isLastNavigationNode() { 
        return isLastNavigationNode;
    }
    
    /**
     * Set if it is the last node of the navigation tree
     */
    public void setIsLastNavigationNode( boolean value ) {
        isLastNavigationNode = value;
    }

    /**
     * Return if node is a filler node
     */
    public boolean isFillerNode() { 
        return isFillerNode;
    }
    
    /**
     * Set if node is a filler node
     */
    public void setIsFillerNode( boolean value ) {
        isFillerNode = value;
    }
    
    /**
     * Set the method
     */
    public void setMethod( String method ) {
        this.method = method;
    }
     
    /**
     * Returns the method
     */
    public String getMethod() {
        return method;
    }
}
