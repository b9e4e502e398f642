package wt.pds;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.DatastoreArray;
import wt.fc.DatastoreElement;
import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.introspection.AliasDescriptor;
import wt.introspection.BaseTableInfo;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.DatabaseInfo;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.LinkInfo;
import wt.introspection.TableInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.FromClause;
import wt.query.TableExpression;
import wt.util.CaseKind;
import wt.util.WTException;

/**
 * This class contains utility methods for finding valid tables, names and
 * descriptors for specified metadata.
 */
public class DatabaseInfoUtilities {

    /**
     * Flag values naming which kind of table is meant; true stands for a base table and false for
     * a view.
     */
    public static final boolean BASE_TABLE = true;
    public static final boolean VIEW = false;
    /** Value used when information is not available. */
    public static final String NOT_AVAILABLE = "N/A";
    /** pds resource bundle */
    private static final String RESOURCE = pdsResource.class.getName();
    /**
     * Both '.' and '>' split an attribute path into segments when internal name sizes are counted.
     */
    private static final String ATTRIBUTE_NAME_DELIMITERS = ".>";
    /**
     * Maps primitive type names to their wrapper classes, because Class.forName cannot resolve
     * names such as "int".
     */
    private static Hashtable primitiveMap = new Hashtable();
    static {
	primitiveMap.put("boolean", java.lang.Boolean.class);
	primitiveMap.put("char", java.lang.Character.class);
	primitiveMap.put("byte", java.lang.Byte.class);
	primitiveMap.put("short", java.lang.Short.class);
	primitiveMap.put("int", java.lang.Integer.class);
	primitiveMap.put("long", java.lang.Long.class);
	primitiveMap.put("float", java.lang.Float.class);
	primitiveMap.put("double", java.lang.Double.class);
    };

    /** Place holder for array column verification */
    private static final String ARRAY_ITEM = "item";
    /** Reference to the Datastore interface */
    private static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

    /**
     * Searches only the base table, and matches on the physical column name rather than the
     * attribute name. Returns null when the class has no base table or no column matches.
     */
    public static ColumnDescriptor findColumnDescriptor(ClassInfo cInfo, String columnName) throws PersistenceException {
        ColumnDescriptor columnDescriptor = null;
        ColumnDescriptor[] descrip = getBaseColumnDescriptors(cInfo);
        int columnLength = (descrip == null ? 0 : descrip.length);
	for (int idx = 0; idx < columnLength; idx++) {
	    if (descrip[idx].getBaseColumnName().equals(columnName)) {
		columnDescriptor = descrip[idx];
		break;
	    }
	}
	return columnDescriptor;
    }

    /**
     * Returns the physical column name from the columns in the view.
     */
    public static String getSourceColumnName(ClassInfo cInfo, String columnName) throws PersistenceException {
        ColumnDescriptor descriptor = null;
        try {
            // A null class info or one without database info yields null rather than an exception.
            DatabaseInfo info = cInfo == null ? null : cInfo.getDatabaseInfo();
            if (info != null) {
                TableInfo table = info.getViewInfo();
                // A view takes precedence over the base table, so the name returned is the
                // physical column behind the view column.
                if (table == null)
                    table = info.getBaseTableInfo();
                // The column descriptor may be null here, in which case the method returns null.
                descriptor = table.getColumnDescriptor(columnName);
            }
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
        return descriptor == null ? null : descriptor.getBaseColumnName();
    }

    /**
     * Returns the source table from the columns in the view.
     */
    public static String getSourceTableName(ClassInfo cInfo, String columnName) throws PersistenceException {
        TableInfo table = null;
        try {
            DatabaseInfo info = cInfo == null ? null : cInfo.getDatabaseInfo();
            if (info != null) {
                table = info.getViewInfo();
                if (table == null) {
                    table = info.getBaseTableInfo();
                } else {
                    // Columns of a view are alias descriptors, and their table alias picks out
                    // which underlying class supplied the column.
                    DatabaseViewInfo viewInfo = (DatabaseViewInfo) table;
                    ColumnDescriptor cDescriptor = viewInfo.getColumnDescriptor(columnName);
                    String alias = ((AliasDescriptor) cDescriptor).getTableAlias();
                    String[] aliases = viewInfo.getTableAliases();
                    ClassInfo[] cInfoForAliases = viewInfo.getClasses();
                    // Aliases and classes are parallel arrays, so a match at index idx selects the
                    // class at the same index. When no alias matches, the view's own name is
                    // returned.
                    for (int idx = 0; idx < aliases.length; idx++) {
                        if (alias.equals(aliases[idx])) {
                            table = cInfoForAliases[idx].getDatabaseInfo().getBaseTableInfo();
                            break;
                        }
                    }
                }
            }
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
        return table == null ? null : table.getTablename();
    }

    /**
     * Gets the string storage string case for the specified class, attribute.
     *
     * @param clazz
     *            the class for which to find the column descriptor
     * @param cname
     *            the attribute name of the column descriptor
     * @return the string case if found; <code>null</code> otherwise
     * @exception WTException
     *                there was a problem finding the specified class information
     */
    public static String getStringCase(Class clazz, String cname) throws WTException {
	ColumnDescriptor descriptor = getValidColumnDescriptor(clazz, cname);
	return getStringCase(descriptor);
    }

    /**
     * Gets the string storage string case for the specified column expression.
     * This method checks to see if the argument is an instance of class
     * attribute, and if so, will get the string case for the attribute
     * descriptor.  If it is a non-persistable type, or if there is no string
     * case method marked with the descriptor, this method returns null.
     *
     * @param expression the column expression for which to get the string case
     * @return the string case if found; null if there is no string case marked with
     * the specified column descriptor
     * @exception WTException there was a problem finding the string case
     */
    public static String getStringCase(ColumnExpression expression) throws WTException {
	String stringCase = null;
	if (expression instanceof ClassAttribute) {
	    ClassAttribute attribute = (ClassAttribute) expression;
	    ColumnDescriptor descriptor = attribute.getColumnDescriptor();
	    stringCase = getStringCase(descriptor);
	}
	return stringCase;
    }

    private static ClassInfo getClassInfo(Class clazz) throws PersistenceException {
        try {
            return WTIntrospector.getClassInfo(clazz);
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Gets valid table information that represents the specified concrete class.
     *
     * @param cInfo the class information
     * @exception PersistenceException - if table information cannot be found
     */
    public static TableInfo getValidTableInfo(ClassInfo cInfo) throws PersistenceException {
        TableInfo table = null;
        try {
	    DatabaseInfo info = null;
	    // A null class info or missing database info gives a null result, so callers that
	    // dereference the result must allow for that.
	    if ( cInfo != null ) { 
		info = cInfo.getDatabaseInfo();
	    }
            // A view is preferred; the base table is used only when no view exists.
            if (info != null)
                table = info.getViewInfo();
            if (table == null && info != null)
                table = info.getBaseTableInfo();
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
        return table;
    }

    /**
     * Gets base table that represents the specified concrete class.
     *
     * @param cInfo the class information
     * @exception PersistenceException - if table information cannot be found
     */
    public static TableInfo getBaseTableInfo(ClassInfo cInfo) throws PersistenceException {
	TableInfo table = null;
        try {
	    DatabaseInfo info = null;
	    if ( cInfo != null ) {
		info = cInfo.getDatabaseInfo();
	    }
            if (info != null)
                table = info.getBaseTableInfo();
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
        return table;
    }

    /**
     * Determines if there is base table information that represents the specified class.
     *
     * @param cInfo the class information
     * @exception PersistenceException - if table information cannot be found
     */
    public static boolean isBaseTable(ClassInfo cInfo) throws PersistenceException {
	// This is false for a view, and also false when no table information exists at all.
	return (getValidTableInfo(cInfo) instanceof BaseTableInfo);
    }

    /**
     * Gets valid column descriptors for the specified class.
     *
     * @param cInfo the class information.
     * @return column descriptors for non-abstract instances.
     *
     * @exception PersistenceException
     *                there is no validation method for the specified class
     */
    public static ColumnDescriptor[] getValidColumnDescriptors(ClassInfo cInfo) throws PersistenceException {
        ColumnDescriptor[] columnDescriptors = null;
        ColumnDescriptor[] persistableColumnDescriptors = null;
        ColumnDescriptor[] allColumnDescriptors = null;
        if ( cInfo != null ) {
            try {
                // Array and element types are stored differently from ordinary business classes,
                // so each kind builds its columns its own way.
                if (DatastoreArray.class.isAssignableFrom(cInfo.getBusinessClass())) {
                    //
                    // Get the column descriptor corresponding to the 'item' column of the array
                    // type. If 'item' is a primitive type or wt.fc.Persistable, use a single column
                    // descriptor whose base name is set to 'item'. Otherwise, use column descriptors
                    // from the concrete type for 'item'.
                    //
                    Class itemType = Class.forName(cInfo.getValue("ArrayType").toString());
                    // Types.OTHER marks an item type that maps to no single SQL type, so the
                    // item's class supplies its own base columns.
                    int itemTypeId = DATASTORE.getType(itemType);
                    if (itemTypeId == Types.OTHER) {
                        ClassInfo itemInfo = WTIntrospector.getClassInfo(itemType);
                        columnDescriptors = getBaseColumnDescriptors(itemInfo);
                    } else {
                        // A primitive or directly mappable item gets one synthetic column named
                        // "item", with the datastore's maximum length for that SQL type.
                        columnDescriptors = new ColumnDescriptor[] {
                            new ColumnDescriptor(ARRAY_ITEM, itemType.getName(), ARRAY_ITEM, itemTypeId,
                                    DATASTORE.getMaxLength(itemTypeId), false, false, false, false, null, null)
                        };
                    }
                } else if (DatastoreElement.class.isAssignableFrom(cInfo.getBusinessClass())) {
                    columnDescriptors = getBaseColumnDescriptors(cInfo);
                } else {
                    // Build the columns for the specified business class
                    columnDescriptors = getValidTableInfo(cInfo).getColumnDescriptors();
                    // If not persistable, then we need to add the columns for persistable
                    if (!cInfo.isPersistable()) {
                        ClassInfo persistableClassInfo = null;
                        persistableClassInfo = WTIntrospector.getClassInfo(Persistable.class);
                        // Now add the columns for persistable
                        persistableColumnDescriptors = getValidTableInfo(persistableClassInfo).getColumnDescriptors();
                        // The class's own columns come first and the persistable columns follow.
                        // For example, 3 own columns and 5 persistable columns give an array of 8,
                        // with the persistable columns at indexes 3 to 7.
                        allColumnDescriptors = new ColumnDescriptor[columnDescriptors.length
                                + persistableColumnDescriptors.length];
                        System.arraycopy(columnDescriptors, 0, allColumnDescriptors, 0, columnDescriptors.length);
                        System.arraycopy(persistableColumnDescriptors, 0, allColumnDescriptors, columnDescriptors.length,
                                persistableColumnDescriptors.length);
                    }
                }
            } catch (ClassNotFoundException cnfe) {
                throw new PersistenceException(cnfe);
            } catch (WTIntrospectionException e) {
                throw new PersistenceException(e);
            }
        }
        // Returns null for a null class info; otherwise returns the combined array only when
        // persistable columns were appended.
        return allColumnDescriptors == null ? columnDescriptors : allColumnDescriptors;
    }

    /**
     * Returns the base column descriptors for the specified concrete class.
     */
    public static ColumnDescriptor[] getBaseColumnDescriptors(ClassInfo cInfo) throws PersistenceException {
	TableInfo table = null;
	try {
            table = getBaseTableInfo(cInfo);
	    return table == null ? null : table.getColumnDescriptors();
	} catch (WTIntrospectionException e) {
	    throw new PersistenceException(e);
	}
    }

    /**
     * Determines the valid column descriptor for the specified class with a given
     * column name. If the column cannot be found for the concrete class, this
     * method uses the persistable virtual class to try and find the column.
     *
     * @param classInfo
     *            the class information.
     * @param columnName
     *            the column name.
     * @return the column descriptor or <code>null</code> if a column descriptor
     *         could not be found with this column name.
     */
    public static ColumnDescriptor getValidColumnDescriptor( ClassInfo classInfo, String columnName)
            throws PersistenceException {

	ColumnDescriptor descriptor = null;
        try {
            if (classInfo != null) {
		// When no column matches the name, the result is null, not an exception.
		descriptor = getValidTableInfo(classInfo).getColumnDescriptor(columnName);
	    }
	} catch (WTIntrospectionException e) {
	    // When the class lookup fails, the lookup retries against Persistable. If the retry also
	    // fails, the original exception is the one reported.
	    try {
		descriptor = getValidTableInfo(WTIntrospector.getClassInfo(Persistable.class)).getColumnDescriptor(columnName);
	    } catch (WTIntrospectionException e1) {
		throw new PersistenceException(e);
	    }
        }
        return descriptor;
    }

    /**
     * Determines the valid column descriptor for the specified class with a given
     * attribute name. This method finds the class information for the specified
     * field, and then returns <code>getValidColumnDescriptor( classInfo,
     * fieldname )</code>.
     *
     * @param clazz
     *            the field Java class.
     * @param fieldname
     *            the field attribute name.
     * @return the column descriptor or <code>null</code> if a column descriptor
     *         could not be found with this column name.
     */
    public static ColumnDescriptor getValidColumnDescriptor(Class clazz, String fieldname)
            throws PersistenceException {
        try {
	    return clazz == null ? null : getValidColumnDescriptor(WTIntrospector.getClassInfo(clazz), fieldname);
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Determines the valid table name for the specified class information.
     *
     * @param cInfo the class information.
     * @return the table name.
     */
    public static String getValidTableName(ClassInfo cInfo) throws PersistenceException {
        TableInfo table = null;
	// Returns null when the class has no table information.
	return (table = getValidTableInfo( cInfo )) == null ? null : table.getTablename();

    }

    /**
     * Determines the valid table name for the specified Java class. This method finds
     * the class information for the specified Java class, and then returns
     * <code>getValidTableName( classInfo )</code>.
     *
     * @param clazz
     *            the field Java class.
     * @return the table name or <code>null</code> if the table name could not be found.
     */
    public static String getValidTableName(Class clazz) throws PersistenceException {
	try {
	    return clazz == null ? null : getValidTableName(WTIntrospector.getClassInfo(clazz));
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Determines the base table name for the specified class information.
     *
     * @param cInfo the class information.
     * @return the table name.
     */
    public static String getBaseTableName(ClassInfo cInfo) throws PersistenceException {
	TableInfo table = getBaseTableInfo(cInfo);
	return table == null ? null : table.getTablename();
    }

    /**
     * Determines the base table name for the specified Java class. This method finds
     * the class information for the specified Java class, and then returns
     * <code>getBaseTableName( classInfo )</code>.
     *
     * @param clazz
     *            the field Java class.
     * @return the table name or <code>null</code> if the table name could not be found.
     */
    public static String getBaseTableName(Class clazz) throws PersistenceException {
	try {
	    return clazz == null ? null : getBaseTableName(WTIntrospector.getClassInfo(clazz));
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Determines the valid column name for the specified class with a given
     * attribute name. The view of the class is used if there is one, otherwise
     * its base table.
     *
     * @param classInfo
     *            the class information.
     * @param attributeName
     *            the attribute name.
     * @return the column name.
     * @exception PersistenceException if no column descriptor could be found
     *            with this attribute name.
     */
    public static String getValidColumnName(ClassInfo classInfo, String attributeName) throws PersistenceException {
	DatabaseViewInfo view = null;
	DatabaseInfo databaseInfo = null;
        try {
	    // Unlike its siblings, this method does not accept a null class info, and it expects
	    // database info to be present.
	    databaseInfo = classInfo.getDatabaseInfo();
	    view = databaseInfo.getViewInfo();
	    if (view == null) {
		// Base table columns report their physical name. View columns report their column name,
		// which may be an alias.
		return getValidColumnName(databaseInfo.getBaseTableInfo(), attributeName, true, classInfo);
	    } else {
		return getValidColumnName(view, attributeName, false, classInfo);
	    }
	} catch (WTIntrospectionException e) {
	    throw new PersistenceException(e);
	}
    }

    /**
     * Method used to determine if the column name is a base column name or
     * an alias. The result depends on the alias override flag.
     *
     * @param descriptor the column descriptor with the names.
     * @param override flag indicating if the base column name overrides other names.
     * @return the base column name if override is set; otherwise the column name.
     */
    public static String getValidColumnName(ColumnDescriptor descriptor, boolean override) throws PersistenceException {
        return override ? descriptor.getBaseColumnName() : descriptor.getColumnName();
    }

    /**
     * Get all valid subClassInfos from a classInfo.  If the supplied classInfo
     * represents a valid persistable class, then it will be in the return
     * list.
     */
    public static Vector getValidSubClassInfos(ClassInfo cInfo) throws PersistenceException {
	Vector validClasses = new Vector();
        try {
	    // Only classes that are both persistable and concrete are collected; the class itself is
	    // listed first, then its descendents.
	    if (cInfo.isPersistable() && cInfo.isConcrete()) {
	        validClasses.addElement(cInfo);
	    }
	    ClassInfo[] subClassInfos = cInfo.getDescendentInfos();
	    for (int i = 0; i < subClassInfos.length; i++) {
		if (subClassInfos[i].isPersistable() && subClassInfos[i].isConcrete()) {
		    // Persistable class so add to vector
		    validClasses.addElement(subClassInfos[i]);
		}
	    }
	} catch (WTIntrospectionException e) {
	    throw new PersistenceException(e);
	}
	// An empty result is an error, so callers can use this method purely as a check that a
	// concrete persistable class exists.
	if (validClasses.size() == 0) {
	    // Found no validClasses so must be non-Persistable
	    throw new ClassNotConcreteException(cInfo.getClassname());
	}
	return validClasses;
    }

    /**
     * Get all valid subClassInfos from a Java class.  If the supplied class
     * information represents a valid persistable class, then it will be in the
     * return list.
     */
    public static Vector getValidSubClassInfos(Class clazz) throws PersistenceException {
	try {
	    return getValidSubClassInfos(WTIntrospector.getClassInfo(clazz));
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Determines the valid column name in the specified table with a given
     * alias. If the column cannot be found, an exception is thrown.
     *
     * @param tableInfo
     *            the table information.
     * @param alias
     *            the alias for the column.
     * @return the column name.
     */
    public static String getValidColumnName(TableInfo tableInfo,
            String alias, boolean override, ClassInfo cInfo)  throws PersistenceException {
	ColumnDescriptor cDesc = null;
	try {
            // A missing column raises an exception here, unlike getValidColumnDescriptor, which
            // returns null.
            cDesc = tableInfo.getColumnDescriptor(alias);
            // If the column name could not be found, throw an exception
            if (cDesc == null) {
                // Could not find ColumnDescriptor
		Object args[] = new Object[] {
		    alias, cInfo.getClassname()
		};
                throw new PersistenceException(RESOURCE, "14", args);
	    }
        } catch (WTIntrospectionException we) {
	    throw new PersistenceException(we);
	}
	return getValidColumnName(cDesc, override);
    }

    /**
     * Get the maximum size of all "internal" names for attributes of the supplied class.
     * Internal names are formed by the concatenating the attribute names that way.
     * @param clazz class to get attribute name sizes for.
     */
    public static int getMaxAttributeNameSize(Class clazz) throws PersistenceException {
	// This is an upper bound: the column count multiplied by the deepest path. For example, 10
	// columns whose longest name "a.b>c" has 3 segments give 30.
	int numDescriptors = 0, maxTokens = 0;
	ColumnDescriptor[] descriptors = getValidColumnDescriptors(getClassInfo(clazz));
        // numDescriptors is assigned inside the loop header, so it stays 0 only when the array is
        // empty.
        for (int i = 0, len = (numDescriptors = descriptors.length); i < len; i ++) {
	    StringTokenizer tokenizer = new StringTokenizer(descriptors[i].getName(), ATTRIBUTE_NAME_DELIMITERS);
	    maxTokens = Math.max(maxTokens, tokenizer.countTokens());
	}
	return numDescriptors * maxTokens;
    }

    /**
     * Determines the column descriptor for the specified with a given attribute name.
     * This method handles finding the attribute in the metadata for the class or for
     * persistable if the class had no entry, or a null entry.
     */
    public static ColumnDescriptor getPersistableColumnDescriptor(Class baseClass, String attributeName)throws PersistenceException
    {
        ColumnDescriptor columnDescriptor = null;
        try {
            // The fallback to Persistable applies only when the class itself has at least one
            // concrete persistable class among itself and its subclasses. Otherwise the first
            // exception is rethrown.
            columnDescriptor = getValidColumnDescriptor(baseClass,attributeName);
        }catch (PersistenceException pe) {
            try {
                columnDescriptor = getValidColumnDescriptor(Persistable.class,attributeName);
                //
                // getValidSubClassInfos throws an exception if the class has no concrete
                // persistable class among itself and its subclasses.
                //
                getValidSubClassInfos(baseClass);
            }
            catch (PersistenceException pe2) {
                // Any failure in the fallback surfaces as the original error rather than the
                // fallback's error.
                throw pe;
            }
        }
        // An interface whose entry has no such column falls back to Persistable too.
        if (columnDescriptor == null && baseClass.isInterface()) {
            columnDescriptor = getValidColumnDescriptor(Persistable.class,attributeName);
        }
        return columnDescriptor;
    }
 
    /**
     * Determines the column name for the specified with a given attribute name.
     * This method handles finding the attribute in the metadata for the class or for
     * persistable if the class had no entry, or a null entry.
     */
    public static String getPersistableColumnName(Class baseClass, String attributeName)throws PersistenceException
    {
        String columnName = null;
        try {
            ClassInfo classInfo = getClassInfo(baseClass);
            // Same fallback rules as getPersistableColumnDescriptor, but this resolves the column
            // name instead.
            columnName = getValidColumnName(classInfo, attributeName);
        }catch (PersistenceException pe) {
            try {
                ClassInfo persClassInfo = getClassInfo(Persistable.class);
                columnName = getValidColumnName(persClassInfo, attributeName);
                //
                // getValidSubClassInfos throws an exception if the class has no concrete
                // persistable class among itself and its subclasses.
                //
                getValidSubClassInfos(baseClass);
            }
            catch (PersistenceException pe2) {
                throw pe;
            }
        }
        return columnName;
    }

    /**
     * Returns true or false if the ClassInfo is a ForeignKeyLink
     */
    public static boolean isForeignKeyLink( Class type ) throws PersistenceException {

        try {
            return isForeignKeyLink( WTIntrospector.getClassInfo( type ) );
        } catch ( WTIntrospectionException e ) {
            throw new PersistenceException( e );
        }
    }

    /**
     * Returns true or false if the ClassInfo is a ForeignKeyLink
     */
    public static boolean isForeignKeyLink( ClassInfo classInfo ) throws PersistenceException {
        return classInfo instanceof LinkInfo ? isForeignKeyLink( (LinkInfo) classInfo ) : false;
    }

    /**
     * Returns true or false if the LinkInfo is a ForeignKeyLink
     */
    public static boolean isForeignKeyLink( LinkInfo linkInfo ) {
        // Any link that is not stored in its own link table counts as a foreign key link.
        return !(linkInfo.isLinkTable());
    }

    /**
     * Get a valid class info for the table expression at the specified position for
     * the supplied from clause.
     *
     * @param fromClause from clause from with the table class.
     * @param position position of the table expression.
     * @return class info for the table at the supplied position (using
     * <code>getTableClass</code> method. If the position argument is out of range,
     * an exception is thrown.
     */
    public static ClassInfo getValidClassInfo(FromClause fromClause, int position)
            throws PersistenceException {
        Class tableClass = null;
	// Depending on the position, the expression may be null; a null expression and a null table
	// class are reported the same way.
	TableExpression expr = fromClause.getTableExpressionAt(position);
	if ( expr != null ) {
	    tableClass = expr.getTableClass();
	}
        if (tableClass == null) {
            // Could not find TableClass
            Object args[] = { new Integer(position) };
            throw new PersistenceException(RESOURCE, "20", args);
        }
	try {
	    return WTIntrospector.getClassInfo(tableClass);
	} catch ( WTIntrospectionException e ) {
	    throw new PersistenceException(e);
	}
    }

    /**
     * Get a valid link info for the table expression at the specified position for
     * the supplied from clause.
     *
     * @param fromClause from clause from with the table class.
     * @param position position of the table expression.
     * @return link info for the table at the supplied position using the
     * <code>getTableClass</code> method. If the position argument is out of range,
     * an exception is thrown as well as when the table is not a link info.
     */
    public static LinkInfo getValidLinkInfo(FromClause fromClause, int position)
            throws PersistenceException {

	ClassInfo classInfo = getValidClassInfo(fromClause, position);

	if( !( classInfo instanceof LinkInfo ) )
	{
		Object args[] = { classInfo.getClassname() };
		throw new PersistenceException(RESOURCE, "21", args);
	}
	return (LinkInfo) classInfo;
    }

    /**
     * Get the java class used by the supplied column expression.
     *
     * @param expression the column expression.
     * @return the java class used by the supplied column expression.
     */
    public static Class getColumnClass(ColumnExpression expression)
	throws WTException {
	return expression.getJavaType();
    }


    /**
     * Get the java class by class name
     */
    public static Class getJavaClass( String className ) throws WTException {

        // strip a trailing "[]" and remember that an array class is wanted
        boolean isArray = className.endsWith( "[]" ) ? true : false;

        // "Foo[]" is reduced to "Foo". Only one trailing "[]" is removed, so a two-dimensional
        // name is not resolved as an array.
        if( isArray ) {
            className = className.substring( 0, className.length() - "[]".length() );
        }

        // Primitive names are looked up first, which means "int" resolves to Integer and never to
        // int.class.
        Class theClass = (Class)primitiveMap.get( className );

        try {
            if ( theClass == null ) {
                theClass = Class.forName( className );
            }

            if( isArray ) {
                // Creating a one-element array instance is a way to obtain the array class for the
                // element type.
                theClass = Array.newInstance( theClass, 1 ).getClass();
            }

        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }

        return theClass;
    }

    /**
     * Determines if the object hierarchy should be navigated
     * when doing a select from that starts with the
     * specified class.
     *
     * @param classinfo the Java class.
     * @throws PersistenceException if some underlying problem occurs
     * @see DatabaseInfo#isAutoNavigate
     */
    public static boolean isAutoNavigate(ClassInfo classinfo)
        throws PersistenceException {
	boolean isAutoNavigate = false;
	try {
	    DatabaseInfo info = null;
	    if ( classinfo != null ) {
		info = classinfo.getDatabaseInfo();
	    }
	    if ( info != null ) {
		isAutoNavigate = info.isAutoNavigate();
	    }
	} catch (WTIntrospectionException e) {
	    throw new PersistenceException( e );
	}
	return isAutoNavigate;
    }

    /**
     * Determines if the object hierarchy should be navigated
     * when doing a select from that starts with the
     * specified class.
     *
     * @param javaClass the Java class.
     * @throws PersistenceException if some underlying problem occurs
     * @see DatabaseInfo#isAutoNavigate
     */
    public static boolean isAutoNavigate(Class javaClass) throws PersistenceException {
	try {
	    return javaClass == null ? false : isAutoNavigate(WTIntrospector.getClassInfo(javaClass));
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Gets valid table information that represents the specified class.
     *
     * @param javaClass the Java class.
     * @exception PersistenceException if table information cannot be found.
     */
    public static TableInfo getValidTableInfo(Class javaClass) throws PersistenceException {
	try {
            return javaClass == null ? null : getValidTableInfo(WTIntrospector.getClassInfo(javaClass));
        } catch (WTIntrospectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Convenience method to be used when retrieving a LobLocator.
     */
    public static LobLocator getLobLocator( ClassInfo theClassInfo,
                                            String theAttributeName )
                                    throws DatastoreException {

	String classname = "";
	String attributeName = null;
	String tableName = null;
	String primaryKeyName = null;
	String columnName = null;

	try {
	    classname = theClassInfo.getClassname();
	    attributeName = theAttributeName;

	    // A name qualified by the class is shortened to the part after "classname.", which assumes
	    // one separator character follows the class name.
	    if ( attributeName.startsWith( classname ) ) {
		attributeName = attributeName.substring( classname.length() + 1, attributeName.length() );
	    }

	    tableName = theClassInfo.getDatabaseInfo().getBaseTableInfo().getTablename();
	    // Throws a NullPointerException if the attribute has no column in the base table.
	    ColumnDescriptor cd = theClassInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor( attributeName );
	    primaryKeyName =
		 theClassInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor(
				"thePersistInfo.theObjectIdentifier.id" ).getBaseColumnName();
	    // The stored attribute name is always qualified by the class name, whether or not the
	    // input was.
	    attributeName = ( classname + "." + cd.getName() ).intern();
	    columnName = cd.getBaseColumnName();
	} catch ( WTIntrospectionException e ) {
	     throw new DatastoreException( e );
	}

	return buildLobLocator( tableName, primaryKeyName, attributeName, columnName );
    }

    public static LobLocator buildLobLocator( String theTableName,
                                              String thePrimaryKeyName,
                                              String theAttributeName,
                                              String theColumnName ) {
							      
	LobLocator locator = new LobLocator();
	locator.setPrimaryKeyName( thePrimaryKeyName );
	locator.setAttributeName( theAttributeName );
	locator.setTableName( theTableName );
	locator.setColumnName( theColumnName );
	// The locator is built without an object identifier, so one must be set before it can address
	// a row.
	locator.setObjectIdentifier( null );
	return locator;
    }

     /**
     * Gets the string storage string case for the specified column descriptor.
     * If the attribute descriptor for the column descriptor has a string case marked with it
     * other than the "AS_IS" string case, this method returns that string case.
     * Otherwise this method returns null.
     *
     * @param descriptor the column descriptor for which to get the string case
     * @return the string case if found; null if there is no string case marked with
     * the specified column descriptor
     * @exception WTException there was a problem finding the string case
     */
    public static String getStringCase(ColumnDescriptor descriptor) throws WTException {
	PropertyDescriptor pdesc = null;

	pdesc = descriptor == null ? null : descriptor.getPropertyDescriptor();
	if(pdesc != null) {
	    java.lang.Object stringCase = null;
	    stringCase = pdesc.getValue("StringCase");
	    // AS_IS is treated the same as having no string case.
	    if( stringCase != null && !stringCase.equals(CaseKind.AS_IS)) {
		return stringCase.toString();
	    }
	}
	return null;
    }

    /**
     * Given a ClassInfo and a query attribute, will return the correct ClassInfo.
     * For example:
     * If the query wants the attribute "owner.authentication.userid", then
     * I would pass this method the ClassInfo for the Object that I want to start
     * at, perhaps WTPart, and the query attribute.  And it will return me the ClassInfo
     * for the authentication userid attribute.  The method is recursive.
     */
     public static ClassInfo getClassInfoFor( ClassInfo classInfo, String theQueryAttribute ) throws PersistenceException {
	// Find out if the query name contains dots or not.
	String queryAttribute = theQueryAttribute;

	int index;
	// Keeps the path after its first segment, which is passed on when recursion moves to the next
	// class. An index of 0 (a leading dot) leaves the name unchanged.
	if( ( index = queryAttribute.indexOf( "." ) ) > 0 ) {
	    queryAttribute = queryAttribute.substring( index + 1, queryAttribute.length() );
	}

	try {
	    // Go through each of the attribute of the passed in classInfo and get the
	    // query name value for each.
	    PropertyDescriptor[] pds = classInfo.getPropertyDescriptors();
	    String queryName = null;
	    for(int i=0;i<pds.length;i++) {
		queryName = (pds[i].getValue( "QueryName" ) == null) ? null : pds[i].getValue( "QueryName" ).toString();
		// If the query name of the attribute starts with the name of the query attribute.
		if( queryName != null ) {
		    // Matching is on the full query path, so an exact match ends the search at this
		    // property's type.
		    if ( theQueryAttribute.equals( queryName ) ) {
			return WTIntrospector.getClassInfo( pds[i].getPropertyType().getName() );
		    }
		    else if ( theQueryAttribute.startsWith( queryName + "." ) ) {
			// find out what the queryAttribute has after the name, and recurse
			return getClassInfoFor( WTIntrospector.getClassInfo( pds[i].getPropertyType().getName() ), queryAttribute );
		    }
		}
	    }
	    // Returns null when no property's query name matches or prefixes the attribute.
	    return null;
	} catch (WTIntrospectionException e) {
	    throw new PersistenceException( e );
	}
     }

     /**
      * Gets the conceptual ClassInfo for the supplied ObjectMappable object.
      */
     public static ClassInfo getClassInfoFor(ObjectMappable object) throws PersistenceException {
	 String conceptualClassName = object.getConceptualClassname();
	 try {
	     return WTIntrospector.getClassInfo(conceptualClassName);
	 } catch(WTIntrospectionException wie) {
	     throw new PersistenceException(wie);
	 }
     }
}
