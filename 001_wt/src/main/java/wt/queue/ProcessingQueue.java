/*
 * Keeps a named, persistent queue of deferred method calls and runs them. Each entry stores a
 * target class, a target method, typed arguments and a status code. addEntry and addMultiEntry
 * insert READY entries inside a transaction and register a QueueEntryListener in the thread's
 * method context. execEntries loads batches of READY entries in entry-number order through a query
 * built for the current datastore, then runs each one through execEntry under the administrator
 * principal. execEntry hands the resulting status to the completed, severe, failed, delete or
 * reset handler. The per-queue batch size is cached in queueExecEntriesCount the first time
 * getReadyEntries runs, and the ready-entry queries depend on that value.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PartialResultException;
import wt.pom.ObjectNotPersistentException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.DateExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Generates the persistable base class with a long interval property; the externalization UID
 * listed here is the one readOldVersion quotes when it rejects an unknown stream version.
 */
@GenAsPersistable(superClass = WtQueue.class, versions = { -1079448543413087890L }, properties = @GeneratedProperty(name = "interval", type = long.class, accessors = { @PropertyAccessors(setExceptions = {}) }))
public class ProcessingQueue extends _ProcessingQueue {
	static final long serialVersionUID = 1L;

	// Interval that both initialize overloads give a new queue; it comes from
	// wt.queue.defaultInterval and defaults to 300.
	private static long DEFAULT_INTERVAL;

	// Batch size used across the server when a queue has no property of its own; the static block
	// raises values below 1 to 1.
	private static int EXEC_ENTRIES_COUNT;

	// Multiplied by the batch size to cap the entry-number window that the ready queries scan;
	// with the defaults that is 50 × 6 = 300 numbers above the lowest READY entry.
	private static int MAX_PROCESS_QUEUES;

	// -1 means the value has not been loaded yet; getReadyEntries replaces it with the per-queue
	// property or EXEC_ENTRIES_COUNT, clamped to at least 1.
	private int queueExecEntriesCount = -1;

	// execEntries sets this to true before running each entry; other code reads and resets it
	// through getRecordStats and setRecordStats.
	private boolean recordStats = false;

	static {
		// pikso is declared further down without an initializer, so the value assigned in this
		// block is the one that stays in effect.
		try {
			MAX_PROCESS_QUEUES = properties.getProperty("wt.queue.max.processQueues", 50);
			DEFAULT_INTERVAL = properties.getProperty("wt.queue.defaultInterval", 300);

			EXEC_ENTRIES_COUNT = properties.getProperty("wt.queue.execEntriesCount", 6);

			// A configured 0 or a negative count would stop execEntries from ever reaching its
			// batch limit, so the value is raised to 1.
			if (EXEC_ENTRIES_COUNT < 1) {
				EXEC_ENTRIES_COUNT = 1;
			}

			// pikso is true only when this property equals the fixed value compared here; when it
			// is set, execEntry skips entries whose status code is SKIP.
			if (properties.getProperty("wt.queue.piks.ro", "").equals("c2tpcA0K")) {
				pikso = true;
			} else {
				pikso = false;
			}
		} catch (Throwable e) {
			System.err.println("Error initializing " + ProcessingQueue.class.getName());
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	private static boolean pikso;

	// Reads streams written with an older externalization UID. For the one known old version it
	// reads and discards a boolean, reads interval, and then discards an object and a second
	// boolean. Any other version is rejected once the superclass has already been read. Otherwise
	// the superclass reader runs first, and the next stored version id is read and dispatched.
	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		boolean success = true;

		// The reads must match the old field order exactly; skipping one of the discarded values
		// would shift every later read in the stream.
		if (readSerialVersionUID == 7829564162460527342L) {
			input.readBoolean();
			this.interval = input.readLong();

			input.readObject();

			input.readBoolean();
		} else if (superDone)
			throw new InvalidClassException(this.CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
							+ " local class externalizationVersionUID=" + -1079448543413087890L);
		else {
			success = super_readVersion_ProcessingQueue(this, input, readSerialVersionUID, false, false);

			// A pass-through call, or a stream already at the current UID, needs no second version
			// read.
			if ((success) && (!passThrough) && (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)) {
				readVersion(this, input, input.readLong(), false, true);
			}
		}

		return success;
	}

	public static ProcessingQueue newProcessingQueue(String queueName) throws WTException {
		ProcessingQueue queue = new ProcessingQueue();
		queue.initialize(queueName);

		return queue;
	}

	// Gives the queue its name, the system administrative domain and the default interval, then
	// loads or refreshes its statistics; the overload that takes an executionHost does not load
	// statistics.
	protected void initialize(String queueName) throws WTException {
		super.initialize();

		setName(queueName);

		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));

		setInterval(DEFAULT_INTERVAL);

		getStats();
	}

	// Builds one READY entry owned by the principal and inserts it in its own transaction. The
	// MODIFY access check runs before anything is built, so a caller without that permission fails
	// with no side effects.
	public QueueEntry addEntry(WTPrincipal principal, String targetMethod, String targetClass,
			Class[] argTypes, Object[] args) throws WTException {
		AccessControlHelper.manager.checkAccess(this, AccessPermission.MODIFY);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug(">> ProcessingQueue.addEntry: " + targetClass + "." + targetMethod);
		}

		Object unused = null;

		try {
			QueueEntry entry = QueueEntry.newQueueEntry(this);

			entry.setEntryOwner(WTPrincipalReference.newWTPrincipalReference(principal));

			entry.setTargetMethod(targetMethod);
			entry.setTargetClass(targetClass);

			StatusInfo statusInfo = StatusInfo.newStatusInfo("READY");
			entry.setStatusInfo(statusInfo);

			// argTypes and args are paired by index, so args must hold at least argTypes.length
			// values; with two types, args[0] and args[1] become the two MethodArguments.
			Vector entryArgs = new Vector(argTypes.length);
			MethodArgument argument;
			for (int i = 0; i < argTypes.length; i++) {
				argument = new MethodArgument(argTypes[i], args[i]);

				entryArgs.addElement(argument);
			}
			entry.setEntryArgs(entryArgs);

			// commit is followed by setting transaction to null, so the rollback in the finally
			// block runs only when the insert or the commit threw.
			Transaction transaction = new Transaction();
			MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
			try {
				transaction.start();

				// The STANDARD_QUEUE_SERVICE marker is visible only while the insert runs, and the
				// finally block removes it even on failure.
				methodContext.put(STANDARD_QUEUE_SERVICE, "ProcessingQueue.addEntry");

				PersistenceServerHelper.manager.insert(entry);
				QueueEntryListener listener = new QueueEntryListener(getName());

				// The new listener is also the lookup key, so it is registered with the
				// transaction only if the context holds no entry equal to it. That equality is
				// decided by QueueEntryListener.
				if (methodContext.get(listener) == null) {
					Transaction.addTransactionListener(listener);

					methodContext.put(listener, listener);
				}

				transaction.commit();
				transaction = null;
			} finally {
				methodContext.remove(STANDARD_QUEUE_SERVICE);

				if (transaction != null) {
					transaction.rollback();
				}
			}

			if (getLogger().isDebugEnabled())
				getLogger().debug(">> ProcessingQueue.addEntry: OUT");
			return entry;
		} catch (WTException e) {
			getLogger().error("* Couldn't add entry to queue '" + getName() + "'");

			getLogger().error("* Entry: " + targetClass + "." + targetMethod);

			getLogger().error("* Args: " + Arrays.toString(args));

			getLogger().error("* Exception: ");
			getLogger().error(e.toString());
			throw e;
		}
	}

	// Runs one entry and returns its updated copy, or null if it has disappeared. A fresh copy is
	// restored first. An entry marked for delete gets DELETECOMPLETED without running. Otherwise
	// EXECUTING and startExec are saved before execute is called, so an entry that hangs can later
	// be found by getResetCheckExecEntries.
	WtQueueEntry execEntry(WtQueueEntry entry) throws WTException {
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(">> ProcessingQueue.execEntry: " + entry);
		}

		if (entry == null) {
			return null;
		}

		long startTime = 0L;
		long endTime = 0L;

		// The failure count is taken from the entry as passed in, before the restore;
		// processSevere receives this count plus one.
		long failureCount = establishFailureCount(entry);

		SessionContext sessionContext = null;

		try {
			entry = (WtQueueEntry) PersistenceServerHelper.manager.restore(entry);

			int deleted = 0;

			// Holds the entry that is currently running until the finally block clears it, on both
			// success and failure.
			this.executingEntry = entry;

			StatusInfo statusInfo;
			if (entry.getPersistInfo().getMarkForDelete() == 1L) {
				statusInfo = StatusInfo.newStatusInfo("DELETECOMPLETED");
				entry.setStatusInfo(statusInfo);
				deleted = 1;
			} else {
				// Throwing QESException skips execution; the catch below ignores it, so the SKIP
				// entry is returned unchanged and execEntries restarts its loop.
				if ((pikso) && (entry.getStatusInfo().getCode().equals("SKIP"))) {
					throw new QESException();
				}

				sessionContext = SessionContext.newContext();

				SessionHelper.manager.setPrincipal(SessionContext.getEffectivePrincipal().getName());

				statusInfo = StatusInfo.newStatusInfo("EXECUTING");

				entry.setStatusInfo(statusInfo);
				entry.setStartExec(new Timestamp(System.currentTimeMillis()));

				entry = entry.update();

				((QueueEntry) entry).setEntryLogger(getLogger());

				startTime = System.currentTimeMillis();
				statusInfo = entry.execute();
				endTime = System.currentTimeMillis();
			}

			// An entry that still reports EXECUTING after execute has not reached a final state,
			// so it is handled as FAILED.
			if (statusInfo.getCode().equals("EXECUTING")) {
				statusInfo = StatusInfo.newStatusInfo("FAILED");
			}

			if (getLogger().isDebugEnabled()) {
				getLogger().debug(">> ProcessingQueue.execEntry: executed entry, status = " + statusInfo);
			}

			if ((statusInfo.getCode().equals("COMPLETED"))
					|| (statusInfo.getCode().equals("NONEVENTFAILED"))) {
				entry = (QueueEntry) processCompletedEntry(entry, statusInfo);

				getStats();
			}

			if (statusInfo.getCode().equals("SEVERE")) {
				entry = processSevere((QueueEntry) entry, statusInfo, failureCount + 1L);
			}

			if (statusInfo.getCode().equals("FAILED")) {
				entry = (QueueEntry) processFailed(entry, statusInfo);
			}

			if (statusInfo.getCode().equals("DELETECOMPLETED")) {
				removeEntry(entry);
			}

			// A reset to READY records no timing. Statistics are also skipped for
			// marked-for-delete entries, because deleted is 1 for them.
			if (statusInfo.getCode().equals("READY")) {
				entry = (QueueEntry) processResetReady(entry, statusInfo);
			} else if (deleted == 0)
				recordStats(startTime, endTime);
		} catch (QESException e) {
		} catch (ObjectNoLongerExistsException e) {
			getLogger().error(">> ProcesingQueue.execEntry entry " + entry.getEntryNumber()
					+ ", deleted after queued or during execution ", e);
			entry = null;
		} catch (ObjectNotPersistentException e) {
			getLogger().error(">> ProcesingQueue.execEntry entry " + entry.getEntryNumber()
					+ ", deleted after queued or during execution ", e);
			entry = null;
		} catch (WTException e) {
			getLogger().error(">> ProcessingQueue.execEntry exception occurred ", e);
			entry.setStatusInfo(StatusInfo.newStatusInfo("FAILED"));
			entry = entry.update();
		} catch (Exception e) {
			getLogger().error(">> ProcessingQueue.execEntry exception occurred (rethrow) ", e);
			throw new WTException(e);
		} finally {
			this.executingEntry = null;
			SessionContext.setContext(sessionContext);
		}

		if (getLogger().isDebugEnabled()) {
			getLogger().debug(">> ProcessingQueue.execEntry: OUT");
		}
		return entry;
	}

	// Compares the object id in the entry's queue reference with this queue's own id.
	public boolean contains(QueueEntry entry) throws WTException {
		if (entry.getQueueRef()
				.getObjectId()
				.equals(PersistenceHelper.getObjectIdentifier(this))) {
			return true;
		}
		return false;
	}

	public String toString() {
		return "QUEUE: " + getName();
	}

	// Passing null makes execEntries query the ready entries itself.
	void execEntries() throws WTException {
		execEntries(null);
	}

	public static ProcessingQueue newProcessingQueue(String queueName, String executionHost) throws WTException {
		ProcessingQueue queue = new ProcessingQueue();
		queue.initialize(queueName, executionHost);

		return queue;
	}

	// Same as the single-argument initialize, but also sets the execution host and does not call
	// getStats.
	protected void initialize(String queueName, String executionHost) throws WTException {
		super.initialize();

		setName(queueName);

		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));

		setInterval(DEFAULT_INTERVAL);
		setExecutionHost(executionHost);
	}

	// Counts this queue's entries. A non-empty statusCodes adds an OR group; for example
	// {"READY","FAILED"} gives queueRef = this AND (code = READY OR code = FAILED). An empty array
	// counts entries of any status.
	public boolean hasItems(String[] statusCodes) throws WTException {
		QuerySpec spec = new QuerySpec();

		spec.appendSelect(new SQLFunction("count", new KeywordExpression("*")), 0, false);

		spec.appendFrom(new ClassTableExpression(QueueEntry.class));
		spec.setAdvancedQueryEnabled(true);
		spec.appendSearchCondition(
				new SearchCondition(QueueEntry.class, "queueRef.key", "=", PersistenceHelper.getObjectIdentifier(this)));

		if (statusCodes.length > 0) {
			spec.appendAnd();
			spec.appendOpenParen();

			for (int i = 0; i < statusCodes.length; i++) {
				spec.appendSearchCondition(
						new SearchCondition(QueueEntry.class, "statusInfo.code", "=", statusCodes[i]));

				// An OR is placed only between conditions, never after the last one.
				if (statusCodes.length > i + 1) {
					spec.appendOr();
				}
			}

			spec.appendCloseParen();
		}

		int count = 0;

		QueryResult result = PersistenceServerHelper.manager.query(spec);

		// The count query yields one row; its value comes back as a BigDecimal.
		while (result.hasMoreElements()) {
			Object[] row = (Object[]) result.nextElement();

			count = ((BigDecimal) row[0]).intValue();
		}

		return count > 0;
	}

	// Splits a flat collection into groups of argTypes.length values and builds one READY entry
	// per group, all inserted in a single transaction. For example, 2 types and 6 values give 3
	// entries. An empty argTypes makes the modulo check throw ArithmeticException.
	public void addMultiEntry(WTPrincipal principal, String targetMethod, String targetClass,
			Class[] argTypes, Collection args) throws WTException {
		int argCount = argTypes.length;

		if (args == null) {
			throw new WTException("null Collection passed");
		}
		int size = args.size();

		if (size == 0) {
			throw new WTException("Zero length Collection passed");
		}
		if (size % argCount != 0) {
			throw new WTException("Error Collection.size % arg_types.length != 0");
		}
		WTArrayList entries = new WTArrayList();

		Iterator iterator = null;
		// Values are assigned in iteration order, so the collection's order decides which value
		// goes to which argument; a WTCollection is read through its persistableIterator.
		if ((args instanceof WTCollection))
			iterator = ((WTCollection) args).persistableIterator();
		else {
			iterator = args.iterator();
		}

		int entryCount = size / argCount;
		for (int m = 0; m < entryCount; m++) {
			QueueEntry entry = QueueEntry.newQueueEntry(this);

			entry.setEntryOwner(WTPrincipalReference.newWTPrincipalReference(principal));

			entry.setTargetMethod(targetMethod);
			entry.setTargetClass(targetClass);

			StatusInfo statusInfo = StatusInfo.newStatusInfo("READY");
			entry.setStatusInfo(statusInfo);

			Vector entryArgs = new Vector(argTypes.length);
			MethodArgument argument;
			for (int n = 0; n < argCount; n++) {
				Object value = iterator.next();

				argument = new MethodArgument(argTypes[n], value);

				entryArgs.addElement(argument);
			}
			entry.setArgs(entryArgs);

			entries.add(entry);
		}

		Transaction transaction = new Transaction();
		MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
		try {
			transaction.start();

			methodContext.put(STANDARD_QUEUE_SERVICE, "ProcessingQueue.addMultiEntry");

			// One insert of the whole list inside one transaction, so either every entry is stored
			// or none is.
			PersistenceServerHelper.manager.insert(entries);
			QueueEntryListener listener = new QueueEntryListener(getName());

			if (methodContext.get(listener) == null) {
				Transaction.addTransactionListener(listener);
				methodContext.put(listener, listener);
			}

			transaction.commit();
			transaction = null;
		} finally {
			methodContext.remove(STANDARD_QUEUE_SERVICE);
			if (transaction != null)
				transaction.rollback();
		}
	}

	// Reader for the current version: the superclass fields come first unless they were already
	// read, then interval.
	boolean readVersion_1079448543413087890L(ObjectInput input, long readSerialVersionUID, boolean superDone)
			throws IOException, ClassNotFoundException {
		if (!superDone) {
			super_readExternal_ProcessingQueue(input);
		}

		this.interval = input.readLong();
		return true;
	}

	// Loads the batch size on first use from wt.queue.execEntriesCount.<queue name>, falling back
	// to EXEC_ENTRIES_COUNT. It creates a MethodContext only if the thread has none and
	// unregisters only that one. It then picks the Oracle or the SQL Server query.
	QueryResult getReadyEntries() throws WTException {
		MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
		boolean ownContext = methodContext == null;

		if (this.queueExecEntriesCount < 0) {
			this.queueExecEntriesCount = properties
					.getProperty("wt.queue.execEntriesCount." + this.name, EXEC_ENTRIES_COUNT);
			if (this.queueExecEntriesCount < 1) {
				this.queueExecEntriesCount = 1;
			}
		}
		try {
			if (ownContext) {
				methodContext = new MethodContext(
						new QueuePseudoMethodArgs(this.CLASSNAME + "-" + getName(), "getReadyEntries"));
			}

			if ((DataServiceFactory.getDefault().getDatastore() instanceof Oracle)) {
				return getReadyEntriesOracle();
			}
			return getReadyEntriesSQLServer();
		} finally {
			if (ownContext)
				methodContext.unregister();
		}
	}

	// Caps the scan at the lowest READY entry number plus MAX_PROCESS_QUEUES × batch size; with a
	// minimum of 1000 and defaults, that is entry numbers below 1300. An inner sub-select takes
	// the ids of READY entries below that bound in entry-number order. The outer query joins full
	// entries to those ids, with batch size + 1 as the row-number limit.
	QueryResult getReadyEntriesOracle() throws WTException {
		Class entryClass = QueueEntry.class;

		QueryResult result = minEntry();

		// If minEntry returned no row, its empty result is returned as it is.
		if ((result.size() != 0) && (result.hasMoreElements())) {
			Object[] row = (Object[]) result.nextElement();

			// MIN over no matching rows gives null, so an empty result is returned.
			if (row[0] != null) {
				long maxEntryNumber = ((Number) row[0]).longValue() + MAX_PROCESS_QUEUES * this.queueExecEntriesCount;

				QuerySpec innerSpec = new QuerySpec();
				int innerIndex = innerSpec.addClassList(entryClass, false);

				innerSpec.appendSelect(new ClassAttribute(entryClass, "thePersistInfo.theObjectIdentifier.id"), innerIndex,
						true);

				ClassAttribute entryNumberAttribute = new ClassAttribute(entryClass, "entryNumber");

				innerSpec.appendSearchCondition(
						new SearchCondition(entryNumberAttribute, "<", new ConstantExpression(Long.valueOf(maxEntryNumber))));
				innerSpec.appendAnd();
				innerSpec.appendSearchCondition(new SearchCondition(QueueEntry.class, "queueRef.key", "=",
						PersistenceHelper.getObjectIdentifier(this)));
				innerSpec.appendAnd();
				innerSpec.appendSearchCondition(
						new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "READY"));
				innerSpec.appendOrderBy(QueueEntry.class, "entryNumber", false);

				QuerySpec outerSpec = new QuerySpec(entryClass);

				int entryIndex = outerSpec.addClassList(entryClass, true);
				int subSelectIndex = outerSpec.appendFrom(new SubSelectExpression(innerSpec));
				outerSpec.appendRowNumCondition(this.queueExecEntriesCount + 1);
				outerSpec.appendAnd();

				outerSpec.appendWhere(
						new SearchCondition(entryClass, "thePersistInfo.theObjectIdentifier.id", entryClass,
								"thePersistInfo.theObjectIdentifier.id"),
						new int[] { entryIndex, subSelectIndex });
				outerSpec.setAdvancedQueryEnabled(true);

				QueryResult outerResult = PersistenceServerHelper.manager.query(outerSpec);

				ObjectVector entries = new ObjectVector();

				while (outerResult.hasMoreElements()) {
					Persistable[] persistables = (Persistable[]) outerResult.nextElement();

					// Each row holds one persistable per class in the from list; only the entry at
					// entryIndex is kept.
					entries.addElement(persistables[entryIndex]);
				}

				result = new QueryResult(entries);
			} else {
				result = new QueryResult();
			}
		}
		return result;
	}

	// Same window and filters as the Oracle variant, but the row cap is a query limit of batch
	// size + 1.
	QueryResult getReadyEntriesSQLServer() throws WTException {
		Class entryClass = QueueEntry.class;

		QueryResult result = minEntry();

		if ((result.size() != 0) && (result.hasMoreElements())) {
			Object[] row = (Object[]) result.nextElement();

			if (row[0] != null) {
				long minEntryNumber = ((Number) row[0]).longValue();
				long maxEntryNumber = minEntryNumber + MAX_PROCESS_QUEUES * this.queueExecEntriesCount;

				if (getLogger().isTraceEnabled()) {
					getLogger().trace(">> ProcessingQueue.getReadyEntiresSQLServer returned " + minEntryNumber);
				}

				QuerySpec spec = new QuerySpec(entryClass);
				int i = 0;

				ClassAttribute entryNumberAttribute = new ClassAttribute(entryClass, "entryNumber");

				spec.appendSearchCondition(
						new SearchCondition(entryNumberAttribute, "<", new ConstantExpression(Long.valueOf(maxEntryNumber))));
				spec.appendAnd();
				spec.appendSearchCondition(new SearchCondition(QueueEntry.class, "queueRef.key", "=",
						PersistenceHelper.getObjectIdentifier(this)));

				spec.appendAnd();
				spec.appendSearchCondition(
						new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "READY"));
				spec.appendOrderBy(QueueEntry.class, "entryNumber", false);

				spec.setQueryLimit(this.queueExecEntriesCount + 1);
				try {
					result = PersistenceServerHelper.manager.query(spec);
				} catch (PartialResultException e) {
					result = e.getQueryResult();
				}
			} else {
				result = new QueryResult();
			}
		}
		return result;
	}

	// Finds the entry whose number equals this queue's lowest READY entry number. A query
	// exception is printed and null is returned.
	WtQueueEntry getNextReadyEntry() throws WTException {
		QueueEntry entry = null;
		Class entryClass = QueueEntry.class;

		QuerySpec minSpec = new QuerySpec();

		ClassAttribute entryNumberAttribute = new ClassAttribute(entryClass, "entryNumber");
		SQLFunction minFunction = new SQLFunction("MIN", entryNumberAttribute);

		minSpec.appendClassList(entryClass, false);
		minSpec.appendSearchCondition(
				new SearchCondition(QueueEntry.class, "queueRef.key", "=", PersistenceHelper.getObjectIdentifier(this)));

		minSpec.appendAnd();
		minSpec
				.appendSearchCondition(new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "READY"));

		minSpec.appendSelect(minFunction, 0, false);
		minSpec.setAdvancedQueryEnabled(true);

		QuerySpec spec = new QuerySpec();
		int entryIndex = spec.appendClassList(entryClass, true);

		spec.appendWhere(new SearchCondition(entryNumberAttribute, "=", new SubSelectExpression(minSpec)),
				new int[] { entryIndex });

		spec.setAdvancedQueryEnabled(true);

		QueryResult result = null;
		try {
			result = PersistenceServerHelper.manager.query(spec);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ((result != null) && (result.size() > 0)) {
			Object[] row = (Object[]) result.getEnumeration().nextElement();
			if ((row[0] instanceof QueueEntry)) {
				entry = (QueueEntry) row[0];
			}

		}

		return entry;
	}

	// Returns a single row holding MIN(entryNumber) over this queue's READY entries; the value is
	// null when there are none.
	QueryResult minEntry() throws WTException {
		Class entryClass = QueueEntry.class;

		QuerySpec spec = new QuerySpec();

		ClassAttribute entryNumberAttribute = new ClassAttribute(entryClass, "entryNumber");
		SQLFunction minFunction = new SQLFunction("MIN", entryNumberAttribute);

		spec.appendClassList(entryClass, false);
		spec.appendSearchCondition(
				new SearchCondition(QueueEntry.class, "queueRef.key", "=", PersistenceHelper.getObjectIdentifier(this)));

		spec.appendAnd();
		spec.appendSearchCondition(new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "READY"));

		spec.appendSelect(minFunction, 0, false);
		spec.setAdvancedQueryEnabled(true);

		return PersistenceServerHelper.manager.query(spec);
	}

	// Wraps getReadyEntries in a context named checkReadyEntries when the thread has none;
	// getReadyEntries then finds that context and does not create its own.
	QueryResult checkReadyEntries() throws WTException {
		MethodContext methodContext = MethodContext.getContext(Thread.currentThread());
		boolean ownContext = methodContext == null;
		try {
			if (ownContext) {
				methodContext = new MethodContext(
						new QueuePseudoMethodArgs(this.CLASSNAME + "-" + getName(), "checkReadyEntries"));
			}

			return getReadyEntries();
		} finally {
			if (ownContext)
				methodContext.unregister();
		}
	}

	// Runs ready entries until nothing is left, processing is stopped, or a result halts the
	// queue. Each entry runs in its own MethodContext holding QUEUE_NAME and QUEUE_ENTRY_NUM, with
	// the administrator as effective principal. The previous principal is restored afterwards.
	ProcessingQueue execEntries(Enumeration entries) throws WTException {
		int i = 0;
		int stopped = 0;
		boolean halt = false;

		Enumeration readyEntries = entries;

		WTPrincipal administrator = getAdministrator();

		WTPrincipal previousPrincipal = null;
		MethodContext methodContext = null;
		while (true)
		{
			// set when the batch must be restarted: an entry went back to READY/SKIP or the batch size was reached
			int restart = 0;
			int processed = 0;
			// A null enumeration, whether on the first pass or after a full batch, triggers a new
			// query.
			if (readyEntries == null) {
				readyEntries = getReadyEntries();
			}

			while (readyEntries.hasMoreElements()) {
				// Checked before every entry, so a stop request or a halting result ends the loop
				// before the next entry starts.
				if ((stopProcessing(getName())) || (halt)){
					stopped = 1;
					break;
				}else {
					try {
						methodContext = new MethodContext(
								new QueuePseudoMethodArgs(this.CLASSNAME + "-" + getName(), "execEntries"));
						methodContext.put("QUEUE_NAME", getName());

						previousPrincipal = SessionContext.setEffectivePrincipal(administrator);

						processed++;

						this.recordStats = true;
						QueueEntry entry = (QueueEntry) readyEntries.nextElement();
						methodContext.put("QUEUE_ENTRY_NUM", entry.getEntryNumber());
						QueueEntry result = (QueueEntry) execEntry(entry);

						if (result != null) {
							String code = result.getStatusInfo().getCode();
							// A READY or SKIP result ends the inner loop. Unless the batch limit
							// was reached, the outer loop goes on with the same enumeration and
							// processed reset to 0.
							if ((code.equals("READY")) || (code.equals("SKIP"))) {
								restart = 1;
								break;
							} else
								halt = processResultStatus(result);
						}
						else
						{
							getLogger()
							.error(">> ProcessingQueue.execEntries null result returned, entry deleted before completion");
						}
					} catch (Exception e) {
						// An exception from one entry is logged and the loop continues with the
						// next entry.
						getLogger().error(">> Uncaught Exception occurred in execEntry : ", e);
					} finally {
						SessionContext.setEffectivePrincipal(previousPrincipal);
						if (methodContext != null) {
							methodContext.unregister();
							methodContext = null;
						}
					}
				}
			}
			// Reaching the batch size starts a fresh query; for example, with a size of 6 and 7
			// rows fetched, all 7 run and then READY entries are read again. A stopped loop never
			// queries again.
			if ((stopped == 0) && (processed >= this.queueExecEntriesCount)) {
				restart = 1;
				readyEntries = null;
			}

			if (restart == 0)
				return this;
		}
	}

	boolean getRecordStats() {
		return this.recordStats;
	}

	void setRecordStats(boolean recordStats) {
		this.recordStats = recordStats;
	}

	Class getQType() {
		return ProcessingQueue.class;
	}

	// Counts this queue's entries that are not marked for delete, optionally only those with one
	// status code. A status is turned into its code through StatusInfo before it is compared. A
	// null status counts all codes, and 0 is returned if no row comes back.
	Integer getCount(String status) throws WTException {
		try {
			QuerySpec spec = new QuerySpec();

			spec.appendSelect(SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);

			int fromIndex = spec.appendFrom(new ClassTableExpression(QueueEntry.class));

			spec.appendWhere(new SearchCondition(QueueEntry.class, "queueRef.key", "=",
					PersistenceHelper.getObjectIdentifier(this)), new int[] { fromIndex });

			if (status != null) {
				StatusInfo statusInfo = StatusInfo.newStatusInfo(status);

				spec
						.appendAnd();
				spec
						.appendWhere(new SearchCondition(QueueEntry.class, "statusInfo.code", "=", statusInfo.getCode()),
								new int[] { fromIndex });
			}

			SearchCondition notDeletedCondition = new SearchCondition(QueueEntry.class, "thePersistInfo.markForDelete",
					"=", 0L);

			spec
			.appendAnd();
			spec
					.appendWhere(notDeletedCondition, new int[] { 0 });

			spec
			.setAdvancedQueryEnabled(true);

			QueryResult result = PersistenceServerHelper.manager.query(spec);

			if (result.hasMoreElements()) {
				Object[] row = (Object[]) result.nextElement();
				return ((BigDecimal) row[0]).intValue();
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
		return 0;
	}

	// Returns rows of entryNumber and startExec, not full entries, for this queue's EXECUTING
	// entries.
	QueryResult getExecutingEntries() throws WTException {
		Object unused = null;
		try {
			Class entryClass = QueueEntry.class;

			QuerySpec spec = new QuerySpec();
			int fromIndex = spec.appendFrom(new ClassTableExpression(QueueEntry.class));
			spec.appendSelect(new ClassAttribute(entryClass, "entryNumber"), false);

			spec.appendSelect(new ClassAttribute(entryClass, "startExec"), false);

			spec.appendWhere(new SearchCondition(QueueEntry.class, "queueRef.key", "=",
					PersistenceHelper.getObjectIdentifier(this)), new int[] { fromIndex });
			spec.appendAnd();
			spec.appendWhere(
					new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "EXECUTING"), new int[] { fromIndex });
			spec.setAdvancedQueryEnabled(true);

			return PersistenceServerHelper.manager.query(spec);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	// Returns full entries that are still EXECUTING and have a startExec at or before time, in
	// epoch milliseconds; for example, now minus 3600000 finds entries started at least an hour
	// ago.
	QueryResult getResetCheckExecEntries(long time) throws WTException {
		Object unused = null;
		try {
			Class entryClass = QueueEntry.class;

			Date date = new Date(time);

			QuerySpec spec = new QuerySpec();

			ClassAttribute startExecAttribute = new ClassAttribute(entryClass, "startExec");

			spec.appendClassList(entryClass, true);
			spec.appendSearchCondition(new SearchCondition(QueueEntry.class, "queueRef.key", "=",
					PersistenceHelper.getObjectIdentifier(this)));

			spec.appendAnd();
			spec.appendSearchCondition(
					new SearchCondition(QueueEntry.class, "statusInfo.code", "=", "EXECUTING"));

			spec.appendAnd();
			spec
					.appendSearchCondition(new SearchCondition(startExecAttribute, "<=",
							DateExpression.newExpression(date)), 0, -1);
			spec.setAdvancedQueryEnabled(true);

			return PersistenceServerHelper.manager.query(spec);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	// Queue threads supply a logger for this class and queue name; any other thread gets the root
	// logger.
	Logger getLogger() {
		Thread thread = Thread.currentThread();

		if ((thread instanceof WtQueueThread)) {
			return ((WtQueueThread) thread).getLogger(this.CLASSNAME, getName());
		}
		return LogR.getLogger("root");
	}

	// Stores the new failure count. Above getExceptionRetries (for example, a count of 4 with 3
	// retries), the entry is either removed or stamped with endExec and saved, and it is returned
	// with NOTIFY carrying the original message. Otherwise READY is saved so the entry runs again,
	// SUSPENDED is set only on the returned copy, and the whole queue is suspended.
	QueueEntry processSevere(QueueEntry entry, StatusInfo statusInfo, long failureCount)
			throws WTException {
		entry.setFailureCount(failureCount);
		if (failureCount > getExceptionRetries()) {
			if (isRemoveFailedEntires()) {
				removeEntry(entry);
			} else {
				entry.setEndExec(new Timestamp(System.currentTimeMillis()));
				entry = (QueueEntry) entry.update();
			}

			StatusInfo notifyStatus = StatusInfo.newStatusInfo("NOTIFY");

			notifyStatus.setMessage(statusInfo.getMessage());
			entry.setStatusInfo(notifyStatus);
		} else {
			entry.setStatusInfo(StatusInfo.newStatusInfo("READY"));
			entry = (QueueEntry) entry.update();
			entry.setStatusInfo(StatusInfo.newStatusInfo("SUSPENDED"));

			// getSuspendDuration is in seconds, so a duration of 60 suspends the queue until 60000
			// ms from now.
			setSuspendUntil(
					getSuspendDuration() * 1000L + System.currentTimeMillis());
			try
			{
				// A failed queue update is printed rather than thrown, so the entry is still
				// returned.
				update();
			} catch (WTException e) {
				e.printStackTrace();
			}
		}
		return entry;
	}

	// Synchronizes on the queue so concurrent callers create the statistics object only once per
	// queue.
	WtQueueStats createStats() throws WTException {
		synchronized (this) {
			if (this.stats == null) {
				this.stats = PQStats.getStats(getName());
			}
		}
		return this.stats;
	}

	// Creates the statistics object on first use; later calls replace it with the result of its
	// refresh.
	WtQueueStats getStats() throws WTException {
		if (this.stats == null) {
			this.stats = createStats();
		} else {
			this.stats = this.stats.refresh();
		}
		return this.stats;
	}
}
