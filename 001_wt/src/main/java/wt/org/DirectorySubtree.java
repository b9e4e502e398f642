package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.federation.FederationUtilities;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * A directory subtree: the path of principals and infrastructure nodes from the
 * top of the tree down to the tip of the subtree, within a directory context.
 * A new directory subtree is built with a constructor that sets the context, then
 * the path with a series of calls to addNode( String value, Class namingType )
 * starting at the top of the tree.
 */
public class DirectorySubtree implements Externalizable {
    private static final String RESOURCE = "wt.org.orgResource";
    private static final String CLASSNAME = DirectorySubtree.class.getName(); 
    
    /** An array of WTPrincipals and/or infrastructure nodes --  top down to the tip of this DirectorySubtree */
    private Object[] path;
    /** the context for finding OU: directory access and attributes */
    private DirectoryContextProvider context;
    
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -8820985027862614159L;
    
    public void writeExternal(ObjectOutput output) throws IOException {
       // The stream holds the version long, then context, then path. PDS output gets only the
       // version, which matches readVersion957977401221134810L.
       output.writeLong(EXTERNALIZATION_VERSION_UID);
       if( !( output instanceof PDSObjectOutput ) ) {
           output.writeObject(context);
           output.writeObject(path);
       }
    }
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        readVersion( this, input, input.readLong(), false, false );
    }
    protected boolean readVersion(DirectorySubtree thisObject, final ObjectInput input, final long classVersionID, final boolean omitSuperClass, boolean doSetup) throws IOException, ClassNotFoundException {  
    boolean _exStaTmp = true;
    // The current layout is read directly. The old one is read and, when it came from PDS input,
    // queued for rewrite.
    if( classVersionID == EXTERNALIZATION_VERSION_UID ) return readVersion957977401221134810L( input, classVersionID, doSetup );
    _exStaTmp = readOldVersion( input, classVersionID, omitSuperClass, doSetup );
    if( input instanceof PDSObjectInput ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return _exStaTmp;
 }
 
    private boolean readOldVersion( ObjectInput input, final long classVersionID, final boolean omitSuperClass, boolean doSetup ) throws IOException, ClassNotFoundException {
     boolean _exStaTmp = true;
        // The old layout stores context and path in the same order. Any other version is rejected
        // with InvalidClassException.
        if( classVersionID == OLD_FORMAT_VERSION_UID ) {
        context = ( DirectoryContextProvider )input.readObject();
        path = ( Object[] )input.readObject();
        return _exStaTmp;
        }    else
              throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                                         + classVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
    
 
    /**
     * Directory list containing WTPrincipals and/or infrastructure nodes 
     * for the series of naming contexts starting at the top of the tree and iterating 
     * down to the tip of the subtree. 
     */
    public Object[] getPath() {
        return path;
    }
    
    /**
     * Set Directory list containing WTPrincipals and/or infrastructure nodes 
     * for the series of naming contexts starting at the top of the tree and iterating 
     * down to the tip of the subtree. Most often, this method is not called, rather
     * the subtree is programmatically added.
     * @see #addNode(String,Class)
     */
    public void setPath(Object[] p) {
        path = p;
    }
    
    /**
     * The definition of the directory access and attributes for the search scope of this subtree.
     * Of great importance when the subtree is being pieced by a series of calls to addNode(...).
     */
    public DirectoryContextProvider getContext() {
        return context;
    }
    
    /**
     * Set the the definition of the directory access and attributes for the search scope of this subtree.
     * Must be set prior to any calls to addNode();
     */
    public void setContext(DirectoryContextProvider p) {
        context = p;
    }
    
    /**
     * Constructor: use with care. Subtree organizational unit chain is determined through
     * a series of calls to addNode.
     */
    public DirectorySubtree() {    
    }

    /**
     * The context must be known in advance for iterative addition of nodes
     * to the path<BR>
     * <PRE>
     *   subtree := new DirectorySubtree( context )
     *   subtree.addNode( ....);
     *   .....
     *   subtree.addNode( ... );
     *   ....
     * </PRE>
     */
    public DirectorySubtree( DirectoryContextProvider context) {
        setContext(context);
    }
    
    /**
     * Subtree of one single node defined under the context.
     * @param value the attribute value identifying the node within the parent
     * @param type a subclass of WTPrincipal or DirectoryInfrastructureNode
     */
    public DirectorySubtree( DirectoryContextProvider context, String value, Class type) 
    throws WTException
    {
        setContext( context );
        addNode( value, type );
    }
    
    /**
     * Add the next naming context below the current tip of the path, or below the
     * directory "creation base" if the path is empty.
     * @param value the attribute value identifying the node
     */
    public void addNode( String value, Class type ) 
    throws WTException
    {
        // Both the service and the root parent DN come from the context, so it must be set before
        // the first node is added.
        if( context == null) {
            // developer error pre-condition violated.. must set context first.
            throw new IllegalStateException( "Context not set" );
        }
        try {
           Object unit = null;
           String dn = null;

           String service = context.getPrimaryService();
           if( WTPrincipal.class.isAssignableFrom( type ) ) {
               String typeName = type.getName();
               // call the static factory method new<ClassName>(String)
               int i = typeName.lastIndexOf( '.' );
               // Principal types need a public static factory named new plus the simple class
               // name, taking one String, e.g. newFoo(String) for a.b.Foo. A missing method or a
               // failing call surfaces as WTException.
               Method m = type.getMethod( "new" + typeName.substring( i+1 ), java.lang.String.class );
               WTPrincipal o = ( WTPrincipal )m.invoke( null , value);
               String ldapTypename = null;
        
               // The new entry's parent is the creation base when the path is empty, otherwise the
               // DN of the current tip.
               if( path == null || path.length < 1 )
                   dn = context.getCreationBase( service );
               else {
                   Object tip = path[ path.length - 1 ];
                   if( tip instanceof WTPrincipal ) {
                       dn = ((WTPrincipal)tip).getDn();
                   } else {
                       dn = ((DirectoryInfrastructureNode)tip).getDistinguishedName();
                   }
               }
               
               Map map = o.getAttributeMap( service );
               String cn = (String) map.get( "name" );
               o.setRepository( service );
               // The RDN attribute is the principal's mapped "name" attribute for the service.
               // E.g. if it maps to uid, value jdoe under ou=People,o=x becomes
               // uid=jdoe,ou=People,o=x, with the value escaped for DN use.
               o.setDn( cn + '=' + FederationUtilities.escapeDn(value) + ',' + dn );
               unit = o;
           } else if( DirectoryInfrastructureNode.class.isAssignableFrom( type ) ) {
               DirectoryInfrastructureNode node;
               // At the root the node is built from the value and the context. Below the root, its
               // DN joins the translated subtree.uniqueIdAttribute, the escaped value and the
               // parent DN.
               if( path == null  || path.length < 1 ) {
                   node = new DirectoryInfrastructureNode(value, context);
               } else {
                   Object tip = path[ path.length - 1 ];
                   if( tip instanceof WTPrincipal ) {
                       dn =((WTPrincipal)tip).getDn();
                   } else {
                       dn = ((DirectoryInfrastructureNode)tip).getDistinguishedName();
                   }
                   String[] udnAttr = OrganizationServicesHelper.manager.translateAttributeNames( service, 
                                        new String[] {"subtree.uniqueIdAttribute"}, 
                                          new String[] {"cn"});
                   node = new DirectoryInfrastructureNode(udnAttr[0] + '=' + FederationUtilities.escapeDn(value) + ',' + dn );
               }
               unit = node;
           } else {
               throw new WTException( null, RESOURCE, "30", new Object[] { type.getName() } );
           }
   
           // The path is replaced by a longer copy and never changed in place, so arrays returned
           // earlier by getPath keep their length.
           if( path == null ) {
               path = new Object[] { unit };
           } else {
               Object[] newPath = new Object[ path.length + 1 ];
               System.arraycopy( path, 0, newPath, 0, path.length );
               newPath[ path.length ] = unit;
               path = newPath;
           }
        } catch( Exception e ) {
            // Reflection failures such as NoSuchMethodException or InvocationTargetException
            // become WTException, while WTExceptions pass through unchanged.
            if( e instanceof WTException ) {
                throw (WTException) e;
            } 
            throw new WTException(e);
            
        }
        
    }
    
    /**
     * The distinguished name of the tip of this subtree, or the creation base of the
     * primary service if the path is empty. Returns null if the context is not set.
     */
    public String  getDistinguishedName( ) {
        if( context == null ) return null;
        try {
           if( path == null || path.length < 1 ) {
               return context.getCreationBase( context.getPrimaryService() );
           } else {
               Object tip = path[ path.length - 1 ];
               if( tip instanceof WTPrincipal ) {
                   return ((WTPrincipal)tip).getDn();
               } else {
                   return ((DirectoryInfrastructureNode)tip).getDistinguishedName();
               }
           }
        } catch( WTException e ) {
            // The exception is wrapped as unchecked so this getter needs no throws clause.
            throw new WTRuntimeException(e );
        }
    }
    
    /**
     * @return true if the path is empty or the entry at the tip of the
     * subtree exists in the directory.
     */
    public boolean exists( ) 
    throws WTException
    {
        // An empty path stands for the creation base, which is taken to exist without asking the
        // directory.
        if( path == null || path.length < 1 ) {
            // must be the root naming context and present
            return true;
        }
        
        Object tip = path[ path.length - 1 ];
        
        String dn = getDistinguishedName();
        // Principals are checked directly by DN. Infrastructure nodes are looked up by name one
        // level under their parent DN.
        if( tip instanceof WTPrincipal ) {
            // look the principal up by its dn
            return OrganizationServicesHelper.manager.getPrincipalByDN( dn ) != null;
        } 

        // look the node up one level below its parent
        try {
            String service = context.getPrimaryService();
            DirectoryContextProvider cp  = OrganizationServicesHelper.manager.newDirectoryContextProvider( new String[] { service }, new String[] { "onelevel" } );
            int firstComma = 0;
            int firstEscape;                       
            int length = dn.length();
            int sofar = 0;
            // This finds the first unescaped comma by jumping two characters past each backslash
            // met before it. E.g. in "CN=Smith\,Alex,OU=Units" the escape at 8 precedes the comma
            // at 9, so scanning resumes at 10, finds the comma at 14, and the parent is
            // "OU=Units".
            while( sofar < length ) {
                firstComma = dn.indexOf( ',', sofar );
                firstEscape = dn.indexOf( '\\', sofar );
                if( firstEscape != -1 && firstEscape < firstComma ) {
                    // must be some RDN with an escaped comma in the name e.g.
                    // CN=Smith\,Alex,OU=Units,OU=People
                    sofar = firstEscape + 2;
                    continue;
                }
                
                if( firstComma != -1 ) {
                    sofar = firstComma;
                    break;
                }
                sofar = length;
            }
            
            // A single-RDN DN has no parent, so the one-level search starts at an empty base.
            if( sofar >= length ) {
                // no place to begin lower level search
                cp.setSearchBase( service, "" );
            } else {
                // drop out head of DN
                cp.setSearchBase( service, dn.substring( sofar + 1 ) );
            }
            // A fresh provider with "onelevel" scope keeps the lookup from matching same-named
            // nodes deeper in the tree.
            return OrganizationServicesHelper.manager.getNode( ((DirectoryInfrastructureNode)tip).getName(), cp ) != null;
        } catch( WTPropertyVetoException e ) {
            throw new WTException( e );
        }
    }



    private boolean readVersion957977401221134810L( ObjectInput input, final long classVersionID, boolean doSetup ) throws IOException, ClassNotFoundException {
        if( !( input instanceof PDSObjectInput ) ) {
        context = ( DirectoryContextProvider )input.readObject();
        path = ( Object[] )input.readObject();
        }
        return true;
    }
}
