/*
 * Finds the binary link classes that can join two persistable classes from introspection metadata,
 * and answers role questions about a given link. Map building and post-processing run in-process
 * when RemoteMethodServer.ServerFlag is set, and otherwise are sent by name to the static
 * underscore methods through RemoteMethodServer; validateLinkRoles, filterLinks, getValidRoles and
 * isSwappable always go remote, while compareRole always runs locally. _buildLinkMap walks an
 * owner class's other-side roles and records each matching link class, its BinaryLink superclasses
 * and interfaces, and qualifying descendant links, keyed by localized display name.
 * _postProcessLinkMap then drops abstract link classes that have no concrete descendant in the
 * same map.
 */
package wt.query.qml;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.BinaryLink;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;

/**
 * JoinInfo for links.
 * 
 * 
 */
public class LinkJoinInfo extends JoinInfo implements RemoteAccess {

    /**
     * Target class for the static remote calls; unlike the paths that use getClass().getName(), it
     * always names LinkJoinInfo itself.
     */
    private static final String CLASSNAME = LinkJoinInfo.class.getName();
    private static final Logger LOGGER = LogR
            .getLogger ("wt.query.qml");

    public static final int ROLE_FROM_INDEX = 0;
    public static final int ROLE_TO_INDEX = 1;
    public static final int ROLE_FROM_NAME_INDEX = 2;
    public static final int ROLE_TO_NAME_INDEX = 3;
    public static final int ROLE_COUNT = 4;

    /**
     * Parameter types the server uses to find _buildLinkMap by reflection; they must match the
     * public static String-based overload exactly, including HashMap rather than Map.
     */
    private static final Class[] METHOD_ARG_TYPES = { List.class, String.class,
            HashMap.class, Locale.class };

    private static final Class[] LINK_ROLES_METHOD_ARG_TYPES = { String.class,
            String.class, String.class };

    private static final Class[] GET_VALID_ROLES_METHOD_ARG_TYPES = {
            String.class, String.class, String.class, int.class, Locale.class };

    private static final Class[] IS_SWAPPABLE_METHOD_ARG_TYPES = { String.class,
            String.class, String.class };

    private static final Class[] POST_PROCESS_LINK_MAP_METHOD_ARG_TYPES = {
            HashMap.class, Locale.class };

    private static final Class[] FILTER_LINKS_METHOD_ARG_TYPES = {
            String.class, Collection.class, Locale.class };

    /**
     * Unlike the base version, this builds in-process without checking ServerFlag and passes
     * keepParentClassName true, so each key carries a role letter and the owner class.
     */
    public Map<String,String> buildLinks (String classNameA, String classNameB,
            Locale locale) throws WTException {

        HashMap<String,String> result = new HashMap<String,String> ();
        try {
            Class classA = Class.forName (classNameA);
            Class classB = (classNameB == null) ? null : Class
                    .forName (classNameB);
            // A null classNameB leaves classesA null, which _isAssignableFrom treats as no filter,
            // so every binary link on classA is collected.
            List<Class> classesA = null;
            if (classB != null) {
                classesA = new ArrayList<Class> ();
                classesA.add (classB);
            }
            // First pass uses classA as owner filtered by classB; the second pass swaps them, so
            // links found from either end share one map and stay apart through their qualified
            // keys.
            _buildLinkMap (classesA, classA, result, locale, true);
            if (classB != null) {
                List<Class> classesB = new ArrayList<Class> ();
                classesB.add (classA);
                _buildLinkMap (classesB, classB, result, locale, true);
            }
        } catch (ClassNotFoundException e) {
            throw new WTException (e);
        }
        return postProcessLinkMap (result, locale);
    }

    public boolean validateLink (String linkName, String classNameA,
            String classNameB, Locale locale) throws WTException {
        // The base check matches linkName against display-name keys built for this pair; the role
        // classes are checked only if that passes.
        boolean result = super.validateLink (linkName, classNameA, classNameB,
                locale);
        if (result && linkName != null && classNameA != null && classNameB != null) {
            // Translates the display name through the binary-link ClassDisplayInfo; the result is
            // later loaded with Class.forName, so it must resolve to a class name.
            linkName = ClassDisplayInfo.getBinaryLinks (locale).getDisplayClassName (linkName);
            result = validateLinkRoles (linkName, classNameA, classNameB);
        }
        return result;
    }

    public static boolean validateLinkRoles (String linkClassName,
            String classNameA, String classNameB) throws WTException {
        Object[] args = { linkClassName, classNameA, classNameB };
        try {
            // Invoked remotely whatever ServerFlag says; a failure inside the server method is
            // unwrapped from InvocationTargetException, so the WTException wraps the original
            // cause.
            return ((Boolean) RemoteMethodServer.getDefault ().invoke (
                    "_validateLinkRoles", CLASSNAME, null,
                    LINK_ROLES_METHOD_ARG_TYPES, args)).booleanValue ();
        } catch (InvocationTargetException e) {
            throw new WTException (e.getTargetException ());
        } catch (RemoteException e) {
            throw new WTException (e);
        }
    }

    public static boolean _validateLinkRoles (String linkClassName,
            String classNameA, String classNameB) throws WTException,
            ClassNotFoundException {
        Class linkClass = Class.forName (linkClassName);
        Class classA = Class.forName (classNameA);
        Class classB = Class.forName (classNameB);
        return _validateLinkRoles (linkClass, classA, classB);
    }

    private static boolean _validateLinkRoles (Class linkClass, Class classA,
            Class classB) throws WTException {
        LinkInfo linkInfo = WTIntrospector.getLinkInfo (linkClass);
        RoleDescriptor roleA = linkInfo.getRoleA ();
        RoleDescriptor roleB = linkInfo.getRoleB ();
        // Sides are checked strictly, classA against role A and classB against role B, so a pair
        // given in reversed order fails here; _isSwappable is the check that lets either class
        // fill either role.
        return roleA.getValidClass ().isAssignableFrom (classA)
                && roleB.getValidClass ().isAssignableFrom (classB);
    }

    @Override
    protected HashMap<String,String> buildLinkMap (List<String> superClasses,
            String classNameA, String classNameB, Locale locale)
            throws WTException {
        HashMap<String,String> result = null;
        if (classNameA == null && classNameB == null) {
            // Both names null: every class in superClasses is used as an owner, filtered by that
            // same list.
            result = buildLinkMap (superClasses, superClasses,
                    new HashMap<String,String> (), locale);
        } else if (classNameA == null) {
            // Only B given: first collects links owned by B filtered by superClasses, then,
            // through the String/List overload, links owned by each superclass filtered by B, all
            // in the one returned map.
            result = buildLinkMap (classNameB, superClasses,
                    buildLinkMap (superClasses, classNameB, new HashMap<String,String>(), locale), 
                    locale);
        } else if (classNameB == null) {
            result = buildLinkMap (classNameA, superClasses,
                    buildLinkMap (superClasses, classNameA, new HashMap<String,String>(), locale), 
                    locale);
        } else {
            // Both given: the inner call finds links owned by B filtered by A and the outer call
            // finds links owned by A filtered by B; nesting passes the returned map forward.
            result = buildLinkMap (classNameB, classNameA, buildLinkMap (classNameA,
                    classNameB, new HashMap<String,String> (), locale), locale);
        }
        return result;
    }

    @Override
    protected HashMap<String,String> buildLinkMap (List<String> superClasses,
            String className, HashMap<String,String> links, Locale locale)
            throws WTException {
        HashMap<String,String> result = null;
        // On the server the work runs in-process; elsewhere the same arguments go to the static
        // _buildLinkMap, and the map it returns, not the one passed in, is the result to keep.
        if (RemoteMethodServer.ServerFlag) {
            try {
                result = _buildLinkMap (superClasses, className, links, locale);
            } catch (ClassNotFoundException e) {
                throw new WTException (e);
            }
        } else {
            Object[] args = new Object[] { superClasses, className, links,
                    locale };
            try {
                result = (HashMap<String,String>) RemoteMethodServer.getDefault ().invoke (
                        "_buildLinkMap", getClass ().getName (), null,
                        METHOD_ARG_TYPES, args);
            } catch (InvocationTargetException e) {
                throw new WTException (e.getTargetException ());
            } catch (RemoteException e) {
                throw new WTException (e);
            }
        }
        return result;
    }

    public static HashMap<String,String> _buildLinkMap (List<String> superClasses,
            String className, HashMap<String,String> links, Locale locale)
            throws WTException, ClassNotFoundException {
        // Loads the filter names, skipping nulls, and the owner class, then delegates with
        // unqualified keys.
        return _buildLinkMap (_loadClasses (superClasses),
                Class.forName (className), links, locale);
    }

    private static HashMap<String,String> _buildLinkMap (List<Class> superClasses,
            Class ownerClass, HashMap<String,String> links, Locale locale)
            throws WTException {
        return _buildLinkMap (superClasses, ownerClass, links, locale, false);
    }
    
    private static HashMap<String,String> _buildLinkMap (List<Class> superClasses,
            Class ownerClass, HashMap<String,String> links, Locale locale,
            boolean keepParentClassName)
            throws WTException {
        if (LOGGER.isTraceEnabled ())
            LOGGER.trace ("_buildLinkMap(): classesA=" + superClasses + " classB="
                    + ownerClass + " links=" + links + " locale=" + locale);
        ClassDisplayInfo cdInfo = ClassDisplayInfo.getBinaryLinks (locale);
        ClassInfo ownerInfo = WTIntrospector.getClassInfo (ownerClass);
        RoleDescriptor[] roles = ownerInfo.getOtherSideRoles ();
        for (int i = 0; i < roles.length; i++) {
            LinkInfo linkInfo = roles[i].getLinkInfo ();
            Class linkClass = linkInfo.getBusinessClass ();
            Class roleClass = roles[i].getValidClass ();
            // Link classes that are not BinaryLink are skipped entirely, together with their
            // parents, interfaces and descendants.
            if (!BinaryLink.class.isAssignableFrom (linkClass))
                continue;
            // Either direction of assignability counts; for example role class Object with filter
            // [String] matches through the first test, and role class String with filter [Object]
            // through the second.
            if (_isAssignableFrom (roleClass, superClasses)
                    || _isAssignableFrom (superClasses, roleClass)) {
                String linkName = buildKey(cdInfo.getDisplayName (linkClass),
                        roles[i], ownerClass, keepParentClassName);
                // A display name that is already present is overwritten, so when two link classes
                // share a display name the one put last wins.
                links.put (linkName, linkClass.getName ());
                if (LOGGER.isTraceEnabled ()) {
                  LOGGER.trace ("_buildLinkMap() adding class: roleClass="
                          + roles[i].getValidClass ().getName () + " role="
                          + roles[i].getName () + " link=" + linkClass.getName ());
                }
                Class parent = linkClass.getSuperclass ();
                Class lastParent = linkClass;
                // Walks up the link's superclasses while they are still BinaryLink types and adds
                // each one under the same role and owner.
                while (parent != null && BinaryLink.class.isAssignableFrom (parent)) {
                    // avoid adding two versions of implementation class
                    if (!(lastParent.getPackage().equals(parent.getPackage()) && parent.getSimpleName().equals("_" + lastParent.getSimpleName()))) {                        
                        // Reached only when the parent is not a same-package class named "_" plus
                        // the child's simple name; for example p._FooLink above p.FooLink is
                        // skipped.
                        linkName = buildKey(cdInfo.getDisplayName (parent),
                            roles[i], ownerClass, keepParentClassName);
                        links.put (linkName, parent.getName ());
                        if (LOGGER.isTraceEnabled ()) {
                            LOGGER.trace ("_buildLinkMap() adding parent class: roleClass="
                                    + roles[i].getValidClass ().getName () + " role="
                                    + roles[i].getName () + " link=" + linkClass.getName ()
                                    + " parent=" + parent.getName ());
                        }
                    }
                    // Advances even past a skipped parent, so each parent is compared with its
                    // direct subclass.
                    lastParent = parent;
                    parent = parent.getSuperclass ();
                }
                // Interfaces of the link that extend BinaryLink are added too, keyed under this
                // role and owner.
                ClassInfo[] interfaces = linkInfo.getParentInterfaceInfos ();
                int interfaceCount = (interfaces == null ? 0 : interfaces.length);
                for (int idx = 0; idx < interfaceCount; idx++) {
                    Class intface = interfaces[idx].getBusinessClass ();
                    if (BinaryLink.class.isAssignableFrom (intface)) {
                    	linkName = buildKey(cdInfo.getDisplayName (intface),
                        roles[i], ownerClass, keepParentClassName);
                        links.put (linkName, intface.getName ());
                        if (LOGGER.isTraceEnabled ()) {
                          LOGGER.trace ("_buildLinkMap() adding parent interface: roleClass="
                                  + roles[i].getValidClass ().getName () + " role="
                                  + roles[i].getName () + " link=" + linkClass.getName ()
                                  + " interface=" + intface.getName ());
                        }
                    }
                }
                // A descendant link qualifies only if it has a role with the same name, its
                // opposite role's class relates to the owner in either direction, and that role's
                // class relates to the filter.
                ClassInfo[] descendents = linkInfo.getDescendentInfos ();
                int descendentCount = (descendents == null ? 0
                        : descendents.length);
                for (int j = 0; j < descendentCount; j++) {
                    LinkInfo descendentInfo = (LinkInfo) descendents[j];
                    RoleDescriptor descendentRole = descendentInfo.getRole (roles[i]
                            .getName ());
                    if (descendentRole == null)
                        continue;
                    Class descendentOwner = descendentInfo.getOtherRole (
                            descendentRole).getValidClass ();
                    Class descendentRoleClass = descendentRole.getValidClass ();
                    if ((descendentOwner.isAssignableFrom (ownerClass) || ownerClass
                            .isAssignableFrom (descendentOwner))
                            && (_isAssignableFrom (descendentRoleClass,
                                    superClasses) || _isAssignableFrom (
                                    superClasses, descendentRoleClass))) {
                        Class descendentClass = descendents[j]
                                .getBusinessClass ();
                        // Keyed with the descendant's role rather than roles[i], so the letter in
                        // a qualified key follows the descendant link's own role layout.
                        linkName = buildKey(cdInfo.getDisplayName (descendentClass), 
								descendentRole, ownerClass, keepParentClassName);
                        links.put (linkName, descendentClass
                                .getName ());
                        if (LOGGER.isTraceEnabled ())
                            LOGGER.trace ("_buildLinkMap() adding descendent: roleClass="
                                    + roles[i].getValidClass ().getName () + " role="
                                    + roles[i].getName () + " link=" + linkClass.getName ()
                                    + " descendent=" + descendentClass.getName ());
                    }
                }
            }
        }
        if (LOGGER.isTraceEnabled ())
            LOGGER.trace ("_buildLinkMap(): links=" + links);
        return links;
    }

    @Override
    protected HashMap<String, String> postProcessLinkMap (HashMap<String, String> linkMap,
            Locale locale) throws WTException {
        // Same server/remote split as buildLinkMap; callers use the returned map.
        if (RemoteMethodServer.ServerFlag) {
            return _postProcessLinkMap (linkMap, locale);
        }
        Object[] args = new Object[] { linkMap, locale };
        try {
            return (HashMap<String, String>) RemoteMethodServer.getDefault ().invoke ("_postProcessLinkMap",
                    this.getClass ().getName (), null,
                    POST_PROCESS_LINK_MAP_METHOD_ARG_TYPES, args);
            
        } catch (InvocationTargetException e) {
            throw new WTException (e.getTargetException ());
        } catch (RemoteException e) {
            throw new WTException (e);
        }
    }

    public static HashMap<String, String> _postProcessLinkMap (
            HashMap<String, String> orgLinkMap, Locale locale) throws WTException {
        // Abstract entries are collected into a list and removed only after the entry-set
        // iteration ends, because removing from the map during that iteration would throw
        // ConcurrentModificationException.
        ArrayList<Entry<String,String>> abstractClasses = new ArrayList<Entry<String,String>>();
        
        // put concrete classes in a HashSet
        HashSet<String> concreteClasses = new HashSet<String>();
        Iterator<Entry<String,String>> linkEntries = orgLinkMap.entrySet().iterator();
        // split map into abstract and non-abstract classes
        String linkClassName;
        while (linkEntries.hasNext()) {
        	Entry<String,String> linkEntry = linkEntries.next();
        	linkClassName = linkEntry.getValue();
        	ClassInfo linkClass = WTIntrospector.getClassInfo(linkClassName );
        	// Concrete classes are recorded by class name, so the later lookup compares descendant
        	// class names with map values, not keys.
        	if (linkClass.isConcrete()) {
        		concreteClasses.add(linkClassName);
        	} else {
        		abstractClasses.add(linkEntry);
        	}
        }
        
        // now loop over the list of abstract classes
        int count = abstractClasses.size ();
        for (int i = 0; i < count; i ++) {
        	Entry<String,String> linkEntry = abstractClasses.get(i);
        	
        	// find the concrete subclass
        	ClassInfo linkClassInfo = WTIntrospector.getClassInfo(linkEntry.getValue());
            // An abstract link stays only if some descendant is itself a concrete value in this
            // map; for example abstract p.L is kept when its concrete subclass p.M is also
            // present, and removed when p.M is absent.
            ClassInfo[] subClasses = linkClassInfo.getDescendentInfos ();
            int subClassCount = (subClasses == null ? 0 : subClasses.length);
            boolean removeEntry = true;
            for (int j = 0; j < subClassCount; j++) {
            	ClassInfo linkSubClassInfo = subClasses[j];
            	String linkSubclassName = linkSubClassInfo.getClassname();
            	if (concreteClasses.contains(linkSubclassName)) {
                    if (LOGGER.isTraceEnabled ()) {
                        LOGGER.trace ("_postProcessLinkMap() found concrete descendent: link="
                                + linkClassInfo + " descendent=" + subClasses[j]);
                    }
                    removeEntry = false;
                    break;
                }
            }
            
            // no concrete subclass found. Remove the abstract class from the link map
            if (removeEntry) {
                if (LOGGER.isTraceEnabled ()) {
                    LOGGER.trace ("_postProcessLinkMap() removing abstract class: link="
                            + linkClassInfo);
                }
                // Removes by key; the caller's map is changed in place and also returned.
                orgLinkMap.remove(linkEntry.getKey());
            }

        }
        return orgLinkMap;
    }

    public Collection<String> filterLinks(String className,
            Collection<String> linkList, Locale locale) throws WTException {

        // Works on a copy in a new ArrayList, so the removals act on the copy and the caller's
        // collection is left as it was.
        Collection<String> result = new ArrayList<String>(linkList);
        Object[] args = new Object[] { className, result, locale };
        try {
            return (Collection<String>) RemoteMethodServer.getDefault().invoke(
                    "_filterLinks", this.getClass().getName(), null,
                    FILTER_LINKS_METHOD_ARG_TYPES, args);

        } catch (InvocationTargetException e) {
            throw new WTException(e.getTargetException());
        } catch (RemoteException e) {
            throw new WTException(e);
        }
    }

    public static Collection<String> _filterLinks(String className,
            Collection<String> linkList, Locale locale) throws WTException {

        ClassInfo ownerInfo = WTIntrospector.getClassInfo(className);
        RoleDescriptor[] roles = ownerInfo.getOtherSideRoles();
        for (int i = 0; i < roles.length; i++) {
            LinkInfo linkInfo = roles[i].getLinkInfo();

            // Removes the display name of each abstract link reachable from the owner's other-side
            // roles; Collection.remove drops one occurrence per call and ignores names that are
            // not in the list.
            if (!linkInfo.isConcrete()) {
                linkList.remove(ClassDisplayInfo.getBinaryLinks(locale)
                        .getDisplayName(linkInfo));
            }
        }

        return linkList;
    }

    public static Vector getValidRoles (String classNameA, String classNameB,
            String linkName, int roleSide, Locale locale) throws WTException {
        Object[] args = { classNameA, classNameB, linkName,
                new Integer (roleSide), locale };
        try {
            return (Vector) RemoteMethodServer.getDefault ().invoke (
                    "_getValidRoles", CLASSNAME, null,
                    GET_VALID_ROLES_METHOD_ARG_TYPES, args);
        } catch (InvocationTargetException e) {
            throw new WTException (e.getTargetException ());
        } catch (RemoteException e) {
            throw new WTException (e);
        }

    }

    public static Vector _getValidRoles (String classNameA, String classNameB,
            String linkName, int roleSide, Locale locale)
            throws ClassNotFoundException {
        Vector result = null;
        Class classA = Class.forName (classNameA);
        Class classB = Class.forName (classNameB);
        Class link = Class.forName (linkName);
        result = _getValidRoles (classA, classB, link, roleSide, locale);
        return result;
    }

    private static Vector _getValidRoles (Class classA, Class classB,
            Class linkClass, int roleSide, Locale locale) {
        Vector result = new Vector ();
        // Any null class gives an empty Vector.
        if (linkClass != null && classA != null && classB != null) {
            try {
                LinkInfo linkInfo = WTIntrospector.getLinkInfo (linkClass);
                RoleDescriptor roleDescriptorA = linkInfo.getRoleA ();
                RoleDescriptor roleDescriptorB = linkInfo.getRoleB ();

                // A role is listed when its valid class is a supertype of both classA and classB,
                // and both roles can be listed.
                boolean roleA = roleDescriptorA.getValidClass ().isAssignableFrom (classA)
                        && roleDescriptorA.getValidClass ()
                                .isAssignableFrom (classB);
                if (roleA) {
                    result.addElement (roleDescriptorA.getDisplayName (locale));
                }
                boolean roleB = roleDescriptorB.getValidClass ().isAssignableFrom (classB)
                        && roleDescriptorB.getValidClass ()
                                .isAssignableFrom (classA);
                if (roleB) {
                    result.addElement (roleDescriptorB.getDisplayName (locale));
                }
                // Fallback when no role takes both classes: roleSide 0 checks only classA against
                // role A, and any other value checks only classB against role B; with role A Part,
                // role B Doc, classA Part and classB Doc, nothing is added above, and side 0 then
                // adds role A's name.
                if (result.size () == 0) {
                    if (roleSide == 0) {
                        if (roleDescriptorA.getValidClass ().isAssignableFrom (
                                classA)) {
                            result.addElement (roleDescriptorA
                                    .getDisplayName (locale));
                        }
                    } else {
                        if (roleDescriptorB.getValidClass ().isAssignableFrom (
                                classB)) {
                            result.addElement (roleDescriptorB
                                    .getDisplayName (locale));
                        }
                    }
                }
            } catch (WTException e) {
                // Introspection errors are printed and whatever was collected so far is returned
                // instead of an exception.
                e.printStackTrace ();
            }
        }
        return result;
    }
    
    /**
     * Runs locally, unlike the other role queries; the two class names are only tested for null
     * and play no part in the comparison.
     */
    public boolean compareRole (String classAName, String classBName,
            String linkName, String rolePrev, int roleSide, Locale locale) {
        // Stays true when any of the three names is null or when introspection fails.
        boolean result = true;
        if (linkName != null && classAName != null && classBName != null) {
            try {
                LinkInfo linkInfo = WTIntrospector.getLinkInfo (linkName);
                RoleDescriptor roleDescriptorA = linkInfo.getRoleA ();
                RoleDescriptor roleDescriptorB = linkInfo.getRoleB ();
                // roleSide 0 picks role A's display name and any other value picks role B's, the
                // same choice _getValidRoles makes.
                String currentRole = roleSide == 0 ? roleDescriptorA
                        .getDisplayName (locale) : roleDescriptorB
                        .getDisplayName (locale);
                result = rolePrev.equals (currentRole);
            } catch (WTException e) {
                e.printStackTrace ();
            }
        }
        return result;
    }

    public static boolean isSwappable (String classNameA, String classNameB,
            String linkName) throws WTException {
        Object[] args = { classNameA, classNameB, linkName };
        try {
            return ((Boolean) RemoteMethodServer.getDefault ().invoke (
                    "_isSwappable", CLASSNAME, null,
                    IS_SWAPPABLE_METHOD_ARG_TYPES, args)).booleanValue ();
        } catch (InvocationTargetException e) {
            throw new WTException (e.getTargetException ());
        } catch (RemoteException e) {
            throw new WTException (e);
        }
    }

    public static boolean _isSwappable (String classNameA, String classNameB,
            String linkName) throws WTException, ClassNotFoundException {
        // Any null name gives false rather than an exception.
        if (classNameA == null || classNameB == null || linkName == null)
            return false;
        return _isSwappable (Class.forName (classNameA), Class
                .forName (classNameB), linkName);
    }

    private static boolean _isSwappable (Class classA, Class classB,
            String linkName) throws WTException {
        LinkInfo linkInfo = WTIntrospector.getLinkInfo (linkName);
        RoleDescriptor roleDescriptorA = linkInfo.getRoleA ();
        RoleDescriptor roleDescriptorB = linkInfo.getRoleB ();
        // Swappable only when both role classes accept both classes, so the pair fits the link in
        // either order.
        return (roleDescriptorA.getValidClass ().isAssignableFrom (classA) && 
                roleDescriptorA.getValidClass ().isAssignableFrom (classB) && 
                roleDescriptorB.getValidClass ().isAssignableFrom (classA) && 
                roleDescriptorB.getValidClass ().isAssignableFrom (classB));
    }
    
    /**
     * With includeParentClassName false the key is just the display name; otherwise it is
     * name:letter:owner, where the letter is A when the given role is role B and B otherwise, for
     * example "L:A:p.C" for a role-B descriptor and owner p.C, which keeps one link found from two
     * owners apart in one map.
     */
    private static String buildKey (String baseName, RoleDescriptor role, Class ownerClass, boolean includeParentClassName) throws WTException {
    	if (includeParentClassName) {
            boolean isRoleB = role.getLinkInfo().isRoleB(role.getName());
            StringBuilder qualifiedKey = new StringBuilder();
            qualifiedKey.append(baseName).append(":");
            qualifiedKey.append(isRoleB ? "A" : "B").append(":");
            qualifiedKey.append(ownerClass.getName());
            return qualifiedKey.toString();
        } 
        
        return baseName;
    }
 
}
