/*
 * Keeps substring-index tables in step with persisted objects and turns substring searches into
 * query conditions that use those tables. Three persistence listeners (insert, update, remove)
 * update index rows in the current connection as objects change. A scheduled queue entry reruns
 * executeScheduledProcessing, which queues full or recent synchronization jobs for each configured
 * index and reschedules itself. buildExpression asks the shared, lazily built Configuration for
 * the attribute's index info. It then yields a pre-queried id list, an IN sub-select, or a LIKE
 * fallback.
 */
package wt.pds.subStringIndex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.events.KeyedEventListenerAdapter;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PartialResultException;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.FalseWhereExpression;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.WhereExpression;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Registered as a manager service; the static scheduling methods and the instance query-building
 * methods share only the static configuration and counters below.
 */
public class StandardSubStringIndexService extends StandardManager implements
		SubStringIndexService, SubStringIndexServiceSvr {

	private static final String CLASSNAME = StandardSubStringIndexService.class
			.getName();
	private static final Logger LOGGER = LogR
			.getLogger("wt.pds.subStringIndex.service");
	/**
	 * Volatile so the double-checked read in getConfiguration sees a fully built Configuration
	 * without taking the lock on every call.
	 */
	private static volatile Configuration _configuration = null;
	/**
	 * Guards only the first build in getConfiguration; reloadConfiguration replaces the value
	 * without it.
	 */
	private static Object CONFIGURATION_LOCK = new Object();
	private static final String SCHEDULE_QUEUE_NAME = "SubStringIndexSchedule";
	private static final String PROCESSING_QUEUE_NAME = "SubStringIndexProcessing";
	/**
	 * Empty because the scheduled target executeScheduledProcessing takes no arguments.
	 */
	private static final Class[] SCHEDULE_ARGUMENT_TYPES = {};
	/**
	 * Matches the (key, since-timestamp) pair passed to the insert and update synchronization
	 * targets; a null timestamp means a full run.
	 */
	private static final Class[] SCHEDULE_PROCESSING_ARGUMENT_TYPES = new Class[] {
			String.class, Timestamp.class };
	/**
	 * Orphan removal takes only the index key.
	 */
	private static final Class[] SCHEDULE_PROCESSING_REMOVE_ARGUMENT_TYPES = new Class[] { String.class };
	private static final String INSERT_TARGET_METHOD = "processNonExists";
	private static final String INSERT_TARGET_CLASSNAME = SynchronizeHelper.class
			.getName();
	private static final String UPDATE_TARGET_METHOD = "processExists";
	private static final String UPDATE_TARGET_CLASSNAME = SynchronizeHelper.class
			.getName();
	private static final String REMOVE_TARGET_METHOD = "processOrphaned";
	private static final String REMOVE_TARGET_CLASSNAME = SynchronizeHelper.class
			.getName();
	/**
	 * Start time of the previous scheduled run; recent-insert and recent-update jobs use it as
	 * their lower bound, so it stays 0 until a run finishes.
	 */
	private static long lastScheduleExecutionTime = 0L;
	/**
	 * Counts scheduled runs since this JVM started; each info decides from it which
	 * synchronization kinds are due, and it also drives configuration reloads.
	 */
	private static long scheduleExecutionCount = 0L;

	/**
	 * Calls the manager's no-argument initialize(), not the static initialize(WtQueue) used by the
	 * queue.
	 */
	public static StandardSubStringIndexService newStandardSubStringIndexService()
			throws WTException {
		StandardSubStringIndexService instance = new StandardSubStringIndexService();
		instance.initialize();
		return instance;
	}

	static Configuration getConfiguration() throws WTException {
		if (_configuration == null) {
			synchronized (CONFIGURATION_LOCK) {
				if (_configuration == null) {
					_configuration = ConfigurationHelper.buildConfiguration();
				}
			}
		}
		return _configuration;
	}

	/**
	 * The queue work runs in a fresh session context as administrator, and the caller's context is
	 * restored in the finally block. The listeners are registered even when the queue could not be
	 * found or created.
	 */
	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		SessionContext saveContext = SessionContext.newContext();
		try {
			SessionHelper.manager.setAdministrator();
			ScheduleQueue scheduleQueue = (ScheduleQueue) QueueHelper.manager
					.getQueue(SCHEDULE_QUEUE_NAME, ScheduleQueue.class);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("performStartupProcess() schedule queue: name="
						+ SCHEDULE_QUEUE_NAME + " queue=" + scheduleQueue);
			}
			if (scheduleQueue == null) {
				LOGGER.info("performStartupProcess() creating schedule queue");
				QueueHelper.manager.createScheduleQueue(SCHEDULE_QUEUE_NAME, true);
			}
		}
		catch (UserNotFoundException e) {
			LOGGER
					.error("SubString Index Service: failed to set Administrator (ok if installation)");
		}
		catch (WTException e) {
			LOGGER.error(
					"SubString Index Service: failed to start schedule queue", e);
		}
		finally {
			SessionContext.setContext(saveContext);
		}
		getManagerService().addEventListener(new InsertEventListener(),
				PersistenceManagerEvent.generateEventKey("INSERT"));
		getManagerService().addEventListener(new UpdateEventListener(),
				PersistenceManagerEvent.generateEventKey("UPDATE"));
		getManagerService().addEventListener(new RemoveEventListener(),
				PersistenceManagerEvent.generateEventKey("REMOVE"));
	}

	/**
	 * Called for the schedule queue to make sure exactly one live schedule entry targets this
	 * class. The queue is locked inside a transaction, so concurrent callers see each other's
	 * deletes and adds.
	 */
	public static void initialize(WtQueue queue) throws WTException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("StandardSubStringIndexService.initialize(): queue="
					+ queue);
		}
		QuerySpec querySpec = new QuerySpec(ScheduleQueueEntry.class);
		querySpec.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
				"targetClass", "=", CLASSNAME), new int[] { 0 });
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
				"thePersistInfo.markForDelete", "=", 0L), new int[] { 0 });
		// Stays non-null only when a single existing entry can be reused.
		ScheduleQueueEntry entryInit = null;
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			PersistenceServerHelper.manager.lock(queue);
			QueryResult queryResult = PersistenceServerHelper.manager
					.query(querySpec);
			// One entry is kept only if its status is READY or RESCHEDULE; any other status, or a
			// missing status, gets it deleted and replaced.
			if (queryResult.size() == 1) {
				entryInit = (ScheduleQueueEntry) queryResult.nextElement();
				StatusInfo statusInfo = entryInit.getStatusInfo();
				if ((statusInfo == null)
						|| (!statusInfo.getCode().equals("READY") && !statusInfo
								.getCode().equals("RESCHEDULE"))) {
					QueueHelper.manager.deleteEntry(queue, entryInit);
					entryInit = null;
				}
				else {
					LOGGER
							.info("StandardSubStringIndexService.initialize() found existing");
				}
			}
			else {
				// Zero or several entries: every one is deleted, so duplicates can never build up
				// and a fresh single entry is created below.
				for (Enumeration e = queryResult.getEnumeration(); e
						.hasMoreElements();) {
					ScheduleQueueEntry entry = (ScheduleQueueEntry) e
							.nextElement();
					if (LOGGER.isDebugEnabled()) {
						LOGGER
								.debug("StandardSubStringIndexService.initialize() deleting: entry="
										+ entry);
					}
					QueueHelper.manager.deleteEntry(queue, entry);
				}
			}
			if (entryInit == null) {
				LOGGER
						.info("StandardSubStringIndexService.initialize() creating entry");
				// The new entry runs executeScheduledProcessing with no arguments, 20000 ms after
				// now.
				entryInit = ((ScheduleQueue) queue).addEntry(SessionHelper.manager
						.getAdministrator(), "executeScheduledProcessing",
						CLASSNAME, SCHEDULE_ARGUMENT_TYPES, null, new Timestamp(
								System.currentTimeMillis() + 20000L));
			}
			transaction.commit();
			// Nulling the reference marks success, so the finally block only rolls back when
			// commit was not reached.
			transaction = null;
		}
		finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("StandardSubStringIndexService.initialize(): entry="
					+ entryInit);
		}
	}

	/**
	 * Client-facing form: case-sensitive, escape-aware and allowed to fall back to LIKE. It passes
	 * isClientAccessible=true, which turns off the pre-query path.
	 */
	public WhereExpression buildExpression(ClassAttribute classAttribute,
			String indexPattern, int index) throws WTException {
		return buildExpression(classAttribute, indexPattern, index, true, true,
				null, true, true);
	}

	/**
	 * Server form: pre-query may be used, as decided by forceUsePreQuery or the index info, and
	 * LIKE stays the fallback.
	 */
	public WhereExpression buildExpression(ClassAttribute classAttribute,
			String indexPattern, int index, boolean isCaseSensitive,
			boolean isUseEscape, Boolean forceUsePreQuery) throws WTException {
		return buildExpression(classAttribute, indexPattern, index,
				isCaseSensitive, isUseEscape, forceUsePreQuery, false, true);
	}

	// build expression without LIKE fallback, only use SubStringIndex
	public WhereExpression buildSubStringExpression(
			ClassAttribute classAttribute, String indexPattern, int index,
			boolean isCaseSensitive, boolean isUseEscape,
			Boolean forceUsePreQuery) throws WTException {
		return buildExpression(classAttribute, indexPattern, index,
				isCaseSensitive, isUseEscape, forceUsePreQuery, false, false);
	}

	/**
	 * Rebuilds and swaps the whole configuration; callers that already hold the old Configuration
	 * keep using it.
	 */
	public void reloadConfiguration() throws WTException {
		LOGGER.info("reloadConfiguration()");
		_configuration = ConfigurationHelper.buildConfiguration();
	}

	/**
	 * Tries the substring index first and falls back to a LIKE condition only when
	 * useLikeExpression is set and no index condition was built. It returns null when neither path
	 * produced a condition.
	 */
	private WhereExpression buildExpression(ClassAttribute classAttribute,
			String indexPattern, int index, boolean isCaseSensitive,
			boolean isUseEscape, Boolean forceUsePreQuery,
			boolean isClientAccessible, boolean useLikeExpression)
			throws WTException {
		WhereExpression where = null;
		if (LOGGER.isInfoEnabled()) {
			LOGGER
					.info("buildExpression(): classAttribute="
							+ classAttribute + " pattern=" + indexPattern
							+ " caseSensitive=" + isCaseSensitive
							+ " useEscape=" + isUseEscape + " preQuery="
							+ forceUsePreQuery + " clientAccessible="
							+ isClientAccessible);
		}
		// An empty or null pattern yields a condition that never matches and skips both the index
		// and LIKE paths.
		boolean useSubString = true;
		ConstantExpression indexKey = null;
		// With escapes on, the index may always be tried; with escapes off, only patterns without
		// a backslash qualify.
		boolean canUseSubString = isUseEscape;
		if (indexPattern == null || indexPattern.length() == 0) {
			where = FalseWhereExpression.getInstance();
			useSubString = false;
		}
		else {
			indexKey = new ConstantExpression(indexPattern);
			// The index is tried only when the constant reports itself an unescaped matcher.
			useSubString = indexKey.isUnescapedMatcher();
			if (!canUseSubString) {
				canUseSubString = indexPattern.indexOf('\\') < 0;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("buildExpression(): useSubString=" + useSubString
					+ " escapeCompatible=" + canUseSubString + " where="
					+ where);
		}
		if (useSubString && canUseSubString
				&& SubStringIndexHelper.isEnabled()) {
			Configuration config = getConfiguration();
			Class targetClass = classAttribute.getTargetClass();
			String className = targetClass.getName();
			String fieldName = classAttribute.getAttributeName();
			SubStringIndexInfo info = config.getInfo(className, fieldName);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("buildExpression(): class=" + className
						+ " attribute=" + fieldName + " info=" + info);
			}
			// An index built case-insensitively cannot answer a case-sensitive search, so for
			// example a case-sensitive search on such an index goes to LIKE. A case-sensitive
			// index serves both kinds.
			if (info != null && info.isEnabled()
					&& (isCaseSensitive || !info.isCaseSensitive())) {
				QuerySpec querySpec = new QuerySpec();
				QueryHelper.appendSubStringCriteria(info,
						indexPattern, true, true, isCaseSensitive, querySpec);
				// An empty FROM clause means appendSubStringCriteria found nothing to query. In
				// that case where stays null, and LIKE is used if allowed.
				if (querySpec.getFromClause().getCount() == 0) {
					LOGGER
							.info("buildExpression(): SubString Index query not possible");
				}
				else {
					// Client-accessible calls never pre-query. Otherwise an explicit
					// forceUsePreQuery wins over the info's default.
					boolean usePreQuery = !isClientAccessible
							&& (forceUsePreQuery == null ? info.isUsePreQuery()
									: forceUsePreQuery.booleanValue());
					boolean useSubSelect = info.isUseSubSelect();
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("buildExpression(): preQuery="
								+ usePreQuery + " useSubSelect=" + useSubSelect
								+ " query=" + querySpec);
					}
					if (usePreQuery) {
						querySpec.setAdvancedQueryEnabled(!isClientAccessible);
						long[] result = executePreQuery(querySpec, info
								.getPreQueryHitLimit());
						// A null result means the hit limit was exceeded. The code then falls
						// through to the sub-select, or to LIKE when sub-selects are off.
						if (result != null) {
							if (result.length == 0) {
								// no pre-query hits: match on id -1 instead
								result = new long[] { -1L };
							}
							ColumnExpression idColumn = info.getIdColumn(
									targetClass, fieldName);
							// A single id becomes an equality test, and several ids become an IN
							// list over the attribute's id column.
							if (result.length == 1) {
								where = new SearchCondition(
										idColumn,
										"=",
										new ConstantExpression(
												new Long(result[0])));
							}
							else {
								where = new SearchCondition(idColumn, "IN",
										new ArrayExpression(result));
							}
						}
					}
					// Also reached when pre-query was skipped or overflowed; it embeds the index
					// query as a sub-select instead of running it first.
					if (where == null && useSubSelect) {
						ColumnExpression idColumn = info.getIdColumn(
								targetClass, fieldName);
						where = new SearchCondition(idColumn, "IN",
								new SubSelectExpression(querySpec));
					}
				}
			}
		}
		if (useLikeExpression && where == null) {
			RelationalExpression attr = classAttribute;
			ConstantExpression expr = indexKey;
			// Case-insensitive LIKE is emulated only when getStringCase returns null. Both sides
			// are upper-cased, so the pattern "abc" is compared as UPPER(column) LIKE 'ABC'.
			boolean defaultBehavior = isCaseSensitive
					|| (DatabaseInfoUtilities.getStringCase(classAttribute) != null);
			if (!defaultBehavior) {
				attr = SQLFunction.newSQLFunction("UPPER", classAttribute);
				expr = new ConstantExpression(indexPattern.toUpperCase());
			}
			expr.setUseEscape(isUseEscape);
			where = new SearchCondition(attr, "LIKE", expr);
		}
		// Binds the condition to the caller's FROM-clause position index.
		if (where != null && where instanceof SearchCondition) {
			where.setFromIndicies(new int[] { index }, 0);
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("buildExpression(): where=" + where);
		}
		return where;
	}

	/**
	 * Target of the schedule queue entry. It may queue synchronization jobs, counts the run, and
	 * returns a RESCHEDULE status that places the next run synchronizationSchedulePeriod seconds
	 * after this one started.
	 */
	public static StatusInfo executeScheduledProcessing() throws WTException {
		long executionTime = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("executeScheduledProcessing(): executionCount="
					+ scheduleExecutionCount + " lastExecutionTime="
					+ new Timestamp(lastScheduleExecutionTime));
		}
		Configuration config = getConfiguration();
		// The default is 3, so with an unchanged interval the configuration is reloaded when the
		// count is 3, 6, 9 and so on, but never on the first run. This run still uses config read
		// above; a reload takes effect from the next run.
		int reloadInterval = ConfigurationHelper
				.getProperty("configurationReloadInterval",
						null, config == null ? null : config.getDefaultMap(), 3);
		if (scheduleExecutionCount > 0
				&& scheduleExecutionCount % reloadInterval == 0) {
			try {
				SubStringIndexHelper.service.reloadConfiguration();
			}
			catch (WTException e) {
				LOGGER
						.warn(
								"executeScheduledProcessing() failed to reload configuration",
								e);
			}
		}
		try {
			if (SubStringIndexHelper.isEnabled()) {
				Set infos = config.getInfos();
				int infoCount = infos == null ? 0 : infos.size();
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug("executeScheduledProcessing() processing infos: count="
									+ infoCount);
				}
				if (infoCount > 0) {
					// Queued jobs are added under the administrator as effective principal, and
					// the previous principal is restored afterwards.
					WTPrincipal principal = SessionHelper.manager
							.getAdministrator();
					WTPrincipal saveUser = SessionContext
							.setEffectivePrincipal(principal);
					try {
						doScheduledProcessing(infos, scheduleExecutionCount,
								getProcessingQueue(), principal);
					}
					finally {
						SessionContext.setEffectivePrincipal(saveUser);
					}
				}
			}
		}
		finally {
			// Runs even when processing throws, so the count and the recent-change lower bound
			// still advance.
			scheduleExecutionCount++;
			lastScheduleExecutionTime = executionTime;
		}
		// Default of 300 seconds, so a run starting at time T asks to run again at T plus 300000
		// ms.
		int schedulePeriod = ConfigurationHelper.getProperty(
				"synchronizationSchedulePeriod", null,
				config == null ? null : config.getDefaultMap(), 300);
		Timestamp rescheduleTime = new Timestamp(executionTime
				+ (schedulePeriod * 1000));
		StatusInfo statusInfo = StatusInfo.newStatusInfo("RESCHEDULE");
		try {
			statusInfo.setRescheduleTime(rescheduleTime);
		}
		catch (WTPropertyVetoException exception) {
			LOGGER.error("executeScheduledProcessing(): exception", exception);
		}
		return statusInfo;
	}

	// queues the synchronization work each info asks for at this execution count
	private static void doScheduledProcessing(Set infos, long executionCount,
			ProcessingQueue processingQueue, WTPrincipal principal)
			throws WTException {
		// For each info, at most one insert job is queued (full takes precedence over recent) and
		// at most one update job, plus an optional orphan-removal job. The info decides from
		// executionCount which of them are due.
		for (Iterator e = infos.iterator(); e.hasNext();) {
			SubStringIndexInfo info = (SubStringIndexInfo) e.next();
			String key = info.getKey();
			if (info.isScheduleSynchronizeFullInsert(executionCount)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug("doScheduledProcessing() full insert: key="
									+ key);
				}
				processingQueue.addEntry(principal, INSERT_TARGET_METHOD,
						INSERT_TARGET_CLASSNAME,
						SCHEDULE_PROCESSING_ARGUMENT_TYPES, new Object[] {
								key, null });
			}
			else if (info.isScheduleSynchronizeRecentInsert(executionCount)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("doScheduledProcessing() recent insert: key="
							+ key);
				}
				processingQueue
						.addEntry(
								principal,
								INSERT_TARGET_METHOD,
								INSERT_TARGET_CLASSNAME,
								SCHEDULE_PROCESSING_ARGUMENT_TYPES,
								new Object[] {
										key,
										new Timestamp(lastScheduleExecutionTime) });
			}
			if (info.isScheduleSynchronizeFullUpdate(executionCount)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug("doScheduledProcessing() full update: key="
									+ key);
				}
				processingQueue.addEntry(principal, UPDATE_TARGET_METHOD,
						UPDATE_TARGET_CLASSNAME,
						SCHEDULE_PROCESSING_ARGUMENT_TYPES, new Object[] {
								key, null });
			}
			else if (info.isScheduleSynchronizeRecentUpdate(executionCount)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("doScheduledProcessing() recent update: key="
							+ key);
				}
				processingQueue
						.addEntry(
								principal,
								UPDATE_TARGET_METHOD,
								UPDATE_TARGET_CLASSNAME,
								SCHEDULE_PROCESSING_ARGUMENT_TYPES,
								new Object[] {
										key,
										new Timestamp(lastScheduleExecutionTime) });
			}
			if (info.isScheduleSynchronizeFullRemove(executionCount)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER
							.debug("doScheduledProcessing() full remove: key="
									+ key);
				}
				processingQueue.addEntry(principal, REMOVE_TARGET_METHOD,
						REMOVE_TARGET_CLASSNAME,
						SCHEDULE_PROCESSING_REMOVE_ARGUMENT_TYPES,
						new Object[] { key });
			}
		}
	}

	/**
	 * Looks up the processing queue by name; when it is missing, creates it and switches it to
	 * thread-pool execution, keeping the queue object that call returns.
	 */
	private static ProcessingQueue getProcessingQueue() throws WTException {
		ProcessingQueue queue = QueueHelper.manager
				.getQueue(PROCESSING_QUEUE_NAME);
		if (queue == null) {
			LOGGER.info("getProcessingQueue() creating queue");
			queue = QueueHelper.manager.createQueue(PROCESSING_QUEUE_NAME,
					true);
			queue = (ProcessingQueue) QueueHelper.manager
					.enableThreadPoolExecution(queue);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getProcessingQueue(): queue=" + queue);
		}
		return queue;
	}

	/**
	 * Runs the index query with a row limit. Each row's first column holds the id. It returns an
	 * empty array for no hits and null when the limit was exceeded.
	 */
	private static long[] executePreQuery(QuerySpec querySpec, int limit)
			throws WTException {
		long[] result = null;
		querySpec.setQueryLimit(limit);
		try {
			QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
			int count = qr.size();
			Enumeration e = qr.getEnumeration();
			result = new long[count];
			for (int i = 0; i < count; i++) {
				Object[] result2d = (Object[]) e.nextElement();
				result[i] = ((Number) result2d[0]).longValue();
			}
		}
		catch (PartialResultException e) {
			LOGGER.info("executePreQuery() hit result limit: limit=" + limit);
		}
		return result;
	}

	/**
	 * Shared handling for the three persistence events: each subclass supplies its event type and
	 * the per-class index work.
	 */
	private abstract static class AbstractEventListener extends KeyedEventListenerAdapter {

		protected abstract Configuration.PersistenceEventType getPersistenceEventType();

		protected abstract void process(WTCollection objects, Set infos)
				throws Exception;

		public void notifyVetoableMultiObjectEvent(Object event)
				throws WTException {
			// Nothing is done when the service is disabled, the event holds no objects, or the
			// configuration does not handle this event type.
			if (SubStringIndexHelper.isEnabled()) {
				PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
				WTCollection objects = (WTCollection) pme.getEventTarget();
				if (objects != null && objects.size() > 0) {
					Configuration config = StandardSubStringIndexService
							.getConfiguration();
					Configuration.PersistenceEventType eventType = getPersistenceEventType();
					boolean isHandled = config.isHandled(eventType);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("notifyVetoableMultiObjectEvent(): type="
								+ eventType + " handled=" + isHandled);
					}
					if (isHandled) {
						// Objects are handled one class at a time, with only the infos configured
						// for that class and event.
						Iterator i = objects.classIterator();
						while (i.hasNext()) {
							Class targetClass = (Class) i.next();
							Set eventSet = config.getInfos(targetClass,
									eventType);
							if (LOGGER.isTraceEnabled()) {
								LOGGER
										.trace("notifyVetoableMultiObjectEvent(): type="
												+ eventType
												+ " targetClass="
												+ targetClass.getName()
												+ " eventSet=" + eventSet);
							}
							if (eventSet != null) {
								try {
									process(objects.subCollection(targetClass, false), eventSet);
								}
								catch (WTException e) {
									throw e;
								}
								catch (SQLException e) {
									throw new DatastoreException(e);
								}
								catch (Exception e) {
									throw new PersistenceException(e);
								}
							}
						}
					}
				}
			}
		}
	}

	private static class InsertEventListener extends AbstractEventListener {

		@Override
		protected Configuration.PersistenceEventType getPersistenceEventType() {
			return Configuration.PersistenceEventType.Insert;
		}

		/**
		 * Infos whose value can be read from the objects are indexed straight from memory. Infos
		 * with no read method, or whose direct indexing threw, are gathered into infoList for one
		 * shared query.
		 */
		protected void process(WTCollection objects, Set eventSet)
				throws Exception {
			// values come from the read method where there is one; the
			// remaining infos are handled by a query
			Datastore datastore = DataServiceFactory.getDefault().getDatastore();
			ArrayList infoList = null;
			for (Iterator i = eventSet.iterator(); i.hasNext();) {
				SubStringIndexInfo info = (SubStringIndexInfo) i.next();
				Method readMethod = info.getValueReadMethod();
				if (readMethod == null) {
					if (infoList == null) {
						infoList = new ArrayList();
					}
					infoList.add(info);
				}
				else {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("InsertEventListener.process() read method: count=" + objects.size() + " info=" + info);
					}
					try {
						MethodContext context = MethodContext.getContext();
						// Uses the connection already held by the current method context, so index
						// rows are written on the same connection as the persistence operation.
						WTConnection conn = (WTConnection) context.getConnection();
						SynchronizeHelper.processInsert(conn.getConnection(), datastore, info, new ReadMethodSourceObjectList(objects, readMethod));
					}
					catch (Exception e) {
						LOGGER.warn("InsertEventListener.process() exception", e);
						if (infoList == null) {
							infoList = new ArrayList();
						}
						infoList.add(info);
					}
				}
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("InsertEventListener.process() query: infos="
							+ infoList);
			}
			if (infoList != null) {
				// The query returns the id in column 0 and one value column per info in infoList
				// order. Info i reads column i+1, so with two infos the first uses column 1 and
				// the second column 2.
				QuerySpec querySpec = SynchronizeHelper.buildSourceInsertQuery(infoList, objects.toIdArray());
				QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("InsertEventListener.process(): count=" + qr.size());
				}
				if (qr.size() > 0) {
					MethodContext context = MethodContext.getContext();
					WTConnection conn = (WTConnection) context.getConnection();
					Connection connection = conn.getConnection();
					for (int i = 0; i < infoList.size(); i++) {
						SynchronizeHelper.SourceObjectList sourceObjects = new QueryResultSourceObjectList(qr, i + 1);
						SubStringIndexInfo info = (SubStringIndexInfo) infoList.get(i);
						SynchronizeHelper.processInsert(connection, datastore, info, sourceObjects);
					}
				}
			}
		}

		public void notifyVetoableMultiObjectEvent(Object event)
				throws WTException {
			super.notifyVetoableMultiObjectEvent(event);
		}
	}

	private static class UpdateEventListener extends AbstractEventListener {

		@Override
		protected Configuration.PersistenceEventType getPersistenceEventType() {
			return Configuration.PersistenceEventType.Update;
		}

		/**
		 * For each info, only rows the sync query reports as out of step are touched. Their old
		 * index entries are deleted before new ones are inserted, so stale substrings do not
		 * survive next to fresh ones.
		 */
		protected void process(WTCollection objects, Set eventSet)
				throws Exception {
			Datastore datastore = DataServiceFactory.getDefault().getDatastore();
			MethodContext context = MethodContext.getContext();
			WTConnection conn = (WTConnection) context.getConnection();
			Connection connection = conn.getConnection();
			// The listener passes a collection restricted to one class, so its first class is the
			// target.
			Class targetClass = (Class) objects.classIterator().next();
			for (Iterator i = eventSet.iterator(); i.hasNext();) {
				SubStringIndexInfo info = (SubStringIndexInfo) i.next();
				QuerySpec querySpec = SynchronizeHelper.buildSourceSyncQuery(info, objects.toIdArray(), targetClass);
				QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("UpdateEventListener.process(): objectCount="
							+ objects.size() + " outOfSyncCount="
							+ qr.size());
				}
				if (qr.size() > 0) {
					SynchronizeHelper.SourceObjectList sourceObjects = new QueryResultSourceObjectList(qr);
					SynchronizeHelper.processDelete(connection, info, sourceObjects);
					SynchronizeHelper.processInsert(connection, datastore, info, sourceObjects);
				}
			}
		}

		public void notifyVetoableMultiObjectEvent(Object event)
				throws WTException {
			super.notifyVetoableMultiObjectEvent(event);
		}
	}

	private static class RemoveEventListener extends AbstractEventListener {

		@Override
		protected Configuration.PersistenceEventType getPersistenceEventType() {
			return Configuration.PersistenceEventType.Remove;
		}

		protected void process(WTCollection objects, Set eventSet)
				throws Exception {
			// When the event collection is already a WTList it is sorted in place, so deletes are
			// issued in ascending id order.
			WTList list = objects instanceof WTList ? (WTList) objects
					: new WTArrayList(objects);
			Collections.sort(list, new ObjectIdComparator());
			MethodContext context = MethodContext.getContext();
			WTConnection conn = (WTConnection) context.getConnection();
			Connection connection = conn.getConnection();
			for (Iterator i = eventSet.iterator(); i.hasNext();) {
				SubStringIndexInfo info = (SubStringIndexInfo) i.next();
				// No read method is passed because removal needs only each object's id, not its
				// value.
				SynchronizeHelper.processDelete(connection, info, new ReadMethodSourceObjectList(list, null));
			}
		}

		public void notifyVetoableMultiObjectEvent(Object event)
				throws WTException {
			super.notifyVetoableMultiObjectEvent(event);
		}
	}

	/**
	 * Adapts in-memory persistables to the source-list view: the id comes from each object's
	 * identifier and the value from invoking the read method.
	 */
	private static class ReadMethodSourceObjectList implements SynchronizeHelper.SourceObjectList {
		private WTList objects;
		private Method readMethod;

		ReadMethodSourceObjectList(WTCollection objects, Method readMethod) {
			this.objects = objects instanceof WTList ? (WTList) objects
					: new WTArrayList(objects);
			this.readMethod = readMethod;
		}

		public int getCount() {
			return objects.size();
		}

		public long getId(int index) throws WTException {
			ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(objects
					.getPersistable(index));
			// An object without an identifier reports id 0.
			return oid == null ? 0L : oid.getId();
		}

		public String getValue(int index) throws WTException {
			try {
				Persistable obj = objects.getPersistable(index);
				// The read method's result is cast to String; reflection failures are rethrown as
				// WTException.
				String value = (String) readMethod.invoke(obj);
				return value;
			}
			catch (IllegalAccessException e) {
				throw new WTException(e);
			}
			catch (InvocationTargetException e) {
				throw new WTException(e);
			}
		}
	}

	/**
	 * Adapts query rows (Object[]) to the source-list view: the id is in column 0 and the value in
	 * column valueIndex, which defaults to 1.
	 */
	private static class QueryResultSourceObjectList implements SynchronizeHelper.SourceObjectList {

		private List resultList;
		private int valueIndex;

		QueryResultSourceObjectList(QueryResult queryResult) {
			this.resultList = queryResult.getObjectVectorIfc().getVector();
			this.valueIndex = 1;
		}

		QueryResultSourceObjectList(QueryResult queryResult, int valueIndex) {
			this.resultList = queryResult.getObjectVectorIfc().getVector();
			this.valueIndex = valueIndex;
		}

		public int getCount() {
			return resultList.size();
		}

		public long getId(int index) throws WTException {
			Object[] result = (Object[]) resultList.get(index);
			return ((Number) result[0]).longValue();
		}

		public String getValue(int index) throws WTException {
			Object[] result = (Object[]) resultList.get(index);
			return (String) result[valueIndex];
		}
	}

	/**
	 * Orders object references by their numeric id.
	 */
	private static class ObjectIdComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			long id1 = ((ObjectIdentifier) ((ObjectReference) obj1).getKey()).getId();
			long id2 = ((ObjectIdentifier) ((ObjectReference) obj2).getKey()).getId();
			// Compares instead of subtracting, because long subtraction could overflow or lose
			// sign when narrowed to int.
			return (id1 < id2) ? -1 : (id1 > id2) ? 1 : 0;
		}
	}
}
