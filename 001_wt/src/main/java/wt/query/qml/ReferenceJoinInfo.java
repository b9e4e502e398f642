package wt.query.qml;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.PersistentReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;

/**
 * A class for relating the globalized and localized names associated with
 * Reference properties.
 */
public class ReferenceJoinInfo extends JoinInfo implements RemoteAccess
{
        /**
         * Argument types for the remote "_buildLinkMap" call; they must match the public static
         * overload's parameters exactly, or the server-side method lookup fails.
         */
        private static final Class[] METHOD_ARG_TYPES =
        new Class[] { List.class, String.class, HashMap.class, Locale.class };
        
        
    /**
     * Argument types for the remote "_filterLinks" call; Collection, not ArrayList, is required
     * because the lookup matches declared parameter types.
     */
    private static final Class[] FILTER_LINKS_METHOD_ARG_TYPES =
        new Class[] { String.class, Collection.class, Locale.class };
        
        public ReferenceJoinInfo()
    {

    }

    
    /**
     * Builds a link map for one class with no primary-class filter. Keys carry the constrained
     * class name, as in "owner:wt.fc.Persistable". An unknown class name is wrapped in a
     * WTException.
     */
    public Map<String, String> buildLinks(String className,Locale locale)throws WTException {
        HashMap linkMap = new HashMap();
        try { 
            Class classType = Class.forName(className);
            // A null primary list makes every constrained type match, and isGlobal=true puts
            // ":className" on each key.
            _buildLinkMap(null, classType , linkMap,locale, true);
        }
        catch ( java.lang.ClassNotFoundException e ) {
            throw new WTException(e);
        }
        return linkMap;
    }    
    
    /**
     * Build a map of globalized names and the equivalent localized names for the
     * specified classname and locale.
     *
     * @param className the full classname, including the package, for the class
     *        we use to build the links.
     * @param locale the locale for which you want to retrieve the link map.
     * @return the map containing the globalized name/localized name pairs for the
     *         specified classname and locale as keys and values, respectively.
     */
    @Override
    protected HashMap<String,String> buildLinkMap(List<String> primaryClasses, String className, String otherClassName, Locale locale) throws WTException
    {
        HashMap linkMap = null;
        // Picks the class(es) to resolve: with both names null the primary classes themselves are
        // used; with one null, the other name is used; with both set, the two-class overload is
        // called.
        if (( className == null ) && ( otherClassName == null )) {
            linkMap = this.buildLinkMap(primaryClasses,primaryClasses,new HashMap(),locale);
        }
        else if ( className == null ) {
            linkMap = this.buildLinkMap(primaryClasses,otherClassName,new HashMap(),locale);
        }
        else if ( otherClassName == null ) {
            linkMap = this.buildLinkMap(primaryClasses,className,new HashMap(),locale);
        }
        else {
            linkMap = this.buildLinkMap(className, otherClassName,new HashMap(),locale);
        }
        return linkMap;
    }


    /**
     * Build a map of globalized names and the equivalent localized names for the
     * specified classname and locale.
     *
     * @param className the full classname, including the package, for the class
     *        we use to build the links.
     * @param locale the locale for which you want to retrieve the link map.
     * @param mapIfAny the map used to store the globalized name/ localized name pair.
     * @return the map containing the globalized name/localized name pairs for the
     *         specified classname and locale as keys and values, respectively.
     */
    @Override
    protected HashMap<String,String> buildLinkMap(List<String> primaryClasses, String className, HashMap<String,String> mapIfAny, Locale locale) throws WTException
    {
        HashMap map = null;
                // On the method server the map is built in-process; elsewhere the same static
                // method is invoked remotely, and the result comes back as a copy, not as the
                // passed-in map.
                if (wt.method.RemoteMethodServer.ServerFlag) {
            try
            {
                                
                map = _buildLinkMap(primaryClasses, className, mapIfAny, locale);
            } catch (ClassNotFoundException e)
            {
                throw new WTException(e);
            }          
                }
                else {
                        Object[] args = new Object[] { primaryClasses , className, mapIfAny, locale };
            try {
                                map = (HashMap) RemoteMethodServer.getDefault().invoke( "_buildLinkMap", getClass().getName(), null, METHOD_ARG_TYPES, args);
            } catch ( InvocationTargetException e ) {
                // The target exception is unwrapped so callers see the server-side cause rather
                // than the reflection wrapper.
                throw new WTException(e.getTargetException());
            } catch ( RemoteException e ) {
                throw new WTException(e);
            }
         }
         return map;        
    }
	/**
	 * Remote entry point; it must stay public static with the METHOD_ARG_TYPES signature. Keys are
	 * built with isGlobal=false, so they hold only the property name.
	 */
	public static HashMap<String, String> _buildLinkMap(List<String> primaryClasses, String className, HashMap<String,String> mapIfAny, Locale locale)throws WTException,
    	java.lang.ClassNotFoundException {
    	
    	return _buildLinkMap( _loadClasses(primaryClasses), Class.forName(className), mapIfAny, locale, false );
	}
        
        /**
         * Adds one entry per reference property of classType whose constrained type fits one of
         * primaryClasses, mapping key to display name. It fills and returns linkMap itself, so an
         * entry with an equal key is overwritten by a later one.
         */
        private static HashMap<String,String> _buildLinkMap(List<Class> primaryClasses, Class classType, HashMap<String,String> linkMap, Locale locale, boolean isGlobal)
      throws WTException, java.lang.ClassNotFoundException {
        HashMap<String,String> linksMap = linkMap;
        PropertyNameDisplayInfo pndi = IntrospectionUtil.getReferenceNameDisplayInfo(classType.getName(), locale);
        ClassInfo clsInfo = wt.introspection.WTIntrospector.getClassInfo(classType);
        if ( pndi != null ) {
            Enumeration enumeration = pndi.getDisplayNames();
            while ( enumeration.hasMoreElements() ) {
                String displayName = (String)enumeration.nextElement();
                PropertyDescriptor descriptor = wt.pds.IntrospectionUtil.getPropertyDescriptor(clsInfo,pndi.getName(displayName));
                // The result is discarded.
                descriptor.getPropertyType();
                Object constraint = descriptor.getValue("ConstrainedType");
                if ( constraint != null ) {
                    // make sure the constrained type can be loaded
                    try {
                        // Loads the descriptor's own constrained type first so that a bad type
                        // name fails here as a WTException.
                        Class.forName(constraint.toString());
                    }
                    catch ( java.lang.ClassNotFoundException e ) {
                        throw new WTException(e);
                    }
                }
                
                // The declared constraint wins; without one, this is the type constraint of the
                // reference's "object" property, which is Persistable when none is declared.
                Class constrainedClass = ( constraint != null ) ? Class.forName(constraint.toString()) : getConstrainedType(descriptor);
                if ( _isAssignableFrom(constrainedClass, primaryClasses) ) {
                    linksMap.put(buildKey(pndi.getName(displayName), constrainedClass, isGlobal), displayName);
                }
            }
        }
        return linksMap;
    }
        
    /**
     * Global keys have the form "name:class". For example "owner" with wt.doc.WTDocument gives
     * "owner:wt.doc.WTDocument". Local keys are the bare name.
     */
    private static String buildKey(String fullyQualifiedName, Class classType, boolean isGlobal) {
        String key = fullyQualifiedName;
        if ( isGlobal ) {
            StringBuilder sb = new StringBuilder();
            sb.append(fullyQualifiedName);
            sb.append(':');
            sb.append(classType.getName());
            key = sb.toString();
        }
        return key;
    }        
    
        /**
         * Always goes through RemoteMethodServer, even on the server. The names are copied into an
         * ArrayList so a serializable List is sent, and the returned collection is a new one.
         */
        public Collection<String> filterLinks(String className, Collection<String> localizedNames, Locale locale) throws WTException {
                Collection<String> filtered = null;
                List i = new ArrayList(localizedNames);
                Object[] args = new Object[]{ className, i, locale };
                try {
                        filtered = (Collection<String>)RemoteMethodServer.getDefault().invoke( "_filterLinks", getClass().getName(), null, FILTER_LINKS_METHOD_ARG_TYPES, args );
                } catch ( InvocationTargetException e ) {
                        throw new WTException(e.getTargetException());
                } catch ( RemoteException e ) {
                        throw new WTException(e);
                }
                return filtered;
        }

        /**
         * Remote entry point. It removes, from localizedNames itself, every name whose property
         * type is a PersistentReference. Names that are not reference properties stay.
         */
        public static Collection<String> _filterLinks(String className, Collection<String> localizedNames, Locale locale) throws WTException {
                // a simple filter to remove Reference properties from the map ( since there is no easy way to relate the
                // globalized name back to the localized name.  there could be multiple localized names relating back to the
                // same globalized name
                PropertyDisplayInfo pdi = IntrospectionUtil.getReferenceDisplayInfo(className, locale);
                PropertyNameDisplayInfo pndi = IntrospectionUtil.getReferenceNameDisplayInfo(className, locale);
        // Removal is deferred to a second pass, because removing inside the for-each would throw
        // ConcurrentModificationException.
        ArrayList toBeRemoved = new ArrayList();
                for ( String entry : localizedNames ) {
                        String fullyQualifiedName = pndi.getName(entry);
                        if ( fullyQualifiedName != null ) {
                                IntrospectionUtil.PropertyInfo pi = pdi.getPropertyInfo(fullyQualifiedName);
                                if ( IntrospectionUtil.isAssignableFrom(PersistentReference.class.getName(), pi.getTypeName()) ) {
                                        toBeRemoved.add(entry);
                                }
                        }
                }
                for ( Object entry : toBeRemoved ) {
                        localizedNames.remove(entry);
                }
        return localizedNames;
    }
    
    /**
     * Allows you to perform a post-processing on the Map.  Subclasses may want to reorder the linkMap
     * based on the class hierarchy.
     *
     * @param linkMap the map to be sorted.
     */
    @Override
    protected HashMap<String,String> postProcessLinkMap(HashMap<String,String> linkMap, Locale locale)
    throws
        WTException
    {
        return linkMap;
    }
    
    /**
     * Reads the "ConstrainedType" of the "object" property on the reference type. It falls back to
     * Persistable when none is set, and wraps a type that fails to load in a WTException.
     */
    public static Class getConstrainedType(PropertyDescriptor descriptor) throws WTException {
        PropertyDescriptor dr = WTIntrospector.getClassInfo(descriptor.getPropertyType()).getPropertyDescriptor(
                    "object");
       Object obj = dr.getValue("ConstrainedType");
       Class constrainedClass = Persistable.class;
       if ( obj != null ) {
           try {
               constrainedClass = Class.forName((String)obj);
           }
           catch ( java.lang.ClassNotFoundException e ) {
               throw new WTException(e);
           }
       }
       return constrainedClass;
   }    
}
