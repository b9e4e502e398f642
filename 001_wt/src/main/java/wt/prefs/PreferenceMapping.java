package wt.prefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import wt.util.WTProperties;

/**
 * This is a helper object used by the PreferenceHelper to determine in a speedy
 * manner which PreferenceService will handle any given preference key or group.
 */
@Deprecated
public class PreferenceMapping {

    /**
     * The TreeMap key is the prefix path. Its value is a HashMap from context to service class.
     */
    private TreeMap keyMap = new TreeMap();
    private Vector types = new Vector();
    private static boolean debug = false;

    static
    {
        try
        {
            WTProperties prop = WTProperties.getLocalProperties();
            debug = prop.getProperty("wt.prefs.verbose", false);
        }

        catch(Throwable t)
        {
            System.err.println("Error initializing wt.prefs.PreferenceMapping");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Gets size of the number of key to objects mapped
     */
    public int getSize() {
        return keyMap.size();
    }

    /**
     * Clears all mappings.
     */
    public void clear() {
        keyMap.clear();
    }

    /**
     * Walks the prefix segment by segment, using delimiter "/", and returns the class
     * mapped to the deepest matching segment, stopping at the first unmapped segment
     * that follows a match.
     *
     * @param prefix the preference group prefix
     * @param context the context in which the request has been made
     * @return a Class object, if a mapping was found, null if not.
     */
    public Class findMap(String prefix, String context) {
        // Segments build up cumulative paths, e.g. "a/b/c" is tested as "/a/", "/a/b/", "/a/b/c".
        // Only the last segment lacks a trailing '/'.
        StringTokenizer st = new StringTokenizer(prefix, "/");
        String test = "/";
        Class clazz = null;
        while(st.hasMoreTokens()) {
            StringBuffer sb = new StringBuffer(test);
            sb.append(st.nextToken());
            if(st.hasMoreTokens()) sb.append("/");
            test = sb.toString();
            if(keyMap.containsKey(test)) {
                HashMap contextMap = (HashMap)keyMap.get(test);
                // An exact context beats the ALL_CONTEXTS entry. A mapped path with neither leaves
                // any earlier match in place.
                if(contextMap.containsKey(context)) {
                    clazz = (Class)contextMap.get(context);
                } else if(contextMap.containsKey(ALL_CONTEXTS)) {
                    clazz = (Class)contextMap.get(ALL_CONTEXTS);
                }
            } else {
                // Unmapped segments before the first match are skipped. Once a match exists, the
                // first unmapped segment ends the walk, so mappings further down are not reached.
                if(clazz != null) {
                    return clazz;
                }
            }
        }
        return clazz;
    }

    /**
     * A reserved String token that can be used when no specific pref context
     * need be specified.
     */
    public final static String ALL_CONTEXTS = "*";

    /**
     * Adds a mapping from a prefix (Strings beginning with "/") to a Class object
     * implementing PreferenceService.
     * @param prefix the prefix/key path in a registry to map to an entry
     * @param context the context which must be applied to the key entry.  A match of "*" indicates that
     * the key maps to any context.
     */
    public void add(String prefix, String context, Class pServiceClass) {
        if(prefix.endsWith(ALL_CONTEXTS)) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        // Classes are recorded once each in insertion order, even when mapped under several
        // prefixes.
        if(!types.contains(pServiceClass)) {
            types.add(pServiceClass);
        }

        if(!keyMap.containsKey(prefix)) {
            if(debug) {
                System.out.println("PreferenceMapping: adding new entry(" + prefix + ", " + context + ", "
                        + pServiceClass.getName() + ")");
            }

            HashMap contextMap = new HashMap();
            contextMap.put(context, pServiceClass);
            keyMap.put(prefix, contextMap);
        } else {
            if(debug) {
                System.out.println("PreferenceMapping: appending to existing entry(" + prefix + ", " + context
                        + ", " + pServiceClass.getName() + ")");
            }

            HashMap contextMap = (HashMap)keyMap.get(prefix);
            // A repeated prefix and context pair replaces the earlier class. The class stays in
            // types even if it no longer has any mapping.
            contextMap.put(context, pServiceClass);
            keyMap.put(prefix, contextMap);
        }
    }

    /**
     * Gets a list of all Classes handling all keys/context specified.  This is
     * used after all initialized to actually initialize each of the PreferenceService
     * classes this PreferenceMapping maps to.
     * @return a Vector of PreferenceService classes this PreferenceMapping uses.
     */
    public Vector getAllTypes() {
        // The internal Vector itself is returned, so changes made by callers affect this mapping.
        return types;
    }

    /**
     * Returns a toString() representation of this mapping.
     * @return a readable version of the mapping.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        Iterator keys = keyMap.keySet().iterator();
        String key;
        while(keys.hasNext()) {
            key = (String)keys.next();
            HashMap contextMap = (HashMap)keyMap.get(key);
            Iterator contexts = contextMap.keySet().iterator();
            while(contexts.hasNext()) {
                sb.append(key).append(", ");
                String context = (String)contexts.next();
                sb.append(context).append(" ~ ");
                sb.append(((Class)contextMap.get(context)).getName());
                sb.append('\n');
            }
        }
        if(debug) {
            sb.append("Number of keys mapped: " + keyMap.size());
        }
        return sb.toString();
    }
}
