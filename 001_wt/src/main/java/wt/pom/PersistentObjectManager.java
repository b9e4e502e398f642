package wt.pom;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.fc.BinaryLink;
import wt.fc.LinkRoleIndicator;
import wt.fc.LinkVector;
import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectSetVector;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.BatchSpec;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.InsertBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.AbstractMultiplePersistableList;
import wt.pds.AbstractPersistableList;
import wt.pds.AccessController;
import wt.pds.AccessControllerAdapter;
import wt.pds.AccessControllerProcessor;
import wt.pds.ClassNameItemBuilder;
import wt.pds.ClassNotConcreteException;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.DeleteInfoList;
import wt.pds.InflateSpec;
import wt.pds.MultiplePersistableList;
import wt.pds.NavigateUtil;
import wt.pds.ObjectReferenceStatementBuilder;
import wt.pds.ObjectVectorOidArray;
import wt.pds.PDSIfc;
import wt.pds.PersistableItemBuilder;
import wt.pds.PersistableList;
import wt.pds.SinglePersistableList;
import wt.pds.StandardACProcessor;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pds.StatementSpec;
import wt.pds.SurrogateAccessController;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.FromClause;
import wt.query.OrderBy;
import wt.query.PageableQuerySpec;
import wt.query.QuerySpec;
import wt.query.SetOperator;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;

public class PersistentObjectManager implements POMIfc {

    private static final String CLASSNAME = PersistentObjectManager.class.getName();
    private static final String RESOURCE = "wt.pom.pomResource";
    private static OIDPool oidPool;

    /**
     * Used by the PDS to set the OIDs of objects in the upcoming insert with those
     * from existing deleted objects. Create new OIDs in case of a mismatch.
     * The context value is either a single ObjectIdentifier or a Set of them.
     *
     **/
    public static final Object OID_REUSE = new Object();
    /**
     * Operation listener for objects being created.
     **/
    static final NotifyCreateListener CREATE = new NotifyCreateListener();
    /**
     * Operation listener for objects being updated.
     **/
    static final NotifyUpdateListener UPDATE = new NotifyUpdateListener();
    /**
     * Operation listener for objects being deleted.
     **/
    static final NotifyDeleteListener DELETE = new NotifyDeleteListener();
    /**
     * Operation listener for objects being locked.
     **/
    static final NotifyLockListener LOCK = new NotifyLockListener();
    /**
     * Operation listener for objects being refreshed.
     **/
    static final NotifyRefreshListener REFRESH = new NotifyRefreshListener();
    /**
     * Loggers
     **/
    private static final Logger JOIN_MAPPING_LOGGER = LogR.getLogger("wt.pom.joinMapping");
    private static final Logger PDS_LOGGER = LogR.getLogger("wt.pds.general");
    private static final Logger CONNECTION_LOGGER = LogR.getLogger("wt.pom.connection");

    private static final ClassAttribute TARGET_CLASSNAME;
    private static final ClassAttribute TARGET_ID;
    private static final ClassAttribute LINK_ID;
    private static final AccessController NOOP_ACCESS_CONTROLLER = new AccessControllerAdapter();
    private static final AccessController STANDARD_ACCESS_CONTROLLER = new SurrogateAccessController();
    private static final String sortName = "sortName";

    /**
     * The validLinkRolesMap a static map based on the DB properties. This is to specify
     * for a source type and link class, based on role, a link role to exclude.
     **/
    @SuppressWarnings("serial")
    private static HashMap VALID_LINK_ROLE_MAP;

    /**
     * Operations listeners to use for DB operations.
     **/
    private Vector operationListeners = new Vector<>();
    /**
     * Map of Hash maps. One hash map for each link interface.
     **/
    private static final HashMap<String, HashMap<String, RoleDescriptor[]>> LINK_SOURCE_ROLE_MAP = new HashMap<>();

    static {
        try {

            TARGET_CLASSNAME = new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.classname");
            TARGET_ID = new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id");
            // The alias on TARGET_ID is what the ORDER BY in expandAllRoles refers to when results
            // are ordered by target.
            TARGET_ID.setColumnAlias(sortName);
            // LINK_ID is a separate instance from TARGET_ID so that it does not carry the sortName
            // alias. It is selected against the link table, not the target.
            LINK_ID = new ClassAttribute(Persistable.class, "thePersistInfo.theObjectIdentifier.id");

            String sourcesString = DBProperties.EXPAND_ALL_ROLES_EXCLUDED_SOURCE_CLASS_NAMES.trim();
            String rolesString = DBProperties.EXPAND_ALL_ROLES_EXCLUDED_LINK_ROLES.trim();
            String[] elements = null;

            // A blank property after trimming counts as unset. If either property is unset, no
            // roles are excluded at all.
            sourcesString = (sourcesString.length() == 0) ? null : sourcesString;
            rolesString = (rolesString.length() == 0) ? null : rolesString;

            //
            // Valid roles not specified, set valid role map to null.
            //
            if ((sourcesString == null) || (rolesString == null)) {

                VALID_LINK_ROLE_MAP = null;

            } else {

                VALID_LINK_ROLE_MAP = new HashMap<>();
                elements = WTStringUtilities.toArray(rolesString, ",");

                // Role elements are read as (link class name, role name) pairs. An odd trailing
                // element has no partner and is ignored: 5 elements give 2 pairs.
                int count = elements.length / 2;
                HashMap[] roleMaps = new HashMap[count];

                //
                // Build a hash map per pair of elements. This is a hash map that has one entry
                // only with the link class name as the key and the role name to exclude as the value.
                //
                for (int vi = 0; vi < count; vi++) {
                    roleMaps[vi] = new HashMap<>();
                    int i = vi * 2;
                    roleMaps[vi].put(elements[i], elements[i + 1]);
                }

                //
                // For each source create a map of all the link roles that need to be excluded.
                //
                elements = WTStringUtilities.toArray(sourcesString, ",");
                for (int i = 0; i < elements.length; i++) {
                    for (int vi = 0; vi < roleMaps.length; vi++) {
                        if (VALID_LINK_ROLE_MAP.containsKey(elements[i])) {
                            ((HashMap) VALID_LINK_ROLE_MAP.get(elements[i])).put(
                                    (String) roleMaps[vi].keySet().iterator().next(),
                                    (String) roleMaps[vi].values().iterator().next());
                        } else {
                            VALID_LINK_ROLE_MAP.put(elements[i], roleMaps[vi]);
                        }
                    }
                }
            }

            // The map is built only once, in the static initializer. Changing the properties later
            // has no effect until the class is reloaded.
            if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
                JOIN_MAPPING_LOGGER.debug(
                        "PersistentObjectManager initialization: "
                        + "validLinkRoleMap=" + VALID_LINK_ROLE_MAP);
            }

        } catch (WTException ex) {
            // The checked failures from building the ClassAttributes are rethrown as an
            // initializer error. After that, the class cannot be used in this JVM.
            throw new ExceptionInInitializerError(ex);
        } catch (WTPropertyVetoException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Creates a manager, resets the OID pool and registers the listener for newly
     * persisted objects.
     **/
    public PersistentObjectManager() throws POMInitException {

        // Every new manager drops the shared static pool. getOidPool then builds a fresh one on
        // the next id request.
        oidPool = null;

        try {

            // Registered first, so this listener is notified ahead of any added later.
            addOperationListener(new NewPersistedObjectListener());

        } catch (WTException ex) {
            throw new POMInitException(ex);
        }
    }

    /**
     * Return the POM for the current method context.
     **/
    public static PersistentObjectManager getPom() throws POMInitException {

        PersistentObjectManager pom = null;

        try {
            pom = (PersistentObjectManager) MethodContext.getContext().getPom();
        } catch (POMInitException ex) {
            // Rethrown with the stack refilled to this point. Other failures are wrapped in a
            // POMInitException.
            throw (POMInitException) ex.fillInStackTrace();
        } catch (Exception ex) {
            throw new POMInitException(ex);
        }

        return pom;
    }

    /**
     * Connect to the backend database represented by the default PDS.
     *
     * @return {@link WTConnection} object.
     * @exception PersistenceException Problems occured with the back end DB. The
     * embedded exception will detail the problem.
     **/
    public WTConnection connect() throws PersistenceException {
        WTConnection cn = null;
        WTConnection.logStackTrace("PersistentObjectManager.connect", true);
        // Creates a new connection on the DEFAULT PDS, separate from the method context
        // connection.
        cn = new WTConnection(DataServicesRegistry.getDefault().getPdsFor("DEFAULT"));
        return cn;
    }

    /**
     * Returns a WTConnection to use for DB operations.
     *
     * @return A WTConnection object to use.
     **/
    static WTConnection getUserConnection() throws DatastoreException {

        WTConnection wc = null;

        try {
            wc = (WTConnection) MethodContext.getContext().getConnection();
            if (CONNECTION_LOGGER.isTraceEnabled()) {
                CONNECTION_LOGGER.trace("PersistentObjectManager.getUserConnection(): connection=" + wc);
            }
        } catch (Exception ex) {
            throw new DatastoreException(ex);
        }

        return wc;
    }

    /**
     * Free a pooled connection.
     *
     * @exception DatastoreException when the connection cannot be freed.
     **/
    static void freeUserConnection() throws DatastoreException {

        freeUserConnection(getUserConnection());
    }

    /**
     * Free a pooled connection.
     *
     * @param wc connection
     * @exception DatastoreException when the connection cannot be freed.
     **/
    static void freeUserConnection(WTConnection wc) throws DatastoreException {

        if (CONNECTION_LOGGER.isTraceEnabled()) {
            CONNECTION_LOGGER.trace("freeUserConnection(): connection=" + wc);
        }

        try {

            // The connection is returned to the method context only when immediate freeing is
            // configured and it holds no active transaction. Otherwise it stays bound to the
            // context.
            if (DBProperties.FREE_CONNECTION_IMMEDIATE && !wc.isActive()) {
                MethodContext.getContext().freeConnection();
            }

        } catch (Exception ex) {
            throw new DatastoreException(ex);
        }
    }

    /**
     * Release a pooled connection regardless of current auto commit state.
     *
     * @exception DatastoreException when the connection cannot be freed.
     **/
    public static void forceFreeUserConnection() throws DatastoreException {

        try {

            MethodContext ctx = MethodContext.getContext();
            WTConnection wc = null;

            // Only relevant when immediate freeing is off, because otherwise freeUserConnection
            // has already released idle connections.
            if (!DBProperties.FREE_CONNECTION_IMMEDIATE) {

                wc = (WTConnection) ctx.getConnection();

                if (CONNECTION_LOGGER.isTraceEnabled()) {
                    CONNECTION_LOGGER.trace("forceFreeUserConnection(): connection=" + wc);
                }
                // Everything held by the connection is released first. It is then returned to the
                // context only if no transaction remains active.
                wc.releaseAll();
                if (!wc.isActive()) {
                    ctx.freeConnection();
                }

            }

        } catch (Exception ex) {
            throw new DatastoreException(ex);
        }
    }

    /**
     * Returns a TransactionManager to use for DB operations.
     *
     * @return A TransactionManager object to use.
     **/
    public static TransactionManager getTransactionManager() throws PersistenceException {

        return getTransactionManager(getUserConnection());
    }

    /**
     * Returns the TransactionManager of the specified connection.
     *
     * @param wc connection
     * @exception PersistenceException Could not obtain a TransactionMonitor from the
     * WTConnection.
     *
     **/
    protected static TransactionManager getTransactionManager(WTConnection wc) throws PersistenceException {

        return wc.getTransactionMonitor().getTransactionManager();
    }

    /**
     * Commit pending changes to the database.
     *
     * @exception PersistenceException DB transaction error occurs. The embedded
     * exception will detail the problem.
     **/
    @Override
    public void commitTransaction(int save) throws PersistenceException {

        try {
            getUserConnection().getTransactionMonitor().commitTransaction(save);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Rollback pending changes from the database.
     *
     * @exception PersistenceException DB transaction error occurs. The embedded
     * exception will detail the problem.
     **/
    @Override
    public void rollbackTransaction(int save) throws PersistenceException {

        try {
            getUserConnection().getTransactionMonitor().rollbackTransaction(save);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Rollback pending changes from the database.
     *
     * @exception PersistenceException DB transaction error occurs. The embedded
     * exception will detail the problem.
     **/
    @Override
    public void rollbackTransaction() throws PersistenceException {

        try {
            getUserConnection().getTransactionMonitor().rollbackTransaction();
        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Adds a listener to the specified TransactionManager.
     *
     * @exception PersistenceException DB transaction error occurs. The embedded
     * exception will detail the problem.
     **/
    @Override
    public void addTransactionListener(TransactionListener txListener) throws PersistenceException {

        // This overload registers with priority 0.
        getTransactionManager().addTransactionListener(txListener, 0);
    }

    /**
     * Adds a listener to the specified TransactionManager.
     *
     * @exception PersistenceException DB transaction error occurs. The embedded
     * exception will detail the problem.
     **/
    public void addTransactionListener(TransactionListener txListener, int priority) throws PersistenceException {

        getTransactionManager().addTransactionListener(txListener, priority);
    }

    /**
     * Remove a transaction listener.
     *
     * @exception PersistenceException
     **/
    @Override
    public void removeTransactionListener(TransactionListener txListener) throws PersistenceException {

        getTransactionManager().removeTransactionListener(txListener);
    }

    public void setTransactionIsolation(int level) throws PersistenceException {
        getTransactionManager().setTransactionIsolation(level);
    }

    /**
     * Query whether the outermost transaction is still active.
     *
     * @return true if the transaction is active.
     * @exception PersistenceException Problems occurs when trying to determine the
     * state of the transaction.
     **/
    public boolean isTransactionActive() throws PersistenceException {

        return isTransactionActive(getUserConnection());
    }

    /**
     * Query whether the outermost transaction is still active.
     *
     * @param wc connection to use to verify state.
     * @return true if the transaction is active.
     * @exception PersistenceException Problems occurs when trying to determine the
     * state of the transaction.
     **/
    public boolean isTransactionActive(WTConnection wc) throws PersistenceException {
        return wc.isTransactionActive();
    }

    /**
     * Insert a single Persistable object.
     *
     * @param obj
     **/
    @Override
    public void insert(Persistable obj) throws PersistenceException {

        insert(obj, null, null);
    }

    /**
     * Insert a single Persistable object.
     *
     * @param obj
     **/
    @Override
    public void insert(Persistable obj, Timestamp small, Timestamp medium) throws PersistenceException {

        try {

            insert(new SinglePersistableList(obj, small, medium));

        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Insert a collection of Persistable objects.
     *
     * @param list
     **/
    public void insert(WTCollection list, Timestamp small, Timestamp medium) throws WTException {

        insertUpdate(list, small, medium, DBProperties.INSERT_BATCH_CHUNK_SIZE, true, false);
    }

    /**
     * Delete a set of objects.
     *
     * @param set objects to remove.
     **/
    public int delete(WTSet set, boolean fault) throws WTException {

        WTConnection wc = getUserConnection();
        int result = 0;

        try {

            verifyTransaction(wc);

            // The delete list is built from the set. Its class info picks the PDS, and the
            // business class is reported when no set is given.
            DeleteInfoList does = new DeleteInfoList(set, fault, true);
            ClassInfo info = does.getClassInfo();
            PDSIfc pds = getPds(info.getBusinessClass());

            result = pds.delete(wc, does);

            // With no set, listeners get a one-element list holding the business class. Otherwise
            // they get the OIDs from the set.
            if (set == null) {

                ArrayList classes = new ArrayList<>(1);
                classes.add(info.getBusinessClass());
                firePOMOperationListener(operationListeners, classes, DELETE);

            } else {

                Iterator it = set.queryKeyIterator();
                ArrayList oids = new ArrayList<>();

                while (it.hasNext()) {
                    oids.add((ObjectIdentifier) it.next());
                }

                firePOMOperationListener(operationListeners, oids, DELETE);
            }

            // Objects are marked deleted only after the PDS delete and the notices have succeeded.
            if (fault && (set != null)) {
                Iterator it = set.persistableIterator();
                while (it.hasNext()) {
                    makeNonPersistent((Persistable) it.next());
                }
            }

        } finally {
            freeUserConnection(wc);
        }

        return result;
    }

    /**
     * Remove the Persistable object. Fire the delete notification.
     *
     * @param obj
     **/
    @Override
    public void remove(Persistable obj) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            PDSIfc pds = getPds(obj.getClass());
            pds.remove(wc, obj);

            // The delete notice goes out before the object is marked deleted in memory.
            firePOMOperationListener(operationListeners, obj, DELETE);
            makeNonPersistent(obj);

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Execute a batch operation and notify the operation listeners.
     *
     * @param spec the batch specification.
     * @param set the affected objects, may be null.
     * @param fault whether deleted objects are marked as non persistent.
     * @return the result of the batch execution.
     **/
    public int execute(BatchSpec spec, WTSet set, boolean fault) throws WTException {

        WTConnection wc = getUserConnection();
        int result = 0;

        try {

            verifyTransaction(wc);

            List affectedClasses = spec.getAffectedClasses();
            // A spec with no affected classes still resolves a PDS, using a null class.
            int classCount = affectedClasses == null ? 0 : affectedClasses.size();
            PDSIfc pds = getPds(classCount == 0 ? null : (Class) affectedClasses.get(0));

            result = pds.execute(wc, spec);

            // Without a set, listeners get the affected classes with the spec. An insert batch
            // with a set sends no notice at all.
            if (set == null) {

                if (spec instanceof DeleteBatchSpec) {
                    firePOMOperationListener(operationListeners, new OperationListenerInfo(affectedClasses, spec), DELETE);
                } else if (spec instanceof InsertBatchSpec) {
                    firePOMOperationListener(operationListeners, new OperationListenerInfo(affectedClasses, spec), CREATE);
                } else if (spec instanceof UpdateBatchSpec) {
                    firePOMOperationListener(operationListeners, new OperationListenerInfo(affectedClasses, spec), UPDATE);
                }

            } else {

                Iterator it = set.queryKeyIterator();
                ArrayList oids = new ArrayList<>();

                while (it.hasNext()) {
                    oids.add((ObjectIdentifier) it.next());
                }

                if (spec instanceof DeleteBatchSpec) {
                    firePOMOperationListener(operationListeners, oids, DELETE);
                } else if (spec instanceof UpdateBatchSpec) {
                    firePOMOperationListener(operationListeners, oids, UPDATE);
                }
            }

            // Only delete batches mark objects deleted, and only when fault is requested.
            if (fault && (spec instanceof DeleteBatchSpec) && (set != null)) {
                Iterator it = set.persistableIterator();
                while (it.hasNext()) {
                    makeNonPersistent((Persistable) it.next());
                }
            }

        } finally {
            freeUserConnection(wc);
        }

        return result;
    }

    /**
     * Update the object in the database to the one in memory.
     *
     * @param obj
     **/
    @Override
    public void update(Persistable obj, boolean su) throws PersistenceException {

        try {
            update(new SinglePersistableList(obj, null, null), su);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Update a collection of objects in the database.
     *
     * @param array collection
     **/
    public void update(WTCollection array, boolean checkModified) throws WTException {

        insertUpdate(array, null, null, DBProperties.UPDATE_BATCH_CHUNK_SIZE, false, checkModified);
    }

    /**
     * Update a Persistable object only for the specified attribute.
     *
     * @param obj
     * @param attName
     * @param value
     **/
    @Override
    public void update(Persistable obj, String attName, ObjectMappable value) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            Class cls = obj.getClass();
            PDSIfc pds = getPds(cls);
            pds.update(wc, obj, attName, value);

            // Passes true as the update flag for this single-attribute update.
            firePOMOperationListener(operationListeners, obj, true, UPDATE);

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Lock the Persistable object at the datastore layer. Use a checkModified
     * lock value of false.
     *
     * @param obj
     **/
    @Override
    public void lock(Persistable obj) throws PersistenceException, ObjectNoLongerExistsException {
        lock(obj, false);
    }

    /**
     * Lock the Persistable object at the datastore layer.
     *
     * @param obj
     **/
    @Override
    public void lock(Persistable obj, boolean su) throws PersistenceException, ObjectNoLongerExistsException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            PDSIfc pds = getPds(obj.getClass());
            TransactionManager txManager = getTransactionManager();
            ObjectIdentifier oid = obj.getPersistInfo().getObjectIdentifier();

            // An OID already in the transaction cache is not locked again, and no LOCK notice is
            // sent for it.
            if (!txManager.containOidInCache(oid)) {

                pds.lock(wc, obj, su);

                //
                // This is done so that the broker may update the state of the object in memory.
                //
                firePOMOperationListener(operationListeners, oid, LOCK);
            }

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Locks all of the Persistable objects in the datastore associated with the
     * class.
     *
     * @param className the class or its fully qualified name.
     * @param su update marker.
     **/
    public void lock(Object className, boolean su) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            Class cls = null;

            if (className instanceof Class) {
                cls = (Class) className;
            } else {
                // A String is taken as a fully qualified class name. Any other non-Class value
                // fails the cast.
                cls = Class.forName((String) className);
            }
            PDSIfc pds = getPds(cls);

            pds.lock(wc, cls, su);

            // Listeners get the argument as passed, Class or String, not the resolved class.
            firePOMOperationListener(operationListeners, className, LOCK);

        } catch (ClassNotFoundException ex) {
            throw new PersistenceException(ex);
        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Execute a StatementSpec query using the given access controller.
     *
     * @param spec The statement specification of the query.
     * @param ac The access control commands for this query.
     * @return The result of the query. This object is always not null
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see QuerySpec
     **/
    public QueryResult query(StatementSpec spec, AccessController ac) throws PersistenceException {

        StandardACProcessor acProcessor = new StandardACProcessor();
        acProcessor.setAccessController(ac);

        return query(spec, (AccessControllerProcessor) acProcessor);
    }

    /**
     * Execute a StatementSpec query.
     *
     * @param spec The statement specification of the query.
     * @param acProcessor The access control commands for this query.
     * @return The result of the query. This object is always not null
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see QuerySpec
     **/
    @Override
    public QueryResult query(StatementSpec spec, AccessControllerProcessor acProcessor) throws PersistenceException {

        // Specs compatible with a single result use an ObjectVector, and others an
        // ObjectSetVector.
        boolean sysary = spec.isSingleResultCompatible();

        return query(spec, acProcessor, sysary ? (ResultProcessor) new ObjectVector() : (ResultProcessor) new ObjectSetVector());
    }

    /**
     * Execute a PageableQuerySpec query.
     *
     * @param spec The statement specification of the query.
     * @param sessionCache cache scoped to the paging session.
     * @param acProcessor The access control commands for this query.
     * @return The result of the query. This object is always not null
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see QuerySpec
     **/
    public QueryResult query(PageableQuerySpec spec, PagingSessionCache sessionCache, AccessControllerProcessor acProcessor) throws PersistenceException {

        boolean sysary = spec.isSingleResultCompatible();
        return query(spec, acProcessor, sessionCache, sysary ? (ResultProcessor) new ObjectVector() : (ResultProcessor) new ObjectSetVector());
    }

    /**
     * Execute a StatementSpec query.
     *
     * @param spec The statement specification of the query.
     * @param acProcessor The access control commands for this query.
     * @param resultProcessor result processor
     * @return The result of the query. This object is always not null
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see QuerySpec
     **/
    public QueryResult query(StatementSpec spec, AccessControllerProcessor acProcessor, ResultProcessor resultProcessor) throws PersistenceException {

        //
        // If the compound spec supports chunking, rebuild it as a composite of its
        // chunkable components followed by all its component query specs.
        //
        if (spec instanceof CompoundQuerySpec) {

            // Chunk-capable compound specs are replaced by a composite. Chunkable parts come
            // first, then every component query spec, and the advanced-query flag is carried over.
            try {

                if (((CompoundQuerySpec) spec).isQueryChunkSupported()) {

                    CompoundQuerySpec cqSpec = (CompoundQuerySpec) spec;
                    ArrayList multiRolesSpecs = cqSpec.getChunkableComponents();
                    int mrCount = multiRolesSpecs == null ? 0 : multiRolesSpecs.size();

                    if (mrCount > 0) {

                        CompositeQuerySpec aCQSpec = new CompositeQuerySpec();

                        for (int i = 0; i < mrCount; i++) {
                            aCQSpec.addComponent((StatementSpec) multiRolesSpecs.get(i));
                        }

                        List allOtherSpecs = cqSpec.getAllComponentQuerySpecs();
                        int other = allOtherSpecs == null ? 0 : allOtherSpecs.size();

                        for (int i = 0; i < other; i++) {
                            aCQSpec.addComponent((QuerySpec) allOtherSpecs.get(i));
                        }

                        aCQSpec.setAdvancedQueryEnabled(cqSpec.isAdvancedQueryEnabled());
                        spec = aCQSpec;
                    }
                }

            } catch (WTException ex) {
                throw new PersistenceException(ex);
            }
        }

        WTConnection wc = getUserConnection();
        QueryResult qr = null;

        try {

            PDSIfc pds = getPds(spec.getPrimaryClass());

            qr = new QueryResult();
            pds.query(wc, spec, acProcessor, resultProcessor);

            // Only processors that are also object vectors are copied into the result. Otherwise
            // the QueryResult stays empty and the processor holds the data.
            if (resultProcessor instanceof ObjectVectorIfc) {
                qr.append((ObjectVectorIfc) resultProcessor);
            }

            // Notify the persistent broker that the objects are locked. Pass in the query spec
            if (((spec instanceof QuerySpec) && ((QuerySpec) spec).isLock())) {
                firePOMOperationListener(operationListeners, spec, LOCK);
            }

        } finally {
            freeUserConnection(wc);
        }

        return qr;
    }

    /**
     * Execute a PageableQuerySpec query.
     *
     * @param spec The statement specification of the query.
     * @param acProcessor The access control commands for this query.
     * @param sessionCache cache scoped to the paging session.
     * @param resultProcessor result processor
     * @return The result of the query. This object is always not null
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see QuerySpec
     **/
    public QueryResult query(PageableQuerySpec spec, AccessControllerProcessor acProcessor, PagingSessionCache sessionCache, ResultProcessor resultProcessor) throws PersistenceException {
        return PagingHelper.query(spec, acProcessor, sessionCache, resultProcessor);
    }

    /**
     * Retrieve a character or binary large object (LOB) stream.
     *
     * @param locator LobLocator represents a stored LOB object.
     * @return InputStream type return variable.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    @Override
    public InputStream getLob(LobLocator locator) throws PersistenceException {

        WTConnection wc = getUserConnection();
        // The PDS is resolved before the try, so a failure there does not free the connection.
        PDSIfc pds = getPds(locator.getClass());
        InputStream result = null;

        try {
            result = pds.getLob(wc, locator);
            if (result != null) {
                // On success the stream wrapper takes over the connection and is responsible for
                // freeing it. The connection is freed here only when no stream is returned.
                result = new POMInputStream(result, wc);
            }
        } finally {
            if (result == null) {
                freeUserConnection(wc);
            }
        }

        return result;
    }

    /**
     * Update a character or binary large object (LOB) stream.
     *
     * @param obj Persistable object who's attribute will be used if touching the
     * "time stamp" attributes is required.
     * @param loc LobLocator represents a stored LOB object.
     * @param lobIn InputStream type binds the stream into the LOB for storage.
     * @param length set the length of the InputStream.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see LobLocator
     **/
    @Override
    public void updateLob(Persistable obj, LobLocator loc, InputStream lobIn, long length, boolean su) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {

            PDSIfc pds = getPds(obj.getClass());
            pds.setLob(wc, loc, lobIn, length, su);

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Update a character or binary large object (LOB) stream.
     *
     * @param obj Persistable object who's attribute will be used if touching the
     * "time stamp" attributes is required.
     * @param loc LobLocator represents a stored LOB object.
     * @param lobIn InputStream type binds the stream into the LOB for storage.
     * @param length set the length of the InputStream.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see LobLocator
     **/
    public void updateLob(Persistable obj, LobLocator loc, InputStream lobIn, long length) throws PersistenceException {

        updateLob(obj, loc, lobIn, length, true);
    }

    /**
     * Update a character or binary large object (LOB) stream.
     *
     * @param obj Persistable object who's attribute will be used if touching the
     * "time stamp" attributes is required.
     * @param loc LobLocator represents a stored LOB object.
     * @param lobIn InputStream type binds the stream into the LOB for storage.
     * @return long number of bytes updated.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see LobLocator
     **/
    @Override
    public long updateLob(Persistable obj, LobLocator loc, InputStream lobIn, boolean su) throws PersistenceException {

        WTConnection wc = getUserConnection();
        long returnValue = 0;

        try {

            PDSIfc pds = getPds(obj.getClass());
            returnValue = pds.setLob(wc, loc, lobIn, su);

        } finally {
            freeUserConnection(wc);
        }

        return returnValue;
    }

    /**
     * Update a character or binary large object (LOB) stream.
     *
     * @param obj Persistable object who's attribute will be used if touching the
     * "time stamp" attributes is required.
     * @param loc LobLocator represents a stored LOB object.
     * @param lobIn InputStream type binds the stream into the LOB for storage.
     * @return long number of bytes updated.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     * @see LobLocator
     **/
    public long updateLob(Persistable obj, LobLocator loc, InputStream lobIn) throws PersistenceException {

        return updateLob(obj, loc, lobIn, true);
    }

    /**
     * Retrieve a persistable object using the OID.
     **/
    public Persistable query(ObjectIdentifier oid) throws PersistenceException {

        return query(oid, false);
    }

    /**
     * Retrieve a persistable object using the OID, optionally locking it.
     **/
    public Persistable query(ObjectIdentifier oid, boolean uc) throws PersistenceException {

        return refresh(null, oid, false, uc);
    }

    /**
     * Refresh a persistable object without locking it.
     *
     * @param obj
     **/
    public Persistable refresh(Persistable obj, boolean uc) throws PersistenceException {

        return refresh(obj, null, uc, false);
    }

    /**
     * Refresh a persistable object, optionally locking it.
     *
     * @param obj
     **/
    public Persistable refresh(Persistable obj, boolean uc, boolean su) throws PersistenceException {

        return refresh(obj, null, uc, su);
    }

    public QueryResult expand(Persistable target, String role, Class type, boolean checkMod, AccessControllerProcessor acProcessor) throws WTException {
        return expand(target, role, type, checkMod, acProcessor, false);
    }

    public QueryResult expand(Persistable target, String role, Class type, boolean checkMod, AccessControllerProcessor acProcessor, boolean sort) throws WTException {

        QueryResult result = null;

        // The comparison is case-insensitive: "all", "All" and "ALL" all expand every role.
        if (role.toUpperCase().equals("ALL")) {

            result = expandAllRoles(target, type, null, checkMod, acProcessor, sort);

        } else {

            WTConnection wc = getUserConnection();

            try {
                result = getPds(target.getClass()).expand(wc, target, role, type, checkMod, acProcessor);
            } finally {
                freeUserConnection(wc);
            }
        }

        return result;
    }

    public QueryResult expand(Persistable target, String role, QuerySpec criteriaSpec, boolean checkMod, AccessControllerProcessor acProcessor) throws WTException {

        QueryResult result = null;

        if (role.toUpperCase().equals("ALL")) {

            // The class in FROM slot 1 of the criteria is the link interface. This matches the
            // link slot that getRoleSpec overwrites.
            result = expandAllRoles(target, criteriaSpec.getClassAt(1), criteriaSpec, checkMod, acProcessor, false);

        } else {

            WTConnection wc = getUserConnection();

            try {
                result = getPds(target.getClass()).expand(wc, target, role, criteriaSpec, checkMod, acProcessor);
            } finally {
                freeUserConnection(wc);
            }
        }

        return result;
    }

    /**
     * Implementation for refresh.
     **/
    Persistable refresh(Persistable obj, ObjectIdentifier oid, boolean su, boolean markObjectForUpdate) throws PersistenceException {

        WTConnection wc = getUserConnection();
        Persistable result = null;

        try {

            Class cls = null;

            // With no object, the class comes from the OID's class name. A class that cannot be
            // loaded is reported as a PersistenceException.
            if (obj == null) {

                cls = Class.forName(oid.getClassname());

            } else {

                cls = obj.getClass();
                oid = obj.getPersistInfo().getObjectIdentifier();
            }

            TransactionManager txMgr = wc.getTransactionMonitor().getTransactionManager();

            // The transaction cache is checked first and no SQL runs on a hit. With su set, the
            // in-memory object is passed to the cache lookup.
            if (!su) {
                result = txMgr.getEntryFromCache(oid, null);
            } else {
                result = txMgr.getEntryFromCache(oid, obj);
            }

            if (result == null) {

                //
                // At this point we ready to issue SQL statement to refresh the object from the DB.
                //
                if (markObjectForUpdate) {
                    verifyTransaction(wc);
                }

                //
                // Do the actual steps to retrieve the persisted object.
                //
                PDSIfc pds = getPds(cls);
                if (obj == null) {

                    // Refreshes always run without access control, using the no-op processor.
                    result = pds.refresh(wc, oid, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, markObjectForUpdate);

                } else {

                    result = pds.refresh(wc, obj, su, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, markObjectForUpdate);
                }

                if (result != null) {

                    // REFRESH is announced only for objects the transaction already tracks, or
                    // ones being locked. LOCK follows REFRESH in that order.
                    if (txMgr.containOidInCache(oid) || markObjectForUpdate) {
                        firePOMOperationListener(operationListeners, result, REFRESH);
                    }
                    if (markObjectForUpdate) {
                        firePOMOperationListener(operationListeners, result, LOCK);
                    }
                }
            }

        } catch (PersistenceException ex) {
            throw ex;
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        } catch (ClassNotFoundException ex) {
            throw new PersistenceException(ex);
        } finally {
            freeUserConnection(wc);
        }

        return result;
    }

    private static final int[] TARGET_FROM_INDEX = {0};
    private static final int[] LINK_FROM_INDEX = {1};
    static final String ROLE_A = "A";
    static final String ROLE_B = "B";
    private static final ConstantExpression ROLE_A_CONSTANT = new ConstantExpression(ROLE_A);
    private static final ConstantExpression ROLE_B_CONSTANT = new ConstantExpression(ROLE_B);

    /**
     * Expand all roles of a source.
     *
     * @param src source.
     * @param linkInterface link interface
     * @param criteriaSpec criteria query
     * @param checkModified checkModified
     * @param acProcessor acProcessor
     * @param isOrderedByTarget isOrderedByTarget
     * @return QueryResult the result of the expand
     **/
    private QueryResult expandAllRoles(Persistable src, Class linkInterface, QuerySpec criteriaSpec, boolean checkModified, AccessControllerProcessor acProcessor, boolean isOrderedByTarget) throws WTException {

        QueryResult result = null;
        int criteriaBindCount = criteriaSpec == null ? 0 : criteriaSpec.getBindParameterCount();

        try {

            QuerySpec querySpec = null;
            CompoundQuerySpec cqSpec = null;
            LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkInterface);
            // In the event of all roles, filter out any roles that are excluded.
            RoleDescriptor roles[] = getValidRoles(src.getClass(), linkInfo);
            int roleCount = roles == null ? 0 : roles.length;
            // Each role component binds the criteria parameters plus two more of its own. With 3
            // criteria binds and 4 roles this is (3+2)*4 = 20.
            int bindCount = (roles == null) ? 0 : ((criteriaBindCount + 2) * roles.length);

            if (JOIN_MAPPING_LOGGER.isInfoEnabled()) {
                JOIN_MAPPING_LOGGER.info("expandAllRoles(): criteriaBindCount=" + criteriaBindCount + " roleCount=" + roleCount + " bindCount=" + bindCount);
            }

            if (roles != null) {

                for (int i = 0; i < roles.length; i++) {
                    // A null entry is a role excluded by configuration and is skipped.
                    // getValidRoles keeps excluded roles as null slots rather than removing them.
                    if (roles[i] != null) {

                        querySpec = getRoleSpec(src, criteriaSpec, roles[i], checkModified);
                        // A null spec means the link or target tables are empty, so that role adds
                        // no UNION ALL component.
                        if (querySpec != null) {
                            // When the whole union would exceed the configured bind limit, binding
                            // is turned off for every component. A limit of 0 or less disables the
                            // check.
                            if ((DBProperties.QUERY_BIND_LIMIT > 0) && (bindCount > DBProperties.QUERY_BIND_LIMIT)) {
                                querySpec.setUseBind(false);
                            }
                            // The compound spec is created lazily. If every role yields nothing,
                            // no query runs and an empty QueryResult is returned.
                            if (cqSpec == null) {
                                cqSpec = new CompoundQuerySpec();
                                cqSpec.setSetOperator(SetOperator.UNION_ALL);
                            }
                            cqSpec.addComponent(querySpec);
                        }
                    }
                }
            }

            ObjectSetVector expSetVector = null;

            if (cqSpec != null) {

                if (isOrderedByTarget) {
                    cqSpec.appendOrderBy(new OrderBy(TARGET_ID, true));
                }

                expSetVector = new ObjectSetVector();
                query(cqSpec, acProcessor, expSetVector);
            }

            // The first pass only fetches target class names and ids, plus link data when
            // checkModified is false. The objects themselves are inflated afterwards in a separate
            // query.
            if ((expSetVector != null) && (expSetVector.size() > 0)) {

                //
                // Inflate the results in one shot (hopefully).
                //
                InflateSpec iSpec = new InflateSpec(new ObjectVectorOidArray(expSetVector, checkModified ? 1 : 2));
                if (DBProperties.INFLATE_SINGLE_TABLE_MODE) {

                    ((ObjectReferenceStatementBuilder) iSpec.getStatementBuilder()).setSingleTableMode(true);
                    ObjectVector ov = new ObjectVector();
                    // In single-table mode the raw expand rows and the inflated objects are
                    // combined by ExpandAllResultProcessor into ov.
                    query(iSpec, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, new ExpandAllResultProcessor(expSetVector, ov, checkModified));

                    // Every source class listed gets every role pair. For
                    // "LinkX,roleA,LinkY,roleB" as roles and "Part,Doc" as sources, Part and Doc
                    // each get LinkX->roleA and LinkY->roleB. The first pair's single-entry map
                    // becomes the source's map, and later pairs are added into it.
                    result = new QueryResult(ov);

                } else {

                    // Without checkModified, the link row is inflated as well, so that a
                    // LinkVector can pair each link with its target.
                    if (!checkModified) {
                        iSpec.getResultBuilder().addItemBuilder(new PersistableItemBuilder(1));
                    }
                    ResultProcessor vector = checkModified ? (ResultProcessor) new ObjectVector() : (ResultProcessor) (new LinkVector(
                            src, false, new ExpandAllLinkRoleIndicator(expSetVector)));
                    result = query(iSpec, StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR, vector);
                }
            }

        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }

        // Callers always get a QueryResult, never null, even when nothing matched.
        return result == null ? new QueryResult() : result;
    }

    /**
     * Return a query spec for a given role.
     *
     * @param src The source.
     * @param criteriaQuerySpec The optional criteria.
     * @param role The role to expand.
     * @return Return a query for the role, or null if the tables involved are empty.
     * @exception WTException on error.
     **/
    private QuerySpec getRoleSpec(Persistable src, QuerySpec criteriaQuerySpec, RoleDescriptor role, boolean checkMod) throws WTException {

        LinkInfo linkInfo = role.getLinkInfo();
        Class target = role.getValidClass();
        Class link = linkInfo.getBusinessClass();
        QuerySpec querySpec = null;

        if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
            JOIN_MAPPING_LOGGER.debug("getRoleSpec() building: target=" + target.getName() + " link=" + link.getName() + " criteria=" + criteriaQuerySpec);
        }

        boolean isEmpty = false;
        // The role yields no query when no concrete table on the link side, or none on the target
        // side, has rows. Scanning stops at the first non-empty table.
        try {
            if (linkInfo.isLinkTable()) {
                Vector linkInfos = DatabaseInfoUtilities.getValidSubClassInfos(link);
                int size = linkInfos.size();
                for (int i = 0; i < size; i++) {
                    isEmpty = EmptyTableManager.getEmptyTableManager().isTableEmpty(((ClassInfo) linkInfos.elementAt(i)).getBusinessClass().getName());
                    if (!isEmpty) {
                        break;
                    }
                }
            }
            // A link that is not a link table has nothing to check on its own side. Only the
            // target tables decide emptiness then.
            if (!isEmpty) {
                Vector infos = DatabaseInfoUtilities.getValidSubClassInfos(target);
                int size = infos.size();
                for (int i = 0; i < size; i++) {
                    isEmpty = EmptyTableManager.getEmptyTableManager().isTableEmpty(((ClassInfo) infos.elementAt(i)).getBusinessClass().getName());
                    if (!isEmpty) {
                        break;
                    }
                }
            }
        } catch (ClassNotConcreteException e) {
            // A class with no concrete table behind it is treated as empty, so the role is
            // dropped.
            isEmpty = true;
        } catch (PersistenceException e) {
            throw new WTException(e);
        }

        if (!isEmpty) {

            // The navigate shortcut applies only to a non-link-table association, with
            // checkModified on and no criteria. For the reference role itself, the join spec below
            // is used instead.
            if (!linkInfo.isLinkTable() && (checkMod == true) && (criteriaQuerySpec == null)) {

                String referenceName = linkInfo.getReferenceName();

                if (!referenceName.equals(role.getName())) {

                    querySpec = NavigateUtil.createQuerySpec(target, link, src, referenceName);
                    // Result builders from the navigate spec are cleared so that only the two
                    // target columns below are returned. Each UNION ALL component must have the
                    // same column shape.
                    Vector builders = querySpec.getResultBuilder().getItemBuilders();
                    if (builders != null) {
                        builders.clear();
                    }
                    querySpec.appendSelect(TARGET_CLASSNAME, TARGET_FROM_INDEX, false);
                    querySpec.appendSelect(TARGET_ID, TARGET_FROM_INDEX, false);
                }
            }

            //
            // If no NavigateUtil spec was built, build one joining the link with the target,
            // based on the criteria if there is one.
            //
            if (querySpec == null) {

                ClassViewExpression targetSideView = new ClassViewExpression(target);
                // For iterated targets, the view also exposes branch id and latest flag, so
                // criteria can refer to them.
                if (Iterated.class.isAssignableFrom(target)) {
                    targetSideView.appendClassAttribute(new ClassAttribute(Iterated.class, "iterationInfo.branchId"));
                    targetSideView.appendClassAttribute(new ClassAttribute(Iterated.class, "iterationInfo.latest"));
                }

                if (criteriaQuerySpec == null) {

                    querySpec = new QuerySpec();
                    querySpec.appendFrom(targetSideView);
                    querySpec.appendClassList(link, false);

                } else {

                    //
                    // Take this query spec and convert into one ready to be used in this context. This mean replacing the FROM
                    // clause table expressions and clearing out the selects.
                    //
                    querySpec = (QuerySpec) criteriaQuerySpec.clone();
                    Vector builders = querySpec.getResultBuilder().getItemBuilders();
                    if (builders != null) {
                        builders.clear();
                    }
                    FromClause fromClause = querySpec.getFromClause();
                    fromClause.setTableExpressionAt(targetSideView, TARGET_FROM_INDEX[0]);
                    fromClause.setTableExpressionAt(new ClassTableExpression(link), LINK_FROM_INDEX[0]);
                }

                // The link's other role is joined to the source object and the expanded role to
                // the target in slot 0.
                querySpec.appendJoin(LINK_FROM_INDEX[0], role.getOtherRole().getName(), src);
                querySpec.appendJoin(LINK_FROM_INDEX[0], role.getName(), TARGET_FROM_INDEX[0]);

                // Column order matters: target class name and target id come first in every
                // component. The ORDER BY in expandAllRoles and the row readers depend on it.
                querySpec.appendSelect(TARGET_CLASSNAME, TARGET_FROM_INDEX, false);
                querySpec.appendSelect(TARGET_ID, TARGET_FROM_INDEX, false);

                if (!checkMod) {

                    //
                    // Also select the link class name, the link id and whether the target is on role A or B.
                    //
                    querySpec.getResultBuilder().addItemBuilder(new ClassNameItemBuilder(LINK_FROM_INDEX[0]));
                    querySpec.appendSelect(LINK_ID, LINK_FROM_INDEX, false);
                    querySpec.appendSelect(linkInfo.isRoleA(role.getName()) ? ROLE_A_CONSTANT : (ConstantExpression) ROLE_B_CONSTANT, false);
                }
            }
        }

        //
        // Set the fromClause descendents to false
        //
        if (querySpec != null) {

            FromClause fromClause = querySpec.getFromClause();
            // Descendant tables are excluded, because getValidRoles already lists the roles of
            // descendant link classes separately. The link slot is preferred, and the target slot
            // is used when there is no link slot.
            AbstractClassTableExpression expression = (AbstractClassTableExpression) fromClause.getTableExpressionAt(LINK_FROM_INDEX[0]);
            if (expression == null) {
                expression = (AbstractClassTableExpression) fromClause.getTableExpressionAt(TARGET_FROM_INDEX[0]);
            }
            expression.setDescendantsIncluded(false);
        }

        return querySpec;
    }

    /**
     * Execute a custom stored procedure. The parameter is used to bind into the
     * function result.
     *
     * @param callSQL the stored procedure signature.
     * @param params parameters for the call.
     * @param returnType return type
     * @return The result of calling the stored procedure.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public Object executeCall(String callSQL, Object[] params, int[] paramType, Integer returnType) throws PersistenceException {

        StatementParameterFactory spf = StatementParameterFactory.getInstance();
        StatementParameter[] sParams = null;

        try {
            sParams = spf.newStatementParameterArray(params, paramType);
        } catch (WTException ex) {
            throw new PersistenceException(ex);
        }

        // A null return type means the call binds no result parameter.
        return executeCall(callSQL, sParams, returnType == null ? null : spf.newStatementParameter(null, returnType.intValue()));
    }

    /**
     * Execute a custom stored procedure. The parameter is used to bind into the
     * function result.
     *
     * @param callSQL the stored procedure signature.
     * @param params parameters for the call.
     * @return The result of calling the stored procedure.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public Object executeCall(String callSQL, StatementParameter[] params, StatementParameter returnType) throws PersistenceException {

        return executeCall(callSQL, params, returnType, null, null, null);
    }

    /**
     * Execute a custom stored procedure. The parameter is used to bind into the
     * function result.
     *
     * @param callSQL the stored procedure signature.
     * @param params parameters for the call.
     * @return The result of calling the stored procedure.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public Object executeCall(String callSQL, StatementParameter[] params, StatementParameter returnType, List insertedObject, List deletedObject, List updatedObject) throws PersistenceException {

        WTConnection wc = getUserConnection();
        Object result = null;

        try {

            //
            // Clear the cache since the stored procedure may change the data of cached objects.
            //
            if (isTransactionActive(wc)) {
                getTransactionManager(wc).clearCache();
            }

            //
            // Now we going to be executing the stored procedure.
            //
            PDSIfc pds = wc.getPds();

            // On SQL Server a shared connection is serialized on its stored-procedure lock for the
            // call. With other datastores or unshared connections, calls run unsynchronized.
            if (wc.isShared() && (DataServiceFactory.getDefault().getDatastore() instanceof SQLServer)) {

                //
                // With SQL Server a shared connection is locked for the duration of the
                // stored procedure so that a nested stored procedure does not overwrite it.
                //
                synchronized (wc.getStoredProcedureLock()) {
                    result = pds.executeCall(wc, callSQL, params, returnType);
                }

            } else {

                result = pds.executeCall(wc, callSQL, params, returnType);
            }

            // Notices go out in the order create, update, delete, and only for non-empty lists.
            // The call text is passed as the source.
            int count = 0;
            if ((count = (insertedObject == null ? 0 : insertedObject.size())) > 0) {
                firePOMOperationListener(operationListeners, new OperationListenerInfo(insertedObject, callSQL), CREATE);
            }
            if ((count = (updatedObject == null ? 0 : updatedObject.size())) > 0) {
                firePOMOperationListener(operationListeners, new OperationListenerInfo(updatedObject, callSQL), UPDATE);
            }
            if ((count = (deletedObject == null ? 0 : deletedObject.size())) > 0) {
                firePOMOperationListener(operationListeners, new OperationListenerInfo(deletedObject, callSQL), DELETE);
            }

        } finally {
            freeUserConnection(wc);
        }

        return result;
    }

    /**
     * Return an array of valid link roles.
     *
     * @param src source.
     * @param linkInfo info to validate against.
     * @exception WTException if anything
     * @return Array of roles.
     **/
    private RoleDescriptor[] getValidRoles(Class src, LinkInfo linkInfo) throws WTException {

        // Results are cached per link class name, then per source class name, for the life of the
        // JVM. Later changes to the exclusion map are not seen.
        RoleDescriptor[] rds;
        synchronized (LINK_SOURCE_ROLE_MAP) {
            HashMap map = LINK_SOURCE_ROLE_MAP.get(linkInfo.getClassname());

            if (map == null) {
                map = new HashMap<>();
                LINK_SOURCE_ROLE_MAP.put(linkInfo.getClassname(), map);
            }

            rds = (RoleDescriptor[]) map.get(src.getName());
            if (rds == null) {
                rds = buildValidRoles(src, linkInfo);
                // An empty array is stored so that a source with no roles is not rebuilt on every
                // call.
                if (rds == null) {
                    rds = new RoleDescriptor[0];
                }
                map.put(src.getName(), rds);
            }
        }

        if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
            JOIN_MAPPING_LOGGER.trace("getValidRoles(): " + "sourceClass=" + src.getName() + " linkInfo=" + linkInfo + " roles=" + Arrays.toString(rds));
        }

        return rds;
    }

    /**
     * Build an array of valid link roles.
     *
     * @param src source.
     * @param linkInfo info to validate against.
     * @exception WTException if anything
     * @return Array of roles.
     **/
    private RoleDescriptor[] buildValidRoles(Class src, LinkInfo linkInfo) throws WTException {

        List roles = buildOtherRoles(src, linkInfo);
        RoleDescriptor[] result = null;
        HashMap excludeMap = null;

        int count = roles == null ? 0 : roles.size();

        if (count > 0) {
            result = new RoleDescriptor[count];
            excludeMap = VALID_LINK_ROLE_MAP == null ? (HashMap) null : (HashMap) VALID_LINK_ROLE_MAP.get(src.getName());
        }

        // Slots keep their positions: an excluded role becomes null rather than shrinking the
        // array.
        for (int i = 0; i < count; i++) {

            RoleDescriptor roleDescr = (RoleDescriptor) roles.get(i);

            if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
                JOIN_MAPPING_LOGGER.debug("buildValidRoles(): " + "sourceClass=" + src.getName() + " role=" + roleDescr.getName() + " linkInfo=" + roleDescr.getLinkInfo());
            }

            boolean isValid = true;

            if (excludeMap != null) {

                // A role is excluded only when this source has an entry for the role's own link
                // class and the role name matches exactly.
                Object excludeRole = excludeMap.get(roleDescr.getLinkInfo().getClassname());

                if (excludeRole != null) {
                    isValid = !excludeRole.equals(roleDescr.getName());
                }

                if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
                    JOIN_MAPPING_LOGGER.debug("buildValidRoles() explicitly validating: "
                            + "role=" + roleDescr.getName()
                            + " linkInfo=" + roleDescr.getLinkInfo()
                            + " isValid=" + isValid);
                }
            }

            result[i] = isValid ? roleDescr : null;
        }

        if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
            JOIN_MAPPING_LOGGER.trace(
                    "buildValidRoles(): "
                    + "sourceClass=" + src.getName()
                    + " linkInfo=" + linkInfo
                    + " roles=" + Arrays.toString(result));
        }

        return result;
    }

    /**
     * Get a list of other roles for this link interface descriptor and its descendents.
     *
     * @param src source
     * @param linkInfo info
     * @exception WTException if anything
     * @return List of roles.
     **/
    private List<RoleDescriptor> buildOtherRoles(Class src, LinkInfo linkInfo) throws WTException {

        ArrayList result = new ArrayList<>();

        buildOtherRoles(src, linkInfo, result);

        // Roles of descendant link classes are collected too, one level from getDescendentInfos,
        // in the order returned.
        ClassInfo[] children = linkInfo.getDescendentInfos();
        int len = children == null ? 0 : children.length;

        for (int i = 0; i < len; i++) {
            buildOtherRoles(src, (LinkInfo) children[i], result);
        }

        if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
            JOIN_MAPPING_LOGGER.trace(
                    "buildOtherRoles(): "
                    + "sourceClass=" + src.getName()
                    + " linkInfo=" + linkInfo
                    + " roles=" + result);
        }

        return result;
    }

    /**
     * Based on the source, add the appropriate "other" roles.
     *
     * @param src source class
     * @exception WTException if anything
     **/
    private void buildOtherRoles(Class src, LinkInfo linkInfo, ArrayList<RoleDescriptor> result) throws WTException {

        if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
            JOIN_MAPPING_LOGGER.trace(
                    "buildOtherRoles(): "
                    + "sourceClass=" + src.getName()
                    + " linkInfo=" + linkInfo
                    + " persistable=" + linkInfo.isPersistable()
                    + " concrete=" + linkInfo.isConcrete());
        }

        // BinaryLink itself, abstract links and non-persistable links add no roles. Their concrete
        // descendants are handled by the caller's loop.
        if (linkInfo.isPersistable() && linkInfo.isConcrete() && !linkInfo.getBusinessClass().getName().equals(BinaryLink.class.getName())) {

            Class roleAClass = linkInfo.getRoleA().getValidClass();
            boolean addE = roleAClass.isAssignableFrom(src);

            if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
                JOIN_MAPPING_LOGGER.trace(
                        "buildOtherRoles() role A:"
                        + " validClass=" + roleAClass
                        + " add=" + addE);
            }

            // A source that fits role A is expanded toward role B, and the reverse for role B. A
            // source fitting both sides adds both roles.
            if (addE) {
                result.add(linkInfo.getRoleB());
            }

            Class roleBClass = linkInfo.getRoleB().getValidClass();
            addE = roleBClass.isAssignableFrom(src);

            if (JOIN_MAPPING_LOGGER.isTraceEnabled()) {
                JOIN_MAPPING_LOGGER.trace(
                        "buildOtherRoles() role B:"
                        + " validClass=" + roleBClass
                        + " add=" + addE);
            }

            if (addE) {
                result.add(linkInfo.getRoleA());
            }
        }
    }

    /**
     * Add a POM Operation listener. Operation listeners are notified when objects
     * are created, updated, deleted, locked or refreshed.
     *
     * @param listener the operation listener.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public void addOperationListener(POMOperationListener listener) throws PersistenceException {

        operationListeners.add(listener);
    }

    /**
     * Remove an operation listener.
     *
     * @param listener the operation listener.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public void removeOperationListener(POMOperationListener listener) throws PersistenceException {
        operationListeners.remove(listener);
    }

    /**
     * Add the POM Operation listener that gets notified of objects within the
     * connection level.
     *
     * @param listener the operation listener.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public static void addLocalOperationListener(POMOperationListener listener) throws PersistenceException {
        // Local listeners belong to the current transaction manager and are skipped when the
        // context has no POM.
        if (getPom() != null) {
            getTransactionManager().addPOMOperationListener(listener);
        }
    }

    /**
     * Remove a local operation listener.
     *
     * @param listener the operation listener.
     * @exception PersistenceException This is an embedded exception that tells you
     * what the problem.
     **/
    public static void removeLocalOperationListener(POMOperationListener listener) throws PersistenceException {
        if (getPom() != null) {
            getTransactionManager().removePOMOperationListener(listener);
        }
    }

    /**
     * Verify that the POM is in a state that allows changes to the persistence
     * layer(s).
     *
     * @param wc connection to use
     * @exception PersistenceException when no transaction is active.
     */
    private void verifyTransaction(WTConnection wc) throws PersistenceException {
        // Every write path calls this before touching the PDS. Reads, except lock-for-update
        // refreshes, do not call it.
        if (!wc.isTransactionActive()) {
            throw new PersistenceException("wt.pom.pomResource", "12", null);
        }
    }

    /**
     * Return the current id of the sequence.
     *
     * @return String the current id. How the string should converted is left up to
     * the caller.
     * @exception PersistenceException on error.
     **/
    @Override
    public String getCurrentSequence(String sequenceName) throws PersistenceException {
        return getCurrentSequence(sequenceName, false);
    }

    /**
     * Retrieve the next id for the sequence.
     *
     * @return String the next id. How the string should converted is left up to the
     * caller.
     * @exception PersistenceException on error.
     **/
    @Override
    public String getNextSequence(String sequenceName) throws PersistenceException {
        return getNextSequence(sequenceName, false);
    }

    /**
     * Return the current id of the sequence.
     *
     * @param forUpdate lock marker for the row representing the sequence for
     * update.if true
     * @return String the current id. How the string should converted is left up to
     * the caller.
     * @exception PersistenceException on error.
     **/
    @Override
    public String getCurrentSequence(String sequenceName, boolean forUpdate) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {
            return wc.getPds().getCurrentSequence(wc, sequenceName, forUpdate);
        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Retrieve the next id for the sequence.
     *
     * @param forUpdate lock marker for the row representing the sequence for
     * update.if true
     * @return String the next id. How the string should converted is left up to the
     * caller.
     * @exception PersistenceException on error.
     **/
    @Override
    public String getNextSequence(String sequenceName, boolean forUpdate) throws PersistenceException {

        WTConnection wc = getUserConnection();

        try {
            return wc.getPds().getNextSequence(wc, sequenceName, forUpdate);
        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Create a new unique persistable object id from the OID pool.
     *
     * @return long persistable object long id.
     **/
    public static long newId() throws PersistenceException {

        long id = 0L;

        WTConnection wc = getUserConnection();
        try {
            id = newId(wc);
        } finally {
            freeUserConnection(wc);
        }

        return id;
    }

    /**
     * Create a new unique persistable object id from the OID pool.
     *
     * @return long persistable object long id.
     **/
    public static long newId(WTConnection wc) throws PersistenceException {

        // All ids come from a single static pool, created lazily under the class lock.
        return getOidPool().newId(wc);
    }

    /**
     * Return the OID pool instance.
     **/
    private static synchronized OIDPool getOidPool() {

        if (oidPool == null) {
            oidPool = new OIDPool();
        }
        return oidPool;
    }

    /**
     * Returns the PDS to use for the specified class.
     *
     * @param type type of the class.
     * @return A PDSIfc object to use.
     **/
    protected static PDSIfc getPds(Class type) throws UnsupportedPDSException {

        // The type is not consulted; every class maps to the DEFAULT PDS.
        return DataServicesRegistry.getDefault().getPdsFor("DEFAULT");
    }

    /**
     * Change the state of the persistable object.
     *
     * @param obj persistable object.
     **/
    protected static void makeNonPersistent(Persistable obj) {

        obj.getPersistInfo().makeDeleted();
    }

    /**
     * Change the state of the persistable object.
     *
     * @param obj persistable object to make persistent. Typically, the persistable
     * just came back from the persistence layer (PDS).
     **/
    protected static void makePersistent(Persistable obj) {

        obj.getPersistInfo().makePersisted();
    }

    /**
     * Uses the collection to either insert or update, in chunks of the batch size.
     *
     * @param wtCollection the objects to process.
     **/
    private void insertUpdate(WTCollection wtCollection, Timestamp smallstamp, Timestamp largestamp, int batchSize, boolean insert, boolean checkModified) throws WTException {

        int size = wtCollection.size();

        if (PDS_LOGGER.isDebugEnabled()) {
            PDS_LOGGER.debug("insertUpdate(): size=" + size + " insert=" + insert + " chunkSize=" + batchSize);
        }

        // The collection is copied into an array so that chunks can be addressed by offset, and
        // processed slots released.
        Persistable[] array = (wtCollection).toArray(new Persistable[size]);
        AbstractPersistableList pl = null;

        // The list type is chosen by count. The casts inside the loop rely on size > 1 always
        // meaning a MultiplePersistableList.
        if (array.length == 1) {

            pl = new SinglePersistableList(array[0], smallstamp, largestamp);

        } else {

            pl = new MultiplePersistableList(array, smallstamp, largestamp);
        }

        int offset = 0;
        // A non-positive batch size means one chunk holding everything. With size 250 and
        // batchSize 100 the windows are offset 0/count 100, 100/100 and 200/50.
        int max = batchSize > 0 ? batchSize : size;

        do {

            //
            // Only a multiple list is processed as a sliding window over the array.
            //
            if (size > 1) {
                ((AbstractMultiplePersistableList) pl).setOffset(offset);
                ((AbstractMultiplePersistableList) pl).setCount(Math.min(max, size - offset));
            }

            if (PDS_LOGGER.isDebugEnabled()) {
                PDS_LOGGER.debug("insertUpdate(): offset=" + offset + " length=" + max);
            }

            if (insert) {

                insert(pl);

            } else {

                update(pl, checkModified);
            }

            //
            // Done yet?
            //
            if (offset + max >= size) {
                break;
            }

            //
            // Clear the part of the array that has been processed.
            //
            if (array != null) {
                // Entries already handed to the PDS are nulled so they can be collected while
                // later chunks run. Exactly batchSize slots are cleared and offset advances by the
                // same amount. This branch is reached only when more rows remain, which implies
                // batchSize > 0.
                for (int i = 0; i < batchSize; array[offset++] = null, i++) {
                }
            } else {
                offset += batchSize;
            }

        } while (true);
    }

    private void insert(PersistableList pl) throws WTException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            PDSIfc pds = getPds(pl.getClassInfo().getBusinessClass());

            //
            // Reuse the OIDs from the context only if every object to insert carries one of them.
            //
            boolean reuseOIDs = false;
            Object oidsObj = Transaction.getInContext(OID_REUSE, false, false);
            if (oidsObj != null) {

                int size = pl.getCount();
                // More objects than available context OIDs can never all match, so matching is
                // skipped. A single ObjectIdentifier counts as one.
                if (size <= (oidsObj instanceof ObjectIdentifier ? 1 : ((Set) oidsObj).size())) {

                    if (!(oidsObj instanceof ObjectIdentifier)) {

                        int i = 0;
                        int count = 0;

                        for (; i < size; i++) {

                            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(pl.getObject(i));
                            if ((oid == null) || !((Set) oidsObj).contains(oid)) {
                                break;
                            }
                            count++;
                        }

                        reuseOIDs = count == size;

                    } else {

                        // A lone ObjectIdentifier in the context can only match a one-object
                        // insert.
                        if (size == 1) {
                            ObjectIdentifier constraint = (ObjectIdentifier) oidsObj;
                            ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(pl.getObject(0));
                            if ((oid != null) && oid.equals(constraint)) {
                                reuseOIDs = true;
                            }
                        }
                    }
                }
            }

            // Listeners are notified and objects marked persisted only after the PDS insert
            // returns. A failed insert leaves the objects in their previous state.
            pds.insert(wc, pl, reuseOIDs);

            //
            // This is done so that the broker may update the state of the object in memory.
            //
            firePOMOperationListener(operationListeners, pl, CREATE);

            int size = pl.getCount();
            for (int i = 0; i < size; i++) {
                // Every object in the current window is marked persisted, whether or not its OID
                // was reused.
                makePersistent(pl.getObject(i));
            }

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Update the objects of the list.
     *
     * @param pl the objects to update.
     **/
    private void update(PersistableList pl, boolean su) throws WTException {

        WTConnection wc = getUserConnection();

        try {

            verifyTransaction(wc);

            PDSIfc pds = getPds(pl.getClassInfo().getBusinessClass());

            pds.update(wc, pl, su);
            firePOMOperationListener(operationListeners, pl, UPDATE);

        } finally {
            freeUserConnection(wc);
        }
    }

    /**
     * Notify all the operation listeners the operation and objects.
     *
     *
     **/
    @SuppressWarnings("unchecked")
    static void firePOMOperationListener(List listeners, Object source, boolean bArg, FirePOMOperationListener iface) throws PersistenceException {

        // Notify all the operation listeners - this allows the broker to update the state of the
        // object in memory if need be. The given listeners are notified first, then the
        // local listeners of the transaction.
        List posVector = new ArrayList<>();
        if (listeners != null) {
            posVector.addAll(listeners);
        }
        List txPosVector = getTransactionManager().getLocalPOMOperationListeners();
        if (txPosVector != null) {
            posVector.addAll(txPosVector);
        }

        int count = posVector == null ? 0 : posVector.size();
        for (int i = 0; i < count; i++) {

            POMOperationListener lsn = (POMOperationListener) posVector.get(i);

            // Null entries are skipped. The first listener exception stops notification of the
            // rest, and non-persistence errors are wrapped.
            if (lsn != null) {
                try {
                    iface.fire(lsn, source, bArg);
                } catch (PersistenceException ex) {
                    throw ex;
                } catch (WTException ex) {
                    throw new PersistenceException(ex);
                }
            }
        }
    }

    /**
     * Notify all the operation listeners the operation and objects.
     *
     *
     **/
    static void firePOMOperationListener(List listeners, Object source, FirePOMOperationListener iface) throws PersistenceException {
        // The flag defaults to false. Only update notices pass it on.
        firePOMOperationListener(listeners, source, false, iface);
    }

    /**
     * Operation listener interface used to determine what method to call on the
     * POMOperation listener.
     **/
    interface FirePOMOperationListener {
        /**
         * Each operation constant supplies one of these, so the fire loop is shared across create,
         * update, delete, lock and refresh.
         */
        void fire(POMOperationListener l, Object objList, boolean arg) throws WTException;
    }

    static class NotifyCreateListener implements FirePOMOperationListener {
        @Override
        public void fire(POMOperationListener l, Object objList, boolean arg) throws WTException {
            l.notifyCreate(objList);
        }
    }

    static class NotifyUpdateListener implements FirePOMOperationListener {
        @Override
        public void fire(POMOperationListener l, Object objList, boolean arg) throws WTException {
            l.notifyUpdate(objList, arg);
        }
    }

    static class NotifyDeleteListener implements FirePOMOperationListener {
        @Override
        public void fire(POMOperationListener l, Object objList, boolean arg) throws WTException {
            l.notifyDelete(objList);
        }
    }

    static class NotifyLockListener implements FirePOMOperationListener {
        @Override
        public void fire(POMOperationListener l, Object objList, boolean arg) throws WTException {
            l.notifyLock(objList);
        }
    }

    static class NotifyRefreshListener implements FirePOMOperationListener {
        @Override
        public void fire(POMOperationListener l, Object objList, boolean arg) throws WTException {
            l.notifyRefresh(objList);
        }
    }

    class ExpandAllLinkRoleIndicator implements LinkRoleIndicator {
        private HashMap roleMap = new HashMap<>();

        /**
         * Builds a map from link id (as a String) to the role ("A" or "B") of the
         * target side, taken from the expand result rows.
         *
         * @param roleMap
         **/
        public ExpandAllLinkRoleIndicator(ObjectSetVector roleMap) {
            // Rows follow the column order of getRoleSpec: index 3 is the link id and index 4 is
            // the role constant. The id is keyed as a String to match isOtherSideRoleA.
            Vector v = roleMap.getVector();
            int size = v.size();
            for (int i = 0; i < size; i++) {
                Object[] o = (Object[]) v.elementAt(i);
                this.roleMap.put(o[3].toString(), o[4]);
            }
        }

        /**
         * Only links that appeared in the expand rows can be asked about. Any other id has no map
         * entry.
         */
        public boolean isOtherSideRoleA(BinaryLink link) {
            String id = Long.toString(link.getPersistInfo().getObjectIdentifier().getId());
            return this.roleMap.get(id).equals("A");
        }
    }

    /**
     * Carries the affected classes or objects with the originating spec or call text, for notices
     * that have no OID list. toString shows that source.
     */
    class OperationListenerInfo {
        List affectedClasses = null;
        Object source = null;

        OperationListenerInfo(List classes, Object obj) {
            affectedClasses = classes;
            source = obj;
        }

        @Override
        public String toString() {
            return source == null ? super.toString() : source.toString();
        }
    }
}
