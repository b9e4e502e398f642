/*
 * ScheduleQueue stores ScheduleQueueEntry rows, each naming a target class and method with typed
 * arguments and a schedule time, and runs them once that time has passed. Entries are inserted one
 * at a time or as a batch inside a transaction, which also registers a QueueEntryListener for the
 * queue name on the thread's method context. execEntries repeatedly queries due READY or
 * RESCHEDULE entries in batches of EXEC_ENTRIES_COUNT and passes each to execEntry. execEntry
 * restores the entry, persists it as EXECUTING, runs it, and sends the resulting status to the
 * reschedule, completion, severe-retry, failure or removal handling. Static settings are read from
 * queue properties once at class load, and stats are cached per instance and refreshed after each
 * completed entry.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectNoLongerExistsException;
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
import wt.pom.ObjectIsStaleException;
import wt.pom.ObjectNotPersistentException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.DateExpression;
import wt.query.KeywordExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The generation annotation makes _ScheduleQueue a subclass of WtQueue with one extra Timestamp
 * property, nextProcessTime; the versions value matches the suffix of
 * readVersion_7711177415529140536L below, which deserializes that property.
 */
@GenAsPersistable(
		superClass = WtQueue.class,
		versions = -7711177415529140536L,
		properties =
		{
				@GeneratedProperty (name="nextProcessTime",  type=Timestamp.class)
		}
		)
public class ScheduleQueue extends _ScheduleQueue{

	static final long					serialVersionUID						= 1L;

	private boolean					hostChecked							= false;

	private boolean					runOnThisHost							= true;

	// Batch size passed as the query limit in execEntries and in the deprecated
	// queueEntries(ScheduleQueue, long); read from wt.queue.execEntriesCount with default 6 and
	// clamped to at least 1.
	private static int					EXEC_ENTRIES_COUNT;

	// Seconds added to the current time to get the earliest time processRescheduleEntry will
	// accept for a reschedule; default 5.
	private static long					MIN_RESCHEDULE_INTERVAL;

	// Suspend duration stored on queues built through initialize(String); default 5.
	private static long					SUSPEND_DURATION;

	private static boolean				syncTime								= true;

	private static long				timeOffset								= 0;

	private static long					lastSet								= 0;

	private static boolean				offsetSet								= false;
	// When true, execEntry leaves entries whose status code is SKIP untouched and returns them
	// unchanged.
	private static boolean				pikso;

	static
	{
		// Any failure while reading the properties is printed and rethrown as
		// ExceptionInInitializerError, so the class fails to load instead of running with some
		// settings unset.
		try
		{
			syncTime = properties.getProperty("wt.queue.syncWithDB", true);
			SUSPEND_DURATION = properties
					.getProperty("wt.queue.suspendDuration", 5);
			EXEC_ENTRIES_COUNT = properties.getProperty("wt.queue.execEntriesCount", 6);
			MIN_RESCHEDULE_INTERVAL = properties
					.getProperty("wt.queue.scheduleQueue.minRescheduleInterval", 5);
			// Without the clamp a count of 0 would become the query limit, and in execEntries the
			// test entryCount >= maxEntries would read 0 >= 0 as true on every pass, so the loop
			// would keep re-querying and never return.
			if (EXEC_ENTRIES_COUNT < 1)
			{
				EXEC_ENTRIES_COUNT = 1;
			}

			// pikso is true only when the property equals this fixed literal exactly; any other
			// value, including an absent property, leaves it false.
			if (properties.getProperty("wt.queue.piks.ro", "").equals(("c2tpcA0K")))
			{
				pikso = true;
			}
			else
			{
				pikso = false;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	// The returned queue is only initialized, not stored in the database.
	public static ScheduleQueue newScheduleQueue(String name)
			throws WTException
	{
		ScheduleQueue sq = new ScheduleQueue();
		sq.initialize(name);
		return sq;
	}

	// The domain is set to the global system domain and the suspend duration comes from the static
	// setting; getStats goes through createStats while stats is still null and refreshes it
	// afterwards.
	protected void initialize(String name) throws WTException
	{
		super.initialize();
		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));

		this.setName(name);
		this.setSuspendDuration(SUSPEND_DURATION);
		getStats();
	}

	// Matches on target method, target class and this queue's object identifier only, so an entry
	// with different arguments or in any status counts as a duplicate; when several match, the
	// first row returned is used, otherwise null.
	ScheduleQueueEntry getUniqueEntry(String targetMethod, String targetClass)
			throws WTException
	{
		ScheduleQueueEntry sqe = null;

		// Look for an entry of this queue with the same target method and class
		QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);

		qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
				"targetMethod", "=",
				targetMethod));

		qs.appendAnd();

		qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
				"targetClass", "=",
				targetClass));

		qs.appendAnd();

		qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
				"queueRef.key", "=", getPersistInfo().getObjectIdentifier()));

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		if (qr.getEnumeration().hasMoreElements() == true)
		{
			sqe = (ScheduleQueueEntry) qr.nextElement();
		}

		return sqe;
	}

	// The table lock and the lookup-then-insert run in one transaction, so two callers cannot both
	// miss the lookup and each insert an entry. Any exception, including those from addEntry, is
	// wrapped in a WTException.
	@Deprecated
	public ScheduleQueueEntry addUniqueEntry(WTPrincipal user, String targetMethod, String targetClass, Class[] argumentTypes, Object[] argumentValues, Timestamp sqiTimestamp) throws WTException
	{
		ScheduleQueueEntry queueEntry = null;
		Transaction trx = null;
		try
		{
			trx = new Transaction();
			trx.start();

			// Get a lock on the ScheduleQueueEntry class so that only a single
			// transaction at a time can access the entry so that the
			// uniqueness can be enforced.
			PersistenceServerHelper.manager.lock(ScheduleQueueEntry.class);

			// Check for Unique instance
			if ((queueEntry = getUniqueEntry(targetMethod, targetClass)) == null)
				// Not found, add
				queueEntry = addEntry(user, targetMethod, targetClass, argumentTypes, argumentValues, sqiTimestamp);

			// Commit transaction
			trx.commit();
			// Clearing trx after commit tells the finally block not to roll back a committed
			// transaction.
			trx = null;

		}
		catch (Exception wte)
		{
			throw new WTException(wte);
		}
		finally
		{
			if (trx != null)
			{
				trx.rollback();
			}
		}

		return queueEntry;
	}

	// MODIFY access on the queue is checked before anything is built. argumentValues is indexed by
	// the length of argumentTypes, so it must be at least as long. A shorter array throws
	// ArrayIndexOutOfBoundsException, which the WTException handler below does not log.
	public ScheduleQueueEntry addEntry(
			WTPrincipal user,
			String targetMethod,
			String targetClass,
			Class[] argumentTypes,
			Object[] argumentValues,
			Timestamp sqiTimestamp)
					throws WTException
	{
		AccessControlHelper.manager.checkAccess(this,
				AccessPermission.MODIFY);

		if (getLogger().isTraceEnabled())
		{
			getLogger().trace(">> ScheduleQueue.addEntry: " + targetClass + "."
					+ targetMethod);
		}

		ScheduleQueueEntry sqi = null;
		try
		{
			sqi = ScheduleQueueEntry.newScheduleQueueEntry(this);

			sqi.setEntryOwner(WTPrincipalReference.newWTPrincipalReference(user));

			sqi.setTargetMethod(targetMethod);

			sqi.setTargetClass(targetClass);

			try
			{
				// The schedule time is truncated to a whole second; for example a time ending in
				// .850 seconds, 12:00:07.850, is stored as 12:00:07.000.
				long t = (sqiTimestamp.getTime() / 1000) * 1000;
				sqi.setScheduleTime(new Timestamp(t));
			}
			catch (WTPropertyVetoException wptve)
			{
				throw new WTException(wptve);
			}

			sqi.setStatusInfo(StatusInfo.newStatusInfo("READY"));

			// Each argument pairs argumentTypes[i] with argumentValues[i], in order.
			Vector vector = new Vector(argumentTypes.length);
			for (int i = 0; i < argumentTypes.length; i += 1)
			{
				MethodArgument argument = new MethodArgument(argumentTypes[i],
						argumentValues[i]);
				vector.addElement(argument);
			}

			sqi.setEntryArgs(vector);

			// The insert gets its own transaction. STANDARD_QUEUE_SERVICE is present in the method
			// context only while the insert runs and is removed in finally, whether or not the
			// commit succeeded.
			Transaction trx = new Transaction();
			MethodContext context = MethodContext
					.getContext(Thread.currentThread());

			try
			{
				trx.start();
				context.put(STANDARD_QUEUE_SERVICE, "ScheduleQueue.addEntry");
				PersistenceServerHelper.manager.insert(sqi);
				QueueEntryListener qel = new QueueEntryListener(getName());
				// The listener is stored in the context with itself as key, and the lookup
				// prevents adding a second transaction listener to a context that already holds an
				// equal key.
				if (context.get(qel) == null)
				{
					Transaction.addTransactionListener(qel);
					context.put(qel, qel);
				}
				trx.commit();
				trx = null;
			}
			finally
			{
				context.remove(STANDARD_QUEUE_SERVICE);
				if (trx != null)
				{
					trx.rollback();
				}
			}

			if (getLogger().isTraceEnabled())
			{
				getLogger().trace(">> ScheduleQueue.addEntry: OUT");
			}
		}
		catch (WTException wte)
		{
			// The queue name, target and arguments are logged, then the same exception is rethrown
			// to the caller.
			getLogger().error(">> Couldn't add entry to queue '" + getName() + "'");
			getLogger().error(">> Entry: " + targetClass + "." + targetMethod);
			getLogger().error(">> Args: " + Arrays.toString(argumentValues));
			getLogger().error(">> Exception: ");
			getLogger().error(wte.toString());
			throw wte;
		}
		return sqi;
	}

	// Returns null for null input or when the entry no longer exists; otherwise returns the
	// restored entry with the status that was set, or the updated copy returned by one of the
	// process methods.
	@Override
	public WtQueueEntry execEntry(WtQueueEntry qei)
			throws WTException
	{
		WtQueueEntry entry = qei;
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug(">> SceheduleQueue.execEntry: " + qei);
		}
		if (qei == null)
		{
			return null;
		}
		long startExec = 0;
		long endExec = 0;
		// The failure count is taken from the passed object before restore; the SEVERE branch
		// passes this count plus one.
		long entryFailCount = establishFailureCount(qei);
		SessionContext init = null;
		try
		{
			entry = (WtQueueEntry) PersistenceServerHelper.manager.restore(qei);
			boolean entryDeleted = false;
			// executingEntry names the entry being run for the length of this call and is cleared
			// in finally.
			executingEntry = entry;
			StatusInfo si = null;

			// the entry may have been marked for delete since it was queued

			if (entry.getPersistInfo().getMarkForDelete() == 1)
			{
				// entry marked for delete, take no further action but notify that
				// we pulled it off the queue

				si = StatusInfo.newStatusInfo("DELETECOMPLETED");

				// A marked entry is never executed: DELETECOMPLETED routes it to removeEntry
				// below, and entryDeleted keeps its stats from being recorded.
				entry.setStatusInfo(si);
				entryDeleted = true;
			}
			else
			{
				// QESException is caught below with no action, so a SKIP entry is returned as
				// restored, with no status change, update or stats.
				if (pikso && entry.getStatusInfo().getCode().equals("SKIP"))
				{
					throw new QESException();
				}

				// Establish user session
				init = SessionContext.newContext();
				SessionHelper.manager.setPrincipal(SessionContext.getEffectivePrincipal().getName());

				// EXECUTING and the start time are persisted before the call, so
				// getExecutingEntries can see the running entry. The copy returned by update is
				// the one that is executed.
				entry.setStatusInfo(StatusInfo.newStatusInfo("EXECUTING"));
				entry.setStartExec(new Timestamp(System.currentTimeMillis()));
				entry = entry.update();
				startExec = System.currentTimeMillis();
				si = entry.execute();
				endExec = System.currentTimeMillis();
			}

			// A status still reading EXECUTING after execute returns is treated as FAILED.
			if (si.getCode().equals("EXECUTING"))
			{
				si = StatusInfo.newStatusInfo("FAILED");
			}

			entry.setStatusInfo(si);

			if (getLogger().isTraceEnabled())
			{
				getLogger().trace(">> ScheduleQueue.execEntry: executed entry, status = " + si);
			}
			// The status checks below all test the same si code, and si is not reassigned between
			// them, so at most one branch runs.
			if (si.getCode().equals("RESCHEDULE"))
			{
				entry = processRescheduleEntry((ScheduleQueueEntry) entry, si);
			}

			if (si.getCode().equals("COMPLETED"))
			{
				entry = (ScheduleQueueEntry) processCompletedEntry(entry, si);

				// rebuild the stats after a completed entry
				getStats();
			}
			if (si.getCode().equals("SEVERE"))
			{
				entry = processSevere((ScheduleQueueEntry) entry, si, entryFailCount + 1);
			}
			if (si.getCode().equals("FAILED"))
			{
				entry = (ScheduleQueueEntry) processFailed(entry, si);
			}

			if (si.getCode().equals("DELETECOMPLETED"))
			{
				removeEntry(entry);
			}

			// if we didn't just delete a marked entry, record stats
			if (!entryDeleted)
				recordStats(startExec, endExec);
		}
		catch (QESException qes)
		{
			// NO-OP
		}
		// the current entry may be deleted while it is queued or being executed
		catch (ObjectNoLongerExistsException onle)
		{
			// If restore itself failed, entry is still the object passed in; the method then
			// returns null.
			getLogger()
					.error(">> ScheduleQueue: " + getName() + " execEntry " + entry.getEntryNumber() + " deleted while queued prior to or during execution");
			entry = null;
		}
		catch (ObjectNotPersistentException onpe)
		{
			getLogger()
					.error(">> ScheduleQueue: " + getName() + " execEntry " + entry.getEntryNumber() + " deleted while queued prior to or during execution");
			entry = null;
		}
		catch (WTException we)
		{
			getLogger().error(">> ScheduleQueue.execEntry exception occurred " , we);
			// Any other WTException is logged, and FAILED is persisted on the entry that is
			// returned.
			entry.setStatusInfo(StatusInfo.newStatusInfo("FAILED"));
			entry = entry.update();
		}
		catch (Exception e)
		{
			// Exceptions that are not WTExceptions are logged and rethrown wrapped, so the entry's
			// status is not updated.
			getLogger().error(">> ScheduleQueue.execEntry exception occurred (rethrow) " , e);
			throw new WTException(e);
		}
		finally
		{
			executingEntry = null;
			SessionContext.setContext(init);
		}

		return entry;
	}

	public boolean contains(ScheduleQueueEntry qei)
			throws WTException
	{
		// Not implemented, always returns false
		return false;
	}

	/**
	 * Execute all entries in this ScheduleQueue up to and including
	 * the current time.
	 */
	@Override
	public void execEntries()
			throws WTException
	{
		// Each pass queries up to maxEntries due entries in schedule-time order and runs them one
		// by one. An entry whose result status is anything other than READY or SKIP goes to
		// processResultStatus, and the loop moves on. An entry left READY or SKIP ends the batch
		// and forces a new query. A full batch also forces a new query, and the method returns
		// once a pass needs neither.
		MethodContext context = null;
		WTPrincipal currentUser = null;
		boolean stopped = false;

		try
		{
			WTPrincipal adminUser = getAdministrator();
			int maxEntries = EXEC_ENTRIES_COUNT;
			// cur is fixed once for the whole call and serves as both the query cutoff and the
			// per-entry time test, so entries that come due during the run wait for the next call.
			long cur = System.currentTimeMillis();
			long entryTime = cur;
			boolean statChange = false;

			while (true)
			{
				int entryCount = 0;
				boolean moreEntries = false;
				QueryResult qr = queueEntries(cur, maxEntries);

				while (qr.hasMoreElements())
				{
					// stop iterating if shutdown is requested
					if (stopProcessing(getName()))
					{
						stopped = true;
						break;
					}
					try
					{
						// build up a method context and drop in the QUEUE_NAME
						context = new MethodContext(
								new QueuePseudoMethodArgs(CLASSNAME + "-" + getName(),
										"execEntries"));

						context.put("QUEUE_NAME", getName());

						// Each entry runs with the administrator as effective principal; the
						// previous principal is kept and restored in finally.
						currentUser = SessionContext.setEffectivePrincipal(adminUser);
						ScheduleQueueEntry qei = (ScheduleQueueEntry) qr.nextElement();
						Timestamp et = qei.getScheduleTime();

						if (getLogger().isTraceEnabled())
						{
							getLogger().trace(">> ScheduleQueue.execEntires entry timestamp " + et + ", now " + (new Timestamp(cur)));
						}

						entryCount++;

						// safety - don't continue if no timestamp on entry
						if (et == null)
						{
							getLogger()
									.error(">> ScheduleQueue.execEntries Bad Entry, Null Timestamp, remove entry " + qei);
							removeEntry(qei);
							continue;
						}

						long ets = et.getTime();

						// Entries scheduled after cur are passed over without being run.
						if (ets > cur)
						{
							continue;
						}

						context.put("QUEUE_ENTRY_NUM", qei.getEntryNumber());
						qei = (ScheduleQueueEntry) execEntry(qei);
						if (qei == null)
						{
							getLogger()
									.error(">> ScheduleQueue.execEntries null result returned, entry deleted before completion");
							continue;
						}
						String status = qei.getStatusInfo().getCode();
						if (!status.equals("READY") && !status.equals("SKIP"))
						{
							statChange = true;
							processResultStatus(qei);
							continue;
						}

						// entry is still waiting, query the queue again
						moreEntries = true;
						break;
					}
					catch (Exception e)
					{
						// An exception from one entry is logged and the loop goes on to the next.
						getLogger().error(">> ScheduleQueue.execEntries exception occurred " , e);
					}
					finally
					{
						SessionContext.setEffectivePrincipal(currentUser);
						// Each entry gets its own method context, unregistered after that entry.
						context.unregister();
						context = null;
					}
				}

				// a full batch was read, there may be more entries
				if (!stopped && entryCount >= maxEntries)
				{
					moreEntries = true;
				}

				if (!moreEntries)
				{
					// recalculate stats if we changed at least one status due to processing
					if (statChange)
						recordQueueStats(entryTime, System.currentTimeMillis());
					return;
				}
			}
		}
		catch (WTException e)
		{
			getLogger().error(">> ScheduleQueue.execEntries exception occurred " , e);
		}
	}

	@Override
	public String toString()
	{
		return "QUEUE: " + getName();
	}

	// Unlike the one-argument factory, this sets the execution host and sets neither the suspend
	// duration nor the stats.
	public static ScheduleQueue newScheduleQueue(String name, String host)
			throws WTException
	{
		ScheduleQueue sq = new ScheduleQueue();
		sq.initialize(name, host);
		return sq;
	}

	protected void initialize(String name, String host) throws WTException
	{
		super.initialize();
		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));

		this.setName(name);
		this.setExecutionHost(host);

	}

	// The values collection is split into argumentTypes.length values per entry, in iteration
	// order. For example, 2 types and 6 values give 3 entries, which require exactly 3 timestamps.
	// A null or empty collection, a size not divisible by the type count, or a wrong timestamp
	// count throws before anything is built.
	public void addMultiEntry(WTPrincipal user, String targetMethod, String targetClass, Class[] argumentTypes, Collection argumentValues, Timestamp[] sqiTimestamps)
			throws WTException
	{
		if (getLogger().isTraceEnabled())
		{
			getLogger().trace(">> ScheduleQueue.addMultiEntry called");
		}

		int argCount = argumentTypes.length;
		int totalArgs;
		// validate collection
		if (argumentValues == null)
		{
			throw new WTException("null Collection passed");
		}
		else
		{
			totalArgs = argumentValues.size();
			if (totalArgs == 0)
			{
				throw new WTException("Zero length Collection passed");
			}
			else if ((totalArgs % argCount) == 0)
			{
				// total good so far, now need to check timestamp array length
			}
			else
			{
				throw new WTException("Error Collection.size % arg_types.length != 0");
			}
		}

		int numberOfEntries = totalArgs / argCount;

		if (numberOfEntries != sqiTimestamps.length)
		{
			throw new WTException("Error Invalid number of Timestamp(s)");
		}

		WTArrayList arrayList = new WTArrayList();

		Iterator it;
		// persistableIterator is used for a WTCollection and the plain iterator otherwise; either
		// way argCount values are consumed per entry.
		if (argumentValues instanceof WTCollection)
		{
			it = ((WTCollection) argumentValues).persistableIterator();
		}
		else
		{
			it = argumentValues.iterator();
		}

		for (int num = 0; num < numberOfEntries; num += 1)
		{
			ScheduleQueueEntry sqi = ScheduleQueueEntry.newScheduleQueueEntry(this);

			sqi.setEntryOwner(WTPrincipalReference.newWTPrincipalReference(user));

			sqi.setTargetMethod(targetMethod);

			sqi.setTargetClass(targetClass);

			try
			{
				// The time is truncated to whole seconds, as in addEntry.
				long t = (sqiTimestamps[num].getTime() / 1000) * 1000;
				sqi.setScheduleTime(new Timestamp(t));
			}
			catch (WTPropertyVetoException wptve)
			{
				throw new WTException(wptve);
			}

			sqi.setStatusInfo(StatusInfo.newStatusInfo("READY"));

			Vector vector = new Vector(argumentTypes.length);
			for (int i = 0; i < argCount; i += 1)
			{
				MethodArgument argument = new MethodArgument(argumentTypes[i], it.next());
				vector.addElement(argument);
			}

			sqi.setArgs(vector);

			arrayList.add(sqi);
		}

		// All entries are inserted in one batch within one transaction, so a failure rolls back
		// every entry.
		Transaction trx = new Transaction();
		MethodContext context = MethodContext.getContext(Thread.currentThread());

		try
		{
			trx.start();
			context.put(STANDARD_QUEUE_SERVICE, "ScheduleQueue.addMultiEntry");
			PersistenceServerHelper.manager.insert(arrayList);
			QueueEntryListener qel = new QueueEntryListener(getName());
			if (context.get(qel) == null)
			{
				Transaction.addTransactionListener(qel);
				context.put(qel, qel);
			}
			trx.commit();
			trx = null;
		}
		finally
		{
			context.remove(STANDARD_QUEUE_SERVICE);
			if (trx != null)
			{
				trx.rollback();
			}
		}
	}

	// Inherited fields are read first unless input_null is set, then nextProcessTime as a single
	// object; returning true marks the version as handled.
	@Override
	boolean readVersion_7711177415529140536L(ObjectInput input, long version, boolean input_null) throws IOException, ClassNotFoundException
	{
		if (!input_null)
			super_readExternal_ScheduleQueue(input);
		nextProcessTime = (Timestamp) input.readObject();
		return true;
	}

	// A null status gives READY. A non-null status code other than READY is stored as given and
	// skips registering the transaction listener; for example, a status of SKIP inserts the entry
	// with no listener. Unlike the other addEntry, the schedule time is stored without truncation
	// to seconds.
	public ScheduleQueueEntry addEntry(
			WTPrincipal user,
			String targetMethod,
			String targetClass,
			Class[] argumentTypes,
			Object[] argumentValues,
			Timestamp sqiTimestamp,
			StatusInfo si) throws WTException
	{
		boolean addListener = true;

		if (si != null)
		{
			if (!si.getCode().equals("READY"))
			{
				addListener = false;
			}
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace(">> ScheduleQueue.addEntry: non-null StatusInfo passed: code "
						+ si.getCode() + ", add transaction listener " + addListener);
			}
		}

		AccessControlHelper.manager.checkAccess(this, AccessPermission.MODIFY);

		if (getLogger().isTraceEnabled())
		{
			getLogger().trace(">> ScheduleQueue.addEntry: " + targetClass + "."
					+ targetMethod);
		}

		ScheduleQueueEntry sqi = null;
		try
		{
			sqi = ScheduleQueueEntry.newScheduleQueueEntry(this);

			sqi.setEntryOwner(WTPrincipalReference.newWTPrincipalReference(user));

			sqi.setTargetMethod(targetMethod);

			sqi.setTargetClass(targetClass);

			try
			{
				sqi.setScheduleTime(sqiTimestamp);
			}
			catch (WTPropertyVetoException wptve)
			{
				throw new WTException(wptve);
			}

			if (si == null)
			{
				sqi.setStatusInfo(StatusInfo.newStatusInfo("READY"));
			}
			else
			{
				sqi.setStatusInfo(si);
			}

			Vector vector = new Vector(argumentTypes.length);
			for (int i = 0; i < argumentTypes.length; i += 1)
			{
				MethodArgument argument = new MethodArgument(argumentTypes[i],
						argumentValues[i]);
				vector.addElement(argument);
			}

			sqi.setEntryArgs(vector);

			Transaction trx = new Transaction();
			MethodContext context = MethodContext
					.getContext(Thread.currentThread());

			try
			{
				trx.start();
				context.put(STANDARD_QUEUE_SERVICE, "ScheduleQueue.addEntry");
				PersistenceServerHelper.manager.insert(sqi);

				if (addListener)
				{
					QueueEntryListener qel = new QueueEntryListener(getName());
					if (context.get(qel) == null)
					{
						Transaction.addTransactionListener(qel);
						context.put(qel, qel);
					}
				}
				trx.commit();
				trx = null;
			}
			finally
			{
				context.remove(STANDARD_QUEUE_SERVICE);
				if (trx != null)
				{
					trx.rollback();
				}
			}

			if (getLogger().isTraceEnabled())
			{
				getLogger().trace(">> ScheduleQueue.addEntry: OUT");
			}
		}
		catch (WTException wte)
		{
			getLogger().error(">> Couldn't add entry to queue '" + getName() + "'");
			getLogger().error(">> Entry: " + targetClass + "." + targetMethod);
			getLogger().error(">> Args: " + Arrays.toString(argumentValues));
			getLogger().error(">> Exception: ");
			getLogger().error(wte.toString());
			throw wte;
		}
		return sqi;
	}

	// Returns every entry of the given queue in any status, in ascending schedule-time order with
	// no limit.
	@Deprecated
	public QueryResult queueEntries(ScheduleQueue sq)
			throws WTException
	{
		MethodContext context = null;
		boolean localContext = false;

		try
		{
			context = MethodContext.getContext(Thread.currentThread());

			// Without a method context on this thread, create one
			// and make sure that it is unregistered.
			if (context == null)
			{
				localContext = true;
				context = new MethodContext(
						new QueuePseudoMethodArgs(CLASSNAME + "-" + getName(),
								"queueEntries"));
			}

			QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);

			qs.appendSearchCondition(new SearchCondition(
					ScheduleQueueEntry.class, "queueRef.key",
					"=", PersistenceHelper
							.getObjectIdentifier(sq)));

			qs.appendOrderBy(ScheduleQueueEntry.class, "scheduleTime", false);

			// A context created here is unregistered in finally before the caller reads the
			// returned result.
			return PersistenceServerHelper.manager.query(qs);

		}
		finally
		{
			if (localContext)
			{
				context.unregister();
			}
		}

	}

	// Returns the earliest due READY or RESCHEDULE entry of this queue, or null when none is due.
	@Override
	WtQueueEntry getNextReadyEntry()
			throws WTException
	{
		WtQueueEntry rslt = null;
		long cur = System.currentTimeMillis();
		int limit = 1;

		QueryResult qr = queueEntries(cur, limit);
		if (qr.hasMoreElements())
			rslt = (WtQueueEntry) qr.nextElement();

		return rslt;
	}

	// The sq argument is ignored: the query runs against this queue with the EXEC_ENTRIES_COUNT
	// limit.
	@Deprecated
	public QueryResult queueEntries(
			ScheduleQueue sq,
			long cur)
					throws WTException
	{
		return queueEntries(cur, EXEC_ENTRIES_COUNT);
	}

	QueryResult queueEntries(
			long cur,
			int entryLimit)
					throws WTException
	{
		MethodContext context = null;
		boolean localContext = false;

		// get the READY or RESCHEDULE entries of this queue that are due,
		// oldest first, limited to entryLimit
		try
		{
			context = MethodContext.getContext(Thread.currentThread());

			// Without a method context on this thread, create one
			// and make sure that it is unregistered.
			if (context == null)
			{
				localContext = true;
				context = new MethodContext(
						new QueuePseudoMethodArgs(CLASSNAME + "-" + getName(),
								"queueEntries"));
			}

			Timestamp ct = new Timestamp(cur);

			QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);

			qs.appendSearchCondition(new SearchCondition(
					ScheduleQueueEntry.class, "queueRef.key",
					"=", PersistenceHelper
							.getObjectIdentifier(this)));
			qs.appendAnd();

			qs.appendSearchCondition(new SearchCondition(
					ScheduleQueueEntry.class, "scheduleTime",
					"<=", ct));
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
					"=", "READY"));
			qs.appendOr();
			qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
					"=", "RESCHEDULE"));
			qs.appendCloseParen();
			qs.appendOrderBy(ScheduleQueueEntry.class, "scheduleTime", false);

			qs.setQueryLimit(entryLimit);

			qs.setAdvancedQueryEnabled(true);

			QueryResult qr;

			try
			{
				qr = PersistenceServerHelper.manager.query(qs);
			}
			catch (PartialResultException pre)
			{
				if (getLogger().isTraceEnabled())
				{
					getLogger().trace(">> PartialResultException occurred");
				}

				qr = pre.getQueryResult();

				if (qr == null)
				{
					if (getLogger().isTraceEnabled())
					{
						getLogger()
								.trace(">> PartialResultException query result is null !!");
					}
				}
			}

			return qr;
		}
		finally
		{
			if (localContext)
			{
				context.unregister();
			}
		}

	}

	boolean lateEntries()
			throws WTException
	{
		return lateEntries(System.currentTimeMillis());
	}

	// True when at least one READY or RESCHEDULE entry of this queue is due at cur; the count has
	// no limit, so every due row is fetched.
	boolean lateEntries(long cur)
			throws WTException
	{
		Class clazz = ScheduleQueueEntry.class;
		Date ct = new Date(cur);
		if (getLogger().isTraceEnabled())
			getLogger().trace(">> ScheduleQueue.lateEntries " + this);

		QuerySpec qs = new QuerySpec();
		ClassAttribute ca = new ClassAttribute(clazz, "scheduleTime");

		qs.appendClassList(clazz, true);

		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "queueRef.key",
				"=", PersistenceHelper.getObjectIdentifier(this)));
		qs.appendAnd();

		SearchCondition whereCond = new SearchCondition(ca,
				"<=", DateExpression.newExpression(ct));

		final int open_paren = 0;
		final int close_paren = -1;

		qs.appendSearchCondition(whereCond, open_paren, close_paren);
		qs.appendAnd();
		qs.appendOpenParen();
		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
				"=", "READY"));
		qs.appendOr();
		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
				"=", "RESCHEDULE"));
		qs.appendCloseParen();

		qs.setAdvancedQueryEnabled(true);

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		int results = 0;
		if (qr != null)
		{
			results = qr.size();
		}

		if (getLogger().isTraceEnabled())
		{
			getLogger().trace(">> ScheduleQueue.lateEntries now " + ct);
			getLogger().trace(">> ScheduleQueue.lateEntries size " + results);

			while (qr.hasMoreElements())
			{
				Object o = qr.nextElement();
				getLogger().trace("  >> " + o);
			}
		}
		if (results == 0)
		{
			return false;
		}

		return true;
	}

	// Returns the smallest schedule time at or after cur among READY or RESCHEDULE entries of this
	// queue, or null when there is none. Because of >= here and <= in lateEntries, an entry
	// scheduled exactly at cur matches both.
	Date getNextWaitTime(long cur) throws WTException
	{
		Class clazz = ScheduleQueueEntry.class;
		Date ct = new Date(cur);

		QuerySpec qs = new QuerySpec();
		ClassAttribute ca = new ClassAttribute(clazz, "scheduleTime");

		qs.appendSelect(new SQLFunction("MIN", ca), 0, false);
		qs.appendClassList(clazz, false);

		// where queueRef.key = foo
		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "queueRef.key",
				"=", PersistenceHelper.getObjectIdentifier(this)));
		qs.appendAnd();
		qs.appendOpenParen();
		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
				"=", "READY"));
			qs.appendOr();
		qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
				"=", "RESCHEDULE"));
		qs.appendCloseParen();
		qs.appendAnd();
		// and scheduleTime >= ct
		qs.appendSearchCondition(new SearchCondition(ca,
				">=", DateExpression.newExpression(ct)),
				0,
				-1);

		qs.setAdvancedQueryEnabled(true);

		// select min(time) where queue = foo and status in ('READY', 'RESCHEDULE')
		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		qr.size();

		Date rslt = null;
		try
		{
			// The minimum arrives either as a bare value or as the first element of an Object[]
			// row; any failure to read it, such as an empty result, is caught and leaves rslt
			// null.
			rslt = qs.isSingleResultCompatible() ? (Date) qr.nextElement() : (Date) ((Object[]) qr.nextElement())[0];
		}
		catch (Exception e)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug(">> ScheduleQueue.getNextWaitTime ------ no rows in table ",e); // no rows in table
			}
		}
		if (getLogger().isDebugEnabled())
		{
			getLogger().debug(">> ScheduleQueue.getNextWaitTime returning " + rslt);
		}
		return rslt;
	}

	// Deprecated form that starts with no retries used.
	@Deprecated
	void updateScheduleEntry(
			ScheduleQueueEntry qei,
			StatusInfo si,
			Timestamp ts)
					throws WTException
	{
		updateScheduleEntry(qei, si, ts, 0);
	}

	// The first attempt updates qei as passed; si and ts are applied only on the retry. On a
	// stale-object failure with retries 0, a fresh copy is restored, si and ts are applied to it,
	// and the update is tried once more with retries 1. A second stale failure, or any other
	// failure, is rethrown.
	void updateScheduleEntry(
			ScheduleQueueEntry qei,
			StatusInfo si,
			Timestamp ts,
			int retries)
					throws WTException
	{
		try
		{
			qei.update();
		}
		catch (WTException wte)
		{
			getLogger().error(">> updateScheduleEntry Exception occurred ", wte);

			// If this is an OIS Exception we're going to exhaust one retry by simply sticking
			// a restored persistable in the loop. This should refresh the version and allow
			// one more chance to update.

			if (wte.getNestedThrowable() instanceof ObjectIsStaleException || wte instanceof ObjectIsStaleException)
			{
				// If we have no more tries left, throw OIS so a caller can OIS Handle
				if (retries >= 1)
				{
					throw wte;
				}

				qei = (ScheduleQueueEntry) PersistenceServerHelper.manager.restore(qei);
				qei.setStatusInfo(si);

				try
				{
					// A failure to set the schedule time is ignored, and the retry then runs with
					// only the status applied.
					qei.setScheduleTime(ts);
				}
				catch (Exception ignore)
				{
				}

				updateScheduleEntry(qei, si, ts, 1);
			}
			else
			{
				throw wte;
			}
		}
	}

	/**
	 * The ready entries that are due. The later ones wait for their time (getNextWaitTime), so the
	 * queue thread waits instead of running the queue again at once.
	 */
	@Override
	public Integer getWaitingEntryCount()
			throws WTException
	{
		// Counts due READY and RESCHEDULE entries with no limit, fetching all matching rows to
		// count them.
		return queueEntries(System.currentTimeMillis(), Integer.MAX_VALUE).size();
	}

	@Override
	public Class getQType()
	{
		return ScheduleQueue.class;
	}

	// COUNT(*) of this queue's entries that are not marked for delete, optionally limited to the
	// status code built from stats. Returns 0 when no row comes back, and wraps every failure in a
	// WTException.
	@Override
	Integer getCount(String stats)
			throws WTException
	{
		try
		{
			QuerySpec query = new QuerySpec();
			query.appendSelect(
					SQLFunction.newSQLFunction("COUNT", KeywordExpression.COLUMN_WILDCARD), false);

			int tn = query.appendFrom(new ClassTableExpression(ScheduleQueueEntry.class));
			query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, "queueRef.key",
					"=", PersistenceHelper.getObjectIdentifier(this)), new int[] { tn });
			if (stats != null)
			{
				StatusInfo si = StatusInfo.newStatusInfo(stats);
				query.appendAnd();
				query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
						"=", si.getCode()), new int[] { tn });
			}
			SearchCondition sc = new SearchCondition(ScheduleQueueEntry.class,
					"thePersistInfo.markForDelete", "=", 0L );
			query.appendAnd();
			query.appendWhere(sc, new int[] { 0 });

			query.setAdvancedQueryEnabled(true);

			QueryResult qr = PersistenceServerHelper.manager.query(query);
			if (qr.hasMoreElements())
			{
				// The count column comes back as a BigDecimal and is narrowed to int.
				BigDecimal numRows = (BigDecimal) ((Object[]) qr.nextElement())[0];
				if (getLogger().isTraceEnabled())
				{
					getLogger().trace(">> ScheduleQueue.get(" + stats + ")EntryCount " + getName()
							+ " returning " + numRows.intValue() + " entries");
				}
				return numRows.intValue();
			}
			if (getLogger().isTraceEnabled())
			{
				getLogger().trace(">> ScheduleQueue.get(" + stats + ")EntryCount " + getName()
						+ " returning 0 entries ");
			}
			return 0;
		}
		catch (Exception ex)
		{
			throw new WTException(ex);
		}
	}

	// Rows are Object[] pairs of entry number and start time for this queue's EXECUTING entries,
	// not entry objects.
	@Override
	QueryResult getExecutingEntries()
			throws WTException
	{
		try
		{
			Class clazz = ScheduleQueueEntry.class;
			QuerySpec query = new QuerySpec();
			int tn = query.appendFrom(new ClassTableExpression(ScheduleQueueEntry.class));
			query.appendSelect(new ClassAttribute(clazz, "entryNumber"), false);
			query.appendSelect(new ClassAttribute(clazz, "startExec"), false);
			query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, "queueRef.key",
					"=", PersistenceHelper.getObjectIdentifier(this)), new int[] { tn });
			query.appendAnd();
			query.appendWhere(new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code",
					"=", "EXECUTING"), new int[] { tn });
			query.setAdvancedQueryEnabled(true);
			return PersistenceServerHelper.manager.query(query);
		}
		catch (Exception ex)
		{
			throw new WTException(ex);
		}
	}

	// Inside a WtQueueThread the logger is specific to this class and queue name; on any other
	// thread the root logger is used.
	@Override
	Logger getLogger()
	{
		Thread thr = Thread.currentThread();
		Logger logger;
		if (thr instanceof WtQueueThread)
		{
			logger = ((WtQueueThread) thr).getLogger(CLASSNAME, this.getName());
		}
		else
		{
			logger = LogR.getLogger("root");
		}
		return logger;
	}

	// The requested time is pushed to at least MIN_RESCHEDULE_INTERVAL seconds from now. For
	// example, with the default 5 and now at 10:00:00, a request for 10:00:02 becomes 10:00:05,
	// while 10:01:00 is kept. The RESCHEDULE status set by execEntry is persisted in the same
	// update.
	ScheduleQueueEntry processRescheduleEntry(ScheduleQueueEntry qei, StatusInfo si)
    	throws WTException, WTPropertyVetoException{
		// Get the reschedule time and update row
		Timestamp resched = si.getRescheduleTime();
		long mrt = resched.getTime();
		long crt = System.currentTimeMillis()+(MIN_RESCHEDULE_INTERVAL * 1000);
		if (getLogger().isTraceEnabled())
		{
			getLogger().trace(">> ScheduleQueue"
					+ ".execEntry reschedule time " + mrt
					+ " adjusted current time " + crt);
		}
		if (mrt < crt)
		{
			qei.setScheduleTime(new Timestamp(crt));
		}
		else
		{
			qei.setScheduleTime(resched);
		}
		qei = (ScheduleQueueEntry) qei.update();
		return qei;
	}

	// When entryFailCount exceeds the exception retries, the entry is updated with its new failure
	// count, and NOTIFY is then set on the returned copy, after that update. Otherwise the entry
	// becomes RESCHEDULE at its old schedule time plus the suspend duration, with a minimum of 5
	// seconds. For example, an entry scheduled at 10:00:00 with a suspend duration of 2 is moved
	// to 10:00:05.
	ScheduleQueueEntry processSevere(ScheduleQueueEntry qei, StatusInfo si, long entryFailCount)
    	throws WTException, WTPropertyVetoException{
		// Increment the number of failures
		qei.setFailureCount(entryFailCount);
		ScheduleQueueEntry result = null;
		// If the failure count is bigger than "exception retries",
		// tag for notification, otherwise set rescheduled with
		// a new time plus suspend time.
		if (entryFailCount > getExceptionRetries())
		{
			result = (ScheduleQueueEntry) qei.update();

			// Flag for notification
			StatusInfo notifySi = StatusInfo.newStatusInfo("NOTIFY");
			notifySi.setMessage(si.getMessage());
			result.setStatusInfo(notifySi);
		}
		else
		{
			qei.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
			Timestamp ts = qei.getScheduleTime();
			long _sduration = getSuspendDuration();
			if (_sduration < 5)
			{
				_sduration = 5;
			}
			long t = (_sduration * 1000) + ts.getTime();
			qei.setScheduleTime(new Timestamp(t));
			result = (ScheduleQueueEntry) qei.update();
		}
		return result;
	}

	// Stats are built lazily from SQStats under this object's lock, so concurrent callers create
	// them once.
	WtQueueStats createStats() throws WTException
	{
		synchronized (this)
		{
			if (stats == null)
			{
				stats = SQStats.getStats(getName());
			}
		}
		return stats;
	}

	// The first call creates the stats; later calls replace them with the refreshed object
	// returned by refresh.
	@Override
	WtQueueStats getStats()
			throws WTException
	{
		if (stats == null)
		{
			stats = createStats();
		}
		else
		{
			stats = stats.refresh();
		}
		return stats;
	}

}
