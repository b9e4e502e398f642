package wt.pom;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.manifest.Manifest;
import wt.fc.manifest.ManifestServerHelper;
import wt.log4j.LogR;
import wt.pds.PDSIfc;
import wt.pds.PersistenceCloner;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

/** Transaction Manager
**/
public class TransactionManager {

    /**
     * These phases must be in the order they happen. Two rules:
     * 
     * 1 - When firing event listeners, listeners can only be fired
     * at the phase in which they were added. This matches the phase
     * they are in because the only adding that can go on is in the
     * same phase.
     * 
     *  2 - Transaction is only considered no longer active when in
     * INACTIVE phase.
     * 
     * Phase must be updated only by using setPhase.
     */
    public enum Phase { INACTIVE, ACTIVE, FINISH, BEFORE_COMPLETION, ROLLBACK, COMMIT };

    // Current transaction level in transaction stack
    private int transactionLevel = 0;
    // Transaction isolation mode
    private int transactionMode = -1;
    // Nested POM transaction rollback status 
    private boolean rollbackInProgress = false;
    // List of transaction listeners:  ArrayList<TransactionListenerInfo>
    private ArrayList<TransactionListenerInfo> transactionListeners;
    // List of POM operation listeners:  ArrayList<POMOperationListener>
    private ArrayList pomOperationListeners;
    // Refresh caching
    private RefreshCache cache = null;
    // Transaction count
    private int count = 0;
    // Current transaction context:  ArrayList<Transaction>
    private ArrayList transactionStack = null;
    // Global transaction map:  HashMap<Object,Object>
    private HashMap map = null;
    // Rollback source
    private StackTraceElement[] rollbackStack = null;
    // Transaction phase
    private Phase phase = Phase.INACTIVE;

    // Current event listener pass.
    private int eventListenerPass = 0;

    // Transaction level that designates the top of the transaction stack
    public static final int TOP_LEVEL = 1;

    private static final String CLASSNAME = TransactionManager.class.getName();

    private static final String RESOURCE = "wt.pom.pomResource";

    // Base logger
    private static final Logger LOGGER =
        LogR.getLogger("wt.pom.transaction");

    // Refresh cache logger
    private static final Logger REFRESH_LOGGER =
        LogR.getLogger("wt.pom.refreshCache");

    static final FinishTransactionListener FINISH =
        new FinishTransactionListener();

    static final BeforeCompletionTransactionListener BEFORE_COMPLETION =
        new BeforeCompletionTransactionListener();

    static final NotifyCommitTransactionListener NOTIFY_COMMIT =
        new NotifyCommitTransactionListener();

    static final NotifyRollbackTransactionListener NOTIFY_ROLLBACK =
        new NotifyRollbackTransactionListener();

    static final BeforeCompletionValidationListener BEFORE_COMPLETION_VALIDATION_LISTENER = 
        new BeforeCompletionValidationListener();

    private static final String SAVEPOINT = " SAVEPOINT";

    static final String DB_COMMIT = "DB COMMIT";
    static final String DB_ROLLBACK = "DB ROLLBACK";
    static final String DB_COMMIT_SAVEPOINT = DB_COMMIT + SAVEPOINT;
    static final String DB_ROLLBACK_SAVEPOINT = DB_ROLLBACK + SAVEPOINT;

    // Caller disables/enables refresh cache 
    private static final Object REFRESH_CACHE_DISABLE_KEY = new Object();

    // Compare transaction listeners
    private static final TransactionListenerComparator TRANSACTION_LISTENER_COMPARATOR =
        new TransactionListenerComparator();

    static final InvalidSavepoint INVALID_SAVEPOINT = new InvalidSavepoint();

    /** Get current phase.
    * 
    * @return current phase
    **/
    public Phase getPhase() {
        return this.phase;
    }

    /**
     * Set phase. This is the only place the phase is updated.
     * @param phase new phase
     **/
    private void setPhase(Phase phase) {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("setPhase(): current=" + this.phase + " new=" + phase);
        }

        this.phase = phase;
    }

    /** Set commit phase.
    **/
    public void setCommitPhase() {
        setPhase(Phase.COMMIT);
    }
   
    /** Get current event listener pass.
    * @return event listener pass
    **/
    public int getEventListenerPass() {
        return this.eventListenerPass;
    }

    /** Has global transaction map.
    * @return transaction map
    **/
    protected boolean hasGlobalTransactionMap() {
        return map != null;
    }

    /** Get global transaction map.
    * @return transaction map
    **/
    protected Map getGlobalTransactionMap() {
        if ( map == null ) {
            map = new HashMap();
        }

        return map;
    }
   
    /** Get current transaction object if there is one.
    * @return current transaction if there is one, else null
    **/
    protected Transaction getCurrentTransaction() {
        // Stack index level-1 holds the transaction at the current level. Returns null when no
        // transaction is active.
        return (transactionStack != null) && (transactionLevel > 0) ?
            (Transaction) transactionStack.get(transactionLevel - 1) : null;
    }

    /** 
     * Find first local transaction map that contains key.
     * @param key lookup key
     * @return the transaction that has the local map containing key
     **/
    protected Transaction findFirst(Object key) {
        Transaction ret = null;

        for ( int i = transactionStack == null ? 0 : transactionStack.size(); i > 0; ) {
            Transaction current = (Transaction) transactionStack.get(--i);;

            if ( current.hasLocalMap() && current.getLocalMap().containsKey(key) ) {
                ret = current;
                break;
            }
        }

        return ret;
    }

    /** 
     * Find all local transaction maps that contain key.
     * @param key lookup key
     * @return a list of transactions that have local maps containing key
     **/
    protected List findAll(Object key) {
        List ret = null;

        for ( int i = transactionStack == null ? 0 : transactionStack.size(); i > 0; ) {
            Transaction current = (Transaction) transactionStack.get(--i);;

            if ( current.hasLocalMap() && current.getLocalMap().containsKey(key) ) {
                if ( ret == null ) {
                    ret = new ArrayList();
                }

                ret.add(current);
            }
        }

        return ret;
    }
   
    /** 
    * Get the transaction stack.
    * @return list of transactions in transaction stack
    **/
    protected List getContext() {
        return transactionStack;
    }
   
    /** Test whether refresh caching is enabled.
    * @return true if refresh caching is enabled
    **/
    protected boolean isRefreshCacheEnabled() {
        // Caching is on unless the disable key is in the global map. With no map at all, caching
        // counts as enabled.
        return map == null ? true : !map.containsKey(REFRESH_CACHE_DISABLE_KEY);
    }
   
    /** Set refresh cache enabled or disabled.
    * @param enable true if refresh caching is to be enabled
    **/
    protected void setRefreshCacheEnabled(boolean enable) {
        if ( REFRESH_LOGGER.isDebugEnabled() ) {
            REFRESH_LOGGER.debug("setRefreshCacheEnabled(): enable=" + enable);
        }

        if ( enable ) {
            if ( map != null ) {
                map.remove(REFRESH_CACHE_DISABLE_KEY);
            }
        }
        else {
            // Drop cached entries before disabling.
            clearCache();
            this.getGlobalTransactionMap().put(REFRESH_CACHE_DISABLE_KEY, REFRESH_CACHE_DISABLE_KEY);
        }
    }

    /** Start a new transaction. 
    * If there is no outer transaction and no isolation mode has been set,
    * the default isolation level of the DBMS is used.
    * 
    * @param transaction transaction
    * @return current transaction level
    * @exception PersistenceException thrown if transaction can not be started
    **/
    public int startTransaction(Transaction transaction)
        throws PersistenceException {
        LOGGER.trace("Enter startTransaction()");

        validateStart();
        WTConnection connection = PersistentObjectManager.getUserConnection();
        validateNoAutoCommit(connection);

        // Levels at or below zero mean this is a new top-level transaction. A negative level is
        // repaired to 0 rather than rejected.
        if ( transactionLevel <= 0 ) {
            if ( transactionLevel < 0 ) {
                LOGGER.warn("Warning: invalid transaction level: " + transactionLevel);
                transactionLevel = 0;
            }

            setPhase(Phase.ACTIVE);
            connection.startTransaction();
            // need to wait for connection before setting
            // transaction isolation
            if ( transactionMode < 0 ) {
                setTransactionIsolation(transactionMode);
            }

            ++count;
            // The stack is recreated for each top-level transaction, and the previous rollback
            // origin is discarded.
            transactionStack = new ArrayList();
            rollbackStack = null;
        }

        if ( transactionStack == null ) {
            LOGGER.warn("Warning: null transaction stack: transactionLevel=" + transactionLevel);
            transactionStack = new ArrayList();
        }

        transactionStack.add(transaction);
        ++transactionLevel;

        // Caches may turn on or off, need to set appropriately
        if ( transactionLevel == 1 ) {
            if ( LOGGER.isInfoEnabled() ) {
                LOGGER.info("Start transaction conn=" + PersistentObjectManager.getUserConnection());
            }

            // The cache is not built on a shared connection, or when refresh caching was disabled
            // for this transaction.
            if ( ( cache == null ) && DBProperties.REFRESH_CACHE_ENABLED && !isShared() && isRefreshCacheEnabled() ) {
                cache = new RefreshCache(DBProperties.REFRESH_CACHE_SIZE);
            }

            if ( cache != null ) {
                addPOMOperationListener(cache.getPOMOperationListener());
            }

            if ( TransactionLockMonitor.isEnabled() ) {
                TransactionLockMonitor tlm = getLockMonitor();

                tlm.startTransaction();
                addPOMOperationListener(tlm);
                addTransactionListener(tlm, 0);
            }
        }
 
        if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace("Started transaction: level=" + transactionLevel, new Throwable());
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("Start transaction level=" + transactionLevel + " conn=" + PersistentObjectManager.getUserConnection());
        }

        LOGGER.trace("Exit  startTransaction()");
        return transactionLevel;
    }

    /** Release changes to database and propagate the commit down the
     *  transaction stack. If current transaction level equals one (1),
     *  then the database changes made within this nesting of transaction
     *  calls are released.
     *  If this is the top level of the transaction stack, then the
     *  transaction stack is reset by this call.
     *
     * @param handle - transaction level returned by startTransaction
     * @return true if the transaction is no longer active
     */
    public boolean commitTransaction( int handle) throws PersistenceException {
        LOGGER.trace("Enter commitTransaction()");

        if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace("Committing transaction: ", new Throwable());
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("Commit transaction: level=" + transactionLevel + " handle=" + handle     
                + " conn=" + PersistentObjectManager.getUserConnection());
        }

        validateCommit(handle);

        if (transactionLevel > 0) {
            try {
                if (transactionLevel == 1) {
                    finishTransaction();
                    summaryEventFinishTransaction();
                    beforeCompletion();
                    setPhase(Phase.COMMIT);
                    executeCommitTransaction(null);
                }

                commitCleanup(false);
            } catch (PersistenceException pe) {
                throw pe;
            } catch (WTException e) {
                throw new PersistenceException(e);
            }
        }

        LOGGER.trace("Exit  commitTransaction()");
        // True only when this call closed the outermost level.
        return getPhase() == Phase.INACTIVE;
    }

    public void finishTransaction() throws WTException {
        setPhase(Phase.FINISH);
        
        try {
            // Fire finish listeners until no more are added as a result of firing, and
            // that means that no more are put in a later event pass.
            for ( ; ; ) {
                List listeners = filterListeners(transactionListeners, Phase.FINISH, eventListenerPass);

                if ( listeners == null ) {
                    // Done
                    break;
                }

                // Collections.sort is stable, so listeners with equal order keep the order in
                // which they were added.
                Collections.sort(listeners, TRANSACTION_LISTENER_COMPARATOR);

                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("finishTransaction(): pass=" + eventListenerPass + " listenerCount=" + listeners.size());
                }

                fireTransactionListener(listeners, FINISH);

                // After each pass, check that a rollback has not been requested.
                validateNoRollback();

                // Go to next pass.
                ++eventListenerPass;
            }
        } finally {
            // The pass counter must return to 0 even on failure. Otherwise listeners added later
            // would be tagged with a stale pass and would be skipped by the filter.
            eventListenerPass = 0;
        }
    }

    public void summaryEventFinishTransaction() throws WTException {
        if ( map != null ) {
            TransactionCommitListener listener = (TransactionCommitListener) map.get(Transaction.SUMMARY_EVENT_TRANSACTION_COMMIT_LISTENER_KEY);

            if ( listener != null ) {
                listener.finishTransaction();
            }
        }

        validateNoRollback();
    }

    public void beforeCompletion() throws WTException {
        setPhase(Phase.BEFORE_COMPLETION);

        try {
            // Stays registered only while the before-completion listeners run. The finally block
            // removes it again on every exit path.
            addPOMOperationListener(BEFORE_COMPLETION_VALIDATION_LISTENER);

            // Process the manifest recorded for before completion, if any
            if ( map != null ) {
                Manifest m = (Manifest) map.get(Transaction.BEFORE_COMPLETION_MANIFEST_KEY);


                if ( m != null ) {
                    // The manifest is processed before any before-completion listener fires.
                    ManifestServerHelper.service.processManifest(m);
                }
            }
    
            // Fire beforeCompletion listeners until no more are added as a result of
            // firing, and that means that no more are put in a later event pass.
            for ( ; ; ) {
                List listeners = filterListeners(transactionListeners, Phase.BEFORE_COMPLETION, eventListenerPass);

                if ( listeners == null ) {
                    // Done
                    break;
                }

                Collections.sort(listeners, TRANSACTION_LISTENER_COMPARATOR);
    
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("beforeCompletion(): pass=" + eventListenerPass + " listenerCount=" + listeners.size());
                }

                fireTransactionListener(listeners, BEFORE_COMPLETION);

                // After each pass, check that a rollback has not been requested.
                validateNoRollback();
    
                // Go to next pass.
                ++eventListenerPass;
            }
        } finally {
            // Same reset as in finishTransaction, so the next phase starts at pass 0.
            eventListenerPass = 0;

            if ( pomOperationListeners != null ) {
                pomOperationListeners.remove(BEFORE_COMPLETION_VALIDATION_LISTENER);
            }
        }
    }

    /**
     * Pops one level. The savepoint looked up at the new level belongs to the transaction being
     * popped, because stack index n-1 holds level n.
     */
    public void commitCleanup(boolean isCompleted) throws WTException {
        // Pop transaction stack
        --transactionLevel;
        Savepoint currentSavepoint = getSavepoint(transactionLevel);

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("commitCleanup(): currentSavepoint=" + currentSavepoint);
        }

        // Top level already committed
        if ( (currentSavepoint != null) && (transactionLevel != 0) ) {
            executeCommitTransaction(currentSavepoint);
        }

        // This has to run after the savepoint lookup above, since that lookup reads the same stack
        // slot.
        transactionStack.remove(transactionLevel);

        if ( transactionLevel == 0 ) {
            // Keep a reference for the summary log below
            RefreshCache finishedCache = cache;

            if ( cache != null ) {
                if ( pomOperationListeners != null ) {
                    pomOperationListeners.remove(cache.getPOMOperationListener());
                }

                cache = null;
            }

            if ( TransactionLockMonitor.isEnabled() && ( pomOperationListeners != null ) ) {
                pomOperationListeners.remove(getLockMonitor());
            }

            transactionStack = null;

            if ( isCompleted ) {
                LOGGER.info("commitCleanup(): connection already free");
            }
            else {
                LOGGER.info("commitCleanup(): freeing connnection");
                PersistentObjectManager.freeUserConnection();
            }

            // Commit listeners are notified only after the connection is freed and the stack is
            // gone, so a listener sees the transaction as finished.
            fireTransactionListener(true);
            // The global map lives for one top-level transaction only. Dropping it also clears a
            // refresh-cache disable, so the next transaction starts with caching enabled.
            map = null;

            // Logs the cache summary once every N top-level transactions. For example, with an
            // interval of 50, it logs when count is 50, 100, 150 and so on.
            if ( ( DBProperties.REFRESH_CACHE_SUMMARY_INTERVAL > 0 ) &&
                  ( finishedCache != null ) &&
                  ( ( count % DBProperties.REFRESH_CACHE_SUMMARY_INTERVAL ) == 0) ) {
                REFRESH_LOGGER.info("RefreshCache: " + finishedCache);
            }

            setPhase(Phase.INACTIVE);
        }
    }

    /**
    * Rollback all changes made within this and above levels.
    *
    * @param transaction - transaction level returned by startTransaction
    **/
    public boolean rollbackTransaction(int transaction) throws PersistenceException {
        LOGGER.trace("Enter rollbackTransaction()");

        if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace("Rollback transaction: ", new Throwable());
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("rollbackTransaction(): level=" + transactionLevel + " handle=" + transaction
                + " rollbackInProgress=" + rollbackInProgress + " conn=" + PersistentObjectManager.getUserConnection());
            LOGGER.debug("rollbackTransaction(): stack=" + transactionStack);
        }

        if ( ( transactionLevel <= 0 ) || ( transaction > transactionLevel ) ) {
            if ( LOGGER.isEnabledFor(Level.WARN) ) {
                LOGGER.warn("rollbackTransaction() invalid nesting: level=" + transactionLevel + " handle=" + transaction);
            }
        }
        else {
            // If the handle is below the current level, the level is cut down to the handle, so
            // the inner levels are discarded along with it. A handle above the level was already
            // rejected by the check above.
            if ( transactionLevel != transaction ) {
                if ( LOGGER.isEnabledFor(Level.WARN) ) {
                    LOGGER.warn("Warning: mismatched rollback level " + transaction + ", current level is " + transactionLevel);
                }

                // Cleanup
                if ( transaction < transactionLevel ) {
                    transactionLevel = transaction;
                }
            }

            // This is the savepoint of the level being rolled back. It decides below whether outer
            // levels must also be forced into rollback.
            Savepoint currentSavepoint = getSavepoint(transactionLevel - 1);

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("rollbackTransaction(): currentSavepoint=" + currentSavepoint);
            }

            try {
                // While a rollback is already propagating outward, the database work has already
                // been done. Only the stack bookkeeping below runs.
                if ( ! rollbackInProgress ) {
                    // The outermost level is excluded from the search. A null result means no
                    // nested savepoint exists, so the whole database transaction is rolled back.
                    Savepoint savepoint = getSavepoint(false);

                    if ( LOGGER.isDebugEnabled() ) {
                        LOGGER.debug("rollbackTransaction(): savepoint=" + savepoint);
                    }

                    // The ROLLBACK phase is set only for a full rollback. Rolling back to a
                    // savepoint leaves the transaction in its current phase.
                    if ( savepoint == null ) {
                        setPhase(Phase.ROLLBACK);
                    }

                    executeRollbackTransaction(savepoint);
                    if ( cache != null ) {
                        cache.clear();
                    }

                    if ( savepoint == null ) {
                        if ( cache != null && pomOperationListeners != null ) {
                            pomOperationListeners.remove(cache.getPOMOperationListener());
                        }

                        if ( TransactionLockMonitor.isEnabled() && ( pomOperationListeners != null ) ) {
                            pomOperationListeners.remove(getLockMonitor());
                        }

                        // After a full rollback, the stack is dropped, so the remove below is
                        // skipped.
                        transactionStack = null;
                    }

                    // Kept so that later start, commit and validation errors can report where the
                    // rollback came from.
                    rollbackStack = Thread.currentThread().getStackTrace();
                }

                if ( transactionStack != null ) {
                    transactionStack.remove(transactionLevel - 1);
                }
            } finally {
                --transactionLevel;

                // A nested level rolled back without its own savepoint leaves the outer levels
                // unusable. The flag makes every outer start or commit fail until those levels
                // roll back too.
                if ( (transactionLevel > 0) && (currentSavepoint == null) ) {
                    setrollbackInProgress(true);
                } else {
                    setrollbackInProgress(false);
                }

                if (transactionLevel == 0) {
                    PersistentObjectManager.freeUserConnection();
                    map = null;
                    // The map is cleared before the rollback listeners fire, so a listener does
                    // not see this transaction's global entries.
                    fireTransactionListener(false);

                    if ( ( DBProperties.REFRESH_CACHE_SUMMARY_INTERVAL > 0 ) &&
                          ( cache != null ) &&
                           ( ( count % DBProperties.REFRESH_CACHE_SUMMARY_INTERVAL ) == 0) ) {
                        REFRESH_LOGGER.info("RefreshCache: " + cache);
                    }

                    setPhase(Phase.INACTIVE);
                }
            }
        }

        LOGGER.trace("Exit  rollbackTransaction()");
        return getPhase() == Phase.INACTIVE;
    }

    /**
     * Roll back from the top level.
     **/
    public boolean rollbackTransaction() throws PersistenceException {
        return rollbackTransaction(TOP_LEVEL);
    }

    /**
    * Clear the cache.
    **/
    void clearCache() {
        REFRESH_LOGGER.debug("clearCache()");

        if (cache != null) {
            cache.clear();
        }
    }

    /**
    * Remove the cache.
    **/
    public void removeCache() {
        REFRESH_LOGGER.debug("removeCache()");
        cache = null;
    }

    /**
    * Add an object to the refresh cache.
    *
    * @param persistable an object to cache
    **/
    public void addEntryInCache(Persistable persistable) {
        if ( REFRESH_LOGGER.isDebugEnabled() ) {
            REFRESH_LOGGER.debug("addEntryInCache(): object=" + persistable);
        }

        if ( isTransactionActive() ) {
            if ( (cache != null) && isRefreshCacheEnabled() ) {
                ObjectIdentifier oid =
                    persistable.getPersistInfo().getObjectIdentifier();
                // clone so caller changes not persisted
                cache.put(oid, (Persistable) new PersistenceCloner(persistable).getClone());
            }
        }
        else if ( REFRESH_LOGGER.isDebugEnabled() ) {
            REFRESH_LOGGER.debug("addEntryInCache() no active transaction: object="
                + persistable);
        }
    }
   
    /** Add object oid entry in the cache.
     * @param oid object identifier
     **/
    protected void addEntryInCache(ObjectIdentifier oid) {
        if ( REFRESH_LOGGER.isDebugEnabled() ) {
            REFRESH_LOGGER.debug("addEntryInCache(): oid=" + oid);
        }

        if ( isTransactionActive() && ( cache != null ) && isRefreshCacheEnabled() ) {
            if ( !containOidInCache(oid) ) {
                // Not found, put it in
                cache.put(oid, null);
            }
        }
    }

    /**
    * Remove the entry with the input OID from the cache.
    *
    * @param oid the OID of an object to remove
    **/
    protected void removeEntryFromCache(ObjectIdentifier oid) {
        if ( isTransactionActive() && (cache != null) ) {
            cache.remove(oid);
        }
    }

    /** 
     * Remove the entry with the input persistable from the cache.
     * @param persistable object to remove
     **/
    protected void removeEntryFromCache(Persistable persistable) {
        removeEntryFromCache(persistable.getPersistInfo().getObjectIdentifier());
    }

    /**
    * Remove entries with the input qualifier from the cache.
    *
    * @param whereClause objects with the given where clause will be removed
    **/
    protected void removeEntriesFromCache(String whereClause) {
        if ( isTransactionActive() && (cache != null) ) {
            cache.remove(whereClause);
        }
    }

    /**
    * Determine if oid is in the cache.
    *
    * @param oid a OID of interest
    * @return whether the oid is in the cache
    **/
    protected boolean containOidInCache(ObjectIdentifier oid) {
        boolean ret = false;

        if ( (cache != null) && isTransactionActive() ) {
            ret = cache.containskey(oid);
        }

        return ret;
    }

    /**
    * Get the object with the input OID from the cache.
    *
    * @param oid a OID of a desired object
    * @param model an object to use as a model for the returned object
    * @return a cached object equivalent to the input model
    **/
    public Persistable getEntryFromCache(ObjectIdentifier oid, Persistable model) {
        Persistable ret = null;

        if ( containOidInCache(oid) ) {
            // Entries added by OID alone hold null, so this returns null for them even though the
            // OID is cached.
            ret = (Persistable) cache.get(oid);

            if ( ret != null ) {
                // Returns a copy shaped like the model, so callers cannot modify the cached
                // object.
                ret = (Persistable) new PersistenceCloner(ret).getClone(model);
            }
        }

        return ret;
    }

    /**
    * Add listener to be called when a POM operation occurs.
    *
    * @param listener listener to be called when a POM operation occurs
    * @exception PersistenceException thrown if no transaction is active
    **/
    protected void addPOMOperationListener(POMOperationListener listener)
        throws PersistenceException {
        if ( !isTransactionActive() ) {
            throw new PersistenceException(RESOURCE, "12", null);
        }

        if ( pomOperationListeners == null ) {
            pomOperationListeners = new ArrayList();
        }

        if ( listener != null ) {
            pomOperationListeners.add(listener);
        }
    }


    /**
    * Remove a listener to be called when a POM operation occurs.
    *
    * @param listener listener to be removed
    * @exception PersistenceException thrown if no transaction is active
    **/
    protected void removePOMOperationListener(POMOperationListener listener)
        throws PersistenceException {
        if ( !isTransactionActive() ) {
            throw new PersistenceException(RESOURCE, "12", null);
        }

        if ( pomOperationListeners != null ) {
            pomOperationListeners.remove(listener);
        }
    }

    /** Return local views of POM operation listeners. 
     * @return list of POM operation listeners
     **/
    protected List getLocalPOMOperationListeners() {
        // Returns null outside a transaction, even if listeners are still registered.
        return isTransactionActive() ?
            pomOperationListeners == null ? null : pomOperationListeners : null;
    }

     /**
    * Add listener to be called when a transaction event occurs.
    *
    * @param listener listener to be called when a transaction event occurs
    * @param order order this listener must be called in
    * @exception PersistenceException thrown if no transaction is active
    **/
    public void addTransactionListener(TransactionListener listener, int order)
        throws PersistenceException {
        if ( !isTransactionActive() ) {
            throw new PersistenceException(RESOURCE, "12", null);
        }

        if ( transactionListeners == null ) {
            transactionListeners = new ArrayList<TransactionListenerInfo>();
        }

        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug("addTransactionListener(): order=" + order + " listener=" + listener);
        }
 
        // The listener is tagged with the current phase and pass, and filterListeners uses these
        // tags to pick the pass in which it fires.
        transactionListeners.add(new TransactionListenerInfo(listener, order, getPhase(), eventListenerPass));
    }

    /**
    * Remove listener to be called when a transaction event occurs.
    *
    * @param listener listener to be removed
    * @exception PersistenceException thrown if no transaction is active
    **/
    protected void removeTransactionListener(TransactionListener listener)
        throws PersistenceException {
        if ( !isTransactionActive() ) {
            throw new PersistenceException(RESOURCE, "12", null);
        }

        removeTransactionListener(transactionListeners, listener);
    }

    /**
     * Removes every entry whose listener is equal to the given one, not just the first. The
     * matches are collected first, so the list is never changed while it is being iterated.
     */
    static void removeTransactionListener(List<TransactionListenerInfo> listeners, TransactionListener listener)
        throws PersistenceException {
        if ( listeners != null ) {
            // Remove each one equal to listener
            List<TransactionListenerInfo> remove = new ArrayList<TransactionListenerInfo>();

            for ( Iterator i = listeners.iterator(); i.hasNext(); ) {
                TransactionListenerInfo info = (TransactionListenerInfo) i.next();

                if ( info.listener.equals(listener) ) {
                    remove.add(info);
                }
            }

            for ( Iterator i = remove.iterator(); i.hasNext(); ) {
                TransactionListenerInfo info = (TransactionListenerInfo) i.next();

                // Delete all of them
                listeners.remove(info);
            }
        }
    }

    /**
     * Picks the listeners to fire for one pass of a phase. Pass 0 takes every listener added in an
     * earlier phase, or added with no phase. Each later pass takes only listeners added during
     * this same phase on the pass just before. For example, a listener added in ACTIVE fires on
     * FINISH pass 0. One added while FINISH pass 0 is firing fires on FINISH pass 1. Returns null,
     * not an empty list, when nothing matches, and callers use that to stop looping.
     */
    static List<TransactionListenerInfo> filterListeners(List<TransactionListenerInfo> listeners, Phase phase, int pass) {
        List<TransactionListenerInfo> ret = null;

        for ( int i = 0, size = listeners == null ? 0 : listeners.size(); i < size; ++i ) {
            TransactionListenerInfo listenerInfo = listeners.get(i);

            boolean addit = false;

            if ( pass == 0 ) {
                // Add those added before this phase
                addit = (listenerInfo.phase == null) || (listenerInfo.phase.compareTo(phase) < 0);
            }
            else {
                // Want to add only those that are made on the immediately previous pass
                addit = (listenerInfo.phase != null) && (listenerInfo.phase == phase) && ( listenerInfo.pass == pass - 1);
            }

            if ( addit ) {
                if ( ret == null ) {
                    ret = new ArrayList<TransactionListenerInfo>();
                }

                ret.add(listenerInfo);
            }
        }

        if ( LOGGER.isTraceEnabled() ) {
            LOGGER.trace("filterListeners(): phase=" + phase + " pass=" + pass + " listeners=" + listeners + " filtered=" + ret);
        }

        return ret;
    }

    /**
    * Pass an event to all listeners
    *
    * @param committed true to notify a commit, false to notify a rollback
    * @exception PersistenceException thrown if any of the listeners throw an exception
    **/
    protected void fireTransactionListener(final boolean committed)
        throws PersistenceException {
        // committed and rollback notification must only go out once,
        // so grab the list and clear it before notifying.
        ArrayList list = transactionListeners;
        transactionListeners = null;
        fireTransactionListener(list, committed ? NOTIFY_COMMIT : NOTIFY_ROLLBACK);
    }

    /** Test if the transaction has a savepoint.
    * @return true if there is a savepoint
    **/
    public boolean hasSavepoint() {
        return getSavepoint(true) != null;
    }

    /**
     * The level is a stack index, not a transaction level. Index 0 is the outermost transaction.
     */
    private Savepoint getSavepoint(int level) {
        return transactionStack == null ? null :
            ((Transaction) transactionStack.get(level)).getSavepoint();
    }

    /**
     * Searches from the current level toward the outer levels and returns the first savepoint
     * found, or null. The for update steps the level down and then reads that stack index. For
     * example, at level 3 with includeOuter false, it checks indexes 2 and then 1. With
     * includeOuter true, it also checks index 0, the outermost transaction.
     */
    private Savepoint getSavepoint(boolean includeOuter) {
        Savepoint savepoint = null;
        // Without includeOuter, the outermost transaction is not searched.
        for ( int level = transactionLevel, minLevel = includeOuter ? 0 : 1;
              ( savepoint == null ) && ( level > minLevel );
              --level, savepoint = getSavepoint(level) ) {
        }

        return savepoint;
    }

    /**
    * Execute commit on the database using the user connection.
    *
    * @exception PersistenceException thrown if the commit fails
    **/
    public static void executeCommit() throws PersistenceException {
        try {
            WTConnection conn = PersistentObjectManager.getUserConnection();

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug("executeCommit(): conn=" + conn);
            }

            conn.commitTransaction();
        } catch (WTException e) {
            if ( e instanceof PersistenceException ) {
                throw (PersistenceException) e;
            }

            throw new PersistenceException(e);
        }
    }

    /**
    * Commit changes in the database.
    *
    * @param savepoint savepoint to release, or null to commit the whole transaction
    * @exception PersistenceException thrown if there is a SQL exception
    **/
    private void executeCommitTransaction(Savepoint savepoint)
        throws PersistenceException {
        executeTransactionOperation(true, savepoint);
    }

    /**
    * Roll back changes in the database.
    *
    * @param savepoint savepoint to roll back to, or null to roll back the whole transaction
    * @exception PersistenceException thrown if there is a SQL exception
    **/
    private void executeRollbackTransaction(Savepoint savepoint)
        throws PersistenceException {
        executeTransactionOperation(false, savepoint);
    }

    /**
    * Commit or roll back changes in the database.
    *
    * @param commit commit the transaction if true, else roll back
    * @param savepoint commit or rollback only to this savepoint
    * @exception PersistenceException thrown if there is a SQL exception
    **/
    private void executeTransactionOperation(boolean commit, Savepoint savepoint)
        throws PersistenceException {
        WTConnection conn = PersistentObjectManager.getUserConnection();

        try {
            if ( LOGGER.isInfoEnabled() ) {
                LOGGER.info("executeTransactionOperation(): commit=" + commit + " savepoint=" + savepoint + " conn=" + conn);
            }

            if ( savepoint == null ) {
                if ( commit ) {
                    conn.commitTransaction();
                }
                else {
                    conn.rollbackTransaction();
                }
            }
            else {
                // This marker savepoint cannot be rolled back to. Committing it releases nothing,
                // and rolling back to it raises an error.
                if ( savepoint == INVALID_SAVEPOINT ) {
                    if ( !commit ) {
                        throw new PersistenceException(RESOURCE, "301", null);
                    }
                }
                else {
                    Connection jconn = conn.getConnection();

                    if ( commit ) {
                        releaseSavepoint(jconn, savepoint);
                    }
                    else {
                        rollbackSavepoint(jconn, savepoint);
                    }
                }
            }

            // Only a full commit or rollback ends the connection's transaction. Savepoint
            // operations leave it open.
            if ( savepoint == null ) {
                conn.completeTransaction();
            }
        } catch (SQLException e) {
            throw conn.getPds().handleException(conn, e);
        }
    }

    /**
    * Release a savepoint.
    *
    * @param conn database connection
    * @param savepoint to release
    * @exception PersistenceException thrown if the user connection cannot be obtained
    * @exception SQLException thrown if the release fails
    **/
    protected void releaseSavepoint(Connection conn, Savepoint savepoint)
        throws PersistenceException, SQLException {
         // On a shared connection, the savepoint release is skipped entirely.
         if ( !isShared() ) {
            if ( DBProperties.TRACE_TIMING_ENABLED ) {
                TraceTimingHelper.addBeginEntry(CLASSNAME, DB_COMMIT_SAVEPOINT, getInfo(savepoint));
            }

            try {
                conn.releaseSavepoint(savepoint);
            } finally {
                if ( DBProperties.TRACE_TIMING_ENABLED ) {
                    TraceTimingHelper.addEndEntry(CLASSNAME, DB_COMMIT_SAVEPOINT, null);
                }
            }
        }
    }

    /**
    * Roll back to a savepoint.
    *
    * @param conn database connection
    * @param savepoint to roll back to
    * @exception SQLException thrown if the rollback fails
    **/
    protected void rollbackSavepoint(Connection conn, Savepoint savepoint)
        throws PersistenceException, SQLException {
        if ( DBProperties.TRACE_TIMING_ENABLED ) {
            TraceTimingHelper.addBeginEntry(CLASSNAME, DB_ROLLBACK_SAVEPOINT, getInfo(savepoint));
        }

        try {
            conn.rollback(savepoint);
        } finally {
            if ( DBProperties.TRACE_TIMING_ENABLED ) {
                TraceTimingHelper.addEndEntry(CLASSNAME, DB_ROLLBACK_SAVEPOINT, null);
            }
        }
    }

    /**
    * Validate start transaction.
    *
    * @exception PersistenceException thrown if the start transaction is invalid
    **/
    private void validateStart() throws PersistenceException {
        if ( getrollbackInProgress() ) {
            throw new PersistenceException(RESOURCE, "9", null, buildRollbackStackMessages());
        }
    }

    /**
     * Both failure paths roll back the handle in the transaction monitor before throwing. This
     * keeps the monitor in step even though the commit is refused.
     */
    public void validateCommit(int handle) throws PersistenceException {
        if ( getrollbackInProgress() ) {
            WTConnection conn = PersistentObjectManager.getUserConnection();

            try {
                // Roll back in the transaction monitor
                conn.getTransactionMonitor().rollbackTransaction(handle);
            } catch (WTException we) {
                LOGGER.error("validateCommit() rollbackInProgress exception", we);
            }

            throw new PersistenceException(RESOURCE, "10", null, buildRollbackStackMessages());
        } else {
            // The commit handle must equal the current level. In other words, commits must close
            // levels in the reverse order they were opened.
            if ( handle != transactionLevel ) {
                WTConnection conn = PersistentObjectManager.getUserConnection();

                try {
                    // Roll back in the transaction monitor
                    conn.getTransactionMonitor().rollbackTransaction(handle);
                } catch (WTException we) {
                    LOGGER.error("validateCommit() level mismatch exception", we);
                }

                throw new PersistenceException(RESOURCE, "11", new Object[] { Integer.toString(handle), Integer.toString(transactionLevel) });
            }
        }
    }

    /**
    * Validate no rollback in progress.
    *
    * @exception PersistenceException thrown if there a rollback is in progress
    **/
    private void validateNoRollback() throws PersistenceException {
        if ( getrollbackInProgress() ) {
            throw new PersistenceException(RESOURCE, "42", null, buildRollbackStackMessages());
        }
    }

    /**
    * Validate that no autocommit is active.
    *
    * @param conn connection to validate
    * @exception PersistenceException thrown if an autocommit is active
    **/
    private void validateNoAutoCommit(WTConnection conn)
        throws PersistenceException {
        boolean isAutoCommit = false;

        try {
            isAutoCommit = conn.getConnection().getAutoCommit();
        } catch (SQLException e) {
            LOGGER.info(e);
        }

        // Transactions cannot start on an autocommit connection. If reading the autocommit flag
        // fails, the error is logged and the connection is treated as not autocommit.
        if ( isAutoCommit ) {
            throw new PersistenceException(RESOURCE, "51", null);
        }
    }

    public int getTransactionLevel() {
        return transactionLevel;
    }

    public int getTransactionIsolationMode() {
        return transactionMode;
    }

    public void setTransactionIsolationMode(int mode) {
        transactionMode = mode;
    }

    public boolean isTransactionActive() {
        return getTransactionLevel() > 0;
    }

    protected int getTransactionId() {
        return getTransactionLevel();
    }

    protected void setTransactionLevel(int level) {
        transactionLevel = level;
    }

    public boolean getrollbackInProgress() {
        return this.rollbackInProgress;
    }

    protected void setrollbackInProgress(boolean value) {
        this.rollbackInProgress = value;
    }

    protected void setTransactionIsolation(int mode)
        throws PersistenceException {
        try {
            WTConnection conn = PersistentObjectManager.getUserConnection();
            PDSIfc pds = conn.getPds();

            if ( mode < 0 ) {
                mode = pds.getDefaultTransactionIsolation();
            }

            if ( transactionMode != mode ) {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("Set transaction isolation mode=" + mode + " conn=" + conn);
                }

                try {
                    setTransactionIsolation(conn.getConnection(), mode);
                    // The mode is recorded only after the driver accepts it, so a failed change is
                    // attempted again next time.
                    transactionMode = mode;
                } catch (SQLException e) {
                    // The rollback after a failed isolation change is best effort. The original
                    // SQL error is the one reported.
                    try {
                        conn.getConnection().rollback();
                    } catch (SQLException se) {
                        LOGGER.warn("setTransactionIsolation() rollback exception", se);
                    }

                    throw pds.handleException(conn, e);
                }
            }
        } catch (WTException e) {
            if ( e instanceof PersistenceException ) {
                throw (PersistenceException) e;
            }

            throw new PersistenceException(e);
        }
    }

    protected void setTransactionIsolation(Connection con, int mode)
        throws SQLException {
        if ( LOGGER.isInfoEnabled() ) {
            LOGGER.info("setTransactionIsolation(): mode=" + mode);
        }

        if ( DBProperties.TRACE_TIMING_ENABLED ) {
            TraceTimingHelper.addBeginEntry(CLASSNAME, "DB SET TRANS ISOLATION", null);
        }

        try {
            con.setTransactionIsolation(mode);
        } finally {
            if ( DBProperties.TRACE_TIMING_ENABLED ) {
                TraceTimingHelper.addEndEntry(CLASSNAME, "DB SET TRANS ISOLATION", null);
            }
        }
    }

    private boolean isShared() throws PersistenceException {
        return PersistentObjectManager.getUserConnection().isShared();
    }

    private TransactionLockMonitor getLockMonitor()
        throws PersistenceException {
        return PersistentObjectManager.getUserConnection().getTransactionMonitor().getTransactionLockMonitor();
    }

    /**
     * Builds one message line per frame of the recorded rollback stack. Returns null when no
     * rollback has been recorded.
     */
    private Object[] buildRollbackStackMessages() {
        Object[] msgs = null;
        int length = rollbackStack == null ? 0 : rollbackStack.length;

        if ( length > 0 ) {
            msgs = new Object[length];
       
            for ( int i = 0; i < length; ++i ) {
                msgs[i] = "    ROLLBACK: " + rollbackStack[i].toString();
            }
        }
       
        return msgs;
    }

    /**
     * Returns null when the savepoint is null, or when its id cannot be read.
     */
    public static Object getInfo(Savepoint saveptr) {
        Integer info = null;

        if ( saveptr != null ) {
            try {
                info = Integer.valueOf(saveptr.getSavepointId());
            } catch (SQLException e) {
                // Ignore
            }
        }

        return info;
    }

    /**
     * The first listener that throws stops the loop, and the listeners after it are not called.
     * WTExceptions are wrapped as PersistenceException.
     */
    static void fireTransactionListener(List<TransactionListenerInfo> listeners, FireTransactionListener fireTransactionListener)
        throws PersistenceException {
        for ( int i=0, size = listeners == null ? 0 : listeners.size(); i < size; ++i ) {
            TransactionListener listener = listeners.get(i).listener;

            try {
                if ( LOGGER.isDebugEnabled() ) {
                    LOGGER.debug("fireTransactionListener(): type=" + fireTransactionListener + " order=" + listeners.get(i).order + " listener=" + listener);
                }

                fireTransactionListener.fire(listener);
            } catch (PersistenceException pe) {
                throw pe;
            } catch (WTException exc) {
                throw new PersistenceException(exc);
            }
        }
    }

    interface FireTransactionListener {
        void fire(TransactionListener listener) throws WTException;
    }

    static class NotifyCommitTransactionListener implements FireTransactionListener {
        public void fire(TransactionListener listener) throws WTException {
            listener.notifyCommit();
        }
    }

    static class NotifyRollbackTransactionListener implements FireTransactionListener {
        public void fire(TransactionListener listener) throws WTException {
            listener.notifyRollback();
        }
    }

    static class FinishTransactionListener implements FireTransactionListener {
        public void fire(TransactionListener listener) throws WTException {
            if ( listener instanceof TransactionCommitListener ) {
                ((TransactionCommitListener) listener).finishTransaction();
            }
        }
    }

    static class BeforeCompletionTransactionListener implements FireTransactionListener {
        public void fire(TransactionListener listener) throws WTException {
            if ( listener instanceof TransactionCommitListener ) {
                ((TransactionCommitListener) listener).beforeCompletion();
            }
        }
    }

    static class TransactionListenerInfo {
        TransactionListener listener;
        int order;
        Phase phase = null;
        int pass = 0;

        public TransactionListenerInfo(TransactionListener listener, int order) {
            this.listener = listener;
            this.order = order;
        }

        public TransactionListenerInfo(TransactionListener listener, int order, Phase phase, int pass) {
            this(listener, order);
            this.phase = phase;
            this.pass = pass;
        }

        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("TransactionListenerInfo{listener=").append(this.listener);
            sbuf.append(" order=").append(this.order);
            sbuf.append(" phase=").append(this.phase);
            sbuf.append(" pass=").append(this.pass).append("}");
            return sbuf.toString();
        }
    }

    /**
     * Orders listeners by ascending order only. Listeners with equal order compare as equal.
     */
    static class TransactionListenerComparator implements Comparator<TransactionListenerInfo> {
        public int compare(TransactionListenerInfo listener1, TransactionListenerInfo listener2) {
            int ret = 0;

            if ( listener1.order < listener2.order ) {
                ret = -1;
            }
            else
            if ( listener1.order > listener2.order ) {
                ret = 1;
            }

            return ret;
        }
    }

    /**
     * A marker savepoint with id -1. It is recognised by identity in executeTransactionOperation.
     */
    private static class InvalidSavepoint implements Savepoint {
        private static final String NAME = "Windchill Invalid Savepoint";

        public int getSavepointId() throws SQLException {
            return -1;
        }

        public String getSavepointName() throws SQLException {
            return NAME;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getName()).append("{name=");
            sb.append(NAME).append("}");
            return sb.toString();
        }
    }
}
