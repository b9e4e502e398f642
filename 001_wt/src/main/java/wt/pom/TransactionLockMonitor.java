/*
 * Records which objects each transaction inserts, updates, deletes or locks, and logs that record
 * when the transaction commits or rolls back. As a persistent-object operation listener, the
 * notify callbacks route objects through addLocked, which reduces lists, references and
 * persistables to object identifiers stored in the current LockListInfo. As a commit listener,
 * notifyCommit and notifyRollback call complete, which logs a one-line summary and swaps in a
 * fresh LockListInfo. startTransaction should run before the rest, because it sets sessionId and,
 * when the session logger is at info, files the LockListInfo in a static per-session cache that
 * logLockedList later dumps. Stack traces are captured only when the session logger is at trace.
 */
package wt.pom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.jmx.DatastoreMonitorLogger;
import wt.log4j.LogR;
import wt.pds.PersistableList;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConditionsClause;
import wt.query.ConstantExpression;
import wt.query.FromClause;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;

/**
 * Listens to persistent object operations and maintains a list of information
 * about locks taken during a transaction.  This information is logged to the
 * wt.pom.transactionLockMonitor logger when the transaction completes.
 */
public class TransactionLockMonitor extends POMOperationListenerAdapter implements TransactionCommitListener {

    /**
     * ACTIVE until complete sets COMMIT or ROLLBACK; setCommitStatus never moves away from
     * ROLLBACK.
     */
    private enum CommitStatus {
        ACTIVE,
        COMMIT,
        ROLLBACK;
    }

    private enum LockType {
        I, U, D, L
    };


    /**
     * Read by isEnabled; volatile, so a change made on one thread is seen by others without
     * locking.
     */
    public static volatile boolean enabled = true;

    private static final Logger LOGGER = LogR.getLogger("wt.pom.transactionLockMonitor");
    private static final Logger SESSION_LOGGER = LogR.getLogger("wt.pom.sessionTransactionLockMonitor");
    /**
     * Sampled together at class load so a nanoTime key can be turned into wall-clock time: a key
     * 2,500,000,000 ns after BASE_TIME_NANOS maps to BASE_TIME_MILLIS + 2500.
     */
    private static final long BASE_TIME_MILLIS = System.currentTimeMillis();
    private static final long BASE_TIME_NANOS = System.nanoTime();

    private static final String BANNER =
	"==================================================================================";

    // For each database session id, keep track of:
    // key=session id value=Cache(key=start time in nanos, value=LockListInfo)
    // Sized at twice the sum of the connection limits.
    private static Cache sessionLockListInfoMap = new Cache(2 * (DBProperties.MAX_DB_CONNECTIONS + 
        DBProperties.DB_CONNECTION_HARD_LIMIT));
    
    /**
     * Capacity of each per-session Cache built in startTransaction; a change affects only caches
     * created after it.
     */
    public static volatile int sessionLockListInfoCacheSize = 20;

    /**
     * Set by startTransaction; if that never ran, complete logs sessionId=null.
     */
    private Object sessionId = null;
    /**
     * Replaced by complete after each transaction, while a reference filed in the session cache
     * keeps the earlier instance readable by logLockedList.
     */
    private LockListInfo info = new LockListInfo();

    /**
     * True only when the flag is set and at least one of the two loggers is at info level.
     */
    public static boolean isEnabled() {
	return enabled && (LOGGER.isInfoEnabled() || SESSION_LOGGER.isInfoEnabled());
    }

    public static void logLockedList() {
	logLockedList(false);
    }

    public static void logLockedList(boolean logActiveOnly) {
	if (SESSION_LOGGER.isInfoEnabled()) {
	    // Holds the same lock that startTransaction takes while looking up or creating a session's
	    // cache.
	    synchronized (sessionLockListInfoMap) {
		if (sessionLockListInfoMap.size() == 0) {
		    SESSION_LOGGER.info("No session info");
		} else {
		    boolean foundActive = false;
		    Set entrySet = sessionLockListInfoMap.entrySet();
		    for (Iterator i = entrySet.iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			Object key = entry.getKey();
			Cache infoMap = (Cache)entry.getValue();
			ArrayList keys = new ArrayList(infoMap.keySet());
			// Keys are nanoTime start values, so ascending order is oldest transaction first.
			Collections.sort(keys);

			if (logActiveOnly) {
			    // sorted, so get the last key for the latest active session
			    Long searchKey = (Long)keys.get(keys.size()-1);
			    LockListInfo info = (LockListInfo)infoMap.get(searchKey);
			    if (info.isActive()) {
				foundActive = true;
				// Same nanos-to-millis conversion as for the full dump below, formatted with a
				// fixed pattern.
				long time = BASE_TIME_MILLIS + (searchKey - BASE_TIME_NANOS)/1000000;
				SESSION_LOGGER.info("");
				SESSION_LOGGER.info(BANNER);
				info.log("session=" + key + " startTime=" + 
				    WTStandardDateFormat.format(new Date(time), "YYYY-MM-dd HH:mm:ss,SSS") +  
				    ": ", SESSION_LOGGER);

				// The datastore monitor is keyed by the string form of the session id.
				String stringKey = key.toString();
				String lastSql = DatastoreMonitorLogger.getLastSql(stringKey);
				boolean isActive = DatastoreMonitorLogger.isActive(stringKey);
				SESSION_LOGGER.info("");
				// lastSql might not be an active one, but it's the last one.
				SESSION_LOGGER.info((isActive ? "Active" : "Last") + " Call: " + 
				    (lastSql == null ? "None" : lastSql));
			    }
			} else {
			    for (Iterator j = keys.iterator(); j.hasNext(); ) {
				Long searchKey = (Long)j.next();
				long time = BASE_TIME_MILLIS + (searchKey - BASE_TIME_NANOS)/1000000;
				LockListInfo info = (LockListInfo)infoMap.get(searchKey);
				SESSION_LOGGER.info("");
				SESSION_LOGGER.info(BANNER);
				info.log("session=" + key + " startTime(nanos)=" + searchKey + " startTime(formatted)=" + new Date(time) + ": ", SESSION_LOGGER);
			    }
			}
		    }
		    // Printed only when no session's newest transaction was still ACTIVE.
		    if (logActiveOnly && foundActive == false) {
			SESSION_LOGGER.info("No active sessions");
		    }
		}
	    }
	}
    }
    
    public void startTransaction() throws PersistenceException {
	this.sessionId = PersistentObjectManager.getUserConnection().getInfo().getCurrentSessionId();

	// record the name of every thread that starts this transaction
	info.addThread();

	if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug("sessionId=" + sessionId + ": commitStatus=START");
	}

	if (SESSION_LOGGER.isInfoEnabled()) {
	    Cache sessionInfoMap = null;
	    synchronized (sessionLockListInfoMap) {
		sessionInfoMap = (Cache)sessionLockListInfoMap.get(sessionId);
		if (sessionInfoMap == null) {
		    sessionInfoMap = new Cache(sessionLockListInfoCacheSize);
		    sessionLockListInfoMap.put(sessionId, sessionInfoMap);
		}
	    }
	    // Each start is keyed by its own nanoTime, so one session can hold several LockListInfo
	    // entries, possibly the same instance.
	    sessionInfoMap.put(System.nanoTime(), info);
	}
    }

    public void beforeCompletion() throws WTException {
	// TransactionCommitListener method, nothing to record
    }

    public void finishTransaction() throws WTException {
	// TransactionCommitListener method, nothing to record
    }

    public void notifyCommit() {
	complete(CommitStatus.COMMIT);
    }

    public void notifyRollback() {
	complete(CommitStatus.ROLLBACK);
    }

    public void notifyDelete(Object o) throws WTException {
	addLocked(o, LockType.D);
    }

    /**
     * isPatch is ignored; both update overloads record U.
     */
    public void notifyUpdate(Object o, boolean isPatch) throws WTException {
	addLocked(o, LockType.U);
    }

    public void notifyUpdate(Object o) throws WTException {
	addLocked(o, LockType.U);
    }

    /**
     * Records each element of a PersistableList, or a single Persistable, as inserted; any other
     * object type is not recorded.
     */
    synchronized public void notifyCreate(Object o) throws WTException {
	StackTraceElement[] stackTrace = getStackTrace();
	if (o instanceof PersistableList) {
	    PersistableList pList = (PersistableList)o;
	    for (int i=0; i<pList.getCount(); i++) {
		info.addInserted(pList.getObject(i), stackTrace);
	    }
	} else if (o instanceof Persistable) {
	    info.addInserted((Persistable)o, stackTrace);
	}
    }

    /**
     * For example, a spec on one class whose only condition is id = 123 records one identifier for
     * that class and 123; id IN (1,2,3) builds a set of three identifiers, which addLocked treats
     * as a plain object and records as one entry.
     */
    public void notifyLock(Object o) throws WTException {
	// A lock query on a single class with one "=" or "IN" condition on the
	// object id is recorded as the locked object identifiers; anything else
	// is recorded as the lock object itself.

	ObjectIdentifier objId = null;

	boolean didAdd = false;
	if (o instanceof QuerySpec) {

	    QuerySpec qSpec = (QuerySpec)o;

	    Class klass = null;
	    FromClause fromClause = qSpec.getFromClause();
	    // With more than one table, klass stays null, right stays null, and the raw spec is
	    // recorded.
	    if (fromClause.getCount() == 1) {
		klass = fromClause.getTableExpressionAt(0).getTableClass();
	    }

	    RelationalExpression right = null;

	    if (klass != null) {
		ConditionsClause whereClause = qSpec.getWhereClause();
		List conditions = whereClause.getAllSearchConditions();
		// A null condition list counts as zero conditions, so it does not match.
		if ((conditions == null ? 0 : conditions.size()) == 1) {

		    ConditionsClause.SearchConditionInfo sci =
			(ConditionsClause.SearchConditionInfo)conditions.get(0);

		    // A negated condition such as NOT id = 5 is not treated as an id lock.
		    if (!sci.negated) {

			String operator = sci.condition.getOperator();
			if (operator.equals("=") || operator.equals("IN")) {

			    String lhsString = null;
			    RelationalExpression left = sci.condition.getLeftHandSide();
			    if (left instanceof ClassAttribute) {
				ClassAttribute clAtt = (ClassAttribute)left;
				lhsString = clAtt.getAttributeName();	
			    } 

			    if (lhsString != null && lhsString.equals("thePersistInfo.theObjectIdentifier.id")) {
				// We have an objectId based lock 
				right = sci.condition.getRightHandSide();
			    }
			}
		    }
		}
	    }

	    if (right instanceof ConstantExpression) {
		ConstantExpression rightConstant = (ConstantExpression)right;
		// The constant is parsed from its string form, so it must print as a whole number.
		objId = ObjectIdentifier.newObjectIdentifier(klass, Long.parseLong(rightConstant.getValue().toString()));
		addLocked(objId, LockType.L);
		didAdd = true;
	    } else if (right instanceof ArrayExpression) {
		Object[] ids = ((ArrayExpression)right).getValue();
		int idsCount = ids == null ? 0 : ids.length;
		if (idsCount > 0) {
		    HashSet objIds = new HashSet();
		    for (int i=0; i<idsCount; i++) {
			objIds.add(ObjectIdentifier.newObjectIdentifier(klass, Long.parseLong(ids[i].toString())));
		    }
		    addLocked(objIds, LockType.L);
		    didAdd = true;
		}
	    }
	}
	// Anything not matched above is stored as the raw lock object.
	if (!didAdd) {
	    addLocked(o, LockType.L);
	}
    }

    /**
     * Sets the status, logs a summary at info, then starts an empty record so the next transaction
     * on this listener does not inherit these entries.
     */
    protected void complete(CommitStatus commitStatus) {
	info.setCommitStatus(commitStatus);
	if (LOGGER.isInfoEnabled()) {
	    LOGGER.info("sessionId=" + sessionId + ": " + info.getDisplay());
	}
	info = new LockListInfo();
    }

    /**
     * One stack trace is taken per call and shared by all elements of a PersistableList; plain
     * List elements recurse and each takes its own trace. A WTReference key goes through the
     * Object overload, so it is not deduplicated against lockedSet.
     */
    private void addLocked(Object o, LockType lockType) throws WTException {
	StackTraceElement[] stackTrace = getStackTrace();
	if (o instanceof PersistableList) {
	    PersistableList pList = (PersistableList)o;
	    for (int i=0; i<pList.getCount(); i++) {
		addLocked(pList.getObject(i), lockType, stackTrace);
	    }
	} else if (o instanceof List) {
	    List list = (List)o;
	    for (int i=0; i<list.size(); i++) {
		addLocked(list.get(i), lockType);
	    }
	} else if (o instanceof Persistable) {
	    addLocked((Persistable)o, lockType, stackTrace);
	} else if (o instanceof WTReference) {
	    info.addLocked((Object)((WTReference)o).getKey(), lockType, stackTrace);
	} else if (o instanceof ObjectIdentifier) {
	    info.addLocked((ObjectIdentifier)o, lockType, stackTrace);
	} else {
	    info.addLocked(o, lockType, stackTrace);
	}
    }

    private void addLocked(Persistable p, LockType lockType, StackTraceElement[] stackTrace) {
	info.addLocked(p.getPersistInfo().getObjectIdentifier(), lockType, stackTrace);
    }

    /**
     * Returns null unless the session logger is at trace, and log then prints No stack trace.
     */
    private static StackTraceElement[] getStackTrace() {
	StackTraceElement[] stackTrace = null;

	if (SESSION_LOGGER.isTraceEnabled()) {
	    stackTrace = Thread.currentThread().getStackTrace();

	    // Starts at 2, which skips this method's frame and the frame for Thread.getStackTrace
	    // above it.
	    int offset = 2;

	    // from the offset, trim off the stack frames above the first
	    // PersistentObjectManager frame, skipping firePOMOperationListener frames.

	    for ( ; offset < stackTrace.length; offset++) {
		// look for the next PersistentObjectManager frame, but not a
		// firePOMOperationListener one.
		if (stackTrace[offset].getClassName().equals(PersistentObjectManager.class.getName())
		    && !stackTrace[offset].getMethodName().equals("firePOMOperationListener")) {
		    // For example, if the first such frame is at index 7 of 40, the copy keeps the last 33
		    // frames, beginning with that persistent object manager call.
		    break;
		}
	    }

	    // With no matching frame, the full array is kept, including the two skipped frames.
	    if (offset == stackTrace.length) {
		// since we didn't find the next frame, return the whole thing
	    } else {
		// copy and return
		int size = stackTrace.length - offset;
		StackTraceElement[] newStackTrace = new StackTraceElement[size];
		System.arraycopy(stackTrace, offset, newStackTrace, 0, size);
		stackTrace = newStackTrace;
	    }
	}
	    
	return stackTrace;
    }

    //== Static Nested Classes =============================================

    private static class LockInfo {
	private Object object;
	private LockType lockType;
	private StackTraceElement[] stackTrace;

	public LockInfo(Object object, LockType lockType, StackTraceElement[] stackTrace) {
	    this.object = object;
	    this.lockType = lockType;
	    this.stackTrace = stackTrace;
	}
    }

    /**
     * All mutators and readers synchronize on the instance, except addThread, which locks
     * threadNames.
     */
    private static class LockListInfo {

	// identifiers of inserted objects
	private HashSet<ObjectIdentifier> insertSet = new HashSet<ObjectIdentifier>();

	// record each item locked
	private HashSet<ObjectIdentifier> lockedSet = new HashSet<ObjectIdentifier>();
	/**
	 * Keeps insertion order for the logs; only identifier entries are deduplicated through
	 * lockedSet.
	 */
	private ArrayList<LockInfo> lockedList = new ArrayList<LockInfo>();

	private CommitStatus commitStatus = CommitStatus.ACTIVE;

	private HashSet<String> threadNames = new HashSet<String>();

	/**
	 * A COMMIT that arrives after ROLLBACK is ignored, so a rolled-back transaction is never
	 * reported as committed.
	 */
	synchronized void setCommitStatus(CommitStatus commitStatus) {
	    // Once rolled back, the status stays ROLLBACK.
	    if (this.commitStatus != CommitStatus.ROLLBACK) {
		this.commitStatus = commitStatus;
	    }
	}

	synchronized boolean isActive() {
	    return commitStatus == CommitStatus.ACTIVE;
	}

	void addThread() {
	    synchronized (threadNames) {
		threadNames.add(Thread.currentThread().getName());
	    }
	}

	/**
	 * Inserted ids also enter lockedSet, so a later update of the same object adds no second entry
	 * and the log shows I.
	 */
	void addInserted(Persistable p, StackTraceElement[] stackTrace) {
	    ObjectIdentifier id = p.getPersistInfo().getObjectIdentifier();
	    synchronized (this) {
		insertSet.add(id);
		addLocked(id, LockType.I, stackTrace);
	    }
	}

	/**
	 * Non-identifier objects are appended every time, even duplicates.
	 */
	synchronized void addLocked(Object o, LockType lockType, StackTraceElement[] stackTrace) {
	    lockedList.add(new LockInfo(o, lockType, stackTrace));
	}

	/**
	 * The first lock type recorded wins: an object locked (L) and then updated stays listed as L.
	 */
	synchronized void addLocked(ObjectIdentifier id, LockType lockType, StackTraceElement[] stackTrace) {
	    // only track the first time an identifier is locked
	    if (!lockedSet.contains(id)) {
		lockedSet.add(id);
		lockedList.add(new LockInfo(id, lockType, stackTrace));
	    }
	}

	/**
	 * Produces text such as commitStatus=COMMIT locked=[a(U),b(L),], with a trailing comma after
	 * each entry.
	 */
	private synchronized String getDisplay() {
	    StringBuilder sb = new StringBuilder();

	    sb.append("commitStatus=").append(commitStatus);

	    sb.append(" locked=[");
	    for (int i=0; i<lockedList.size(); i++) {
		LockInfo lockInfo = (lockedList.get(i));
		sb.append(lockInfo.object).append("(");
		if (lockInfo.lockType != null) {
		    sb.append(lockInfo.lockType);
		}
		sb.append("),");
	    }
	    sb.append("]");

	    return sb.toString();
	}

	/**
	 * At trace, writes one block per entry with its stack trace; at info, writes only the one-line
	 * display.
	 */
	synchronized void log(String prefix, Logger logger) {
	    if (logger.isTraceEnabled()) {
		logger.trace(prefix + "commitStatus=" + commitStatus + " threads=" + threadNames);

		for (int i=0; i<lockedList.size(); i++) {
		    LockInfo lockInfo = (lockedList.get(i));

		    logger.trace("");

		    StringBuilder sb = new StringBuilder();
		    sb.append("   locked=").append(lockInfo.object);
		    sb.append("(").append(lockInfo.lockType).append(")");
		    logger.trace(sb);

		    if (lockInfo.stackTrace == null) {
			logger.trace("      No stack trace");
		    } else {
			for (int j=0; j<lockInfo.stackTrace.length; j++) {
			    logger.trace("      " + lockInfo.stackTrace[j]);
			}
		    }
		}
	    } else if (logger.isInfoEnabled()) {
		logger.info(prefix + getDisplay());
	    }
	}
    }

}
