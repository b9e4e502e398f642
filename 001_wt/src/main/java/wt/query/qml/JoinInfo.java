/*
 * Defines the shared flow for finding join links: buildLinks and validateLink call an abstract
 * buildLinkMap to collect display-name-to-class-name entries, then pass the map to the abstract
 * postProcessLinkMap and return it or its key set. The protected buildLinkMap overloads only turn
 * a single name into a one-element list, or loop over a list, until they reach the abstract
 * per-owner-class form, so all entries land in one shared HashMap. Static helpers load classes by
 * name and test assignability against a filter list, where a null or empty list matches
 * everything. Two subclass instances are created eagerly and handed out as shared singletons.
 */
package wt.query.qml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.util.WTException;

/**
 * Some common methods shared by LinkJoinInfo and ReferenceJoinInfo.
 * 
 * 
 */
public abstract class JoinInfo {

    public static final String OBJECT_ID = "thePersistInfo.theObjectIdentifier.id";
    public static final String VERSION_ID = "iterationInfo.branchId";
    public static final String OBJECT_REFERENCE = ".key.id";
    public static final String VERSION_REFERENCE = ".key.branchId";
    public static final String LATEST = "iterationInfo.latest";

    /**
     * Created once when JoinInfo is initialized and returned by the getters below, so every caller
     * shares the same instance.
     */
    private static final LinkJoinInfo linkJoinInfo = new LinkJoinInfo();
    private static final ReferenceJoinInfo referenceJoinInfo = new ReferenceJoinInfo();

    public static LinkJoinInfo getLinkJoinInfo () {
        return linkJoinInfo;
    }

    public static ReferenceJoinInfo getReferenceJoinInfo () {
        return referenceJoinInfo;
    }

    public Map<String, String> buildLinks (String classNameA, String classNameB,
            Locale locale) throws WTException {
        // Passes null superclasses, so the subclass decides what a missing filter list means; only
        // this overload returns the map itself with its class-name values.
        return postProcessLinkMap (buildLinkMap (
                null, classNameA, classNameB, locale), locale);
    }

    public Set<String> buildLinks (List<String> superClasses, String classNameA, 
            String classNameB, Locale locale) throws WTException{
        // Returns only the key set; the class names stored as values are dropped.
        return postProcessLinkMap(buildLinkMap (
                superClasses, classNameA, classNameB, locale), locale).keySet();
    }
    
    public Set<String> buildLinks (List<String> classesA, List<String> classesB, 
            Locale locale) throws WTException {
        // Starts from an empty map that the List/List overload fills once for each name in
        // classesB.
        return postProcessLinkMap(buildLinkMap (
                classesA, classesB, new HashMap<String, String> (), locale), 
                locale).keySet();
    }
    
    public boolean validateLink (String linkName, String classNameA,
            String classNameB, Locale locale) throws WTException {
        // Any null argument leaves result true, so incomplete input counts as valid rather than
        // rejected.
        boolean result = true;
        if (linkName != null && classNameA != null && classNameB != null) {
            // Builds the whole link map for the pair and looks linkName up among its keys, which
            // are display names, not class names.
            result = postProcessLinkMap (buildLinkMap (
                    null, classNameA, classNameB, locale), locale).containsKey(linkName);
        }
        return result;

    }

    protected HashMap<String, String> buildLinkMap (List<String> superClasses,
            List<String> classesB, HashMap<String, String> links, Locale locale)
            throws WTException {

        // Every name in classesB is handled with the same filter list and the same map, so entries
        // accumulate; a key that is already present gets its class name overwritten.
        for (String className : classesB) {
            buildLinkMap (superClasses, className, links, locale);
        }
        return links;
    }

    protected HashMap<String, String> buildLinkMap (String classNameA,
            String classNameB, HashMap<String, String> links, Locale locale)
            throws WTException {
        ArrayList<String> superClasses = new ArrayList<String> ();
        // Wraps one name as a one-element filter list; for example ("a.X", "b.Y") searches owner
        // b.Y for links whose role class relates to a.X.
        superClasses.add(classNameA);
        return buildLinkMap (superClasses, classNameB, links, locale);
    }

    protected HashMap<String, String> buildLinkMap (String classNameA,
            List<String> superClasses, HashMap<String, String> links, Locale locale)
            throws WTException {
        ArrayList<String> classesA = new ArrayList<String> ();
        // Here classNameA becomes the filter and every name in the list becomes an owner class,
        // the reverse of the overload above.
        classesA.add(classNameA);
        return buildLinkMap (classesA, superClasses, links, locale);
    }

    /**
     * The per-owner step that all overloads reach; implementations add to links and return the map
     * that callers must keep using.
     */
    protected abstract HashMap<String, String> buildLinkMap (
            List<String> superClasses, String classNameA,
            HashMap<String, String> links, Locale locale) throws WTException;

    protected abstract HashMap<String, String> buildLinkMap (
            List<String> superClasses, String classNameA, String classNameB,
            Locale locale) throws WTException;

    protected abstract HashMap<String, String> postProcessLinkMap (
            HashMap<String, String> linkMap, Locale locale) throws WTException;

    /**
     * Loads the named classes, skipping null names.
     */
    protected static List<Class> _loadClasses (List<String> classNames)
            throws ClassNotFoundException {
        ArrayList<Class> result = new ArrayList<Class> ();
        // A null list gives an empty result, which the assignability helpers treat as match-all.
        int count = (classNames == null ? 0 : classNames.size ());
        for (int i = 0; i < count; i++) {
            String name = classNames.get(i);
            if (name != null)
                result.add(Class.forName(name));
        }
        return result;
    }

    /**
     * True if the list is empty or ref is assignable from one of its classes.
     */
    protected static boolean _isAssignableFrom (Class ref, List<Class> classes) {
        boolean result = true;
        // Tests ref as the supertype: ref=Object with [String] gives true, and ref=String with
        // [Object] gives false.
        if (classes != null && classes.size () > 0) {
            result = false;
            Iterator<Class> iterator = classes.iterator ();
            while (iterator.hasNext () && !result) {
                result = ref.isAssignableFrom (iterator.next ());
            }
        }
        return result;
    }

    protected static boolean _isAssignableFrom (List<Class> classes, Class ref) {
        boolean result = true;
        int count = (classes == null ? 0 : classes.size ());
        if (count > 0) {
            result = false;
            // Reverse direction: true if some listed class is a supertype of ref; the loop stops
            // at the first match.
            for (int i = 0; i < count && !result; i++) {
                result = classes.get(i).isAssignableFrom (ref);
            }
        }
        return result;
    }

}
