package wt.pom;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.util.Evolvable;
import wt.util.LocalizableMessage;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

/**
 * User level API for managing transactions.
 */
public class Transaction {

    public static final int DEFAULT_LISTENER_ORDER = 0;

    private static final String CLASSNAME = Transaction.class.getName();
    private static final Logger LOGGER = LogR.getLogger("wt.pom.transaction");

    /**
     * This is the key for a TransactionCommitListener intended to capture
     * summary events at the end of every transaction.  It is inserted in the Global map. 
     */
    public static final Object SUMMARY_EVENT_TRANSACTION_COMMIT_LISTENER_KEY = new Object();

    /**
     * This is the key for a manifest of operations to be performed during
     * the beforeCompletion phase of a transaction. 
     */
    public static final Object BEFORE_COMPLETION_MANIFEST_KEY = new Object();
    
    private static final String RESOURCE =
                                        wt.pom.pomResource.class.getName();

    /**
     * Marks a transaction that has not been started; start() refuses to run unless id still holds
     * this value, so a Transaction object can be started only once.
     */
    private static final int NOT_STARTED = -1;


    //============================================================
    // Static Methods
    //============================================================

    /**
     * Is there an active transaction?
     */
    public static boolean isTransactionActive() throws WTException {
        PersistentObjectManager pom = PersistentObjectManager.getPom();
        // Without a persistent object manager on this thread there can be no transaction, so this
        // answers false instead of failing.
        return pom == null ? false : pom.isTransactionActive();
    }

    /**
     * Returns the map held by the transaction monitor of the user connection.
     * @see #getInContext(Object key, boolean, boolean)
     */
    public static Map getSharedMap() throws WTException {
        return PersistentObjectManager.getUserConnection()
               .getTransactionMonitor().getMap();
    }

    /**
     * Does this transaction share DB resources with other transactions?
     */
    public boolean isShared() throws WTException {
        return PersistentObjectManager.getUserConnection().isShared();
    }

    /**
     * Savepoints are supported only when the user connection is neither
     * shared nor part of a distributed transaction.
     */
    public boolean supportsSavepoints() throws WTException {

        WTConnection conn = PersistentObjectManager.getUserConnection();
        // Both conditions must hold; a shared connection or a distributed transaction makes
        // setSavepoint record the invalid-savepoint marker instead of a database savepoint.
        return !conn.isShared() && !conn.getTransactionMonitor().isDistributed();
    }

    /**
     * Finds whether the specified key exists in the context.  Optionally look at the global map associated with the root transaction, or the method context.
     */
    public static boolean containsKeyInContext(Object key, boolean checkSharedMap, boolean checkMethodContext)
    throws WTException {
        boolean result = false;
        // The method context is checked first here, the reverse of getInContext's order; this only
        // matters for the boolean result, which is the same either way.
        if (checkMethodContext) {
            result = (MethodContext.getContext().containsKey(key));
        }
        if (!result && PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            if (checkSharedMap && mgr.hasGlobalTransactionMap()) {
                Map map = mgr.getGlobalTransactionMap();
                result = map.containsKey(key);
            }
            if (!result) {
                // Falls back to the per-transaction local maps, innermost first, when neither the
                // method context nor the global map held the key.
                result = findInContext(key) != null;
            }
        }
        return result;
    }
    
    /**
     * A convenience method for retrieving objects stored in the context. The
     * transaction context is consulted first, then the global map associated
     * with the root transaction, and the MethodContext last.
     * <b>Useful when the actual place of storage is unknown, and you want to retrieve the object from inner most to outer most scope.</b>
     * @param key The key to use to find the stored value.
     * @param checkSharedMap If true look in the global map of the root transaction.
     * @param checkMethodContext If true look in the method context.
     * @return The value object stored under the given key, or null if not found.
     * @throws WTException
     * @see MethodContext
     * @see #findInContext(Object)
     */
    public static Object getInContext(Object key, boolean checkSharedMap, boolean checkMethodContext)
    throws WTException {
        boolean found = false;
        Object result = null;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            Transaction t = findInContext(key);
            if (t != null) {
                found = true;
                // A key found in a local map wins even when its stored value is null; the outer
                // scopes are then not consulted.
                result = t.getLocalMap().get(key);
            }
            if (!found && checkSharedMap && mgr.hasGlobalTransactionMap()) {
                Map map = mgr.getGlobalTransactionMap();
                result = map.get(key);
                // A key mapped to null in the global map still counts as found, so the method
                // context is not consulted and null is returned.
                found = result != null || map.containsKey(key);
            }
        }
        // The method context is read even when there is no persistent object manager, so callers
        // outside a transaction still get a value.
        if (!found && checkMethodContext) {
            result = MethodContext.getContext().get(key);
        }
        return result;
    }

    /**
     * Returns the possible transaction, in inner most to outer most order,
     * for which the local data contains the specified key.
     *
     * @param key The key to use to find the stored value.
     * @see java.util.Map#get(java.lang.Object)
     * @see #getInContext(Object, boolean, boolean)
     * @see wt.method.MethodContext
     * @return an instance of wt.pom.Transaction or null if not found
     */
    public static Transaction findInContext(Object key) throws WTException {
        Transaction result = null;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr =
                PersistentObjectManager.getTransactionManager();
            result = mgr.findFirst(key);
        }
        return result;
    }

    /**
     * Get all active transactions for which the local data contains the
     * specified key.  The returned list is search from inner most to outer
     * most.
     *
     * @param key The key to use to find the stored value.
     * @see #findInContext(Object)
     * @return List (type wt.pom.Transaction) containing nested transactions or null.
     */
    public static List findAllInContext(Object key) throws WTException {
        List list = null;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr =
                PersistentObjectManager.getTransactionManager();
            list = mgr.findAll(key);
        }
        return list;
    }
    
    /**
     * Returns active transactions for this thread.
     * @return the transaction context list, or null.
     */
    public static List getTransactionStack() throws WTException {
        List result = null;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            result = mgr.getContext();
        }
        return result;
    }

    /**
     * If there is an active transaction associated with this thread it returns
     * the transaction.  Otherwise, returns null.
     */
    public static Transaction getCurrentTransaction() throws WTException {
        Transaction result = null;
        if (PersistentObjectManager.getPom() != null) {
            result = PersistentObjectManager.getTransactionManager().getCurrentTransaction();
        }
        return result;
    }

    /**
     * Returns the global map associated with the root transaction, or null
     * if there is no persistent object manager.
     */
    public static Map getGlobalMap() throws WTException {
        Map map = null;
        if (PersistentObjectManager.getPom() != null) {
            map = PersistentObjectManager.getTransactionManager().getGlobalTransactionMap();
        }
        return map;
    }


    /**
     *  Add a listener to be notified of transactions commiting.
     *  The default listener order, <code>Transaction.DEFAULT_LISTENER_ORDER</code>,
     *  will be used.
     */
    public static void addTransactionListener(TransactionListener l) throws PersistenceException {
        addTransactionListener(l, Transaction.DEFAULT_LISTENER_ORDER);
    }

    /**
     *  Add a listener to be notified of transactions commiting.
     */
    public static void addTransactionListener(TransactionListener l, int order)
    throws PersistenceException {
        PersistentObjectManager pom = PersistentObjectManager.getPom();
        if (pom != null) {
            pom.addTransactionListener(l, order);
        }
    }

    /**
     *  Remove the listener.
     */
    public static void removeTransactionListener(TransactionListener l)
    throws PersistenceException {
        PersistentObjectManager pom = PersistentObjectManager.getPom();
        if (pom != null) {
            pom.removeTransactionListener(l);
        }
    }

    /**
     * Force the current transaction to rollback.  Any changes to the
     * database will be discarded.
     *
     * @return true if a transaction was active and successfully rolled back.
     */
    public static boolean forceRollback() throws WTException {
        boolean result = false;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            // A missing transaction manager is treated like an inactive transaction, and false is
            // returned.
            if (mgr != null) {
                result = mgr.isTransactionActive();
                if (result) {
                    Transaction t = mgr.getCurrentTransaction();
                    // The innermost transaction is the one rolled back; outer transactions on the
                    // stack are not touched here.
                    t.rollback();
                }
            }
        }
        return result;
    }

    /**
     * Returns the innermost transaction in the stack that has a savepoint, or null.
     */
    public static Transaction getTransactionWithSavepoint(List transactionStack) {
        Transaction result = null;
        if (transactionStack != null) {
            Transaction t;
            // The stack is walked from its end toward index 0 and stops at the first match, so the
            // innermost transaction with a savepoint is returned. An empty or null stack gives
            // null.
            int idx = transactionStack.size();
            while (idx-- > 0 && result == null) {
                t = (Transaction)transactionStack.get(idx);
                // The invalid-savepoint marker is not null, so a transaction holding it also
                // counts as having a savepoint.
                if (t.getSavepoint() != null) {
                    result = t;
                }
            }
        }
        return result;
    }

    //============================================================
    // Constructors
    //============================================================

    public Transaction() {
    }

    public Transaction(LocalizableMessage description) throws PersistenceException {
        // A description that is not Evolvable is rejected. A null description also fails this
        // test, and the exception then reads its class name, so null here gives a
        // NullPointerException rather than a PersistenceException.
        if (! (description instanceof Evolvable)) {
            throw new PersistenceException(RESOURCE,"41", new Object[] {description.getClass().getName()});
        }
        this.description = description;
    }

    //============================================================
    // Instance Variables
    //============================================================
    // The following are initialized by the startTransaction method.

    PersistentObjectManager pom = null;
    /**
     * Keeps NOT_STARTED until _start assigns the id returned by the transaction monitor; rollback
     * only asks the manager to roll back for ids greater than zero.
     */
    private int id = NOT_STARTED;
    private ArrayList<TransactionManager.TransactionListenerInfo> listeners = null;
    private Map map = null;             // transaction local data
    private Savepoint savepoint = null; // an optional savepoint
    private LocalizableMessage description = null; // An optional user defined description

    //============================================================
    // Accessor Methods
    //============================================================

    public LocalizableMessage getDescription() {
        return description;
    }


    /**
     * It is often helpful for a transaction to contain its own map, for
     * storing information.
     * @return true if this transaction already has a map.
     */
    public boolean hasLocalMap() {
        return (map != null);
    }

    /**
     * Returns the transaction-local map, creating it on first use.
     *
     * @return A transaction-local Map for storing information. 
     */
    public Map getLocalMap() {
        // Created lazily so that hasLocalMap can tell whether anything has ever asked for local
        // storage.
        if (map == null) {
            map = new HashMap();
        }
        return map;
    }


    /**
     * Whether refresh object caching is enabled in the transaction manager.
     *
     * @return A boolean indicate the cache status.
     */

    public boolean isObjectCacheEnabled() throws WTException {
        boolean cacheEnabled = false;

        if(PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            cacheEnabled = mgr.isRefreshCacheEnabled();
        }
        return cacheEnabled;
    }


    /**
     * Enables or disables refresh object caching in the transaction manager.
     *
     * @param cache A boolean value to enable or disable caching
     */

    public void setObjectCacheEnabled(boolean cache) throws WTException {
        if(PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            mgr.setRefreshCacheEnabled(cache);
        }
    }


    //============================================================
    // Savepoint Methods
    //============================================================

    /**
     * Creates a savepoint for this transaction.
     * @see #supportsSavepoints()
     */
    public void setSavepoint() throws WTException {
        _setSavepoint(null);
    }
    
    private void _setSavepoint(String name) throws WTException {

        // A transaction may hold only one savepoint; a second request fails even if the first was
        // only the invalid-savepoint marker.
        if (savepoint != null) {
            throw new PersistenceException(RESOURCE,"27",null);
        }

        if (supportsSavepoints()) {
            WTConnection conn = PersistentObjectManager.getUserConnection();
            try {
                if (DBProperties.TRACE_TIMING_ENABLED) {
                    TraceTimingHelper.addBeginEntry(CLASSNAME,
                        "DB SET SAVEPOINT",null);
                }
                if (name == null) {
                    savepoint = conn.getConnection().setSavepoint();
                } else {
                    savepoint = conn.getConnection().setSavepoint(name);
                }
            } catch (java.sql.SQLException sqle) {
                // SQL failures go through the datastore's exception handler so callers always see
                // a WTException type.
                throw conn.getPds().handleException(conn,sqle);
            } finally {
                if (DBProperties.TRACE_TIMING_ENABLED) {
                    // This runs even after a failure, so the end entry may be logged with a null
                    // savepoint.
                    TraceTimingHelper.addEndEntry(CLASSNAME,
                        "DB SET SAVEPOINT",
                        TransactionManager.getInfo(savepoint));
                }
            }
        } else {
            // A non-null marker is stored rather than leaving null, so the single-savepoint check
            // above and getTransactionWithSavepoint still see that a savepoint was requested.
            savepoint = TransactionManager.INVALID_SAVEPOINT;
        }
    }

    /**
     * Returns the savepoint, the invalid-savepoint marker, or null.
     */
    Savepoint getSavepoint() {
        return savepoint;
    }

    //============================================================
    // Commit and Rollback Methods
    //============================================================

    /**
     * Starts this transaction with the transaction monitor of the user
     * connection.  A transaction can be started only once.
     */
    public void start() throws PersistenceException {
        _start();
    }

    /**
     * Starts this transaction and sets a savepoint for it.
     */
    public void startSavepoint() throws PersistenceException {

        _start();

        try {
            // The savepoint is set only after the transaction is registered with the monitor. If
            // setting it fails, the transaction stays started without one.
            _setSavepoint(null);
        } catch(PersistenceException pe) {
            // PersistenceException is rethrown unchanged, so only other WTExceptions get wrapped
            // to fit this method's throws clause.
            throw pe;
        } catch(WTException wte) {
            throw new PersistenceException(wte);
        }
    }

    private void _start() throws PersistenceException {

        // A second start on the same object fails, even after a commit or rollback.
        if (id != NOT_STARTED) {
            throw new PersistenceException("201");
        }

        pom = PersistentObjectManager.getPom();
        try {
            id = PersistentObjectManager.getUserConnection().getTransactionMonitor().startTransaction(this);
        } catch (PersistenceException pe) {
            throw pe;
        } catch (WTException wte) {
            throw new PersistenceException(wte);
        }
    }

    /**
     *  Commit the currently active transaction.  This will result
     *  in any updates or deletes on persistent objects
     *  being executed.  If an exception occurs, none of the changes executed
     *  during the update of the database are made persistent.
     */
    public void commit() throws PersistenceException {
        // A transaction that was never started has no pom, so commit then does nothing and fires
        // no listeners.
        if (pom != null) {
            TransactionManager.fireTransactionListener(listeners,TransactionManager.FINISH);

            if (listeners != null && listeners.size() > 0) {
                PersistentObjectManager pom = this.pom;
                TransactionManager mgr = PersistentObjectManager.getTransactionManager();
                try {
                    // The validation listener is registered only while BEFORE_COMPLETION listeners
                    // run, and the finally block removes it even when a listener throws.
                    // Persistent operations done by those listeners are checked this way.
                    mgr.addPOMOperationListener(TransactionManager.BEFORE_COMPLETION_VALIDATION_LISTENER);
                    TransactionManager.fireTransactionListener(listeners,TransactionManager.BEFORE_COMPLETION);
                } finally {
                    mgr.removePOMOperationListener(TransactionManager.BEFORE_COMPLETION_VALIDATION_LISTENER);
                }
            }

            // This runs after FINISH and BEFORE_COMPLETION, so a listener that throws in those
            // phases stops the commit before the database commit happens.
            this.pom.commitTransaction(this.id);

            // NOTIFY_COMMIT fires only after the database commit succeeded.
            TransactionManager.fireTransactionListener(listeners,TransactionManager.NOTIFY_COMMIT);
        }
    }

    /**
     *  Rollback the current transaction.  All changes in the database
     *  since the begin of the transaction are discarded.
     */

    public void rollback() {
        try {
            if (pom != null) {
                // Rollback listeners are notified even when no database rollback is issued for the
                // id.
                if (id > 0) {
                    pom.rollbackTransaction(id);
                }
                TransactionManager.fireTransactionListener(listeners,TransactionManager.NOTIFY_ROLLBACK);
            }
        } catch (PersistenceException e) {
            // Rollback never throws a PersistenceException; it is only logged, so callers in
            // cleanup paths can call it unconditionally.
            if (LOGGER.isEnabledFor(org.apache.log4j.Level.WARN)) {
                LOGGER.warn("Exception in rollback",e);
            }
        }
    }

    /**
     * Add a listener to this local transaction.
     */
    public void addLocalTransactionListener(TransactionListener listener)
    throws PersistenceException {
        if (listeners == null) {
            listeners = new ArrayList<TransactionManager.TransactionListenerInfo>();
        }
        // Local listeners always get the default order; unlike the static addTransactionListener,
        // there is no way to choose one here.
        listeners.add(new TransactionManager.TransactionListenerInfo(listener,DEFAULT_LISTENER_ORDER));
    }

    /**
     * Remove a listener from this local transaction.
     */
    public void removeLocalTransactionListener(TransactionListener listener)
    throws PersistenceException {

        TransactionManager.removeTransactionListener(listeners,listener);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("wt.pom.Transaction{savepoint=");
        sb.append(savepoint);
        if (savepoint != null) {
            sb.append('(');
            if (savepoint != null) {
                try {
                    // Savepoint ids are best-effort in this text. An SQLException, for example
                    // from a named savepoint, just leaves the parentheses empty.
                    sb.append(savepoint.getSavepointId());
                } catch (SQLException ignore) {}
            }
            sb.append(')');
        }
        sb.append(" map=").append(map).append("}");
        return sb.toString();
    }

    /** Display the the transactions as identified in the context
     * @return context as formatted string or null
     */
    public static String toStringInContext () throws WTException {
        String result = null;
        if (PersistentObjectManager.getPom() != null) {
            TransactionManager mgr = PersistentObjectManager.getTransactionManager();
            List context = mgr.getContext();
            if ( context != null ){
                result = context.toString() ;
            }
        }
        return result;
    }



}
