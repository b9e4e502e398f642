package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlled;
import wt.fc.EvolvableHelper;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.CriteriaDescriptor;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.ClassNotConcreteException;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.ItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.SnapShotItemBuilder;
import wt.pom.EmptyTableManager;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * PURPOSE: This class is the abstract base class for those table expressions
 *			which are associated with a business class.
 *
 **/

public abstract class AbstractClassTableExpression extends AbstractTableExpression implements PageableTableExpression, Externalizable {
    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = AbstractClassTableExpression.class.getName();
    
    /**
     *BUSINESS OBJECT ASSCIATED WITH THIS TABLE EXPRESSION
     **/
    private Class tableClass;
    
    /**
     * IF ACCESS IS REQUIRED FOR EACH BUSINESS OBJECT IN THIS TABLE EXPRESSION
     **/
    private transient boolean accessControlRequired;
    
    /**
     * IF THIS TABLE EXPRESSION IS AN OUTER JOIN
     **/
    private boolean outerJoin;
    
    /**
     * IF DESCENDANTS ARE TO BE INCLUDED
     **/
    private boolean descendantsIncluded = true;
    
    /**
     *LIST OF CLASSES THAT WILL BE EXCLUDED FROM THIS TABLE EXPRESSION
     **/
    private Collection<Class> excludedDescendants = null;
    
    /**
     * LIST OF INTERFACES FOR THIS TABLE EXPRESSION
     **/
    private List includedInterfaces;
    
    /**
     *DETERMINES WHETHER TABLES THAT CONTAIN NO INSTANCES ARE INCLUDED IN GENERATED SQL
     **/
    private boolean emptyTableOptimzationEnabled = true;
    
    private Vector columns = null;
    
    /**
     * THIS LIST MAY BE USED TO INFLUNCE THE LETTER ASSIGNMENT OF THE RESULTING VIEWS FOR THIS 
     * TABLE EXPRESSION WHEN USING THE AUTO-NAVIGATION QUERY MODEL
     **/
    private List orderAttributeList = null;
    
    static final long serialVersionUID = 1L;
    
    /* SERIAL NUM */
    public static final long EXTERNALIZATION_VERSION_UID = 398042325334378595L;
    
    // Old ObjectStreamClass' serialVersionUID, kept for
    // backwards compatability.
    protected static final long OLD_FORMAT_VERSION_UID  = -2561738712364046609L;
    
/*****************************************************
* read/writeExternal
*****************************************************/

	public void writeExternal(ObjectOutput out) throws IOException {
		
		// write serial number
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		
		// super.writeExternal
		super.writeExternal(out);
		
		// write instance fields (in alphabetical order)
		out.writeObject(this.columns);
		out.writeBoolean(this.descendantsIncluded);
		out.writeBoolean(this.emptyTableOptimzationEnabled);
		out.writeObject(this.excludedDescendants);
		out.writeObject(this.includedInterfaces);
		out.writeObject(this.orderAttributeList);
		out.writeBoolean(this.outerJoin);
		out.writeObject(this.tableClass);
	}
	
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long unique = in.readLong();
		AbstractClassTableExpression instance = this;
		boolean useSuper = false;
		boolean localCall = false;
		readVersion(instance, in, unique, useSuper, localCall);
	}
	
	
	/**
	 * readVersion - reads the external version
	 **/
	protected boolean readVersion(AbstractClassTableExpression instance, ObjectInput in, long unique, boolean useSuper, boolean localCall )throws IOException, ClassNotFoundException {
		int m = 1;
		
		// execute read version based upon serial number
		if(unique == EXTERNALIZATION_VERSION_UID) {
			return(readVersion398042325334378595L(in, unique, useSuper));
		}
		boolean result = readOldVersion(in, unique, useSuper, localCall);
		if (in instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return(result);
	}

	/**
	 * readOldVersion - reads the old serialVersionUID
	 **/
	private boolean readOldVersion(ObjectInput in, long unique, boolean useSuper, boolean localCall)throws IOException, ClassNotFoundException {
	
		boolean success = true;
		
		// The old format stored the same fields in the same order but with no super data, so super
		// state keeps its defaults.
		if (unique == OLD_FORMAT_VERSION_UID) {
			this.columns = (Vector)in.readObject();
			this.descendantsIncluded = in.readBoolean();
			this.emptyTableOptimzationEnabled = in.readBoolean();
			this.excludedDescendants = (Collection)in.readObject();
			this.includedInterfaces = (List)in.readObject();
			this.orderAttributeList = (List)in.readObject();
			this.outerJoin = in.readBoolean();
			this.tableClass = (Class)in.readObject();
		}else {
			
			// On the recursive call the UID read after the super data must match the current one;
			// anything else again means an incompatible stream.
			if(localCall) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
							+ unique + " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
			}
			
			// The long just read was really the start of the super class's data in this case, so
			// the super data is read next and then this class's own UID, and the read starts over.
			super.readExternal(in);
			if(!useSuper) {
				readVersion(this, in, in.readLong(), true, true);
			}
		}
		
		return(success);
	}
	
    
    
    /**
     * Returns existing java class.
     *@return Java class associated with this table expression
     **/
    public Class getTableClass() {
        return tableClass;
    }
    
    /**
     * Returns access control status.
     *@return <code>true</code> if access control is required for the business objects in this table expression
     **/
    public boolean isAccessControlRequired() {
        // This flag is transient, so it is never written by writeExternal and is false after
        // deserialization.
        return accessControlRequired;
    }
    
    /**
     * Sets the access control status.
     *@param accessControlled <code>true</code> if access control is required for the business objects in this table expression
     **/
    public void setAccessControlRequired(boolean accessControlled) {
        accessControlRequired = accessControlled;
    }
    
    /**
     * Returns state of this flag.
     *@return whather this table expression will be involved with the outer join operation
     **/
    public boolean isOuterJoin() {
        return outerJoin;
    }
    
    /**
     * Sets this flag. This attribute influences whether this table expression will
     * be involved in an outer join operation.
     *@param outerJoin whather this table expression will be involved with the outer join operation
     **/
    public void setOuterJoin(boolean outerJoin) throws WTPropertyVetoException {
        this.outerJoin = outerJoin;
    }
    
    /**
     * Indicates if the include subclass behavior is enabled.
     *@return if true the Expression will query for subclasses
     **/
    public boolean isDescendantsIncluded() {
        return descendantsIncluded;
    }
    
    /**
     * Set if the include subclass behavior should be enabled.
     *@param descendantsIncluded, if true the Expression will query for subclasses
     **/
    public void setDescendantsIncluded(boolean descendantsIncluded) {
        this.descendantsIncluded = descendantsIncluded;
    }
    
    /**
     * Returns the list of classes to be excluded in the query.
     *@return List of classes to be excluded
     **/
    public List getExcludedDescendants() {
        // Returns a copy so that callers cannot change the stored set; null means no exclusions.
        return excludedDescendants==null ? null : new ArrayList(excludedDescendants);
    }
    
    /**
     * Sets the list of classes to be excluded in the query.
     *@param excludedDescendants List of classes to be excluded
     **/
    public void setExcludedDescendants(List excludedDescendants) throws WTPropertyVetoException {
        try {
			setExcludedDescendants(excludedDescendants, true);
		}catch( WTException wte) {
			throw new WTPropertyVetoException(wte, null, new PropertyChangeEvent(this, "excludedDescendants", this.excludedDescendants, excludedDescendants));
		}
    }
    
    public void setExcludedDescendants(List<Class> excludedDescendants,
				       boolean resolve)throws WTException {
	
	// With resolve, each class is expanded into all of its valid concrete subclasses, and an input
	// that resolves to none becomes null.
	if (resolve) {
	    this.excludedDescendants = buildDescendentSet(excludedDescendants);
	}else{
	    this.excludedDescendants = excludedDescendants;
	}
    }
    
    /**
     * Indicates whether the empty table optimization is enabled.
     *@return true - empty table optimzation is enabled
     *@return false - empty table optimzation is disabled
     **/
    public boolean isEmptyTableOptimzationEnabled() {
        return emptyTableOptimzationEnabled;
    }
    
    /**
     * Enables or disables the empty table optimization.
     * @param optimizationEnabled - if true then the empty table optimization will be enabled; if false 
     * then the empty table optimization will be disabled.
     **/    
    public void setEmptyTableOptimzationEnabled(boolean optimizationEnabled) throws WTPropertyVetoException {
        emptyTableOptimzationEnabled = optimizationEnabled;
    }
    
    /**
     * Returns the vector of columns.
     * @return Vector of columns.
     **/
    public Vector getColumns() {
    	return columns;
    }
    
    /**
     * Sets the vector of columns.
     * @param columns Vector of columns.
     **/
    public void setColumns(Vector columns) throws WTPropertyVetoException {
    	this.columns = columns;
    }
    
    /**
     * Returns the list of attributes used to influence list of of alias assignments to the version class instances
     * represented by the table expression.
     *@return List of attributes to influence the assignment of aliases
     **/
    public List getOrderAttributeList() {
        return orderAttributeList;
    }
    
    /**
     * Sets the list of attributes used to influence list of of alias assignments to the version
     * class instances represented by the table expression.
     *@param orderAttributeList List of attributes to influence the assignment of aliases
     **/
    public void setOrderAttributeList(List orderAttributeList) throws WTPropertyVetoException {
        this.orderAttributeList = orderAttributeList;
    }
    
    public AbstractClassTableExpression(){
        ;
    }
    
    /** 
     * Creates a new instance of AbstractClassTableExpression with a given class.
     * @param businessObjectClass Business class associated with this table expression.
     **/
    public AbstractClassTableExpression(Class businessObjectClass){
        super();
        tableClass = businessObjectClass;
    }
    
    /**
     * Checks if the query is access controlled by examining the access control
     * required flag for this table expression and all of it's data-carrying classes.
     *@return true if expression is access controlled
     *@return false if expression is not access controlled
     **/
    public boolean isAccessControlled() throws WTException {
		return(getAccessControlRequired( new Vector( getClassInfos(descendantsIncluded))));
    }
    
    public abstract boolean isAutoNavigate() throws WTException;
    
    /**
     * @param aClass the class whose columns are accessed
     * @param tableNumber of the table to use.
     * @return the ItemBuilder for a column of this table expression
     * @exception PersistenceException 
     **/
    public abstract ItemBuilder getColumnAccessItemBuilder(Class aClass, int tableNumber)  throws PersistenceException;
    
    /**
     * appendClassAttribute -- method used internally to append class attributes to query
     * @param ClassAttribute used to create objects inserted in contained column vector
     **/
    public abstract void appendClassAttribute(ClassAttribute classAttr);
    
    
    /**
     * setIncludedInterfaces
     * Method used internally to set the list interfaces included in the table expression
     **/
    public void setIncludedInterfaces(List includedInterfaces) {
        this.includedInterfaces = includedInterfaces;
    }
    
    /**
     * getValidClasses()
     *@return array of classes which represent the valid classes satisfying
     *@return the filter operation imposed by the include interface operator
     **/
    public Class[] getValidClasses()throws WTException {
		Object[] mirror = null;
		int maxlength;


		ArrayList additionalInterfaces;

		if (this.includedInterfaces == null) {
			additionalInterfaces = new ArrayList();
		}else {
			additionalInterfaces = new ArrayList(this.includedInterfaces);
		}
	
		
		if(getTableClass() != null) {
			// The table class is appended last, after the included interfaces.
			additionalInterfaces.add(getTableClass());
		}


		maxlength = additionalInterfaces.size();
		Class[] classes = new Class[maxlength];
		mirror = additionalInterfaces.toArray();
		

		System.arraycopy(mirror, 0,  classes, 0, maxlength);
		
		return(classes);
    }
        
    /**
     * this method returns the order ( index )  of the version tables with respect to table aliases
     * Idea is to order version tables based on the users preference of ordering attributes and  follow the order
     * in the generated join conditions 
     */
    public int[] getAutoNaviTableOrder(Class aClass) throws WTException,
    	   PersistenceException,
    	   WTIntrospectionException {
	
		int[] tableOrder = null;
		if(isAutoNavigate()){
			if(this.orderAttributeList!=null){
				 
				DatabaseViewInfo tableInfo = null;
				if(aClass==null){
				 	tableInfo =(DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(this.tableClass);
				}
				else{	
					tableInfo = (DatabaseViewInfo)DatabaseInfoUtilities.getValidTableInfo(aClass);
				}		
				String tableAliases[] = tableInfo.getTableAliases();
				int length = tableAliases.length;
				tableOrder = new int[length];
				Set set = new HashSet(length);
				HashMap aliasMap = new HashMap(length);
				int count = 0;
				for (int i=0; i < length; i++){
					aliasMap.put(tableAliases[i], new Integer(i) );
				}
			  	   
			  	 // Each attribute's table alias is placed in the order the attributes are listed;
			  	 // a duplicate alias is skipped, so every alias takes exactly one slot.
			  	 for (Iterator iterator = getOrderAttributeList().iterator(); iterator.hasNext();) {
					String attributeName = (String)iterator.next();
					
					AliasDescriptor descriptor = (AliasDescriptor)DatabaseInfoUtilities.getPersistableColumnDescriptor(aClass, attributeName);
					// A null descriptor is only printed; the next line then throws a
					// NullPointerException.
					if(descriptor == null){
						System.out.println(" Descriptor is null class is " + aClass + " attribute is "+ attributeName);
					}
					String tableAlias = descriptor.getTableAlias();
					
				   	if(!set.contains(tableAlias)){
				   		set.add(tableAlias);
				   		tableOrder[count] = ((Integer)aliasMap.get(tableAlias)).intValue();
				   		count++;
			
				   	}	
			   	}
			 
			  	// Aliases that no ordering attribute named are appended in their view order.
			  	// Example: aliases A,B,C with attributes mapping to C and then A give the order
			  	// 2,0,1.
			  	if(count<length){
					for(int i=0; i<length; i++){
						if(!set.contains(tableAliases[i]))
						{
							tableOrder[count] = ((Integer)aliasMap.get(tableAliases[i])).intValue();
							count++;
						}
					}

			  	}
		  	}
	
		// Returns null when auto-navigation is off or no order attribute list is set; callers then
		// keep the natural view order.
		return tableOrder;  	 
		}
	return tableOrder; 
}    	
	
	/** 
	*getjoinCondition(String viewTableAlias, Class aClass)
    *
	*PURPOSE: Creates the string representation of the join condition for the plain SQL statement
	*@aClass is the class for which the join condition will be generated
	*viewTableAlias is the alias of the table that will be generated e.g. if the alias is "aa" 
	*then table names in the join condition will be like aa.table_name1, aa.table_name2
	**/
	public abstract String  getJoinCondition(String viewTableAlias, Class aClass, boolean fullPersistableTable)throws WTException;
        
    /***************************
    *sets appended join conditions as whereclause
    ****************************/
    public abstract void setAppendedJoinConditions(WhereClause whereClause, WhereExpression whereExpression);
    
    public abstract Object getAppendedJoinConditionsBindParamter(String columnName,  Vector bindParamter, int viewClassNumber , boolean rightToLeft)throws QueryException;
    
    /**
     * Clears the columns of this table expression.
	 **/
    public void columnsReset(){
        if (this.columns != null)
          this.columns.clear();
    }
  
    /**
     * This method gets the count of the referenced viewclasses
     */
    public abstract int getReferencedViewClassCount();
    
    /**
     * Creates the join conditions known as "appended join conditions", sets them on the where expression and returns a bind parameter if needed.
     */
    
    public abstract Object setAppendedJoinConditions(WhereClause whereClause, WhereExpression whereExpression, String string, Vector bindingVariableInfo, int i, boolean rightToLeft, boolean isMSSQLServer)throws QueryException;
    
    
    /**
     *Used internaly - indicates whether the view table alias is used for this table expression.
     **/
    public abstract boolean isUseViewTableAlias();
    
    /**
     * Internally indicates that the select statement is expanded so that a select of the AbstractClassTableExpression id is performed.
     */
    public void appendSnapshotSelectId(QuerySpec querySpec, int TableId)throws WTException {
            querySpec.appendSelect(new ClassAttribute(this.tableClass, "thePersistInfo.theObjectIdentifier.id"), new int[] {TableId}, false);
    }
    
    /**
     * Internally indicates that the select statement is expanded so that a select of the AbstractClassTableExpression name is performed.
     */
    
    public void appendSnapshotSelectName(QuerySpec querySpec,int TableId)  throws WTException{
      try {        
        querySpec.appendSelect(new SnapShotItemBuilder(TableId, new ClassAttribute(this.tableClass, "thePersistInfo.theObjectIdentifier.classname"), false));
      } catch (wt.util.WTPropertyVetoException e) {
        throw new WTException(e);
      }
    }
    /**
     *This method returns a clone of this PageableTableExpression which is used in paging queries
     */
    
    public abstract PageableTableExpression pagingClone() throws WTException;
    
    public PageableTableExpression pagingClone(AbstractClassTableExpression clone) throws WTException {
    	try {
			clone.setDescendantsIncluded(this.isDescendantsIncluded());
			clone.setEmptyTableOptimzationEnabled(this.isEmptyTableOptimzationEnabled());
			clone.setAdvancedQueryEnabled( this.isAdvancedQueryEnabled());
			clone.setAccessControlRequired(this.isAccessControlRequired());
			
			// The collections are copied so that the clone and the original do not share mutable
			// lists; columns, outerJoin and tableClass are not copied here.
			clone.excludedDescendants = clone(excludedDescendants);
			clone.includedInterfaces = clone(includedInterfaces);
			clone.orderAttributeList = clone(orderAttributeList);
			return(clone);
			
		}catch(WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
    }
    
    /***
     * clone() method
     * @return Object - the clone of this instance.
     *
     ***/
    public Object clone() {
    	
		AbstractClassTableExpression clone = null;
		try {
			clone = (AbstractClassTableExpression)super.clone();
			clone.setAdvancedQueryEnabled( this.isAdvancedQueryEnabled());
			clone.setAccessControlRequired(this.isAccessControlRequired());
			clone.setEmptyTableOptimzationEnabled(this.isEmptyTableOptimzationEnabled());
			clone.setDescendantsIncluded(this.isDescendantsIncluded());
			clone.setOuterJoin(this.isOuterJoin());
			clone.excludedDescendants = clone(excludedDescendants);
			clone.includedInterfaces = clone(includedInterfaces);
			clone.orderAttributeList = clone(orderAttributeList);
			clone.columns = null != columns ? (Vector)columns.clone() : null;
			// The table class is looked up again by name through the current class loader.
			clone.tableClass = null != tableClass ? Class.forName(tableClass.getName()) : null;
		}catch(ClassNotFoundException cnfe) {
			throw new WTRuntimeException(cnfe);
		}catch(WTPropertyVetoException wvte) {
			throw new WTRuntimeException(wvte);
		}
		return(clone);
    }
    
	
/*****************************************************
* readVersion398042325334378595L
*****************************************************/
	
	private boolean readVersion398042325334378595L(ObjectInput in, long unique, boolean useSuper )throws IOException, ClassNotFoundException {
		
		// reading unique is unnecessary -- it was read in prior
		// then compared -- if it wasn't the same readVersion398042325334378595L
		// wouldn't be called.
		
		// super.readExternal	
		if(!useSuper) {
			super.readExternal(in);
		}

		// read variables (in alphabetical order)
		this.columns = (Vector)in.readObject();
		this.descendantsIncluded = in.readBoolean();
		this.emptyTableOptimzationEnabled = in.readBoolean();
		this.excludedDescendants = (Collection)in.readObject();
		this.includedInterfaces = (List)in.readObject();
		this.orderAttributeList = (List)in.readObject();
		this.outerJoin = in.readBoolean();
		this.tableClass = (Class)in.readObject();
		
		return(true);
	}

	
    // Private service variables 
    private static final Logger LOGGER = LogR.getLogger("wt.query");
    
    /** 
     * Filters the version tables which contain no instances from query. This results
     * in a less-complicated SQL generated statement.
     * @param collection - vector of ClassInfo classes
     *@returns  - original list now with classes removed that do not have any relevant instances
     **/    
    
    public static Vector filterEmptyTables(Vector  collection)throws WTException {
        
        Vector result = collection;
        EmptyTableManager etServ = null;
        
        etServ = EmptyTableManager.getEmptyTableManager();
        // With no EmptyTableManager the input vector is returned unchanged.
        if(etServ != null ) {
        	result = etServ.filterEmptyTables(collection);
        }
        
        return result;
    }
    
    /** 
     * Builds the set of valid subclasses of the given collection of classes.
     * @param  - collection of Class objects
     * @returns - set of the valid subclasses, or null if there are none.
     **/
    
    public static Set<Class> buildDescendentSet(Collection<Class> collection) throws WTException {	
		HashSet descendantSet = null;
		Iterator iterator;
		
		if (null != collection) { 
	    	for (iterator = collection.iterator(); iterator.hasNext();) {		
				Vector vectorOfClassInfos = null;
				try {
					// Classes that are not concrete and have no valid subclasses are skipped
					// without error.
					vectorOfClassInfos = DatabaseInfoUtilities.getValidSubClassInfos((Class)iterator.next());
				}catch(ClassNotConcreteException classnotconcreteexception) {
				}
					// add class info to the descendent set
				int length = (null == vectorOfClassInfos) ? 0 : vectorOfClassInfos.size();
				for (int j = 0; j < length; j++) {
					if (null == descendantSet) {
						descendantSet = new HashSet();
					}
				 	descendantSet.add(((ClassInfo)(vectorOfClassInfos.get(j))).getBusinessClass());
				}
	    }
	}
	// Returns null, not an empty set, when the input is null or nothing resolves.
	return(descendantSet);
    }
	
    /** 
     * remove excluded classes
     **/  
    
    public static void filterExcluded(ArrayList<ClassInfo> collection,
					  Collection<Class> excluded)throws WTException {	
	if(null != excluded){		
	    for (Iterator iterator = excluded.iterator(); iterator.hasNext();) {
		// Removal relies on ClassInfo equality against the entries of the list.
		collection.remove(WTIntrospector.getClassInfo(((Class)iterator.next())));
	    } 
	}
    }
	
    /** 
     * determine if access must be verified for instances of this collection.
     * Returns <code>false</code> if no member of <code>vector</code> is of <CODE>AccessControlled</CODE>
     *@param <code>vector</code> the vector of version classes to be tested for security.
     *@return <code>boolean</code> true if access must be verified.
     **/  
    
    public static boolean getClassAccessControlRequired(Vector vector) {
	boolean result = false;
		int size = (null == vector) ? 0 : vector.size();
		try {
	    for (int i = 0; (!result) && (i < size); i++){
				ClassInfo classInfo = (ClassInfo)vector.elementAt(i);
				if (AccessControlled.class.isAssignableFrom(classInfo.getBusinessClass())) {
		    result = true;
		}
	    }
		} catch (WTIntrospectionException e) {
	    // An introspection failure counts as access control being required.
	    result = true;
		}
	return result;
    }
	
    public String toString(){
	// Throws NullPointerException when no table class is set.
	return getTableClass().getName();
    }
    
    /** 
     * Access method.
     *@return <code>List</code> The includedInterfaces
     **/
    protected java.util.List getIncludedInterfaces() {
        return includedInterfaces;
    }
    
    /** 
     * Return a collection of ClassInfos corresponding to the tableClass
     * '<CODE>this</CODE>' table expression represents.  If descendantsIncluded is false
     * the collection will only contain the one element (the class represented by tableClass)
     * otherwise it will be the valid classes of tableClass and its descendants.
     *@param descendantsIncluded
     *@return <code>ArrayList</code>
     **/

	protected java.util.ArrayList<ClassInfo> getClassInfos(boolean descendantsIncluded) throws WTException {
	java.util.ArrayList classInfos = null;
	ClassInfo classInfo =  WTIntrospector.getClassInfo(tableClass);
	if (descendantsIncluded){
	    // With descendants, an abstract class that has no valid concrete subclass throws
	    // ClassNotConcreteException.
	    Vector collection = DatabaseInfoUtilities.getValidSubClassInfos(classInfo);
	    if (collection.size() == 0){
		throw new ClassNotConcreteException(classInfo.getClassname());
	    }
	    classInfos = new ArrayList(collection);
	}else if(!classInfo.isConcrete()) {
	    throw new ClassNotConcreteException(classInfo.getClassname());
	}else{
	    classInfos = new ArrayList(1);
	    classInfos.add(classInfo);
	}
	return classInfos;
    }
    
    /**
     *Return an ArrayList of filtered classInfo objects.  The filter uses
     *excludedDescendants and includedInterfaces of its class to remove
     *ClassInfos from collection appropriately.
     *
     *@param ArrayList of classInfo objects to filter.
     *@return <code>ArrayList</code> of the remaining classInfo objects
     ***/
    protected ArrayList<ClassInfo> getFilteredClassInfos(ArrayList<ClassInfo> classInfoCollection)throws WTException {
    	ArrayList returnList = null;
		int length = classInfoCollection.size();
	    if(this.includedInterfaces == null) {
			
			returnList = new ArrayList(classInfoCollection);
	    }else {
			
			returnList = new ArrayList(length);
			int length1 = includedInterfaces.size();
			
			for(int i = 0;i < length;i++) {
				ClassInfo classInfo = classInfoCollection.get(i);
				int count = 0;
				for(Iterator iterator = includedInterfaces.iterator(); iterator.hasNext();) {
                                   
					// A class is kept only if it implements every included interface; count must
					// reach the size of the list.
					if (((Class)iterator.next()).isAssignableFrom(
									      classInfo.getBusinessClass())){
					++count;
				}
			}
		    if (count == length1){
		    	returnList.add(classInfo);
			}
			}
			}
		
		filterExcluded(returnList, excludedDescendants);
		
	   return(returnList);
    }
    
    protected boolean getAccessControlRequired(Vector friends) {
		boolean result = isAccessControlRequired();
		if (!result) {
	   		result = getClassAccessControlRequired(friends);
		}
		return result;
    }
    
    /** 
     * Builds a map from each table alias of the given class's view to whether
     * that table is referenced, either directly by the columns or because it
     * lies on an auto-navigate path between referenced tables.
     *@return map of table alias to <code>Boolean</code>
     */
    protected HashMap getTableReferenceMap(Class tableClass,
														String a_alias,
														ClassInfo[] a_classInfo,
														String[] a_tableAlias,
														java.util.Vector vector ,//(classAttribute)
														boolean fullPersistableTable
														)
    throws WTException {

		if (LOGGER.isTraceEnabled()) {
		    LOGGER.trace("getTableReferenceMap(): tableClass=" + tableClass + " with columns of ");
		    if (vector != null && vector.size() > 0) {
				int count = vector.size();
				for (int i=0; i<count; i++) {
					ClassAttribute ca = (ClassAttribute)vector.elementAt(i);
					LOGGER.trace("getTableReferenceMap(): index=" + i + " targetClass=" +  ca.getTargetClass() +" name=" + ca.getAttributeName() ); 
				}
		    }
		    LOGGER.trace("getTableReferenceMap(): fullPersistableTable=" + fullPersistableTable);
		}
		
		ClassInfo[] classInfos = a_classInfo;
		String[] a_tableAliases = a_tableAlias;
		// When no class infos are passed in, the class infos and aliases come from the view info
		// of tableClass; the two arrays must be parallel and in the same index order.
		if (classInfos == null) {
			DatabaseViewInfo info = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(tableClass);
			classInfos = info.getClasses();
			a_tableAliases = info.getTableAliases();
		}
		
		if (LOGGER.isTraceEnabled()) {
		    LOGGER.trace("getTableReferenceMap(): tableClass=" + tableClass.getName() + " fullPersistableTable=" + fullPersistableTable);
		}
		
		// init variables
		int count = classInfos.length;
		HashMap tableAliasMap = new HashMap(count);
		HashMap referencedMap  = new HashMap(count);
		
		StringBuffer a_viewTableAlias = new StringBuffer();
		boolean bool = true;
		int j;
		
		
		for (int i=0; i<count; i++) {
			tableAliasMap.put(classInfos[i].getBusinessClass(),a_tableAliases [i]);
			if (LOGGER.isTraceEnabled()) {
			    LOGGER.trace("getTableReferenceMap(): i=" + i + " tableAlias=" + a_tableAliases [i]);
			}
	    
			// Alias "A" is the seed table of the view and is always marked referenced, whatever
			// columns are selected.
			if (a_tableAliases[i].equals("A")) {
				// the seed table "A" is always referenced
				referencedMap.put(a_tableAliases[i],Boolean.TRUE);
				continue;
			}
			
			
			bool = false;
			// With fullPersistableTable, or when no columns are given, every table counts as
			// referenced.
			if (fullPersistableTable) {
				bool = true;  
			}else {
			// the table is referenced if any column maps to its alias
				if (vector == null) {
					bool = true;
				}else {
					int k = vector.size();
					if (LOGGER.isTraceEnabled()) {
				    	LOGGER.trace("getTableReferenceMap() column is not null: columnCount=" + k );
					}
					for (j=0; j<k; j++ )  {
				
						ColumnExpression expr = (ColumnExpression) vector.elementAt(j);
						if (expr instanceof ClassAttribute) {
	    					// Column descriptors are always resolved against the first class of
	    					// the view, classInfos[0], so all columns map onto aliases of that one
	    					// view.
	    					AliasDescriptor descriptor = (AliasDescriptor) DatabaseInfoUtilities.getPersistableColumnDescriptor(classInfos[0].getBusinessClass(), ((ClassAttribute)expr).getAttributeName());
							String viewAlias = descriptor.getTableAlias();
				    		if (LOGGER.isTraceEnabled()) {
								LOGGER.trace("getTableReferenceMap(): j=" + j + " class=" + ((ClassAttribute)expr).getTargetClass().getName() + ((ClassAttribute)expr).getAttributeName() + " tableAliases[i]=" + a_tableAliases[i] + " viewAlias=" + viewAlias);
				    		}
				    		if (a_tableAliases[i].equals(viewAlias)) {
								bool = true;
								break;
				    		}
						}
					}
				} 
			}
			
			if (bool) {
		    	referencedMap.put(a_tableAliases[i],Boolean.TRUE);
			} else {
		    	referencedMap.put(a_tableAliases[i],Boolean.FALSE);
			}
		}

		//get a complete map from a seed version table to every possible version table instance.
		int l = 0;
		bool = true;
		Vector paths = new Vector();
		int pathLength;
		int position;
		Vector path;
		// set the first class as seed
		path = new Vector(2);
		path.addElement(Boolean.FALSE);
		path.addElement(classInfos[0].getBusinessClass());
		paths.addElement(path);
		paths.addElement(Boolean.TRUE);
		// as long as autonavigatetable map still grows: feed it into again
		while (bool) {
			 paths = getAutoNavigateMap(paths);
			 bool = ((Boolean)paths.lastElement()).booleanValue();
			 l++;
		}
		// for all possible maps beginning from seed table determine the first
		// non-referenced and last referenced table of this graph and mark the
		// non-referenced tables in between as referenced

		for (int m = 0; m < paths.size()-1; m++) {
			path = (Vector)paths.elementAt(m);

			int first = -1;
			int last = -1;
			pathLength = path.size();
			position = 1;
			boolean flag = false;
			// find first non-referenced
			while(!flag) {
				// Scans from index 1, skipping the leading Boolean "finished" flag at index 0, for
				// the first table in this path that is not referenced.
				if(!((Boolean)referencedMap.get((tableAliasMap.get((Class)path.elementAt(position))))).booleanValue()) {
					first = position;
					flag = true;
				}
				if (++position >= pathLength) {
					flag = true;
				}
			}
			// find last referenced
			flag = false;
			position = pathLength-1;
			// Scans backwards for the last referenced table, stopping before index 0, which holds
			// the flag and not a class.
			while(!flag) {
				if(((Boolean)referencedMap.get((tableAliasMap.get((Class)path.elementAt(position))))).booleanValue() ) {
					last = position;
					flag = true;
				}
				if (--position == 0) {
					flag = true;
				}
			}
			// mark non-referenced tables in referencedMap
			if(first!= -1 && last != -1 ){
				// Every unreferenced table strictly between the first unreferenced and the last
				// referenced one is forced to TRUE, so a join chain from the seed to a referenced
				// table has no gaps. Example: path A,B,C,D with B and C unreferenced and D
				// referenced gives first=2, last=4, so B and C are marked.
				for(int num = first; num < last; num++){
					Class c = (Class)path.elementAt(num);
					if(!((Boolean)referencedMap.get(tableAliasMap.get(c))).booleanValue()) referencedMap.put(tableAliasMap.get(c), Boolean.TRUE );
				}
			}
		}
		return referencedMap;
   }
   
	private Vector getAutoNavigateClasses(Class aClass)throws WTException{
	   // get the list autoNavigate roles from the class info.
		   	Vector  classes = null;
		   	ClassInfo classinfo = WTIntrospector.getClassInfo(aClass);
			RoleDescriptor[] roleDescriptor = classinfo.getOtherSideRoles();
		   	   for (int k=0; k<roleDescriptor.length; k++) {
			
				if (roleDescriptor[k].isAutoNavigate()){
					if (classes == null) {
						classes = new Vector();
					}
					classes.addElement(roleDescriptor[k].getValidClass());
				}
			}
		   return classes ;
	} /* getAutoNavigateClasses(Class aClass)*/

	private Vector getAutoNavigateMap(Vector list) throws WTException{
		// expand the list of paths of tables; the last element tells whether any path grew
		int qualifiers = 0;
		Vector paths = new Vector();
		int i = 0;
		int size = list.size();
		// Stops at size-1 because the last entry of the list is the growth flag from the previous
		// pass.
		while (i < size-1) {
			Vector path = (Vector)list.elementAt(i);
			if(((Boolean)path.firstElement()).booleanValue() == false) {
				// An unfinished path is replaced by one copy per auto-navigate target of its last
				// class; a path with no targets is marked finished and kept as it is.
				Vector targets = getAutoNavigateClasses((Class)path.lastElement());
				if(targets != null) {
					qualifiers++;
					int j = 0;
					do {
						if(j >= targets.size()) {
							break;
						}
						Vector newPath = new Vector(path);
						newPath.addElement(targets.elementAt(j));
						paths.addElement(newPath);
						j++;
					} while(true);
				} else {
				path.setElementAt(Boolean.TRUE, 0);
				paths.addElement(path);
				}

			} else {
				paths.addElement(path);
			}
			i++;
		}
		// The flag is true only if at least one path was extended in this pass, which tells the
		// caller whether to run another pass.
		paths.addElement(new Boolean(qualifiers != 0));
		return paths;
	}
   
   protected JoinClause buildJoinCondition(Class a_classInfo,
										String a_alias,
										HashMap  a_refMap,
										boolean fullPersistableTable)throws WTException {
		
		HashMap map = a_refMap;
		 if (map == null) map = getTableReferenceMap(a_classInfo, a_alias, null, null, getColumns(), fullPersistableTable);		 
		 boolean flag = false;
		 int k = 0;
		 Vector semantic = null;
		 DatabaseViewInfo info = null;
		 SearchCondition condition = null;
		 int firstTable = -1;
		 int secondTable= -1;
		 int thirdTable= -1;
		 int forthTable= -1;
		 TableColumn first = null;
		 TableColumn second = null;
		 TableColumn third = null;
		 TableColumn forth = null;
		 JoinClause joinClause = new JoinClause();
		 int[] autoNaviOrder = getAutoNaviTableOrder(a_classInfo);
		 info = (DatabaseViewInfo)DatabaseInfoUtilities.getValidTableInfo(a_classInfo);
		 CriteriaDescriptor[] aCriteriaDescriptor = info.getCriterion();
		 String[] tableAliases = info.getTableAliases();
		 int length = tableAliases.length;
		 HashMap aliasToIndexMap = new HashMap(length);
		// It keeps track of table alias and index number in FROM clause
		 HashMap indexMapForOptimizer = new HashMap(length);
		// outer join flag for each table
		 boolean isOuterJoin[] = new boolean[length];
		 
		 for(int j=0; j<length; j++){
		 	aliasToIndexMap.put(tableAliases[j],new Integer(j));
		 	// Without an auto-navigate order, FROM entries keep view order; otherwise they follow
		 	// autoNaviOrder, and the map records FROM position to view index.
		 	if(autoNaviOrder ==null){
		 		indexMapForOptimizer.put((new Integer(j)), new Integer(j));
		 		joinClause.append(j,null,null);	
		 	}
		 	else{
		 		indexMapForOptimizer.put((new Integer (autoNaviOrder[j])), new Integer(j));
		 		joinClause.append(autoNaviOrder[j],null,null);	
			}
		 	if(isOuterJoin()){
		 		isOuterJoin[j] = true;
		 	}
		 	else {
		 		isOuterJoin[j] = false;
		 	}
		 }
		 joinClause.setFromIndexOrderMap(indexMapForOptimizer);
         joinClause.setOuterJoinInfo(isOuterJoin);
		 	
		 int n=0;
		 for (int i=0; i<aCriteriaDescriptor.length; i++) {
			 String a_tableAlias1 = aCriteriaDescriptor[i].getTableName1();
			 String a_tableAlias2 = aCriteriaDescriptor[i].getTableName2();
			 
			 if(LOGGER.isTraceEnabled()){
				StringBuffer msg = new StringBuffer();
				msg.append("buildJoinCondition(): k=").append(i).append(" tableName1: ").append(a_tableAlias1)
				   .append(" referenced: ").append(((Boolean)map.get(a_tableAlias1)).booleanValue())
				   .append(" tableName2: ").append(a_tableAlias2).append("referenced: ").append(((Boolean)map.get(a_tableAlias2)).booleanValue()).append(" a_alias: ").append(a_alias);
				LOGGER.trace(msg.toString());
			}

			 /*
			  * Now check if both the tables/aliases are referenced or not!
			  */

			 if (a_alias == null || (a_alias != null && ((Boolean)map.get(a_tableAlias1)).booleanValue() && ((Boolean)map.get(a_tableAlias2)).booleanValue())){
			 	Integer indexForTable1 =(Integer)aliasToIndexMap.get(a_tableAlias1);
			 	Integer indexForTable2 =(Integer)aliasToIndexMap.get(a_tableAlias2);
			 	int firstTableNumber = indexForTable1.intValue();
			 	int secondTableNumber = indexForTable2.intValue();
			 	JoinIndex tableReferences = null; 
				tableReferences = new JoinIndex(new int[] {firstTableNumber,secondTableNumber});
			 	StringBuffer alias1 = new StringBuffer();
			 	StringBuffer alias2 = new StringBuffer();
			 	// FIRST TABLE COLUMN [TABLE  ALIAS + FIELD]
			 	if (a_alias != null) {
					alias1.append(a_alias);
			 	}
			 	
			 	// The seed table "A" adds no suffix, so with alias "aa" its columns become "aa"
			 	// and table "B" becomes "aaB".
			 	if (!aCriteriaDescriptor[i].getTableName1().equals("A")) {
					alias1.append(aCriteriaDescriptor[i].getTableName1());
			 	}
			 	TableColumn firstTableColumn = null;
			 	firstTableColumn= new TableColumn(alias1.toString(),aCriteriaDescriptor[i].getColumnName1());
				String operator = aCriteriaDescriptor[i].getOperator();
			 	
			 	
			 	// SECOND TABLE COLUMN [TABLE  ALIAS + FIELD]
			 	if (a_alias != null) {
					alias2.append(a_alias);
			 	}
			 	if (!aCriteriaDescriptor[i].getTableName2().equals("A")) {
					alias2.append(aCriteriaDescriptor[i].getTableName2());
			 	}
			 	TableColumn secondTableColumn = null;
			 	secondTableColumn = new TableColumn(alias2.toString(),aCriteriaDescriptor[i].getColumnName2());
                                               
			 	condition = new SearchCondition(firstTableColumn,operator,secondTableColumn);
			 	joinClause.setWhereExpressionForTableJoin(tableReferences,condition);
			 	//	 iterationInfo condition
			 	if (aCriteriaDescriptor[i].getColumnName1().equalsIgnoreCase("branchIdIterationInfo")) {
			     	StringBuffer buff = new StringBuffer();
			     	if (a_alias != null) {
					buff.append(a_alias);
			     	}
			     	if (!aCriteriaDescriptor[i].getTableName1().equals("A")) {
					buff.append(aCriteriaDescriptor[i].getTableName1());
			     	}
			     	TableColumn t = null;
			     	t = new TableColumn(buff.toString(),"latestiterationInfo");
			     	condition = new SearchCondition(t,"TRUE");
			     	joinClause.setWhereExpressionForTableJoin(new JoinIndex(new int[] {firstTableNumber,-1}),condition);
			 	}
			 
			 	if (aCriteriaDescriptor[i].getColumnName2().equalsIgnoreCase("branchIdIterationInfo")) {
			     	StringBuffer buff = new StringBuffer();
			     	if (a_alias != null) {
					buff.append(a_alias);
			     	}
			     	if (!aCriteriaDescriptor[i].getTableName2().equals("A")) {
					buff.append(aCriteriaDescriptor[i].getTableName2());
			     	}
			     	TableColumn t = null;
			     	t = new TableColumn(buff.toString(),"latestiterationInfo");
			     	condition = new SearchCondition(t,"TRUE");
			     	joinClause.setWhereExpressionForTableJoin(new JoinIndex(new int[] {secondTableNumber,-1}),condition);
			 	}
			 	if(LOGGER.isTraceEnabled())LOGGER.trace("buildJoinCondition(): searchCondition=" + condition  + " joinIndex=" + tableReferences );
			 	++n;
			 }
		 }
		 if(LOGGER.isTraceEnabled())LOGGER.trace("buildJoinCondition(): joinClause=" + joinClause);
		 return joinClause;
	 }
   


   protected String buildJoinCondition(String a_alias, Class a_classInfo, HashMap  a_refMap, boolean fullPersistableTable) throws WTException {
   
   /* a_refMap has a map of tables & boolean value (weather table is referenced / used in Where Clause) a_alias can be null  
      */
      HashMap map = a_refMap;
      // A null reference map is computed from the current columns before any criteria are looked
      // at.
      if (map == null) map = getTableReferenceMap(a_classInfo, a_alias, null, null, getColumns(), fullPersistableTable);
      
      
      String tableName1= null;
      String tableName2 = null;
      
      DatabaseViewInfo info = null;
      info = (DatabaseViewInfo)DatabaseInfoUtilities.getValidTableInfo(a_classInfo);
      CriteriaDescriptor[] criteriaDescriptor = info.getCriterion();
      StringBuffer joinConditions = new StringBuffer();
      Object value1 = null;
      Object value2 = null;
      
      int n=0;
      for (int i=0; i<criteriaDescriptor.length; i++) {
	 tableName1 = criteriaDescriptor[i].getTableName1();
	 tableName2 = criteriaDescriptor[i].getTableName2();
	 
	 if (map == null || tableName1==null || tableName2 == null) {
	    System.out.println("AbstractClassTableExpression.buildJoinCondition(): for class of  " + a_classInfo.getName() +  "tableName1 is " +  tableName1 + " tableName2 is " + tableName2);
	 }

	 value1 = map.get(tableName1);
	 value2 = map.get(tableName2);
	 
	 
	 if (value1 == null|| value2 == null) {
	    System.out.println("AbstractClassTableExpression.buildJoinCondition(): value1 is " + value1  + " value2 is " + value2);
	 }
	 
	 
	 // When a_alias is null every criterion is emitted without table prefixes; otherwise both
	 // tables must be marked TRUE in the map, and a null value here throws on the Boolean cast.
	 if (a_alias==null || (a_alias != null && ((Boolean)value1).booleanValue() && ((Boolean)value2).booleanValue())){
	    if (n > 0) {
	       joinConditions.append(" AND ");
	    }
	    /*create on for column 1    */
	    joinConditions.append('(');
	    
	    if (a_alias != null) {
	       joinConditions.append(a_alias);
	       
	       if (!criteriaDescriptor[i].getTableName1().equals("A"))
		  joinConditions.append(criteriaDescriptor[i].getTableName1());
	       
	       joinConditions.append('.');
	    }
	    
	    joinConditions.append(criteriaDescriptor[i].getColumnName1());
	    joinConditions.append(criteriaDescriptor[i].getOperator());

	    if (a_alias != null) {
	       joinConditions.append(a_alias);
	       
	       if (!criteriaDescriptor[i].getTableName2().equals("A"))
		  joinConditions.append(criteriaDescriptor[i].getTableName2());
	       
	       joinConditions.append('.');
	    }
	    
	    joinConditions.append(criteriaDescriptor[i].getColumnName2());
	    // "(+)" is appended after the second column of every criterion when this expression is an
	    // outer join.
	    if(isOuterJoin())joinConditions.append("(+)");
	    joinConditions.append(')');
	    
	    // iterationInfo condition
	    if (criteriaDescriptor[i].getColumnName1().equalsIgnoreCase("branchIdIterationInfo")) {
	       joinConditions.append(" AND ");
	       joinConditions.append('(');
	       
	       if (a_alias != null) {
		  joinConditions.append(a_alias);
		  
		  if (!criteriaDescriptor[i].getTableName1().equals("A"))
		     joinConditions.append(criteriaDescriptor[i].getTableName1());
		  
		  joinConditions.append('.');
	       }
	       
	       joinConditions.append("latestiterationInfo = 1 ");
	       joinConditions.append(')');
	    }
	    
	    if (criteriaDescriptor[i].getColumnName2().equalsIgnoreCase("branchIdIterationInfo")) {
	       joinConditions.append(" AND ");
	       joinConditions.append('(');
	       
	       if (a_alias != null) {
		  joinConditions.append(a_alias);
		  
		  if (!criteriaDescriptor[i].getTableName2().equals("A"))
		     joinConditions.append(criteriaDescriptor[i].getTableName2());
		  
		  joinConditions.append('.');
	       }
	       
	       joinConditions.append("latestiterationInfo = 1 ");
	       joinConditions.append(')');
	    }
	    
	    n++;
	 }
      }
      // Returns null rather than an empty string when no criterion qualified.
      return (n == 0) ? null : joinConditions.toString();
   }
   protected List clone(Collection collection) {
		List result = null;

		// if null just bail
		if (null == collection) {
			return(result);
		}

		// clone the collection
		if (collection instanceof ArrayList) {
			result = (List)((ArrayList)collection).clone();
		}else {
			result = new ArrayList(collection);
		}
		return(result);
	}
	
	
}
