package wt.pom;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.events.KeyedEvent;
import wt.fc.ForeignKeyLink;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PersistableList;
import wt.pds.StandardACProcessor;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.NullTableExpression;
import wt.query.QuerySpec;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManagerServiceEvent;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.VersionForeignKeyLink;
import wt.vc.VersionToVersionForeignKeyLink;

/**
 * Caches the names of the persistable classes whose tables currently hold
 * no data.
 **/
public class EmptyTableManager extends CacheManager {

	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String CLASSNAME = EmptyTableManager.class
			.getName();

	/**
	 * This is the cache.
	 **/
	private Hashtable cache;
	
	private HashMap foreignKeyMap = new HashMap();

	/**
	 * Indicates if the cache has been populated;
	 **/
	boolean isPopulated = false;

	// can be disabled by a global property
	private static boolean EMPTY_TABLE_ENABLED = true;
	static {
		try {
			EMPTY_TABLE_ENABLED = WTProperties.getLocalProperties().getProperty(
					"wt.pom.emptyTableManagerEnabled", true);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * This is the singleton instance of this class.
	 **/
	private static EmptyTableManager manager = null;

	/**
	 * The mutual exclusion semaphore.
	 **/
	private static Object lock = new Object();

	/**
	 * Constant used to indicate the current mapping is stale only to the the
	 * current client and to no other clients.
	 **/
	private static final Object IS_STALE = new Object();

	/**
	 * Constant used to indicate the current mapping is not stale.
	 **/
	private static final Object NOT_STALE = new Object();

	/**
	 * Alias to use in the query created to query for the class names of all
	 * classes that have no associated data.
	 **/
	private static final String COLUMN_ALIAS = "classname";

	/**
	 * The logger used by this class.
	 **/
	private static final Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");

	/**
	 * The number of classes that will be UNION'd together within each query
	 * used to search for all classes that have no associated data.
	 **/
	private static final int QUERY_CLASS_CHUNK_SIZE = DBProperties.EMPTY_TABLE_QUERY_CLASS_CHUNK_SIZE;

	/**
	 * The names of classes to not check for empty tables. This must be a comma
	 * separated list of fully qualified class names.
	 **/
	private static final String EXCLUDED_SOURCE_CLASS_NAMES = DBProperties.EMPTY_TABLE_QUERY_EXCLUDED_SOURCE_CLASS_NAMES;

	/**
	 * Returns the cache. This method will create the cache if one currently
	 * does not exist.
	 * 
	 * @return the cache.
	 **/
	private Hashtable getCache() {
		if (cache == null) {
			synchronized (lock) {
				if (cache == null) {
					cache = new Hashtable();
				}
			}
		}
		return cache;
	}

	/**
	 * Populates the cache with entries for every single concrete class in the
	 * system that currently has no data associated with it.
	 **/
	private void populateCache() throws WTException {

		Vector subclasses = null;

		try {

			subclasses = DatabaseInfoUtilities.getValidSubClassInfos(Persistable.class);

			// The vector holds ClassInfo objects on input and, after this call, only the class
			// names whose tables returned a row from the empty-table query.
			findEmptyTables(subclasses);

		} catch (PersistenceException e) {
			throw new WTException(e);
		}

		synchronized (lock) {

			// Keys already in the cache at this point were marked stale by removeEntry or
			// removeClassName before population finished; removing them from the result keeps a
			// class that gained data meanwhile from being recorded as empty.
			Set oldMappings = getCache().keySet();
			if (oldMappings != null)
				subclasses.removeAll(oldMappings);

			// Clearing drops those stale markers too, so afterwards every key present maps to
			// NOT_STALE and means "empty".
			getCache().clear();

			int noOfClasses = subclasses.size();

			for (int i = 0; i < noOfClasses; i++) {
				getCache().put(subclasses.elementAt(i), NOT_STALE);
			}

			// From here on removeEntry and removeClassName delete keys instead of writing IS_STALE
			// markers.
			isPopulated = true;

		}

	}
	
	private void initializeForeignKeyMap() throws WTException {
		initializeForeignKeyMapFor(ForeignKeyLink.class);			
		initializeForeignKeyMapFor(VersionForeignKeyLink.class);
		initializeForeignKeyMapFor(VersionToVersionForeignKeyLink.class);
	}

	/**
	 * Overrides the base class implementation.
	 * 
	 * @return 0.
	 **/
	public int getDefaultSize() {
		return 0;
	}

	/**
	 * Unsupported method.
	 * 
	 * @param key
	 *            the unsupported.
	 * @param entry
	 *            the unsupported.
	 **/
	public void putEntry(Object key, Object entry) {
	}

	/**
	 * Removes the <i>key</i> in the cache.
	 * 
	 * @param key
	 *            All the objects in the cache will be flushed if this value is
	 *            null. Otherwise the object associated with this <i>key</i>
	 *            will be flushed.
	 **/
	protected void removeEntry(Object key) {
		if (key == null) {
			try {
				reset();
			} catch (Exception e) {
				throw new WTRuntimeException(e, "Error initializing EmptyTableManager");
			}
		} else {
			synchronized (lock) {
				// Before population a marker is stored rather than a removal, so populateCache can
				// subtract this key from its fresh result.
				if (!isPopulated) {
					getCache().put(key, IS_STALE);
				} else {
					getCache().remove(key);
				}
			}

		}
	}

	/**
	 * Returns whether the entries have been marked stale within the current
	 * method context.
	 * 
	 * @return true if the entries are marked stale; false otherwise.
	 **/
	public boolean isStale() {
		// IS_STALE doubles as the MethodContext key, so the flag is per method context and other
		// contexts still see the shared cache.
		Boolean stale = (Boolean) MethodContext.getContext().get(IS_STALE);
		return stale != null ? stale.booleanValue() : false;
	}

	/**
	 * Sets the value of is stale.
	 **/
	private void setStaleFlag() {
		MethodContext.getContext().put(IS_STALE, Boolean.TRUE);
	}

	/**
	 * Clears the value of is stale.
	 **/
	private void clearStaleFlag() {
		MethodContext.getContext().put(IS_STALE, Boolean.FALSE);
	}

	/**
	 * Signals the remote caches to drop the entry for this class name.
	 **/
	private static void signalRemoteCaches(Object classname) {
		// A null value through put is what sends the removal of this class name to the other
		// caches.
		manager.put(classname, null);
	}

	/*-------------------------------------------------------------------------*
	 | Public API
	 *-------------------------------------------------------------------------*/
	/**
	 * Returns whether the table associated with the <i>class name</i> is empty.
	 * 
	 * @param classname
	 *            the name of the class whose table we desire to know if it is
	 *            empty.
	 * @return true if the table entry is empty and the entry is not stale;
	 *         false otherwise.
	 **/
	public boolean isTableEmpty(Object classname) {
		if (EMPTY_TABLE_ENABLED) {
			// A key counts as empty only when its value is NOT_STALE; a missing key or an IS_STALE
			// marker both answer false, and while this context is flagged stale every table
			// answers false.
			return getCache().get(classname) == NOT_STALE && !isStale() ? true : false;
	     } else {
	    	 // consider all tables never empty
	    	 return false;
	     }
	}

	/**
	 * Returns whether the table associated with the <i>class info</i> is empty.
	 * 
	 * @param classInfo
	 *            the class info of the class whose table we desire to know if
	 *            it is empty.
	 * @return true if the table entry is empty and the entry is not stale;
	 *         false otherwise.
	 **/
	public boolean isTableEmpty(ClassInfo classInfo) {
		if (EMPTY_TABLE_ENABLED) {
			return isTableEmpty(classInfo.getClassname());
		} else {
			// consider all tables never empty
			return false;
		}
	}

	/**
	 * Returns a new array holding only the classes whose tables are not known to be empty; a null
	 * input gives an empty array.
	 */
	public ClassInfo[] filterEmptyTables(ClassInfo[] classInfoArray) {

		int length = classInfoArray == null ? 0 : classInfoArray.length;
		Vector vector = new Vector(length);
		for (int i = 0; i < length; i++) {
			if (!isTableEmpty(classInfoArray[i])) {
				vector.add(classInfoArray[i]);
			} else {
				if (MAPPING_LOGGER.isInfoEnabled()) {
					MAPPING_LOGGER.info("Table for class " + classInfoArray[i].getClassname() + " is empty.");
				}
			}
		}
		vector.trimToSize();

		length = vector.size();
		classInfoArray = new ClassInfo[length];

		for (int i = 0; i < length; i++) {
			classInfoArray[i] = (ClassInfo) vector.elementAt(i);
		}

		return classInfoArray;
	}

	/**
	 * Returns a new vector with the same filtering; a null input gives an empty vector and the
	 * input is left unchanged.
	 */
	public Vector filterEmptyTables(Vector classInfoVector) {

		int length = classInfoVector == null ? 0 : classInfoVector.size();
		Vector vector = new Vector(length);
		for (int i = 0; i < length; i++) {
			if (!isTableEmpty((ClassInfo) classInfoVector.elementAt(i))) {
				vector.add(classInfoVector.elementAt(i));
			} else {
				if (MAPPING_LOGGER.isInfoEnabled()) {
					MAPPING_LOGGER.info("Table for class " + ((ClassInfo) classInfoVector.elementAt(i)).getClassname()
							+ " is empty.");
				}
			}
		}
		vector.trimToSize();

		return vector;
	}

	/**
	 * Unlike the other filters this one changes the collection passed in, removing every class
	 * whose table is known to be empty.
	 */
	public void _filterEmptyTables(Collection<ClassInfo> classInfos) {

		ArrayList noData = new ArrayList();

		for (Iterator classInfoEnum = classInfos.iterator(); classInfoEnum.hasNext();) {
			ClassInfo classInfo = (ClassInfo) classInfoEnum.next();
			if (isTableEmpty(classInfo)) {
				noData.add(classInfo);
				if (MAPPING_LOGGER.isInfoEnabled()) {
					MAPPING_LOGGER.info("Table for class " + classInfo.getClassname() + " is empty.");
				}
			}
		}

		classInfos.removeAll(noData);
	}

	/**
	 * Remove the class name from the list of empty tables if it is not found to
	 * be empty. The developer is responsible for determining if the table
	 * associated with this class is not empty AND ONLY this call this method if
	 * it is found to be not empty.
	 **/
	public void removeClassName(Object classname) {

		if (!isPopulated) {
			// The flag makes isTableEmpty answer false in this context while the remote caches are
			// being signalled.
			setStaleFlag(); // this is needed to prevent the removed object from
							// being added back in
			getCache().put(classname, IS_STALE);
			signalRemoteCaches(classname);
			clearStaleFlag();
		} else if (isTableEmpty(classname)) {
			// Classes linked to this one by a foreign key are removed along with it, so they are
			// no longer reported empty either.
			HashSet descendants = (HashSet) foreignKeyMap.get(classname);
			setStaleFlag();
			getCache().remove(classname);
			if (descendants != null) {
				for (Iterator _iter = descendants.iterator(); _iter.hasNext();) {
					Object _classname = _iter.next();
					getCache().remove(_classname);
				}
			}
			// The remote caches are signalled only after the local removals, and the stale flag
			// stays set throughout.
			signalRemoteCaches(classname);
			if (descendants != null) {
				for (Iterator _iter = descendants.iterator(); _iter.hasNext();) {
					Object _classname = _iter.next();
					signalRemoteCaches(_classname);
				}
			}
			clearStaleFlag();
		}
	}
	

	/**
	 * Causes the singleton instance to be set to a non-caching empty table
	 * manager.
	 */
	public static void disable() throws WTException{
		// Only takes effect inside a method server; elsewhere the current instance is left alone.
		if (RemoteMethodServer.ServerFlag) {
			synchronized (lock) {
				try {
					manager = new NoOpEmptyTableManager();
				} catch (java.rmi.RemoteException e) {
					throw new WTException(e);
				}
			}
		}
	}


	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 **/
	public static EmptyTableManager getEmptyTableManager() throws WTException {
		// Outside a method server no instance is created and null is returned.
		if (manager == null && RemoteMethodServer.ServerFlag) {
			synchronized (lock) {
				if (manager == null) {
					try {
						manager = new EmptyTableManager();
						// With the property off the listeners are never registered, so the cache
						// stays unpopulated and isTableEmpty always answers false.
						if (EMPTY_TABLE_ENABLED) {
							manager.registerAllManagersStartedEventListener();
							manager.registerPOMOperationListener();
						}
					} catch (java.rmi.RemoteException e) {
						throw new WTException(e);
					}

				}
			}
		}
		return manager;
	}

	/**
	 * Constructs and returns an instance of this class.
	 **/
	public EmptyTableManager() throws java.rmi.RemoteException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method reconstructs the empty tables list.
	 **/
	public void reset() throws RemoteException {
		super.reset();
		// The cache is rebuilt only on the singleton, and only once it exists; a temporary
		// MethodContext is made when the thread has none, because the query and the stale flag
		// rely on one.
		if (EMPTY_TABLE_ENABLED && manager != null) {
			MethodContext methodContext = null;
			if (MethodContext.getContext(Thread.currentThread()) == null) {
				methodContext = new MethodContext(null, null);
			}
			try {
				populateCache();
				initializeForeignKeyMap();
			} catch (WTException e) {
				throw new RemoteException("Error initializing AdminDomainCache", e);
			} finally {
				if (methodContext != null)
					methodContext.unregister();
			}
		}
	}

	/**
	 * Execute a query to determine whether or not specified tables in the
	 * <code>Vector</code> <i>classInfoVector</i> are empty. It executes using
	 * the query chunk size specified by the property
	 * <code>EMPTY_TABLE_QUERY_CLASS_CHUNK_SIZE</code>. The input vector is not
	 * changed and is still valid.
	 * 
	 * @param classInfoVector
	 *            the vector containing classes whose table is to be queried as
	 *            to whether it is empty or not.
	 * @return QueryResult.
	 */
	private QueryResult queryTables(Vector classInfoVector) throws PersistenceException {

		try {
			return queryTables(classInfoVector, QUERY_CLASS_CHUNK_SIZE);
		} catch (PersistenceException err) {
			// On Oracle, a failed chunked query is run again one class per query before the first
			// error is rethrown; that retry's result is discarded.
			if ((QUERY_CLASS_CHUNK_SIZE != 1) && (DataServiceFactory.getDefault().getDatastore() instanceof Oracle)) {
				// retry the query using chunk size == 1
				// we will just ignore the return from this
				queryTables(classInfoVector, 1);
			}
			throw err;
		}

	}

	/**
	 * Execute a query to determine whether or not specified tables in the
	 * <code>Vector</code> <i>classInfoVector</i> are empty.
	 * 
	 * @param classInfoVector
	 *            the vector containing classes whose table is to be queried as
	 *            to whether it is empty or not.
	 * @param querySize
	 *            size of class list included in each sub-select
	 * @return QueryResult.
	 */
	private QueryResult queryTables(Vector classInfoVector, int querySize) throws PersistenceException {

		int classInfoVectorSize = classInfoVector.size();

		int numberOfQueries;

		// Rounds up, e.g. 25 classes with a chunk size of 10 give 3 queries of 10, 10 and 5.
		if ((classInfoVectorSize % querySize) == 0) {
			numberOfQueries = classInfoVectorSize / querySize;
		} else {
			numberOfQueries = classInfoVectorSize / querySize + 1;
		}

		QueryResult queryResult = new QueryResult();

		try {

			// top level compound query to UNION the sub-selects together
			CompoundQuerySpec topLevelQuerySpec;

			for (int i = 0; i < numberOfQueries; i++) {

				topLevelQuerySpec = new CompoundQuerySpec();
				topLevelQuerySpec.setSetOperator(SetOperator.UNION);

				// The last chunk stops at the end of the vector, so it may hold fewer than
				// querySize classes.
				for (int j = 0; (j < querySize) && ((j + i * querySize) < classInfoVectorSize); j++) {

					// Get the class name
					ClassInfo currentClassInfo = (ClassInfo) classInfoVector.elementAt(j + i * querySize);

					Class currentClass = currentClassInfo.getConcreteClass();

					QuerySpec qsSubSelect = new QuerySpec();

					QuerySpec qsSubSelectParent = new QuerySpec();
					qsSubSelectParent.appendFrom(new NullTableExpression());

					ConstantExpression constExpr = new ConstantExpression(currentClassInfo.getClassname());
					constExpr.setColumnAlias(COLUMN_ALIAS);

					qsSubSelectParent.appendSelect(constExpr, false);

					// inner query selecting the ids of the class's rows
					QuerySpec qsSubSelectSubsel = new QuerySpec();

					qsSubSelectSubsel.getFromClause().setAliasPrefix("B");

					int iVarClass = qsSubSelectSubsel.appendClassList(currentClass, false);
					qsSubSelectSubsel.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", iVarClass, true);

					qsSubSelectSubsel.setAdvancedQueryEnabled(true);
					qsSubSelectSubsel.setDescendantQuery(false);

					// The constant class name is returned only when NOT EXISTS holds, so each row
					// in the result names a class whose own table, descendants excluded, has no
					// rows.
					qsSubSelectParent.appendWhere(new NegatedExpression(new ExistsExpression(qsSubSelectSubsel)), 0);

					qsSubSelect.appendFrom(new SubSelectExpression(qsSubSelectParent));

					qsSubSelect.appendSelect(new ConstantExpression(new String(currentClassInfo.getClassname())), false);

					qsSubSelect.setAdvancedQueryEnabled(true);
					qsSubSelect.setDescendantQuery(false);

					topLevelQuerySpec.addComponent(qsSubSelect);

				}

				topLevelQuerySpec.setAdvancedQueryEnabled(true);

				// default fetch size
				queryResult.append(PersistentObjectManager
						.getPom()
						.query(topLevelQuerySpec, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR)
						.getObjectVectorIfc());

			}

		} catch (WTPropertyVetoException err) {
			throw new PersistenceException(err);
		} catch (PersistenceException err) {
			throw new PersistenceException(err);
		} catch (WTException err) {
			throw new PersistenceException(err);
		}

		return queryResult;

	}

	/**
	 * Replaces the contents of <i>classInfoVector</i> with the class names of
	 * the classes for which there are no data.
	 * 
	 * @param classInfoVector
	 *            the <code>ClassInfo</code> objects to check; holds the class
	 *            names of the classes whose table is empty when the method is
	 *            finished.
	 */
	private void findEmptyTables(Vector classInfoVector) throws PersistenceException {

		// Get from the property file, a list of classes we do not care about
		// if empty or not.
		String excludedClassNames = EXCLUDED_SOURCE_CLASS_NAMES.trim();
		// A blank property is treated the same as having no exclusions.
		if (excludedClassNames.length() == 0) {
			excludedClassNames = null;
		}

		// Remove excluded class names from List.
		if (excludedClassNames != null) {
			String[] delClasses = WTStringUtilities.toArray(excludedClassNames, ",");
			for (int i1 = 0; i1 < delClasses.length; i1++) {
				int classInfoVectorSize = classInfoVector.size();
				// Loop through the vector removing element if it matches the
				// one we don't want.
				for (int j = 0; j < classInfoVectorSize; j++) {
					if (((ClassInfo) classInfoVector.elementAt(j)).getClassname().equals(delClasses[i1])) {
						if (MAPPING_LOGGER.isInfoEnabled()) {
							MAPPING_LOGGER.info("Table for class " + delClasses[i1]
									+ " is removed from empty table checking.");
						}
						// Only the first matching entry is removed for each excluded name.
						classInfoVector.remove(j);
						classInfoVector.trimToSize();
						break;
					}
				}
			}
		}

		QueryResult queryResult = queryTables(classInfoVector);

		// The input vector is reused for output; rows are Object arrays whose first column is the
		// class name.
		classInfoVector.removeAllElements();

		int queryResultSize = queryResult.size();

		for (int j = 0; j < queryResultSize; j++) {

			Object row[] = (Object[]) queryResult.nextElement();

			classInfoVector.add(row[0]);
		}

		classInfoVector.trimToSize();

	}

	/**
	 * Removes from <i>classInfoVector</i> the entries reported by the empty
	 * table query.
	 * 
	 * @param classInfoVector
	 *            the classes to check.
	 */
	private void findNotEmptyTables(Vector classInfoVector) throws PersistenceException {

		QueryResult queryResult = queryTables(classInfoVector);

		int queryResultSize = queryResult.size();

		for (int j = 0; j < queryResultSize; j++) {

			Object row[] = (Object[]) queryResult.nextElement();

			// Result rows carry class names, so this remove matches only when the vector itself
			// holds names and not ClassInfo objects.
			classInfoVector.remove(row[0]);
		}

		classInfoVector.trimToSize();

	}
	
	private void initializeForeignKeyMapFor(Class roleclass) throws WTException {
		String parentClassname = null;
		
		try {
			Vector links = DatabaseInfoUtilities.getValidSubClassInfos(roleclass);
			for(Iterator _iter = links.iterator(); _iter.hasNext();) {
				LinkInfo linkInfo = (LinkInfo)_iter.next();
				String referenceName = linkInfo.getReferenceName();
				if(referenceName != null) {
					// The parent is the class on the opposite role from the one the link names as
					// its reference.
					if(linkInfo.isRoleA(referenceName)) {
						parentClassname = linkInfo.getRoleB().getValidClassInfo().getClassname();
					} else if(linkInfo.isRoleB(referenceName)) {
						parentClassname = linkInfo.getRoleA().getValidClassInfo().getClassname();
					}
					String childClassname = linkInfo.getClassname();
					
					// Maps a parent class name to the set of link class names that refer to it;
					// sets build up over all three link root classes.
					HashSet descendants = (HashSet) foreignKeyMap.get(parentClassname);
					if (descendants == null) {
						descendants = new HashSet();
					}
					descendants.add(childClassname);
					foreignKeyMap.put(parentClassname, descendants);	
				}
			}			
		} catch (PersistenceException e) {
			// do nothing
		} catch (WTIntrospectionException e) {
			throw new WTException(e);
		}
	
	}
	
	/*-----------------------------------------------------------------
	 * allManagersStartedEventListener
	 * -----------------------------------------------------------------*/
	/**
	 * This will be notified when all services have started up.
	 **/
	private void registerAllManagersStartedEventListener() {
		
		ManagerService ms = ManagerServiceFactory.getDefault();
		if(ms == null)
			return;
			
		String eventKey = StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED");
		ms.addEventListener(new AllManagersStartedEventListener(CLASSNAME), eventKey);
	}

	class AllManagersStartedEventListener extends ServiceEventListenerAdapter {

		public AllManagersStartedEventListener(String cname) {
			super(cname);
		}

		/**
		 * Populates the empty table cache and the foreign key map once all
		 * services have started.
		 **/
		public void notifyVetoableEvent(Object event) throws WTException {

			if (!(event instanceof KeyedEvent)) {
				return;
			}
			String eventType = ((KeyedEvent) event).getEventType();
			// Population is done once every service has started, not while the manager is being
			// created.
			if (eventType.equals("ALL_SERVICES_STARTED") &&
				manager != null) {
				Logger logger = LogR.getLogger("wt.method.server.startup.services");
				boolean debug = logger.isTraceEnabled();
				if (debug)
					logger.trace("Start EmptyTableManager ALL_SERVICES_STARTED listener...");

				manager.populateCache();
				manager.initializeForeignKeyMap();
				
				if (debug)
					logger.trace("End EmptyTableManager ALL_SERVICES_STARTED listener.");
			}
		}
	}

	/**
	 * This method will register EmptyTableManager as a POMOperationListener.
	 **/
	private void registerPOMOperationListener() throws WTException {
		PersistentObjectManager pom = PersistentObjectManager.getPom();
		pom.addOperationListener(new EmptyTablePOMOperationListener());
	}


	/**
	 * This class will handle the event throws by the class that is listened on.
	 **/
	class EmptyTablePOMOperationListener extends POMOperationListenerAdapter {

		/**
		 * Constructs and returns an instance of this class.
		 **/
		public EmptyTablePOMOperationListener() {
		}

		/**
		 * If this list contains this class it will remove it from the list of
		 * empty tables and cache it. It will also signal the remote caches so
		 * that they can do similarly.
		 * 
		 * @param object
		 *            see class comment for expectations.
		 * @throws WTException
		 *             when there is an error getting the class name for this
		 *             object.
		 **/
		public void notifyCreate(Object object) throws WTException {
			
			ClassInfo classInfo = null;
			if (object instanceof ClassInfo) {
				classInfo = (ClassInfo) object;
			} else if (object instanceof PersistableList) {
				classInfo = ((PersistableList) object).getClassInfo();
			} else if (object instanceof Class) {
				classInfo = WTIntrospector.getClassInfo((Class) object);
			} else if (object instanceof Persistable) {
				classInfo = ((Persistable) object).getPersistInfo().getClassInfo();
			} else if (object instanceof PersistentObjectManager.OperationListenerInfo) {
				// Each affected class is handled by a recursive call, one by one.
				List<?> classes = ((PersistentObjectManager.OperationListenerInfo)object).affectedClasses;
				if(classes != null) {
					for(Iterator _iter = classes.iterator(); _iter.hasNext();) {
						Object obj = _iter.next();
						notifyCreate(obj);
					}
				}
			}
			if (classInfo != null) {
				// Any newly created row makes its class, and the classes linked to it, stop
				// counting as empty.
				removeClassName(classInfo.getClassname());
			}
		}

	}
}
