/*
 * Resolves the properties of persistable classes and their database columns through WTIntrospector
 * so that queries can be built, and caches the results by class name. Client calls go by method
 * name through RemoteMethodServer to the public methods whose names start with an underscore, and
 * those methods do the work on the server. When ServerFlag is set, retrievePropertyInfos and
 * retrieveNonPropertyColumnInfos call them directly instead. getPropertyInfos supplies the name
 * caches and the reference caches, which flatten nested properties into dotted names. The
 * query-name checks walk the same property tree against the valid column descriptors, and
 * RetrieveThread can fill the property cache in the background.
 */
package wt.query.qml;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.PersistenceException;
import wt.util.WTException;

/**
 * Implements RemoteAccess so that RemoteMethodServer.invoke can reach its public static underscore
 * methods by name on the server.
 */
public class IntrospectionUtil implements RemoteAccess {

    private static final Logger LOGGER = LogR.getLogger("wt.query.qml");

    static final boolean SERVER = RemoteMethodServer.ServerFlag;

    /**
     * Maps a class name to its PropertyInfo[] or to EMPTY. Callers lock on the table itself around
     * every read and write.
     */
    private static Hashtable propertyCache = new Hashtable();

    /**
     * Maps a class name to a two-element array of PropertyDisplayInfo and PropertyNameDisplayInfo
     * for the direct properties, or to EMPTY. A fresh table replaces it when the locale check
     * reports true.
     */
    private static Hashtable propertyNameCache = new Hashtable();

    /**
     * Works like propertyNameCache but holds the reference pairs that buildReferences builds. It
     * is also replaced when the locale check reports true.
     */
    private static Hashtable displayNameCache = new Hashtable();

    /**
     * Keyed by class name plus ":" plus the includeMultiColumn flag, so the two flag values are
     * cached separately. Each value is a List of ColumnInfo or EMPTY.
     */
    private static Hashtable columnCache = new Hashtable();

    /**
     * Counts the RetrieveThread instances that have been started and have not yet finished. It is
     * read and changed only while threadCountLock is held.
     */
    protected static int threadCount = 0;

    protected static Object threadCountLock = new Object();

    /**
     * Hashtable cannot store null values, so this marker records that a lookup ran and found
     * nothing. Later calls then return null without retrieving again.
     */
    private static final Object EMPTY = new Object();

    /**
     * The next four constants are slot positions in the two-element arrays stored in
     * displayNameCache and propertyNameCache.
     */
    private static final int REFERENCE_DISPLAY_INDEX = 0;

    private static final int REFERENCE_NAME_DISPLAY_INDEX = 1;

    private static final int DISPLAY_INDEX = 0;

    private static final int NAME_DISPLAY_INDEX = 1;

    private static final char NAME_SEPERATOR = '.';

    /**
     * This is the regex form of NAME_SEPERATOR for String.split. An unescaped '.' would match
     * every character and return no segments.
     */
    private static final String NAME_SEPERATORS = "\\.";

    /**
     * Requests beyond this many running threads are dropped by startBackgroundRetrieve.
     */
    private static final int MAX_THREAD_COUNT = 20;

    /**
     * These are the parameter types of _getPropertyDisplayName. Each type array here must match
     * the server method's signature exactly, or invoke cannot find the method.
     */
    private static final Class[] METHOD_ARG_TYPES =
            {String.class, String.class, String.class};

    private static final Class[] RETRIEVE_METHOD_ARG_TYPES =
            {String.class, Locale.class};

    private static final Class[] IS_VALID_QUERY_METHOD_ARG_TYPES =
            {String.class, String.class};

    private static final Class[] HAS_VALID_QUERY_METHOD_ARG_TYPES =
            {List.class, String.class, String.class, Locale.class};

    /**
     * Returns the Class for the specified property name for the specified root
     * class.
     *
     * @param clazz The class to search on.
     * @param propertyName the property name, possibly a composite name, i.e.
     * separated by '.'
     * @return The Class of the property.
     */
    public static Class getPropertyType(Class clazz,
            String propertyName) throws WTException {
        Class propType = null;
        // A null or empty name resolves to the root class itself.
        if (propertyName == null || propertyName.equals("")) {
            propType = clazz;
        }
        else {
            ClassInfo declClassInfo = WTIntrospector.getClassInfo(clazz);
            // Each segment is resolved against the class info of the previous segment's type. For
            // "a.b" on Foo, a is looked up on Foo and b on the type of a, and the type of b is
            // returned.
            String[] propNames = propertyName.split(NAME_SEPERATORS);
            for (int i = 0; i < propNames.length; i++) {
                PropertyDescriptor propDesc =
                    declClassInfo.getPropertyDescriptor(propNames[i]);
                propType = propDesc.getPropertyType();
                // Class info is loaded only for segments before the last one. The type of the last
                // segment is returned as it is, so that type does not need to be introspectable.
                if (i < propNames.length - 1) {
                    try {
                        declClassInfo = WTIntrospector.getClassInfo(propType);
                    }
                    catch(WTIntrospectionException e) {
                        LOGGER.warn("Cannot load property class info", e);
                        // When an intermediate type has no class info, the walk stops and
                        // Object.class stands in for the unknown type.
                        propType = Object.class;
                        break;
                    }
                }
            }
        }
        return propType;
    }

    /**
     * Client entry point for the server-side list check. It returns one flag for each element of
     * attInfos, in the same order. The elements are cast to PropertyInfo on the server.
     */
    public static boolean[] hasValidQueryName(List attInfos, String fullName,
            String className, Locale locale) throws WTException {
        Object args[] = new Object[4];
        args[0] = attInfos;
        args[1] = fullName;
        args[2] = className;
        args[3] = locale;
        try {
            return (boolean[])RemoteMethodServer.getDefault().invoke(
                    "_hasValidQueryName", IntrospectionUtil.class.getName(),
                    null, HAS_VALID_QUERY_METHOD_ARG_TYPES, args);
        }
        catch(InvocationTargetException ite) {
            // Unwraps the reflection wrapper so that the WTException carries the exception the
            // server method actually threw.
            throw new WTException(ite.getTargetException());
        }
        catch(RemoteException e) {
            throw new WTException(e);
        }
    }

    /**
     * Asks the server whether fullName maps to a valid column of className. A PersistenceException
     * on the server yields false, while other failures arrive here as a WTException.
     */
    public static boolean isValidQueryName(String fullName, String className)
                   throws WTException {
        Object args[] = new Object[2];
        args[0] = fullName;
        args[1] = className;
        try {
            return ((Boolean)RemoteMethodServer.getDefault().invoke(
                    "_isValidQueryName", IntrospectionUtil.class.getName(),
                    null, IS_VALID_QUERY_METHOD_ARG_TYPES, args)).booleanValue();
        }
        catch(InvocationTargetException ite) {
            throw new WTException(ite.getTargetException());
        }
        catch(RemoteException e) {
            throw new WTException(e);
        }
    }

    /**
     * Remote form of _getPropertyDisplayName. The result begins with the separator: for "a/b" with
     * separator "/" it is "/" + display of a + "/" + display of b.
     */
    public static String getPropertyDisplayName(String className,
            String propertyName, String nameSeperator) throws WTException {
        Object args[] = new Object[3];
        args[0] = className;
        args[1] = propertyName;
        args[2] = nameSeperator;
        try {
            return (String)RemoteMethodServer.getDefault().invoke(
                    "_getPropertyDisplayName", IntrospectionUtil.class.getName(),
                    null, METHOD_ARG_TYPES, args);
        }
        catch(InvocationTargetException e) {
            throw new WTException(e.getTargetException());
        }
        catch(RemoteException e) {
            throw new WTException(e);
        }
    }

    /**
     * Turns a path of display names joined by a separator back into a path of property names,
     * resolving each segment against the class reached by the previous one. The result begins with
     * the separator. It is null when the input has no tokens. If a class has no name-display info,
     * or a segment before the last cannot be resolved to a type, the walk stops and returns the
     * part built so far.
     */
    public static String getPropertyName(String className,
            String propertyNameDisplay, String nameSeperator,
            Locale locale) throws WTException {
        String name = null;
        // StringTokenizer treats every character of nameSeperator as a delimiter and skips empty
        // tokens, so "//a" gives the single token "a".
        StringTokenizer strTok = new StringTokenizer(propertyNameDisplay,
                nameSeperator);
        if (strTok.countTokens() > 0) {
            StringBuffer rv = new StringBuffer(1024);
            for ( ; ; ) {
                String propertyNameDisplayElem = strTok.nextToken();
                PropertyNameDisplayInfo parentPropertyNameDisplay =
                    getPropertyNameDisplayInfo(className, locale);
                if (parentPropertyNameDisplay != null) {
                    PropertyDisplayInfo parentPropertyDisplay =
                        getPropertyDisplayInfo(className, locale);
                    // The display element is looked up in the name-display table of the current
                    // class. The returned string is both appended as this segment's name and used
                    // to find the property's type.
                    String propertyName = parentPropertyNameDisplay.getDisplayName(
                            propertyNameDisplayElem);
                    rv.append(nameSeperator);
                    rv.append(propertyName);
                    // Only a segment that is followed by more tokens needs its type. After the
                    // last segment the loop ends and the result is built.
                    if (strTok.hasMoreTokens() && parentPropertyDisplay != null) {
                        PropertyInfo parentPropertyInfo =
                            parentPropertyDisplay.getPropertyInfo(propertyName);
                        if (parentPropertyInfo != null) {
                            // Reassigning className makes the next token resolve against this
                            // property's type.
                            className = parentPropertyInfo.getTypeName();
                            continue;
                        }
                    }
                }
                name = rv.toString();
                break;
            }
        }
        return name;
    }

    /**
     * Reads each token as a property name on the current class and appends its display name after
     * the separator. The property's type then becomes the class for the next token. It returns
     * null for a path with no tokens.
     */
    public static String _getPropertyDisplayName(String className,
            String propertyName, String nameSeperator) throws WTException {
        String name = null;
        ClassInfo classInfo = WTIntrospector.getClassInfo(className);
        StringTokenizer strTok = new StringTokenizer(propertyName, nameSeperator);
        if (strTok.countTokens() > 0) {
            StringBuffer rv = new StringBuffer(1024);
            while (true) {
                PropertyDescriptor propDesc =
                    classInfo.getReadPropertyDescriptor(strTok.nextToken());
                rv.append(nameSeperator);
                rv.append(propDesc.getDisplayName());
                if (strTok.hasMoreTokens()) {
                    // The type is loaded only when another token follows. The last property's type
                    // is never introspected.
                    classInfo =
                        WTIntrospector.getClassInfo(propDesc.getPropertyType());
                }
                else {
                    name = rv.toString();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Returns true if the class represented by the superName parameter is
     * either equal to, or is a superclass or superinterface, of the class
     * represented by the subName parameter.
     *
     * @param superName The name of the presumed super class.
     * @param subName The name of the presumed sub class.
     * @return true if superName is a superclass or superinterface of subName.
     */
    public static boolean isAssignableFrom(String superName, String subName) throws WTException {
        return isAssignableFrom(WTIntrospector.getClassInfo(superName),
                WTIntrospector.getClassInfo(subName));
    }

    /**
     * Returns true if the class represented by the superClassInfo parameter is
     * either equal to, or is a superclass or superinterface, of the class
     * represented by the subClassInfo parameter.
     *
     * @param superClassInfo The ClassInfo object of the presumed super class.
     * @param subClassInfo The ClassInfo object of the presumed sub class.
     * @return true if superClassInfo is a superclass or superinterface of subClassInfo.
     */
    public static boolean isAssignableFrom(ClassInfo superClassInfo,
            ClassInfo subClassInfo) throws WTException {
        boolean isAssignable = false;
        // Checks three things in order: the same class name, then the superclass chain, then each
        // parent interface, the last two recursively. The recursion ends when getParentClassInfo
        // returns null, because a null argument gives false.
        if (superClassInfo != null && subClassInfo != null) {
            isAssignable =
                superClassInfo.getClassname().equals(subClassInfo.getClassname());
            if (!isAssignable) {
                isAssignable = isAssignableFrom(superClassInfo,
                        subClassInfo.getParentClassInfo());
            }
            if (!isAssignable) {
                ClassInfo parentInterfaceInfos[] = subClassInfo.getParentInterfaceInfos();
                // A null interface array counts as no interfaces.
                int cnt = parentInterfaceInfos == null ? 0 : parentInterfaceInfos.length;
                for (int i = 0; i < cnt; i++) {
                    if (isAssignableFrom(superClassInfo, parentInterfaceInfos[i])) {
                        isAssignable = true;
                        break;
                    }
                }
            }
        }
        return isAssignable;
    }

    /**
     * Resolves className once and checks each PropertyInfo against it, with fullName as the
     * prefix. The array has the same length and order as attInfos, and an empty list gives an
     * empty array.
     */
    public static boolean[] _hasValidQueryName(List attInfos, String fullName,
            String className, Locale locale) throws WTException {
        ClassInfo classInfo = WTIntrospector.getClassInfo(className);
        int cnt = attInfos.size();
        boolean hasValidName[] = new boolean[cnt];
        for (int i = 0; i < cnt; i++) {
            hasValidName[i] = _hasValidQueryName((PropertyInfo)attInfos.get(i),
                   fullName, classInfo, locale);
        }
        return hasValidName;
    }

    /**
     * A property is valid when its qualified query name is a valid column of classInfo, when its
     * type is an EnumeratedType, or when any child property of its type is valid. The children are
     * searched depth first with the longer prefix. A property with no query name is never valid.
     */
    public static boolean _hasValidQueryName(PropertyInfo parentProperty,
            String parentName, ClassInfo classInfo, Locale locale)
            throws WTException {
        boolean hasValidName = false;
        String propertyQueryName = parentProperty.getQueryName();
        if (propertyQueryName != null) {
            StringBuffer queryName;
            // For parentName "a" and query name "b" the candidate is "a.b". A null or empty parent
            // uses "b" alone.
            if (parentName != null && parentName.length() > 0) {
                queryName = new StringBuffer(1024);
                queryName.append(parentName);
                queryName.append(NAME_SEPERATOR);
                queryName.append(propertyQueryName);
            }
            else {
                queryName = new StringBuffer(propertyQueryName);
            }
            try {
                ColumnDescriptor colDesc =
                    DatabaseInfoUtilities.getValidColumnDescriptor(classInfo,
                            queryName.toString());
                // Only the presence of a descriptor matters. A PersistenceException from the
                // lookup counts as no column, and the type is then checked next.
                hasValidName = colDesc != null;
            }
            catch(PersistenceException e) {
            }
            // The type is examined only when there is no direct column, so a valid column ends the
            // check without loading the type.
            if (!hasValidName) {
                try {
                    if (!EnumeratedType.class.isAssignableFrom(
                            Class.forName(parentProperty.getTypeName()))) {
                        PropertyInfo childProperties[] =
                            getPropertyInfos(parentProperty.getTypeName(), locale);
                        // A type with no readable properties gives a null array, which counts as
                        // no children.
                        int cnt = childProperties == null ? 0 : childProperties.length;
                        for (int i = 0; i < cnt; i++) {
                            if (_hasValidQueryName(childProperties[i],
                                    queryName.toString(), classInfo, locale)) {
                                hasValidName = true;
                                break;
                            }
                        }
                    }
                    else {
                        // An enumerated type counts as valid without any column check on its
                        // children.
                        hasValidName = true;
                    }
                }
                catch(WTIntrospectionException e) {
                }
                catch(ClassNotFoundException e) {
                }
            }
        }
        return hasValidName;
    }

    /**
     * Results are cached by class name, and retrieval runs while the cache lock is held, so
     * concurrent callers wait for it to finish. The key leaves out the locale, so the display
     * names stored are those of the first call's locale for that class. A class with no readable
     * properties is stored as EMPTY and returns null.
     */
    public static PropertyInfo[] getPropertyInfos(String className, Locale locale)
            throws WTException {
        PropertyInfo[] propertyInfo = null;
        synchronized(propertyCache) {
            Object value = propertyCache.get(className);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getPropertyInfos(): " + className +
                        (value == null ? " NOT " : " ") + "FOUND");
            }
            if (value == null) {
                value = retrievePropertyInfos(className, locale);
                propertyCache.put(className, value == null ? EMPTY : value);
            }
            propertyInfo = value == EMPTY ? null : (PropertyInfo[])value;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getPropertyInfos(): className=" + className +
                    " infos=" + Arrays.toString(propertyInfo));
        }
        return propertyInfo;
    }

    public static List<ColumnInfo> getNonPropertyColumnInfos(
            String className, Locale locale) throws WTException {
        // Defaults to including properties that span more than one column.
        return getNonPropertyColumnInfos(className, locale, true);
    }

    /**
     * Results are cached by class name together with the includeMultiColumn value.
     */
    public static List<ColumnInfo> getNonPropertyColumnInfos(
            String className, Locale locale, boolean includeMultiColumn)
            throws WTException {
        List columns = null;
        synchronized(columnCache) {
            // For example, class Foo with includeMultiColumn false uses the key "Foo:false". On a
            // hit, the same cached list object is returned to every caller.
            String key = className + ":" + includeMultiColumn;
            Object value = columnCache.get(key);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getNonPropertyColumnDescriptors(): " + className +
                        (value == null ? " NOT " : " ") + "FOUND");
            }
            if (value == null) {
                value = retrieveNonPropertyColumnInfos(className, locale, includeMultiColumn);
                columnCache.put(key, value == null ? EMPTY : value);
            }
            // EMPTY is turned back into null, so callers never see the marker.
            columns = value == EMPTY ? null : (List)value;
        }
        return columns;
    }

    /**
     * Returns the PropertyDisplayInfo of the reference pair. It is null when no WTReference-typed
     * property can be reached through properties that have a query name.
     */
    public static PropertyDisplayInfo getReferenceDisplayInfo(String className,
            Locale locale) throws WTException {
        Object[] info = getReferenceInfo(className, locale);
        return info == null ? null :
               (PropertyDisplayInfo)info[REFERENCE_DISPLAY_INDEX];
    }

    /**
     * Returns the PropertyNameDisplayInfo of the same cached reference pair.
     */
    public static PropertyNameDisplayInfo getReferenceNameDisplayInfo(
            String className, Locale locale) throws WTException {
        Object[] info = getReferenceInfo(className, locale);
        return info == null ? null :
               (PropertyNameDisplayInfo)info[REFERENCE_NAME_DISPLAY_INDEX];
    }

    /**
     * Covers only the class's direct properties, by plain name, with no reference filter.
     */
    public static PropertyDisplayInfo getPropertyDisplayInfo(String className,
            Locale locale) throws WTException {
        Object[] info = getPropertyInfo(className, locale);
        return info == null ? null : (PropertyDisplayInfo)info[DISPLAY_INDEX];
    }

    public static PropertyNameDisplayInfo getPropertyNameDisplayInfo(
            String className, Locale locale) throws WTException {
        Object[] info = getPropertyInfo(className, locale);
        return info == null ? null : (PropertyNameDisplayInfo)info[NAME_DISPLAY_INDEX];
    }

    /**
     * Starts a RetrieveThread only while fewer than MAX_THREAD_COUNT are running. Otherwise the
     * request is dropped without an error.
     */
    public static void startBackgroundRetrieve(String className,
            boolean recursive, Locale locale) throws WTException {
        synchronized (threadCountLock) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("startBackgroundRetrieve(): threadCount=" + threadCount);
            }
            if (threadCount < MAX_THREAD_COUNT) {
                // The count goes up here, inside the lock and before start. The thread lowers it
                // when it finishes, so each slot is held for the thread's whole run.
                threadCount++;
                RetrieveThread thread =
                    new RetrieveThread(className, recursive, locale);
                thread.start();
            }
        }
    }

    private static Object[] getReferenceInfo(String className, Locale locale)
            throws WTException {
        Object[] displayInfo = null;
        synchronized(displayNameCache) {
            // When verifyCurrentLocale returns true the whole table is replaced. Entries built for
            // the earlier locale are then rebuilt on the next lookup.
            if (DisplayNameInfo.verifyCurrentLocale(locale)) {
                displayNameCache = new Hashtable();
            }
        }
        synchronized(displayNameCache) {
            // This block locks the table that is current after the locale check.
            Object value = displayNameCache.get(className);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getReferenceInfo(): " + className +
                        (value == null ? " NOT " : " ") + "FOUND");
            }
            if (value == null) {
                PropertyDisplayInfo propertyDisplayInfo = new PropertyDisplayInfo();
                PropertyNameDisplayInfo propertyNameDisplayInfo = new PropertyNameDisplayInfo();
                Object[] references = null;
                // On a miss the pair is built from the root with no name prefix. getPropertyInfos
                // takes the property cache lock while this lock is held, so the locks are taken in
                // the order display cache, then property cache.
                buildReferences(getPropertyInfos(className, locale),
                    propertyDisplayInfo, propertyNameDisplayInfo,
                    null, null, locale);
                // A class with no reachable references is stored as EMPTY, so the walk does not
                // run again for it.
                if (propertyDisplayInfo.size() > 0) {
                    references = new Object[2];
                    references[REFERENCE_DISPLAY_INDEX] = propertyDisplayInfo;
                    references[REFERENCE_NAME_DISPLAY_INDEX] = propertyNameDisplayInfo;
                }
                displayNameCache.put(className,
                        references == null ? (Object)EMPTY : (Object)references);
                value = references;
            }
            displayInfo = value == EMPTY ? null : (Object[])value;
        }
        return displayInfo;
    }

    private static Object[] getPropertyInfo(String className, Locale locale)
            throws WTException {
        Object[] nameInfo = null;
        synchronized(propertyNameCache) {
            // Uses the same locale reset as getReferenceInfo, applied to the property-name table.
            if (DisplayNameInfo.verifyCurrentLocale(locale)) {
                propertyNameCache = new Hashtable();
            }
        }
        synchronized(propertyNameCache) {
            Object value = propertyNameCache.get(className);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getPropertyInfo(): " + className +
                        (value == null ? " NOT " : " ") + "FOUND");
            }
            if (value == null) {
                PropertyDisplayInfo propertyDisplayInfo = new PropertyDisplayInfo();
                PropertyNameDisplayInfo propertyNameDisplayInfo = new PropertyNameDisplayInfo();
                // Builds only the direct properties of the class. Unlike the reference cache,
                // there is no recursion here.
                buildProperties(getPropertyInfos(className, locale),
                        propertyDisplayInfo, propertyNameDisplayInfo);
                if (propertyDisplayInfo.size() > 0) {
                    nameInfo = new Object[2];
                    nameInfo[DISPLAY_INDEX] = propertyDisplayInfo;
                    nameInfo[NAME_DISPLAY_INDEX] = propertyNameDisplayInfo;
                }
                propertyNameCache.put(className,
                        nameInfo == null ? (Object)EMPTY : (Object)nameInfo);
                value = nameInfo;
            }
            nameInfo = value == EMPTY ? null : (Object[])value;
        }
        return nameInfo;
    }

    /**
     * Walks a class's property tree depth first. Each property with a query name whose type is
     * assignable to WTReference is added under its dotted name and its dotted display name. Other
     * types that have class info are descended into, with those names as prefixes. For example, a
     * property a of a plain type whose type has a reference property b is added as "a.b" with the
     * display names of a and b joined by '.'.
     */
    private static void buildReferences(PropertyInfo[] properties,
            PropertyDisplayInfo propertyDisplayInfo,
            PropertyNameDisplayInfo propertyNameDisplayInfo,
            String queryName,
            String queryDisplayName,
            Locale locale) throws WTException {
        int cnt = properties == null ? 0 : properties.length;
        for (int i = 0; i < cnt; i++) {
            ClassInfo refClassInfo = WTIntrospector.getClassInfo(WTReference.class);
            // A property without a query name is skipped together with its whole subtree.
            if (properties[i].getQueryName() != null) {
                String className = properties[i].getTypeName();
                String propertyName = properties[i].getName();
                if (queryName != null) {
                    propertyName = queryName + NAME_SEPERATOR + propertyName;
                }
                String propertyDisplayName = properties[i].getDisplayName();
                if (queryDisplayName != null) {
                    propertyDisplayName = queryDisplayName + NAME_SEPERATOR +
                        propertyDisplayName;
                }
                ClassInfo classInfo = null;
                try {
                    classInfo = WTIntrospector.getClassInfo(className);
                }
                catch(WTIntrospectionException e) {
                }
                // A type with no class info is neither added nor descended into.
                if (classInfo != null) {
                    if (isAssignableFrom(refClassInfo, classInfo)) {
                        propertyDisplayInfo.addItem(properties[i], propertyName,
                            propertyDisplayName);
                        propertyNameDisplayInfo.addItem(propertyName, propertyDisplayName);
                    }
                    else {
                        // A reference-typed property is a leaf: its own properties are not walked
                        // further.
                        buildReferences(getPropertyInfos(className, locale),
                            propertyDisplayInfo, propertyNameDisplayInfo,
                            propertyName, propertyDisplayName, locale);
                    }
                }
            }
        }
    }

    /**
     * Calls _retrievePropertyInfos in process on the server and remotely otherwise. A null or
     * empty list becomes null, so callers never receive a zero-length array.
     */
    private static PropertyInfo[] retrievePropertyInfos(String className, Locale locale) throws WTException {
        PropertyInfo infos[] = null;
        try {
            ArrayList values = null;
            if (RemoteMethodServer.ServerFlag) {
                values = _retrievePropertyInfos(className, locale);
            }
            else {
                Object[] args = new Object[2];
                args[0] = className;
                args[1] = locale;
                values = (ArrayList)RemoteMethodServer.getDefault().invoke(
                        "_retrievePropertyInfos",
                        IntrospectionUtil.class.getName(), null,
                        RETRIEVE_METHOD_ARG_TYPES, args);
            }
            int cnt = values == null ? 0 : values.size();
            if (cnt > 0) {
                infos = (PropertyInfo[])values.toArray(new PropertyInfo[cnt]);
            }
        }
        catch(InvocationTargetException e) {
            throw new WTException(e.getTargetException());
        }
        catch(RemoteException e) {
            throw new WTException(e);
        }
        return infos;
    }

    /**
     * Returns null when the class has no class info or no descriptors. Otherwise it returns a list
     * of PropertyInfo for the descriptors that have a read method. That list is empty when no
     * property is readable. Display names are localized with the given locale.
     */
    public static ArrayList _retrievePropertyInfos(String className, Locale locale) throws WTException {
        ArrayList values = null;
        ClassInfo classInfo = null;
        try {
            classInfo = WTIntrospector.getClassInfo(className);
        }
        catch(WTIntrospectionException e) {
        }
        PropertyDescriptor descriptors[] =
            classInfo == null ? null : classInfo.getPropertyDescriptors();
        int cnt = descriptors == null ? 0 : descriptors.length;
        if (cnt > 0) {
            values = new ArrayList(cnt);
            for (int i = 0; i < cnt; i++) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("_retrievePropertyInfos(): className=" +
                            className + " name=" + descriptors[i].getName() +
                            " type=" + descriptors[i].getPropertyType() +
                            " readMethod=" + descriptors[i].getReadMethod());
                }
                // Properties without a getter are left out, so later name lookups never see
                // write-only properties.
                if (descriptors[i].getReadMethod() != null) {
                    values.add(new PropertyInfo(descriptors[i],
                        classInfo, locale));
                }
            }
        }
        return values;
    }

    /**
     * Runs in process on the server and remotely otherwise. A remote failure is unwrapped into a
     * WTException.
     */
    private static List<ColumnInfo> retrieveNonPropertyColumnInfos(
            String className, Locale locale, boolean includeMultiColumn)
            throws WTException {
        List columns = null;
        if (RemoteMethodServer.ServerFlag) {
            columns = _retrieveNonPropertyColumnInfos(className, locale, includeMultiColumn);
        }
        else {
            try {
                // className, locale and includeMultiColumn are sent, so the server uses the
                // three-argument overload.
                Object[] args = new Object[3];
                args[0] = className;
                args[1] = locale;
                // The flag is boxed to fit the argument array, while boolean.class in the type
                // array selects the primitive parameter on the server.
                args[2] = Boolean.valueOf(includeMultiColumn);
                columns = (List)RemoteMethodServer.getDefault().invoke(
                        "_retrieveNonPropertyColumnInfos",
                        IntrospectionUtil.class.getName(), null,
                        new Class[] {String.class, Locale.class, boolean.class}, args);
            }
            catch(InvocationTargetException e) {
                throw new WTException(e.getTargetException());
            }
            catch(RemoteException e) {
                throw new WTException(e);
            }
        }
        return columns;
    }

    public static List<ColumnInfo> _retrieveNonPropertyColumnInfos(
            String className, Locale locale) throws WTException {
        // Includes properties that span more than one column, matching the two-argument client
        // overload.
        return _retrieveNonPropertyColumnInfos(className, locale, true);
    }

    /**
     * Lists the valid database columns of the class that no property query name accounts for.
     * First, every qualified query name that is a valid column is collected. Then each valid
     * column whose name is not in that set becomes a ColumnInfo. The result is null rather than
     * empty when every column is covered. With includeMultiColumn false, those properties are left
     * out of the set, so their matching columns are reported here.
     */
    public static List<ColumnInfo> _retrieveNonPropertyColumnInfos(
            String className, Locale locale, boolean includeMultiColumn)
            throws WTException {
        ClassInfo classInfo = WTIntrospector.getClassInfo(className);
        // Used as a set: each key and its value are the same qualified name.
        Hashtable queryNames = new Hashtable();
        _buildQueryNameMap(null, classInfo,
            classInfo, queryNames, locale, includeMultiColumn);
        List columns = null;
        ColumnDescriptor[] colDescs =
            DatabaseInfoUtilities.getValidColumnDescriptors(classInfo);
        int cnt = colDescs == null ? 0 : colDescs.length;
        for (int i = 0; i < cnt; i++) {
            String columnName = colDescs[i].getName();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("_retrieveNonPropertyColumnInfos(): className=" + className +
                        " name=" + columnName +
                        " type=" + colDescs[i].getJavaType() +
                        " isProperty=" + queryNames.containsKey(columnName));
            }
            // A column counts as a property column when its descriptor name exactly equals a
            // collected qualified query name.
            if (!queryNames.containsKey(columnName)) {
                if (columns == null) {
                    columns = new ArrayList();
                }
                columns.add(new ColumnInfo(columnName,
                    colDescs[i].getJavaType()));
            }
        }
        return columns;
    }

    /**
     * Checks a fully qualified dotted name directly against the class's valid columns, without
     * walking properties. A PersistenceException gives false.
     */
    public static boolean _isValidQueryName(String fullName,
            String className) throws WTException {
        boolean hasValidName = false;
        ClassInfo classInfo = WTIntrospector.getClassInfo(className);
        try {
            ColumnDescriptor colDesc =
                DatabaseInfoUtilities.getValidColumnDescriptor(classInfo,
                    fullName);
            hasValidName = colDesc != null;
        }
        catch(PersistenceException e) {
        }
        return hasValidName;
    }

    /**
     * Gives false for a null descriptor or when the ModeledPersistentType attribute is missing.
     * The attribute's string form is parsed as an integer, so a non-numeric value throws
     * NumberFormatException.
     */
    public static boolean isMultiColumn(PropertyDescriptor desc) {
        boolean column = false;
        Object modeledType = desc == null ? null :
            desc.getValue("ModeledPersistentType");
        if (modeledType != null) {
            column = isMultiColumn(Integer.parseInt(modeledType.toString()));
        }
        return column;
    }

    public static boolean isMultiColumn(int modeledType) {
        return modeledType == -768;
    }

    /**
     * Adds each direct property under its plain name and display name. Unlike buildReferences, it
     * has no query-name filter and no recursion.
     */
    private static void buildProperties(PropertyInfo[] properties,
            PropertyDisplayInfo propertyDisplayInfo,
            PropertyNameDisplayInfo propertyNameDisplayInfo)
            throws WTException {
        int cnt = properties == null ? 0 : properties.length;
        for (int i = 0; i < cnt; i++) {
            properties[i].getTypeName();
            String propertyName = properties[i].getName();
            String propertyDisplayName = properties[i].getDisplayName();
            propertyDisplayInfo.addItem(properties[i], propertyName, propertyDisplayName);
            propertyNameDisplayInfo.addItem(propertyName, propertyDisplayName);
        }
    }

    /**
     * classInfo stays the root class for every column check, while typeClassInfo moves down to
     * each property's type. For each property with a query name, it first descends into a
     * non-enumerated type with the qualified name as prefix. It then records the qualified name
     * itself if that name is a valid column of the root. For example, root property a with child b
     * gives the candidates "a" and "a.b", and each is kept only if the root has that column.
     */
    private static void _buildQueryNameMap(
            String queryName, ClassInfo classInfo,
            ClassInfo typeClassInfo,
            Hashtable queryNames, Locale locale,
            boolean includeMultiColumn)
            throws WTException {
        PropertyInfo childProperties[] = getPropertyInfos(typeClassInfo.
                getClassname(),
            locale);
        if (childProperties != null) {
            for (int i = 0; i < childProperties.length; i++) {
                String propertyQueryName = childProperties[i].getQueryName();
                if (propertyQueryName != null) {
                    // With includeMultiColumn false, a multi-column property is skipped together
                    // with its subtree.
                    if (includeMultiColumn ||
                            !isMultiColumn(childProperties[i].getModeledType())) {
                        StringBuffer qualifiedQueryName = null;
                        if (queryName != null) {
                            qualifiedQueryName = new StringBuffer(queryName);
                            qualifiedQueryName.append(NAME_SEPERATOR);
                            qualifiedQueryName.append(propertyQueryName);
                        }
                        else {
                            qualifiedQueryName = new StringBuffer(propertyQueryName);
                        }
                        try {
                            // Enumerated types are not descended into, but the property's own name
                            // is still checked below.
                            if (!EnumeratedType.class.isAssignableFrom(
                                    Class.forName(childProperties[i].getTypeName()))) {
                                ClassInfo childClassInfo =
                                    WTIntrospector.getClassInfo(childProperties[i].getTypeName());
                                _buildQueryNameMap(qualifiedQueryName.toString(),
                                    classInfo, childClassInfo, queryNames, locale,
                                    includeMultiColumn);
                            }
                        }
                        catch(WTIntrospectionException e) {
                        }
                        catch(ClassNotFoundException e) {
                        }
                        // A failure to load or introspect the type skips only the descent. The
                        // name itself is still checked here.
                        boolean hasValidName = false;
                        try {
                            ColumnDescriptor colDesc =
                                DatabaseInfoUtilities.getValidColumnDescriptor(
                                        classInfo,
                                        qualifiedQueryName.toString());
                            hasValidName = colDesc != null;
                        }
                        catch(PersistenceException e) {
                        }
                        if (hasValidName) {
                            queryNames.put(qualifiedQueryName.toString(),
                                    qualifiedQueryName.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializable snapshot of one readable bean property. It is built on the server and returned
     * through remote calls.
     */
    public static class PropertyInfo implements Serializable {
        private String name;
        private String displayName;
        private String queryName;
        private String typeName;
        private int modeledType;
        private boolean enumeratedType;

        PropertyInfo(PropertyDescriptor propertyDescriptor,
                ClassInfo classInfo, Locale locale) throws WTException {
            name = propertyDescriptor.getName();
            queryName =
                (String)propertyDescriptor.getValue("QueryName");
            typeName = propertyDescriptor.getPropertyType().getName();
            // Uses the localized display name only when both classInfo and locale are given, and
            // the descriptor's own display name otherwise.
            displayName = classInfo == null || locale == null ?
                    propertyDescriptor.getDisplayName() :
                    ClassInfo.getPropertyDisplayName(propertyDescriptor,
                        locale);
            Integer type =
                (Integer)propertyDescriptor.getValue("ModeledPersistentType");
            // When the descriptor has no ModeledPersistentType attribute, 1111 is stored, and
            // isMultiColumn(int) reports that value as not multi-column.
            modeledType = type == null ?
                1111 : type.intValue();
            enumeratedType = EnumeratedType.class.isAssignableFrom(
                propertyDescriptor.getPropertyType());
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getQueryName() {
            return queryName;
        }

        public String getTypeName() {
            return typeName;
        }

        public int getModeledType() {
            return modeledType;
        }

        public boolean isEnumeratedType() {
            return enumeratedType;
        }

        @Override
        public String toString() {
            return "PropertyInfo{name=" + name + " queryName=" + queryName + "}";
        }
    }

    /**
     * Serializable pair of a database column name and the Java type name reported by its column
     * descriptor.
     */
    public static class ColumnInfo implements Serializable {
        private String name;
        private String javaType;

        ColumnInfo(String name, String javaType) {
            this.name = name;
            this.javaType = javaType;
        }

        public String getName() {
            return name;
        }

        public String getJavaType() {
            return javaType;
        }
    }

    /**
     * Fills propertyCache in the background. It takes one of the slots counted by threadCount for
     * its whole run.
     */
    static class RetrieveThread extends Thread {
        String className = null;
        boolean recurse = false;
        Locale locale = null;

        public RetrieveThread(String className, boolean recurse,
                Locale locale) {
            this.className = className;
            this.recurse = recurse;
            this.locale = locale;
        }

        @Override
        public void run() {
            try {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("RetrieveThread.run(): " + className);
                }
                PropertyInfo properties[] =
                    getPropertyInfos(className, locale);
                // With recurse, each property's type is loaded in this thread. For every type that
                // has properties, a non-recursive thread is requested, and that thread finds the
                // type already cached. Only one level of types is followed.
                if (recurse) {
                    int cnt = properties == null ? 0 : properties.length;
                    for (int i = 0; i < cnt; i++) {
                        String typeName = properties[i].getTypeName();
                        PropertyInfo typeProperties[] =
                            getPropertyInfos(typeName, locale);
                        if (typeProperties != null) {
                            startBackgroundRetrieve(typeName, false, locale);
                        }
                    }
                }
            }
            catch(WTException e) {
            }
            finally {
                // Runs even after a WTException, which ends the run without a report, so the slot
                // taken in startBackgroundRetrieve is released.
                synchronized (threadCountLock) {
                    threadCount--;
                }
            }
        }
    }
}
