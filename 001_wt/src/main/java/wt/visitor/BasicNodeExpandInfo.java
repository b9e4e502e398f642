/*
 * Builds, for a persistable's concrete class, the list of RoleExpandInfo entries that name which
 * neighbors an expansion should follow, and hands out a fresh BasicExpander per node. Neighbors
 * come from one of two sources. The first is introspected class metadata: reference properties
 * first, then navigable B-side link roles. The second is the edges of a supplied
 * ObjectGraphTemplate, split into link edges and reference edges. A class-wide list of excluded
 * link class names is loaded once from local properties when the class initializes, and it filters
 * only the introspection path.
 */
package wt.visitor;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphException;
import wt.graph.template.ObjectGraphEdgeTemplate;
import wt.graph.template.ObjectGraphTemplate;
import wt.graph.template.ObjectGraphTemplateFactory;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This class is the basic implementation of the NodeExpandInfo class.  This provides information about the previous
 * node, next node and links that interconnect the previous node and next node.
 *
 * <BR><BR><B>Expander</B> - a BasicExpander is returned for every node; no additional processing is done here.
 *
 * <BR><BR><B>RoleExpandInfo</B> - built from the introspected references and navigable link roles of the node's
 * class; links listed in the linkExclusion properties are skipped.
 *
 */
public class BasicNodeExpandInfo implements NodeExpandInfo, Serializable {
    /**
     * Holds link class names and is filled only by the static initializer, then read with
     * contains, so a match must be the exact, case-sensitive class name string.
     */
    private static Vector linkExclusionList = new Vector();


    static {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            String propSuffixLbe = ".linkExclusion.";
            int i = 0;
            String linkToExclude = null;
            // Reads keys made of the ObjectGraphTemplateFactory class name plus .linkExclusion.1,
            // .2 and so on, stopping at the first missing index, so numbering must be contiguous:
            // with .1, .2 and .4 set, .3 reads as null and .4 is never loaded.
            do {
                i++;
                linkToExclude = wtproperties.getProperty(ObjectGraphTemplateFactory.class.getName()+propSuffixLbe+i);           
                if(linkToExclude!=null){
                    linkExclusionList.addElement(linkToExclude);
                }
            } while(linkToExclude!=null);
            linkExclusionList.trimToSize();
               
        } catch (Throwable throwable) {
            // Any failure is rethrown as ExceptionInInitializerError, so the class fails to load
            // instead of running with an incomplete exclusion list.
            System.err.println("Error initializing wt.visitor.BasicNodeExpandInfo");
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
    * This method, normally used as a callback by the NodeExpandVisitor, provides a way to retrieve the expander
    * for the Persistable object in question.
    *
    * @param persistable a Persistable
    * @return the expander associated with the Persistable
    * @throws WTException
    */
    public Expander getExpander(Persistable persistable) throws WTException {
        // A new instance per call keeps each node's enumeration position and current node and link
        // separate; the persistable argument is not consulted.
        return new BasicExpander();
    }

    /**
    * This method, normally used as a callback by the NodeExpandVisitor, provides a way to retrieve the list of
    * RoleExpandInfos for the Persistable object in question.
    *
    * @param persistable a Persistable
    * @return the role expand infos associated with the Persistable
    * @throws WTException
    */
    public Vector getRoleExpandInfos(Persistable persistable) throws WTException {
        Vector includeNames = new Vector();
        // A WTPropertyVetoException is swallowed, so the caller gets whatever entries were added
        // before it was thrown, possibly none.
        try {
            getNeighboringNodesOf(persistable.getClass().getName(), includeNames);
        } catch(WTPropertyVetoException e) {}
        return includeNames;
    }

    /**
     * Edges are matched against the persistable's concrete class name, so an instance of a
     * subclass picks up only edges whose origin names that subclass exactly; reference-typed edges
     * are left to getRoleExpandRefInfos.
     */
    public Vector getRoleExpandInfos(Persistable persistable, ObjectGraphTemplate ogt) throws WTException {
        Vector includeNames = new Vector();
        getAllEdges(persistable.getClass().getName(), (ObjectGraphEdge[])ogt.getEdgeList(), includeNames);
        return includeNames;
    }

        
    /**
     * Complement of the method above: it returns only edges whose class is a WTReference type,
     * with the same exact class-name origin match.
     */
    public Vector getRoleExpandRefInfos(Persistable persistable, ObjectGraphTemplate ogt) throws WTException {
        Vector includeNames = new Vector();
        getAllRefs(persistable.getClass().getName(), (ObjectGraphEdge[])ogt.getEdgeList(), includeNames);
        
        return includeNames;
    }

    /**
     * Keeps edges that originate at parentName and whose class is not a WTReference, pairing the
     * template's neighbor role name with the loaded edge class. Edges whose class cannot be
     * loaded, or whose entry construction vetoes, are dropped silently. A null role is printed to
     * standard output and dropped.
     */
    private void getAllEdges(String parentName, ObjectGraphEdge graphEdges[],  Vector includeNames) {
        Class assocClass = null;
        for (int i=0; i < graphEdges.length; i++) {
            if ( graphEdges[i].getOrigin().getInfo().getImage().equals(parentName)) {
                try {               
                    assocClass = Class.forName(graphEdges[i].getInfo().getImage());
                    // Skip references
                    if(!wt.fc.WTReference.class.isAssignableFrom(assocClass)){                                 
                        String role = ((ObjectGraphEdgeTemplate)graphEdges[i]).getNeighborRolename(); 
                        if (role!=null) {                   
                            includeNames.addElement( new RoleExpandInfo(role, Class.forName(graphEdges[i].getInfo().getImage())));
                        } else {
                            System.out.println("role was nULL "+graphEdges[i].getInfo().getImage());
                        }
                    } else {
                        System.out.println("link is a Reference "+graphEdges[i].getInfo().getImage());
                    }
                    
                } catch (ClassNotFoundException ce) {                  
                } catch (WTPropertyVetoException we) {                   
                }
            }
        }     
        
    }


    private void getAllRefs(String parentName, ObjectGraphEdge graphEdges[],  Vector includeNames) {
        Class assocClass = null;
        for (int i=0; i < graphEdges.length; i++) {
            // Unlike getAllEdges, this also skips edges the template marks as excluded.
            if ((graphEdges[i].getOrigin().getInfo().getImage().equals(parentName)) && !graphEdges[i].isExcluded()) {
                try {               
                    assocClass = Class.forName(graphEdges[i].getInfo().getImage());
                    if (wt.fc.WTReference.class.isAssignableFrom(assocClass)) {                                                         
                        includeNames.addElement( new RoleExpandInfo(((ObjectGraphEdgeTemplate)graphEdges[i]).getNeighborRolename(), Class.forName(graphEdges[i].getInfo().getImage())));
                    }
                    
                } catch (ClassNotFoundException ce) {                 
                } catch (WTPropertyVetoException we) {                   
                }
            }
        }     
        
    }



    /**
     * For each WTReference-typed property, the stored role is the referenced type's logical name:
     * the ConstrainedType value on the reference class's object property when set, otherwise that
     * property's declared type name. The reference class itself is stored as the second field.
     */
    private void getNeighboringRefsOf(String nodeClassName, Vector includeNames) throws
        WTException, WTPropertyVetoException, ObjectGraphException {

        ClassInfo logicalRep_ = wt.introspection.WTIntrospector.getClassInfo(nodeClassName);
        PropertyDescriptor ref_[] = logicalRep_.getPropertyDescriptors();
        for (int r=0; r < ref_.length; r++) {
            Class refClass = ref_[r].getPropertyType();
            if (WTReference.class.isAssignableFrom(refClass)) {                                         
                if( refClass != null ) {  
                    String constrainedName = refClass.getName();
                    logicalRep_ = wt.introspection.WTIntrospector.getClassInfo(refClass);
                    String logicalName = (String)logicalRep_.getPropertyDescriptor("object").getValue("ConstrainedType");
                    if ( logicalName==null)
                        logicalName = logicalRep_.getPropertyDescriptor("object").getPropertyType().getName();
                    includeNames.addElement( new RoleExpandInfo(logicalName, refClass));                
                }
            }
        }

    }







    private void getNeighboringNodesOf(String nodeClassName, Vector includeNames) throws
        WTException, WTPropertyVetoException, ObjectGraphException {

        // References are collected first, so every reference entry precedes the link-role entries
        // in the resulting vector.
        getNeighboringRefsOf( nodeClassName, includeNames);
        ClassInfo logicalRep_ = wt.introspection.WTIntrospector.getClassInfo(nodeClassName);
        RoleDescriptor otherRoles_[] = logicalRep_.getOtherSideRoles();
        if (otherRoles_.length > 0) {
            for (int r=0; r < otherRoles_.length; r++) {
                final RoleDescriptor roleDesc_ = otherRoles_[r];
                LinkInfo theLink = roleDesc_.getLinkInfo();
                //check if current link is in the exclusion list
                String linkName_ = theLink.getBusinessClass().getName().trim();
                // An excluded link class removes that link's entry for this role.
                if (linkExclusionList.contains(linkName_)) continue;
                RoleDescriptor aRole = theLink.getRoleA();
                RoleDescriptor bRole = theLink.getRoleB();                    
                String parName = aRole.getValidClass().getName();
                String localName = bRole.getName();
                // Only role B is used: its name becomes the role and the link's business class the
                // second field, added only when role B is navigable. A link class that cannot be
                // loaded is reported on standard error and skipped, leaving the other roles
                // unaffected.
                if ( bRole.isNavigable() ) {
                    try {
                        includeNames.addElement( new RoleExpandInfo(localName,
                            Class.forName(linkName_)));                    
                    } catch(java.lang.ClassNotFoundException ce) {
                        System.err.println("class not found "+ce.getMessage());
                    }
                }
            }
        }  
    }
}
