/*
 * Keeps a database cache of object update counts per ShadowContext. ShadowBaseline rows hold each
 * object's stored update count, ShadowCache rows record pending updates for objects that already
 * have a baseline, and link records tie primary baselines to secondary ones. add() creates
 * baselines for new objects and writes cache rows for known ones; after that transaction commits,
 * ProcessCache queues updateShadowBaselineTable, which adds the cache rows to the baseline counts
 * and deletes them. The read methods (getUpdateCount, checkObjectFreshness, getRelatedObjects)
 * query baselines by class name and object id, in chunks of DEFAULT_QUERY_LIMIT. The uniqueShadow
 * map, changed only in synchronized methods, stops concurrent callers from inserting the same
 * baseline twice, and a PRE_DELETE listener guards the deletion of contexts, targets and
 * baselines.
 */
package wt.shadow;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.delta.DeltaType;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.query.ArrayExpression;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.OrderBy;
import wt.query.PageableQuerySpec;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.query.TableExpression;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.shadowLink.ShadowLinkHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Server-side implementation of ShadowCacheService providing methods for managing ShadowCache.
 * 
 */
public class StandardShadowCacheManager extends StandardManager implements
		ShadowCacheService, Serializable {

	/** Queue Name */
	private static final String QUEUE_NAME = "shadowCacheScheduleQueue";

	/** Classname */
	private static final String CLASSNAME = StandardShadowCacheManager.class.getName();
	
	/** Logger object */
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/** Query limit */
	private static final int DEFAULT_QUERY_LIMIT;
	/**
	 * Row limit set on the compound sync query in compoundQueryForSynch, so one sync run reads at
	 * most this many ShadowCache rows (75000 unless wt.shadow.QueryLimitForSync overrides it);
	 * rows beyond it stay in the table for a later run.
	 */
	private static final int QUERY_LIMIT_FOR_SYNC;

	/** Maximum number of entries to be in ShadowCacheQueue */
	private static final int MAX_QUEUE_ENTRIES;

	/** Shadow Object cache */
	private ConcurrentHashMap<ShadowObject, Integer> uniqueShadow = new ConcurrentHashMap<ShadowObject, Integer>();

	/** static initializer for properties */
	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();

			// Each getProperty call falls back to its default when the property is missing from
			// the local properties, so with nothing configured the chunk size is 10000, the sync
			// limit 75000 and the queue cap 10. DEFAULT_QUERY_LIMIT is the chunk size used
			// wherever many ids go into one IN condition.
			DEFAULT_QUERY_LIMIT = props.getProperty("wt.shadow.QueryLimit", 10000);
			QUERY_LIMIT_FOR_SYNC = props.getProperty("wt.shadow.QueryLimitForSync", 75000);
			MAX_QUEUE_ENTRIES = props.getProperty("wt.shadow.MaxQueueEntries", 10);
		} catch (Throwable exception) {
			logger.error("StandardShadowCacheManager: error reading wt.shadow.QueryLimit", exception);
			// The three limits are static finals that must be assigned in this block; rethrowing
			// as ExceptionInInitializerError makes the class fail to load rather than run with
			// unassigned limits.
			throw new ExceptionInInitializerError(exception);
		}
	}

	/**
	 * Creates new ShadowCacheManager Object
	 * 
	 * @return StandardShadowCacheManager
	 * @throws WTException
	 */
	public static StandardShadowCacheManager newStandardShadowCacheManager() throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("StandardShadowCacheManager initialized.");
		}
		// Callers get the instance only after initialize() has run on it; a WTException from
		// initialize propagates and no instance is returned.
		StandardShadowCacheManager manager = new StandardShadowCacheManager();
		manager.initialize();
		return manager;
	}

	/**
	 * Method to start activities at manager startup
	 * 
	 * @throws ManagerException
	 */
	protected synchronized void performStartupProcess() throws ManagerException {

		// add process to be invoked at startup
		super.performStartupProcess();

		// Registers for PRE_DELETE multi-object events, which arrive before the rows are removed.
		// The listener passes the event's target collection to preDelete; a WTException thrown
		// there leaves notifyVetoableMultiObjectEvent and vetoes the whole delete. Because the
		// baselines still exist at this point, the ShadowCache cleanup can still join against
		// them.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object theEvent) throws WTException {

				KeyedEvent event = (KeyedEvent) theEvent;
				WTCollection objects = (WTCollection) event.getEventTarget();

				if (logger.isDebugEnabled()) {
					logger.debug("StandardShadowCacheManager, event received: " + theEvent.toString());
				}
				preDelete(objects);
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		// A fresh session context keeps the administrator principal set below from leaking into
		// the calling thread's session; the previous context is restored in the finally block on
		// every exit path, the early return included.
		SessionContext prevContext = SessionContext.newContext();
		try {
			// set administrator as UserPrincipal
			try {
				SessionHelper.manager.setAdministrator();
			} catch (UserNotFoundException e) {
				logger.error("StandardShadowCacheManager : failed to set Administrator (ok if installation)");
				// Without an administrator account, which the log text names as normal during
				// installation, startup ends here without creating the queue; the finally block
				// still restores the session context.
				return;
			}

			// Create Queue
			ProcessingQueue queue = QueueHelper.manager.getQueue(QUEUE_NAME);
			// getQueue yields null the first time the server starts, so the queue is created once
			// and reused on later startups; ProcessCache.notifyCommit looks it up by the same
			// name.
			if (queue == null) {
				queue = QueueHelper.manager.createQueue(QUEUE_NAME);
			}

			// if queue not defined, throw exception
			if (queue == null) {
				throw new WTException("Couldn't create shadowCacheScheduleQueue");
			}
		} catch (WTException exception) {
			// Any WTException from the queue calls becomes a ManagerException, so the manager's
			// startup reports the failure.
			throw new ManagerException(exception.getMessage());
		} finally {
			SessionContext.setContext(prevContext);
		}
	}

	/**
	 * Called on the PRE_DELETE event. Vetoes deletion of ShadowContexts and ShadowTargets that still have baselines, and
	 * removes ShadowCache entries belonging to ShadowBaselines being deleted.
	 * 
	 * @param objects
	 *            objects being deleted
	 */
	protected void preDelete(WTCollection objects) throws WTException {

		// subCollection narrows the deleted objects by class; contexts and targets are checked
		// separately because each blocks the delete with its own message.
		WTCollection shadowContext = objects.subCollection(ShadowContext.class);
		WTCollection shadowTarget = objects.subCollection(ShadowTarget.class);

		// if there are ShadowContexts that are being deleted
		if (shadowContext != null && !shadowContext.isEmpty()) {
			// Collects the database ids of the contexts into a long array so one query tests all
			// of them; the iterator yields ObjectReferences, and getObject resolves each before
			// its id is read.
			int size = shadowContext.size();
			long[] list = new long[size];
			Iterator iterator = shadowContext.iterator();
			for (int i = 0; i < size; i++) {
				ObjectReference ref = (ObjectReference) iterator.next();
				Persistable obj = ref.getObject();
				list[i] = obj.getPersistInfo().getObjectIdentifier().getId();
			}
			QuerySpec qspec = new QuerySpec();
			qspec.setAdvancedQueryEnabled(true);
			int index = qspec.appendClassList(ShadowBaseline.class, true);
			// Given a long array, the SearchCondition matches baselines whose ShadowContext equals
			// any of the ids. Example: deleting contexts 5 and 9 finds the baselines of either.
			SearchCondition searchCondition = new SearchCondition(ShadowBaseline.class, "ShadowContext", list);
			qspec.appendWhere(searchCondition, new int[] { index });
			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qspec);
			// if ShadowBaseline objects, associated with ShadowContext object, exist, throw exception
			if (result.hasMoreElements()) {
				throw new WTException(
						"ShadowBaseline objects, exist for ShadowContext that are being deleted. Please delete related baselines before deleting Shadow context");
			}
		}

		// if there are ShadowTargets that are being deleted
		if (shadowTarget != null && !shadowTarget.isEmpty()) {
			int size = shadowTarget.size();
			long[] list = new long[size];
			Iterator iterator = shadowTarget.iterator();
			for (int i = 0; i < size; i++) {
				ObjectReference ref = (ObjectReference) iterator.next();
				Persistable obj = ref.getObject();
				list[i] = obj.getPersistInfo().getObjectIdentifier().getId();
			}
			QuerySpec qspec = new QuerySpec();
			qspec.setAdvancedQueryEnabled(true);
			int index = qspec.appendClassList(ShadowBaseline.class, true);
			// Same check as for contexts, matched on the baselines' ShadowTarget column.
			SearchCondition searchCondition = new SearchCondition(ShadowBaseline.class, "ShadowTarget", list);
			qspec.appendWhere(searchCondition, new int[] { index });
			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qspec);
			// if ShadowBaseline objects, associated with ShadowTarget object, exist, throw exception
			if (result.hasMoreElements()) {
				throw new WTException(
						"ShadowBaseline exists for ShadowTarget that are you are trying to delete. Please delete related baselines before deleting Shadow target");
			}
		}

		// if ShadowBaselines are among the deleted objects, remove their ShadowCache entries
		if (objects != null && !objects.isEmpty()) {
			// Cleanup runs only when baselines are among the deleted objects; the whole collection
			// is passed on, and its ids are matched against baseline ids inside the delete query.
			WTCollection collection = objects.subCollection(ShadowBaseline.class);
			if (collection != null && !collection.isEmpty()) {
				fetchAndDeleteOrphanShadowCache(objects);
			}
		}

	}

	/**
	 * Deletes the ShadowCache entries matching the ShadowBaselines in the given collection, in batches.
	 * 
	 * @param objects
	 *            objects being deleted
	 * @return number of deleted ShadowCache rows
	 */
	private long fetchAndDeleteOrphanShadowCache(WTCollection objects) throws WTException {
		// Sum of rows removed over all batches; preDelete does not use the returned total.
		long dlTotal = 0;
		if (logger.isDebugEnabled()) {
			logger.debug(" In fetchShadowContextIdNotExistinBaseline: " + objects);
		}
		if (objects != null && !objects.isEmpty()) {
			int size = objects.size();
			if (logger.isDebugEnabled()) {
				logger.debug(" In size: " + size);
			}
			// toIdArray gives the database id of every object in the collection; these ids become
			// the IN list matched against ShadowBaseline ids.
			long[] list = objects.toIdArray();
			try {

				// Ids go into the delete in batches of 1000, so each IN list holds at most 1000
				// values.
				int batchSize = 1000;
				int rowsAffected = 0;
				int totalRowsAffected = 0;
				ArrayList batchList = null;
				if (list != null && list.length > 0) {
					int len = list.length;
					int j;
					// The outer loop resumes where the inner loop stopped: the inner loop breaks
					// when (j + 1) is a multiple of 1000, and i becomes j + 1. Example: 2500 ids
					// give batches of indexes 0-999, 1000-1999 and 2000-2499; after the last batch
					// the inner loop ends with j at 2500, i becomes 2501 and the outer loop ends.
					for (int i = 0; i < len; i = j + 1) {
						batchList = new ArrayList();
						for (j = i; j < len; j++) {
							batchList.add(list[j]);
							if ((j + 1) % batchSize == 0) {
								break;
							}
						}
						// ArrayExpression takes an object array, so the boxed ids are copied into
						// a Long[].
						Long[] page = (Long[]) batchList.toArray(new Long[batchList.size()]);
						if (page.length > 0) {
							// The subquery selects the ids of ShadowCache rows that belong to a
							// baseline in this batch: same object id, same class id and same
							// context.
							QuerySpec qs = new QuerySpec();
							qs.setAdvancedQueryEnabled(true);
							int indexCache = qs.appendClassList(ShadowCache.class, false);
							int indexBaseline = qs.appendClassList(ShadowBaseline.class, false);
							ColumnExpression columnExp = new ClassAttribute(ShadowCache.class,
									"thePersistInfo.theObjectIdentifier.id");
							qs.appendSelect(columnExp, new int[] { indexCache }, false);

							SearchCondition condition1 = new SearchCondition(new ClassAttribute(ShadowCache.class,
									"ObjectID"), "=", new ClassAttribute(ShadowBaseline.class, "ObjectRef"));
							qs.appendWhere(condition1, new int[] { indexCache, indexBaseline });
							qs.appendAnd();
							SearchCondition condition2 = new SearchCondition(new ClassAttribute(ShadowCache.class,
									"CacheClass"), "=", new ClassAttribute(ShadowBaseline.class, "ShadowClass"));
							qs.appendWhere(condition2, new int[] { indexCache, indexBaseline });

							qs.appendAnd();
							SearchCondition condition3 = new SearchCondition(new ClassAttribute(ShadowCache.class,
									"ShadowContextId"), "=",
									new ClassAttribute(ShadowBaseline.class, "ShadowContext"));
							qs.appendWhere(condition3, new int[] { indexCache, indexBaseline });

							// page was just built from the batch list, so this condition is added
							// for every batch and limits the join to that batch's baselines.
							if (page != null) {
								qs.appendAnd();
								SearchCondition condition4 = new SearchCondition(new ClassAttribute(
										ShadowBaseline.class, "thePersistInfo.theObjectIdentifier.id"), "IN",
										new ArrayExpression(page));
								qs.appendWhere(condition4, new int[] { indexBaseline });
							}
							if (logger.isDebugEnabled()) {
								logger.debug("Query Spec::" + qs.toString());
							}
							// The delete removes the ShadowCache rows whose id is in the subquery
							// result, one statement per batch.
							DeleteBatchSpec spec = new DeleteBatchSpec();
							ClassTableExpression cte = new ClassTableExpression(ShadowCache.class);
							spec.setTarget(cte);
							ColumnExpression ca1 = new ClassAttribute(ShadowCache.class,
									"thePersistInfo.theObjectIdentifier.id");
							SearchCondition sc1 = new SearchCondition(ca1, "IN", new SubSelectExpression(
									qs));
							spec.setWhere(sc1);
							if (logger.isDebugEnabled()) {
								logger.debug("DeleteBatchSpec::" + spec.toString());
							}
							long startTime = System.currentTimeMillis();
							int cnt = PersistenceServerHelper.manager.execute(spec);
							long endTime = System.currentTimeMillis();
							dlTotal += cnt;
							if (logger.isDebugEnabled()) {
								logger.debug("Time taken to delete processed ShadowCache entries from table, is (ms) :: "
										+ (endTime - startTime));
							}

						}
					}
				}

			} catch (Exception se) {
				// Any failure, a query build error included, reaches the PRE_DELETE listener as a
				// WTException and vetoes the delete.
				throw new WTException(se);
			}
		}
		return dlTotal;
	}

	/**
	 * Builds a query for ShadowCache rows that have no ShadowBaseline with the same class id,
	 * context and object id, using a correlated NOT EXISTS subquery. With isDelete it selects only
	 * the cache id, so it can serve as the IN subselect of a delete; otherwise it also selects
	 * CacheClass and ShadowContextId, the column order processResults reads.
	 */
	private QuerySpec getQuerySpecForWinduWinRu(boolean isDelete) throws WTException {
		QuerySpec qspec = new QuerySpec();
		qspec.setAdvancedQueryEnabled(true);
		int indexCache = qspec.appendClassList(ShadowCache.class, false);
		ColumnExpression columnExp = new ClassAttribute(ShadowCache.class, "thePersistInfo.theObjectIdentifier.id");
		qspec.appendSelect(columnExp, new int[] { indexCache }, false);
		if (!isDelete) {
			ColumnExpression sc1 = new ClassAttribute(ShadowCache.class, "CacheClass");
			qspec.appendSelect(sc1, new int[] { indexCache }, false);
			ColumnExpression sc2 = new ClassAttribute(ShadowCache.class, "ShadowContextId");
			qspec.appendSelect(sc2, new int[] { indexCache }, false);
		}

		QuerySpec subQS = new QuerySpec();
		subQS.setAdvancedQueryEnabled(true);
		try {
			// A separate alias prefix keeps the subquery's table alias apart from the outer
			// query's, so the correlated conditions refer to the outer ShadowCache table; if
			// setting the prefix is vetoed the exception is ignored and the default prefix stays.
			subQS.getFromClause().setAliasPrefix("B");
		} catch (wt.util.WTPropertyVetoException E) {
		}
		int indexBaseline = subQS.appendClassList(ShadowBaseline.class, false);
		// These arrays pair the subquery's baseline table and the outer query's cache table with
		// their aliases; appendWhere uses them to resolve the ShadowBaseline and ShadowCache
		// attributes of each condition across the two queries.
		TableExpression[] tableExpression = new TableExpression[2];
		String[] colAlias = new String[2];
		tableExpression[0] = subQS.getFromClause().getTableExpressionAt(indexBaseline);
		tableExpression[1] = qspec.getFromClause().getTableExpressionAt(indexCache);
		colAlias[0] = subQS.getFromClause().getAliasAt(indexBaseline);
		colAlias[1] = qspec.getFromClause().getAliasAt(indexCache);

		// EXISTS only tests whether a row exists, so the subquery selects the constant 1 instead
		// of columns.
		ConstantExpression expr = new ConstantExpression(new Long(1));
		subQS.appendSelect(expr, false);

		SearchCondition condition2 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ShadowClass"), "=",
				new ClassAttribute(ShadowCache.class, "CacheClass"));
		subQS.appendWhere(condition2, tableExpression, colAlias);

		subQS.appendAnd();
		SearchCondition condition3 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ShadowContext"),
				"=", new ClassAttribute(ShadowCache.class, "ShadowContextId"));
		subQS.appendWhere(condition3, tableExpression, colAlias);

		subQS.appendAnd();
		SearchCondition condition1 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ObjectRef"), "=",
				new ClassAttribute(ShadowCache.class, "ObjectID"));
		subQS.appendWhere(condition1, tableExpression, colAlias);

		if (logger.isDebugEnabled()) {
			logger.debug("subQS Spec::" + subQS.toString());
		}
		// With NOT EXISTS a cache row is kept only when no baseline row matches all three
		// conditions.
		ExistsExpression euoe = new ExistsExpression(subQS);
		NegatedExpression noe = new NegatedExpression(euoe);
		qspec.appendWhere(noe, tableExpression, colAlias);

		return qspec;

	}

	/**
	 * Method to fetch ShadowCacheId(s) that doesnt exist in ShadowBaseline and based on isDelete flag, either delete them or count
	 * them per class and collect the names of their contexts
	 * 
	 * @param dryrun
	 *            - Map filled with the number of orphan entries per cache class
	 * @param physicalDataTypes
	 *            - Set filled with the names of the contexts of the orphan entries
	 * @param isDelete
	 *            - If entries are to be deleted or just counted.
	 * @return number of deleted or found entries
	 */
	public long fetchAndDeleteOrphanShadowCache(HashMap<Long, Long> dryrun, HashSet<String> physicalDataTypes,
			boolean isDelete) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" In fetchAndDeleteOrphanShadowCache API:isDelete:" + isDelete);
		}
		long cnt = 0;
		boolean moresearches = true;
		HashSet contextIds = new HashSet();
		// Both output collections are required, even when isDelete leaves them unused.
		if (dryrun == null || physicalDataTypes == null) {
			throw new WTException("Null input map parameter");
		} else {
			try {
				if (isDelete) {
					// Delete path: one statement removes all orphan cache rows through the NOT
					// EXISTS subselect, and cnt is the row count the database reports.
					DeleteBatchSpec dqspec = new DeleteBatchSpec();
					QuerySpec qs = getQuerySpecForWinduWinRu(isDelete);
					if (logger.isDebugEnabled()) {
						logger.debug("Winru Query Spec::" + qs.toString());
					}
					ClassTableExpression tableExpr3 = new ClassTableExpression(ShadowCache.class);
					dqspec.setTarget(tableExpr3);
					ColumnExpression sqlfunc1 = new ClassAttribute(ShadowCache.class,
							"thePersistInfo.theObjectIdentifier.id");
					SearchCondition sc1 = new SearchCondition(sqlfunc1, "IN", new SubSelectExpression(qs));
					dqspec.setWhere(sc1);
					cnt = PersistenceServerHelper.manager.execute(dqspec);
					if (logger.isDebugEnabled()) {
						logger.debug("DeleteBatchSpec::" + dqspec.toString() + "\nCnt::" + cnt);
					}
				} else {
					QuerySpec qs = new QuerySpec();
					qs = getQuerySpecForWinduWinRu(isDelete);

					if (logger.isDebugEnabled()) {
						logger.debug("Windu Query Spec::" + qs.toString());
					}

					// Count path: results are read in pages of 1000 through a paging session
					// instead of one large result.
					int offset = 0;
					long startRow = 0;
					int rowsAffected = 0;
					int pageSize = 1000;
					QueryResult qr = null;
					while (moresearches) {
						// The first call, with qr null, opens the paging session; later calls
						// reuse qr's session id to fetch the page at offset.
						qr = this.executeQuery(qs, pageSize, qr, offset);
						if (qr instanceof PagingQueryResult) {
							int totalSize = ((PagingQueryResult) qr).getTotalSize();
							// Paging continues while the session is open, the page has rows and
							// the total is positive; offset moves by the page's row count.
							// Example: 2500 rows give offsets 1000, 2000 and 2500, and the third
							// page stops the loop because offset equals the total. Any other kind
							// of result ends the loop after its rows are counted.
							if (((PagingQueryResult) qr).getSessionId() != 0 && qr.hasMoreElements() && totalSize > 0) {
								offset += qr.size();

								if (logger.isDebugEnabled()) {
									logger.debug("****total size of Paging query:: " + totalSize + " offset :: "
											+ offset);
								}
								if (offset == totalSize) {
									moresearches = false;
								}
							} else {
								moresearches = false;
							}
						} else {
							moresearches = false;
						}
						// Each page is counted, the last one included, because counting happens
						// after the loop flag is set.
						cnt += processResults(qr, dryrun, contextIds);

					}

					if (logger.isDebugEnabled()) {
						logger.debug("From Windu::cnt" + cnt);
					}
					// Context ids gathered while counting are turned into context names by one IN
					// query; the set keeps each name once.
					if (contextIds.size() > 0) {
						// get the context names
						Long[] contextpage = (Long[]) contextIds.toArray(new Long[contextIds.size()]);
						QuerySpec qs1 = new QuerySpec();
						qs1.setAdvancedQueryEnabled(true);
						int indexCache = qs1.appendClassList(ShadowContext.class, false);
						ColumnExpression columnExp = new ClassAttribute(ShadowContext.class, "shadowContextName");
						qs1.appendSelect(columnExp, new int[] { indexCache }, false);
						SearchCondition condition4 = new SearchCondition(new ClassAttribute(ShadowContext.class,
								"thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(contextpage));
						qs1.appendWhere(condition4, new int[] { indexCache });

						QueryResult qrtemp = PersistenceServerHelper.manager.query(qs1);
						while (qrtemp.hasMoreElements()) {
							Object[] results = (Object[]) qrtemp.nextElement();
							physicalDataTypes.add(((String) results[0]));
						}
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Out fetchShadowCacheIdNotExistinBaselineFromWindu :" + cnt);
				}
				return cnt;
			} catch (Exception se) {
				// Every failure inside the try is wrapped in a new WTException; the null-parameter
				// exception is thrown before the try and reaches the caller as it is.
				throw new WTException(se);
			}
		}
	}

	/**
	 * Counts the rows of one page from the orphan query in its non-delete form. Each row holds
	 * cache id, class id and context id, read as BigDecimal; the class's counter in dryrun goes up
	 * by one, the context id is collected, and the number of rows read is returned. Example: rows
	 * with class ids 7, 7 and 9 leave dryrun at {7=2, 9=1} and return 3. qr is consumed, with no
	 * elements left afterwards.
	 */
	public long processResults(QueryResult qr, HashMap<Long, Long> dryrun, HashSet<Long> contextIds)
			throws WTException {
		long results = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("In processResults:");
		}
		while (qr.hasMoreElements()) {
			Object[] tempRes = (Object[]) qr.nextElement();
			Long id = new Long(((BigDecimal) tempRes[0]).longValue());
			Long cacheClassId = new Long(((BigDecimal) tempRes[1]).longValue());
			Long cacheContextId = new Long(((BigDecimal) tempRes[2]).longValue());
			if (logger.isDebugEnabled()) {
				logger.debug(">>Id: " + id + " cacheClassId:" + cacheClassId + " cacheContextId:" + cacheContextId);
			}
			contextIds.add(cacheContextId);
			if (dryrun.get(cacheClassId) == null) {
				dryrun.put(cacheClassId, new Long(1));
			} else {
				Long cnt = (Long) dryrun.get(cacheClassId);
				cnt = new Long(cnt.longValue() + 1);
				dryrun.put(cacheClassId, cnt);
			}

			results++;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Out processResults:" + results);
		}
		return results;
	}

	/**
	 * Fetches one window of a paged query. Without a previous result it opens a paging session at
	 * offset 0 with the given window size, no background thread and a snapshot limit of -1,
	 * ignoring offset; with one it queries the same session at offset. The session timeout is
	 * extended on each call so the session stays open between pages, and a result that is not a
	 * PagingQueryResult fails the cast and comes back as a WTException.
	 */
	private static QueryResult executeQuery(QuerySpec query, int windowSize, QueryResult qr, int offset)
			throws WTException {

		long start = 0;

		QueryResult qr1 = qr;
		try {
			if (qr1 == null) {
				BasicPageableQuerySpec pageableQuery = new BasicPageableQuerySpec();
				pageableQuery.setPrimaryStatement(query);
				pageableQuery.setAdvancedQueryEnabled(true);
				pageableQuery.setOffset(0);
				pageableQuery.setRange(windowSize);
				pageableQuery.setBackgroundThreadEnabled(false);
				pageableQuery.setPagingSnapshotQueryLimit(-1);
				qr1 = (PagingQueryResult) PersistenceServerHelper.manager.query(pageableQuery);
				PagingSessionHelper.extendTimeout(((PagingQueryResult) qr1).getSessionId());
			} else {
				long sessionId = ((PagingQueryResult) qr1).getSessionId();
				PagingSessionHelper.extendTimeout(sessionId);
				PageableQuerySpec pageableSession = new PagingSessionSpec(sessionId);
				pageableSession.setOffset(offset);
				pageableSession.setRange(windowSize);
				qr1 = (PagingQueryResult) PersistenceServerHelper.manager.query(pageableSession);
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
		return qr1;
	}

	/**
	 * Creates baselines for shadowObjectList in context inside an outer transaction, with the
	 * insert wrapped in a nested savepoint transaction. When the insert fails on uniqueness, the
	 * objects whose baselines already exist are removed from the list, the outer transaction
	 * commits, and the method calls itself with the rest. The caller's list is changed by this,
	 * which is why add takes a copy of its claims first.
	 */
	private void commitNewCacheObjects(HashSet<ShadowObject> shadowObjectList, ShadowContext context)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.commitNewCacheObjects] size of ShadowObjectlist to commit :"
					+ shadowObjectList.size());
		}

		HashSet<ShadowObject> existingList = new HashSet<ShadowObject>();
		Map<Long, String> shadowClassIdToNameMap = DeltaHelper.getShadowClassIdToNameMap();
		boolean uniquenessErrorFound = false;

		Transaction trx = new Transaction();
		try {
			// start trx.
			trx.start();

			if (logger.isDebugEnabled()) {
				logger.debug("transaction to createBaseline in commitNewCacheObjects() started");
			}

			// create entry in baseline for all objects in lists

			Transaction savePointTrx = new Transaction();
			try {
				// Rolling back this nested transaction undoes only the baseline insert, back to
				// the savepoint, so the outer transaction stays usable after a uniqueness failure.
				savePointTrx.start();

				// put a savepoint
				savePointTrx.setSavepoint();

				ShadowHelper.createShadowBaseLineForShadowObjects(context, shadowObjectList);
				savePointTrx.commit();
				// Nulling marks success, so the finally block does not roll back a committed
				// savepoint transaction.
				savePointTrx = null;
			} catch (WTException wte) {
				final String msg = "commitNewCacheObjects():: ";

				Throwable t = wte.getNestedThrowable();
				// The uniqueness failure arrives nested inside the WTException; any other cause is
				// rolled back and rethrown in the else branch.
				if (t instanceof UniquenessException) {

					savePointTrx.rollback();
					savePointTrx = null;
					// baselines already exist for some objects; remove those objects
					// from shadowObjectList and retry
					uniquenessErrorFound = true;
					if (logger.isDebugEnabled()) {
						logger.debug(msg + "got uniqueness exception." + t);
					}

					Object objs = ((UniquenessException) t).getObjects();
					// the objects causing the exception come as a WTCollection; inflate it
					CollectionsHelper.inflate((WTCollection) objs);

					HashSet<ShadowObject> exceptionObjectList = new HashSet<ShadowObject>();
					// Without the offending objects nothing could be removed and a retry would
					// insert the same list again, so the error is rethrown.
					if (objs == null || ((WTCollection) objs).isEmpty()) {
						if (logger.isDebugEnabled()) {
							logger.debug(msg
									+ "we got uniqueness but no objects in list which caused this. So rethrow ");
						}
						throw wte;
					}
					if (logger.isDebugEnabled()) {
						logger.debug(msg + "filtering baselines causing uniqueness exception.");
					}

					Iterator iter = ((WTCollection) objs).persistableIterator();
					while (iter.hasNext()) {
						ShadowBaseline b = (ShadowBaseline) iter.next();
						// Each offending baseline is turned back into a ShadowObject from its
						// class name and object id so removeAll can drop the equal entry from the
						// list; which entries count as equal is decided by ShadowObject's equals.
						ShadowObject s = new StandardShadowObject(searchIdToClassNameMap(b.getShadowClass()),
								b.getObjectRef(), 1L, 0L);
						if (logger.isDebugEnabled()) {
							logger.debug(msg + "filtering baseline " + s + " causing uniqueness exception.");
						}

						exceptionObjectList.add(s);
					}

					if (logger.isDebugEnabled()) {
						logger.debug(msg + "filtering baseline for uniqueness exception :: size is "
								+ exceptionObjectList.size());
					}

					shadowObjectList.removeAll(exceptionObjectList);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(msg + wte);
					}
					savePointTrx.rollback();
					savePointTrx = null;
					throw wte;
				}
			} finally {
				// A non-null reference reaches this point only when something other than a
				// WTException, such as a RuntimeException, leaves the try, since every handled
				// path has already rolled back and cleared it.
				if (savePointTrx != null) {
					savePointTrx.rollback();
				}
			}

			// The outer transaction commits before the retry, so each round's baselines are
			// committed on their own and the retry runs in a new transaction.
			trx.commit();
			trx = null;

			if (uniquenessErrorFound) {
				if (shadowObjectList != null && !shadowObjectList.isEmpty()) {
					// A retry happens only for objects still left; an emptied list means all of
					// them already had baselines.
					commitNewCacheObjects(shadowObjectList, context);
				}
			}

		} catch (WTException e) {
			e.printStackTrace();
			if (logger.isDebugEnabled()) {
				logger.debug("Exception Occured In [StandardShadowCacheManager.add]::" + e);
			}
			// The exception is printed and rethrown; the finally block then rolls back the outer
			// transaction if it was not committed.
			throw e;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.commitNewCacheObjects] size of existinglist :"
					+ existingList.size());
		}
	}

	/*
	 * This functions put shadow objects in an in-memory hashmap. There can be chances that same shadowobject can be registered through different call from different threads.
	 * To avoid this, list of shadow objects shadowObjectList are first looked up in the shared transaction map and the share transaction map is updated with this.
	 */
	public synchronized void lookupAndFilterShadowObjects(HashSet<ShadowObject> shadowObjectList) throws WTException {
		// Objects already claimed elsewhere are gathered here and removed after the loop, because
		// removing from the set inside the for-each would throw ConcurrentModificationException.
		HashSet<ShadowObject> duplicateList = new HashSet<ShadowObject>();
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.lookupAndFilterShadowObjects]");
		}

		for (ShadowObject object : shadowObjectList) {
			Map sharedTransactionMap = null;
			try {
				// The shared-transaction map is consulted only when a current transaction exists
				// and is shared; otherwise only the manager-wide map decides.
				if (Transaction.getCurrentTransaction() != null && Transaction.getCurrentTransaction().isShared())
					sharedTransactionMap = Transaction.getSharedMap();
			} catch (WTException e) {
				e.printStackTrace();
				if (logger.isDebugEnabled()) {
					logger.debug("Exception Occured In [StandardShadowCacheManager.lookupAndFilterShadowObjects]::" + e);
				}
				throw e;
			}

			// An object is claimed only when neither the manager-wide map nor the
			// shared-transaction map holds it, and the claim is then put into both. The method is
			// synchronized on the manager, so the check and the put act as one step across
			// threads. Example: two threads add the same object; the first claims it, the second
			// finds the claim and drops the object from its list.
			if (uniqueShadow.get(object) == null
					&& (sharedTransactionMap == null || sharedTransactionMap.get(object) == null)) {
				uniqueShadow.put(object, new Integer(1));
				if (sharedTransactionMap != null) {
					sharedTransactionMap.put(object, new Integer(1));
					if (logger.isDebugEnabled()) {
						logger.debug("Adding shadow object in SharedTransactionMap: " + object.getClassType() + " "
								+ object.getID());
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Adding shadow object in concurrent hashmap : " + object.getClassType() + " "
							+ object.getID());
				}
			} else {
				// The dropped object gets no baseline from this caller; the caller holding the
				// claim inserts it.
				duplicateList.add(object);
				if (logger.isDebugEnabled()) {
					logger.debug("removing shadow object as other thread is adding it: " + object.getClassType() + " "
							+ object.getID());
				}
			}
		}

		// remove from shadowObjectList the objects collected in duplicateList
		if (!duplicateList.isEmpty()) {
			shadowObjectList.removeAll(duplicateList);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("END [StandardShadowCacheManager.lookupAndFilterShadowObjects]");
		}
	}

	/**
	 * Releases claims taken by lookupAndFilterShadowObjects by removing the objects from the
	 * manager-wide map; entries put into a shared-transaction map are left there. A null or empty
	 * set does nothing, and objects without a claim are skipped.
	 */
	public synchronized void lookupAndCleanShadowObjects(HashSet<ShadowObject> shadowObjectList) {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.lookupAndCleanShadowObjects]");
		}

		if (shadowObjectList != null && !shadowObjectList.isEmpty()) {
			for (ShadowObject object : shadowObjectList) {
				if (uniqueShadow.get(object) != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("removing shadow object from concurrent map as commit is successful: "
								+ object.getClassType() + " " + object.getID());
					}
					uniqueShadow.remove(object);
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("END [StandardShadowCacheManager.lookupAndCleanShadowObjects]");
		}
	}

	/**
	 * Method to add new baselines to input collection of ShadowObjects AND, for objects that already have a baseline, to add new
	 * ShadowCache entries
	 * 
	 * @param shadowCacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 *            ShadowContext object
	 */
	public void add(HashSet<ShadowObject> shadowCacheObjectList, ShadowContext context) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.add]");
		}

		// A null or empty set or a missing context is rejected before any query runs.
		if (shadowCacheObjectList == null || shadowCacheObjectList.isEmpty() || context == null) {
			throw new WTException("Either ShadowCache object list or shadowcontext is null/empty.");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("IN [StandardShadowCacheManager.add] context is:" + context.getShadowContextName()
						+ "shadowCacheObjectList contains::");
				for (ShadowObject ele : shadowCacheObjectList) {
					logger.debug(ele.getClassType() + " " + ele.getID() + ",");
				}
			}

			// Collects ShadowCache rows for objects that already have a baseline; they are saved
			// in their own transaction at the end.
			WTHashSet newListForBaseline = new WTHashSet();
			long contextId = context.getPersistInfo().getObjectIdentifier().getId();
			// map of existing baselines to their class names
			Map<ShadowBaseline, String> baselineAndClassMap = getShadowBaselineAndClassMap(shadowCacheObjectList,
					context);
			// Each baseline found for the input is mapped back to a ShadowObject from its class
			// name and object id; a match in the input means the object is known, so it gets a
			// cache row instead of a new baseline.
			for (Map.Entry<ShadowBaseline, String> element : baselineAndClassMap.entrySet()) {
				ShadowBaseline baseline = element.getKey();
				long shadowClassId = baseline.getShadowClass();
				String className = element.getValue();
				ShadowObject object = new StandardShadowObject(className, baseline.getObjectRef());
				// check if object is present in the set
				while (shadowCacheObjectList.contains(object)) {
					if (logger.isDebugEnabled()) {
						logger
								.debug("baseline already exists for ShadowObject having ID and classtype as:: "
										+ object.getID() + " " + object.getClassType()
										+ ". Hence adding it to intermediate table");
					}
					shadowCacheObjectList.remove(object);
					// The cache row stores the baseline's class id, the object id and the context
					// id, the three columns the sync later joins against ShadowBaseline.
					ShadowCache cache = ShadowCache.newShadowCache(shadowClassId, object.getID(), contextId);
					newListForBaseline.add(cache);
				}
			}

			// filter the list when object is already being added to uniqueShadow
			// map
			if (!shadowCacheObjectList.isEmpty()) {
				// What remains has no baseline; claiming it drops objects another caller is
				// already adding, so only one caller inserts each baseline.
				lookupAndFilterShadowObjects(shadowCacheObjectList);
			}

			// Copied after filtering, so it holds only the claims this call took; objects filtered
			// out as duplicates stay claimed by the caller that owns them.
			HashSet<ShadowObject> claimedObjects = new HashSet<ShadowObject>(shadowCacheObjectList);
			try {
				if (!shadowCacheObjectList.isEmpty()) {
					// add baseline entries for remaining
					commitNewCacheObjects(shadowCacheObjectList, context);
				}
			} finally {
				// Release every claim taken above, including objects dropped by a retry and
				// claims left when the commit throws, so later adds are not filtered out.
				lookupAndCleanShadowObjects(claimedObjects);
			}

			// put entries in ShadowCache as well
			if (newListForBaseline.size() > 0) {
				// The transaction starts before the try, so the finally block only ever rolls back
				// a transaction that was started.
				Transaction trx = new Transaction();
				// start trx.
				trx.start();
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("transaction to add entry in ShadowCache and Synch this data with ShadowBaseline table - Started.");
						logger.debug("ShadowBaseline exists for " + newListForBaseline.size()
								+ " objects. Saving this list of objects to ShadowCache");
					}

					// Saves all collected cache rows in one call.
					PersistenceHelper.manager.save(newListForBaseline);

					// The listener is registered on the current transaction, so its notifyCommit
					// runs once these cache rows are committed and queues the baseline sync; on
					// rollback notifyRollback queues nothing.
					ProcessCache processCache = new ProcessCache();
					Transaction.getCurrentTransaction();
					Transaction.addTransactionListener(processCache);

					trx.commit();
					// Nulling marks the commit, so the finally block skips the rollback.
					trx = null;
				} catch (WTException e) {
					e.printStackTrace();
					if (logger.isDebugEnabled()) {
						logger.debug("Exception Occured In [StandardShadowCacheManager.add]::" + e);
					}
					throw e;
				} finally {
					if (logger.isDebugEnabled()) {
						logger.debug("transaction to add entry in ShadowCache and Synch this data with ShadowBaseline table - Completed.");
					}
					if (trx != null) {
						trx.rollback();
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("OUT [StandardShadowCacheManager.add]");
			}
		}
	}

	/**
	 * Method to create relationship between Primary ShadowObject and Secondary ShadowObjects.
	 * 
	 * @param childShadowObjectList
	 *            collection of Secondary ShadowObjects
	 * @param context
	 *            ShadowContext in which objects are present.
	 * @param parentShadowObject
	 *            Primary ShadowObject
	 */
	public void register(HashSet<ShadowObject> childShadowObjectList, ShadowContext context,
			ShadowObject parentShadowObject) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" IN [StandardShadowCacheManager.register]");
		}

		if (childShadowObjectList == null || childShadowObjectList.isEmpty() || parentShadowObject == null
				|| context == null) {
			throw new WTException(
					"Either Primary Shadow Object/Secondary Shadow Objects/ShadowContext passed are null/empty .");
		} else {
			Transaction trx = new Transaction();
			try {
				// The single parent is wrapped in a set so the same baseline lookup serves both
				// sides.
				HashSet<ShadowObject> conObjTemp = new HashSet<ShadowObject>();
				conObjTemp.add(parentShadowObject);

				if (logger.isDebugEnabled()) {
					logger.debug("Register primary as:" + parentShadowObject.getID());
					for (ShadowObject temp : childShadowObjectList) {
						logger.debug("Register secondary as:" + temp.getID());
					}
				}

				WTHashSet childShadowBaselineList = getShadowBaseline(childShadowObjectList, context);
				WTHashSet parentShadowBaselineList = getShadowBaseline(conObjTemp, context);

				if (logger.isDebugEnabled()) {
					logger.debug("[StandardShadowCacheManager.register] childShadowBaselineList size"
							+ childShadowBaselineList.size());
					logger.debug("[StandardShadowCacheManager.register] parentShadowBaselineList size"
							+ parentShadowBaselineList.size());
				}

				// Each side needs at least one baseline; children without a baseline are skipped
				// silently as long as one child has one.
				if (parentShadowBaselineList.size() == 0 || childShadowBaselineList.size() == 0) {
					throw new WTException(
							"Either Primary or Secondary objects does not have currosponding shadowbaseline.");
				}

				ShadowBaseline primaryBaseline = null;
				HashSet<ShadowBaseline> conObj = new HashSet<ShadowBaseline>();
				HashMap<ShadowBaseline, HashSet<ShadowBaseline>> shadowSecMap = new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();

				// The first baseline found for the parent becomes the primary, and every child
				// baseline found becomes its secondary.
				primaryBaseline = (ShadowBaseline) ((ObjectReference) parentShadowBaselineList.iterator().next()).getObject();
				for (Iterator iter = childShadowBaselineList.iterator(); iter.hasNext();) {
					ObjectReference reference = (ObjectReference) iter.next();
					conObj.add((ShadowBaseline) reference.getObject());
				}
				shadowSecMap.put(primaryBaseline, conObj);

				// The lookups above run outside the transaction; only link creation is inside it,
				// and a failure rolls it back in the finally block.
				trx.start();

				if (logger.isDebugEnabled()) {
					logger.debug("transaction started for register");
				}

				ShadowLinkHelper.createPrimarySecondaryLink(shadowSecMap);
				trx.commit();
				trx = null;
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("[StandardShadowCacheManager.register] Exception::" + e);
				}
				// Every exception is wrapped, including the WTException thrown above for missing
				// baselines.
				throw new WTException(e);
			} finally {
				if (trx != null) {
					trx.rollback();
				}
				if (logger.isDebugEnabled()) {
					logger.debug(" OUT [StandardShadowCacheManager.register]");
				}
			}
		}
	}

	/**
	 * Method to create List of ShadowObject based on SubClass types
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @return HashMap objects divided based on subclass types
	 * */
	private static HashMap<String, HashSet> getObjectTypeMap(HashSet<ShadowObject> cacheObjectList) {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getObjectTypeMap]");
		}

		HashMap<String, HashSet> objTypeCacheObjectMap = new HashMap<String, HashSet>();

		// Groups objects by class type string so each baseline query covers one class. Example:
		// objects of types A, A and B give A with two objects and B with one.
		for (ShadowObject cacheObj : cacheObjectList) {
			String classname = cacheObj.getClassType();

			if (objTypeCacheObjectMap.containsKey(classname)) {
				// get list of object and add to it
				HashSet cacheListForType = objTypeCacheObjectMap.get(classname);
				if (cacheListForType != null) {
					cacheListForType.add(cacheObj);
				}
				objTypeCacheObjectMap.put(classname, cacheListForType);
			} else {
				HashSet cacheListForType = new HashSet();
				cacheListForType.add(cacheObj);
				objTypeCacheObjectMap.put(classname, cacheListForType);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT [StandardShadowCacheManager.getObjectTypeMap]");
		}
		return objTypeCacheObjectMap;
	}

	/**
	 * Method to get list of ShadowBaseline objects for each object type
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 * @return WTHashSet of ShadowBaseline objects
	 * */
	private WTHashSet getShadowBaseline(HashSet<ShadowObject> cacheObjectList, ShadowContext context)
			throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getShadowBaseLine] cacheObjectList::" + cacheObjectList);
		}
		// Baselines are queried per class, since buildQuerySpec filters on one class name.
		HashMap<String, HashSet> shadowObjectTypeCacheObjectMap = getObjectTypeMap(cacheObjectList);

		// create a WTHashSet Set
		WTHashSet shadowBaseline = new WTHashSet();

		for (String objectType : shadowObjectTypeCacheObjectMap.keySet()) {
			HashSet<ShadowObject> cacheObjectListPerObjectType = shadowObjectTypeCacheObjectMap.get(objectType);

			if (logger.isDebugEnabled()) {
				logger.debug(" [StandardShadowCacheManager.getShadowBaseLine] calling getShadowBaseLineForObjectType for ObjectType::"
						+ objectType);
			}
			// now compute ShadowBaseline for each type

			// form chunks of queryLimit and query each chunk
			Iterator iter = cacheObjectListPerObjectType.iterator();
			// Splits each class's objects into chunks of at most DEFAULT_QUERY_LIMIT, one query
			// each, which bounds the IN list. Example with the default 10000: 25000 objects give
			// chunks of 10000, 10000 and 5000. chunkSize restarts at 0 at the top of each outer
			// pass, whichever way the inner loop ended.
			while (iter.hasNext()) {
				int chunkSize = 0;
				HashSet<ShadowObject> subCollection = new HashSet<ShadowObject>();
				while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
					ShadowObject o = (ShadowObject) iter.next();
					subCollection.add(o);

					chunkSize++;
					if (chunkSize == DEFAULT_QUERY_LIMIT) {
						chunkSize = 0;
						break;
					}
				}
				WTHashSet baselines = getShadowBaseLineForCacheObjects(objectType, context, subCollection);
				// Results of all classes and chunks are merged into one set of baseline
				// references.
				shadowBaseline.addAll(baselines);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT [StandardShadowCacheManager.getShadowBaseLine]. Number of baselines fetched: "
					+ shadowBaseline.size());
		}

		return shadowBaseline;
	}

	/**
	 * Method to formulate and run the baseline query for one ObjectType
	 * 
	 * @param className
	 *            object type
	 * @param context
	 * @param cacheObjectList
	 *            collection of shadowobjects
	 * @return ShadowBaselines found
	 * */
	private WTHashSet getShadowBaseLineForCacheObjects(String className, ShadowContext context,
			HashSet<ShadowObject> cacheObjectList) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getShadowBaseLineForCacheObjects] className=" + className);
		}

		QueryResult qr = null;
		QuerySpec qs = null;
		WTHashSet shadowBaselineList = new WTHashSet();

		if (logger.isDebugEnabled() && cacheObjectList != null) {
			logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] number of objects="
					+ cacheObjectList.size());
		}

		try {
			qs = buildQuerySpec(className, context, cacheObjectList);

			if (logger.isDebugEnabled()) {
				logger.debug("the query generated is::" + qs.toString());
			}
			qr = PersistenceHelper.manager.find((StatementSpec) qs);

			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] query execution end with result size"
						+ qr.size());
			}
			if (qr != null && qr.size() > 0) {
				while (qr.hasMoreElements()) {
					Object[] row = (Object[]) qr.nextElement();
					// The query selects the baseline object first, so column 0 holds it; the class
					// name in column 1 is not needed here.
					ShadowBaseline shadowBaseline = (ShadowBaseline) row[0];
					shadowBaselineList.add(shadowBaseline);
				}
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] exception" + e);
			}
			// Any failure, a query build error included, is wrapped in a WTException.
			throw new WTException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT [StandardShadowCacheManager.getShadowBaseLineForCacheObjects] ");
		}

		return shadowBaselineList;
	}

	/**
	 * Method to get the ShadowBaselines of the given ShadowObjects together with their class names
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 *            ShadowContext object
	 * @return map of ShadowBaseline to its class name
	 */
	private HashMap<ShadowBaseline, String> getShadowBaselineAndClassMap(HashSet<ShadowObject> cacheObjectList,
			ShadowContext context) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getShadowBaseLine] cacheObjectList::" + cacheObjectList);
		}
		// Same per-class, per-chunk walk as getShadowBaseline, but each baseline keeps its class
		// name, which callers need to rebuild ShadowObjects.
		HashMap<String, HashSet> shadowObjectTypeCacheObjectMap = getObjectTypeMap(cacheObjectList);

		// create a HashMap
		HashMap<ShadowBaseline, String> shadowBaseline = new HashMap<ShadowBaseline, String>();

		for (String objectType : shadowObjectTypeCacheObjectMap.keySet()) {
			HashSet<ShadowObject> cacheObjectListPerObjectType = shadowObjectTypeCacheObjectMap.get(objectType);

			if (logger.isDebugEnabled()) {
				logger.debug(" [StandardShadowCacheManager.getShadowBaseLine] calling getShadowBaseLineForObjectType for ObjectType::"
						+ objectType);
			}
			// now compute ShadowBaseline for each type

			// form chunks of queryLimit and query each chunk
			Iterator iter = cacheObjectListPerObjectType.iterator();
			while (iter.hasNext()) {
				int chunkSize = 0;
				HashSet<ShadowObject> subCollection = new HashSet<ShadowObject>();
				while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
					ShadowObject o = (ShadowObject) iter.next();
					subCollection.add(o);

					chunkSize++;
					if (chunkSize == DEFAULT_QUERY_LIMIT) {
						chunkSize = 0;
						break;
					}
				}

				HashMap<ShadowBaseline, String> baselines = processGetShadowBaseLineAndClassTypeQueryForCacheObjects(
						objectType, context, subCollection);

				// Keys are baseline objects; a baseline met in two chunks keeps the last class
				// name put, which within one class is the same value.
				shadowBaseline.putAll(baselines);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT [StandardShadowCacheManager.getShadowBaseLine]. Number of baselines fetched: "
					+ shadowBaseline.size());
		}

		return shadowBaseline;
	}

	/**
	 * Method to formulate and run the baseline query for one ObjectType
	 * 
	 * @param className
	 *            object type
	 * @param context
	 * @param cacheObjectList
	 *            collection of shadowobjects
	 * @return map of ShadowBaseline to its class name
	 * */
	private HashMap<ShadowBaseline, String> processGetShadowBaseLineAndClassTypeQueryForCacheObjects(String className,
			ShadowContext context, HashSet<ShadowObject> cacheObjectList) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getShadowBaseLineForCacheObjects] className=" + className);
		}

		QueryResult qr = null;
		QuerySpec qs = null;
		HashMap<ShadowBaseline, String> shadowBaselineMap = new HashMap<ShadowBaseline, String>();

		if (logger.isDebugEnabled() && cacheObjectList != null) {
			logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] number of objects="
					+ cacheObjectList.size());
		}

		try {
			qs = buildQuerySpec(className, context, cacheObjectList);

			if (logger.isDebugEnabled()) {
				logger.debug("the query generated is::" + qs.toString());
			}
			qr = PersistenceHelper.manager.find((StatementSpec) qs);

			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] query execution end with result size"
						+ qr.size());
			}
			if (qr != null && qr.size() > 0) {
				while (qr.hasMoreElements()) {
					Object[] row = (Object[]) qr.nextElement();
					ShadowBaseline shadowBaseline = (ShadowBaseline) row[0];
					// Column 1 is the shadowClassName selected by buildQuerySpec; the query
					// filters on className, so every row carries that same name.
					shadowBaselineMap.put(shadowBaseline, row[1].toString());
				}
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getShadowBaseLineForCacheObjects] exception" + e);
			}
			throw new WTException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT [StandardShadowCacheManager.getShadowBaseLineForCacheObjects] ");
		}

		return shadowBaselineMap;
	}

	/**
	 * Method to build the query joining baselines with their ShadowCache entries, used to compute the update count of each object.
	 * 
	 * @param contextIds
	 *            id of the ShadowContext
	 * @param objectIds
	 *            ids of the objects whose update count is requested
	 * @return QuerySpec
	 * */
	private QuerySpec constructgetUpdateCountQuery(long contextIds, long[] objectIds) throws WTException {

		QuerySpec qs = null;
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.constructgetUpdateCountQuery] ");
			logger.debug("[StandardShadowCacheManager.constructgetUpdateCountQuery]:: context id to query: " + contextIds);
		}
		try {
			qs = new QuerySpec();
			// The baseline is index 0 and the cache index 1 in the FROM list; the select order
			// below fixes the row layout getUpdateCount reads: baseline class, object ref and
			// update count, then cache class, object id and context.
			int bIndex = qs.appendClassList(ShadowBaseline.class, false);
			int cIndex = qs.appendClassList(ShadowCache.class, false);
			qs.setAdvancedQueryEnabled(true);
			// -1 lifts the query limit so every matching row is returned.
			qs.setQueryLimit(-1);

			// b_class = b_ShadowClass
			ColumnExpression b_classColumnExp = new ClassAttribute(ShadowBaseline.class, "ShadowClass");
			qs.appendSelect(b_classColumnExp, new int[] { bIndex }, false);

			// b_objectid = b_ObjectRef
			ColumnExpression b_objectIdColumnExp = new ClassAttribute(ShadowBaseline.class, "ObjectRef");
			qs.appendSelect(b_objectIdColumnExp, new int[] { bIndex }, false);

			// b_updatecount = b_UpdateCount
			ColumnExpression b_updateCountColumnExp = new ClassAttribute(ShadowBaseline.class, "UpdateCount");
			qs.appendSelect(b_updateCountColumnExp, new int[] { bIndex }, false);

			// c_class = c_CacheClass
			ColumnExpression c_classColumnExp = new ClassAttribute(ShadowCache.class, "CacheClass");
			qs.appendSelect(c_classColumnExp, new int[] { cIndex }, false);

			// c_objectid = c_ObjectID
			ColumnExpression c_objectIdColumnExp = new ClassAttribute(ShadowCache.class, "ObjectID");
			qs.appendSelect(c_objectIdColumnExp, new int[] { cIndex }, false);

			// c_contextid = c_ShadowContextId
			ColumnExpression c_contextIdColumnExp = new ClassAttribute(ShadowCache.class, "ShadowContextId");
			qs.appendSelect(c_contextIdColumnExp, new int[] { cIndex }, false);

			SearchCondition condition1 = new SearchCondition(new ClassAttribute(ShadowCache.class, "ObjectID"), "=",
					new ClassAttribute(ShadowBaseline.class, "ObjectRef"));
			// The join on object id is marked as an outer join; getUpdateCount treats null cache
			// columns as 0, which covers rows with no matching cache entry.
			condition1.setOuterJoin(1);
			qs.appendWhere(condition1, new int[] { cIndex, bIndex });

			qs.appendAnd();
			// Only baselines of the requested objects in the given context are returned; the cache
			// rows' context is checked later in getUpdateCount.
			SearchCondition condition2 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ObjectRef"),
					"IN", new ArrayExpression(objectIds));
			qs.appendWhere(condition2, new int[] { bIndex });

			qs.appendAnd();
			SearchCondition condition3 = new SearchCondition(ShadowBaseline.class, "ShadowContext", "=", contextIds);
			qs.appendWhere(condition3, new int[] { bIndex });

			if (logger.isDebugEnabled()) {
				logger.debug("--------------------------- CONSTRUCTUPDATECOUNTqUERY query spec ---------------------");
				logger.debug(qs.toString());
				logger.debug("--------------------------------------------------------------------------------------");
			}
		} catch (Exception e) {
			throw new WTException(e);
		}

		return qs;
	}

	/**
	 * Method to query input list of objects and return same objects with there updatecount modified
	 * 
	 * @param context
	 *            ShadowContext in which ShadowObjects are present.
	 * @param cacheObjectList
	 *            collection of ShadowObjects whose update count to be fetched.
	 * @return HashSet<ShadowObject> - list of objects with update count modified.
	 * */
	public HashSet<ShadowObject> getUpdateCount(ShadowContext context, HashSet<ShadowObject> cacheObjectList)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN [StandardShadowCacheManager.getUpdateCount] ");
			logger.debug(" update count requested for: " + cacheObjectList);
		}
		// Keyed by ShadowObject, so several joined rows for one object fold into one result
		// object.
		HashMap<ShadowObject, ShadowObject> finalObject = new HashMap<ShadowObject, ShadowObject>();
		if (context == null || cacheObjectList == null || cacheObjectList.isEmpty()) {
			throw new WTException("Either ShadowContext/ShadowObject list provided is null/empty.");
		} else {
			long contextId = context.getPersistInfo().getObjectIdentifier().getId();

			// All object ids go into one IN list, whatever their class.
			long[] objectIds = new long[cacheObjectList.size()];
			int counter = 0;
			for (Object obj : cacheObjectList) {
				objectIds[counter] = ((ShadowObject) obj).getID();
				counter++;
			}
			// build query
			QuerySpec qs = constructgetUpdateCountQuery(contextId, objectIds);

			QueryResult qr = null;

			long startTime = System.currentTimeMillis();
			qr = PersistenceServerHelper.manager.query(qs);
			long endTime = System.currentTimeMillis();

			if (logger.isDebugEnabled()) {
				logger.debug("Time taken to execute getUpdateCount query : " + (endTime - startTime) + " milliseconds");
				logger.debug("Result size returned from getUpdateCount query:  " + qr.size());
			}

			while (qr != null && qr.hasMoreElements()) {
				Object[] results = (Object[]) qr.nextElement();
				// Baseline columns are read as Number, so any numeric type the driver returns is
				// accepted.
				long b_class = ((Number) results[0]).longValue();
				long b_objectid = ((Number) (results[1])).longValue();
				long b_updatecount = 0;
				b_updatecount = ((Number) results[2]).longValue();
				long c_class = 0;
				long c_objectid = 0;
				long c_contextid = 0;

				if (logger.isDebugEnabled()) {
					logger.debug(" b_class: " + b_class + " b_objectid: " + b_objectid + " b_updatecount: "
							+ b_updatecount);
				}

				// Cache columns are null when no cache row joined; they stay 0 and the row adds
				// nothing below.
				if (results[3] != null) {
					c_class = ((Number) results[3]).longValue();
				}
				if (results[4] != null) {
					c_objectid = ((Number) results[4]).longValue();
				}
				if (results[5] != null) {
					c_contextid = ((Number) results[5]).longValue();
				}

				if (logger.isDebugEnabled()) {
					logger.debug("ROW RECEIVED FROM QUERY : b_class " + b_class + " b_objectid: " + b_objectid
							+ "b_updatecount: " + b_updatecount + " c_class: " + c_class + " c_objectid: " + c_objectid
							+ " c_contextid: " + c_contextid);
				}

				// The first row for an object creates its result with the stored baseline count;
				// later rows for the same object reuse that instance so their increments add up.
				ShadowObject shadowObject = new StandardShadowObject(searchIdToClassNameMap(b_class), b_objectid);
				shadowObject.setUpdateCount(b_updatecount);
				if (!finalObject.containsKey(shadowObject)) {
					finalObject.put(shadowObject, shadowObject);
				} else {
					shadowObject = finalObject.get(shadowObject);
				}

				// Each joined cache row in the same context adds 1. Example: stored count 4 and
				// three cache rows in this context give 5, 6 and then 7; an object with no cache
				// row keeps 4.
				if (c_class != 0 && c_objectid != 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("c_class: " + c_class + "c_objectid: " + c_objectid);
					}
					if (c_contextid == contextId) {
						long updateCount = shadowObject.getUpdateCount();
						updateCount++;
						shadowObject.setUpdateCount(updateCount);
					}
				}
			}
		}

		// Returns new ShadowObject instances built from the query; the objects passed in are not
		// changed, and objects without a baseline are absent from the result.
		return new HashSet<ShadowObject>(finalObject.values());

	}

	/**
	 * Only logs the calling thread id; it does not wait for anything.
	 */
	public void waitForSync(Long threadId) {
		if (logger.isDebugEnabled()) {
			logger.debug("request for getUpdateCount came from thread id: " + threadId);
		}

	}

	/**
	 * Rebuilds ShadowObjects from the baselines of cacheObjectList, each carrying the stored
	 * update count, and adds them to finalList; objects without a baseline add nothing.
	 */
	private void processUpdateCount(ShadowContext context, HashSet<ShadowObject> cacheObjectList,
			HashSet<ShadowObject> finalList) throws WTException {

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("In processUpdateCount");
			}
			// call getShadowBaseline
			Map<ShadowBaseline, String> baselineList = getShadowBaselineAndClassMap(cacheObjectList, context);
			for (Map.Entry<ShadowBaseline, String> entry : baselineList.entrySet()) {
				ShadowBaseline baselineObj = entry.getKey();
				String className = entry.getValue();

				long objId = baselineObj.getObjectRef();
				long updateCount = baselineObj.getUpdateCount();

				StandardShadowObject sso = new StandardShadowObject(className, objId);
				sso.setUpdateCount(updateCount);

				if (logger.isDebugEnabled()) {
					logger.debug("processed getUpdate Count for ShadowObject having classId :" + className
							+ " and objId:" + objId + ". Update Count received ::" + updateCount);
				}
				finalList.add(sso);
			}
		} catch (WTException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Key used to match input objects with baselines in checkObjectFreshness. Example: class name
	 * A and id 42 give A_42.
	 */
	private String getUniqueIdentity(String className, long objId) {
		return className + "_" + objId;
	}

	/**
	 * Maps the getUniqueIdentity key of each baseline found to its stored update count. A
	 * WTException is printed and swallowed, so the map may be partial or empty, and
	 * checkObjectFreshness then treats the missing objects as having no baseline.
	 */
	private HashMap<String, Long> queryBaselineAndOtherRelatedObjectInfo(HashSet<ShadowObject> shadowObjects,
			ShadowContext context) {
		if (logger.isDebugEnabled()) {
			logger.debug("In queryBaselineAndOtherRelatedObjectInfo");
		}
		HashMap<String, Long> objectFreshnessInfo = new HashMap<String, Long>();
		try {
			// call getShadowBaseline
			Map<ShadowBaseline, String> baselineList = getShadowBaselineAndClassMap(shadowObjects, context);
			for (Map.Entry<ShadowBaseline, String> entry : baselineList.entrySet()) {
				ShadowBaseline baselineObj = entry.getKey();
				String className = entry.getValue();

				long objId = baselineObj.getObjectRef();
				long updateCount = baselineObj.getUpdateCount();

				String uniqueIdentity = getUniqueIdentity(className, objId);
				objectFreshnessInfo.put(uniqueIdentity, updateCount);
			}
		} catch (WTException e) {
			e.printStackTrace();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT queryBaselineAndOtherRelatedObjectInfo, collection has size:: "
					+ objectFreshnessInfo.size());
		}
		return objectFreshnessInfo;
	}

	/**
	 * Method to check object freshness
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 *            ShadowContext in which objects are present.
	 * @return - collection containing List of changed and unchanged objects.
	 */
	public HashMap<DeltaType, HashSet<ShadowObject>> checkObjectFreshness(HashSet<ShadowObject> cacheObjectList,
			ShadowContext context) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("IN checkObjectFreshness");
		}

		if (context == null || cacheObjectList == null || cacheObjectList.isEmpty()) {
			throw new WTException("Either ShadowContext/ShadowObject list provided is null/empty.");
		}
		HashMap<String, Long> existingObjectInfo = queryBaselineAndOtherRelatedObjectInfo(cacheObjectList, context);
		HashSet<ShadowObject> changedObject = new HashSet<ShadowObject>();
		HashSet<ShadowObject> unChangedObject = new HashSet<ShadowObject>();

		Iterator iter = cacheObjectList.iterator();
		while (iter.hasNext()) {
			ShadowObject sh = (ShadowObject) iter.next();
			String uniqueIdentity = getUniqueIdentity(sh.getClassType(), sh.getID());
			long updateCountFromList = sh.getUpdateCount();
			// Objects with no baseline go into neither category; they are only logged.
			if (existingObjectInfo.containsKey(uniqueIdentity)) {
				// update count
				if (logger.isDebugEnabled()) {
					logger.debug("For shadowObject having ClassType and Id as: "
							+ uniqueIdentity
							+ ", Update Count obtained from passed list is: "
							+ updateCountFromList
							+ ". Update Count obtained from Baseline table is: "
							+ existingObjectInfo.get(uniqueIdentity));
				}

				// A stored count that differs from the caller's marks the object CHANGED and
				// overwrites the caller's count with the stored one. Example: passed 3, stored 5
				// puts the object in CHANGED with count 5; equal counts put it in UNCHANGED.
				if (((existingObjectInfo.get(uniqueIdentity)).longValue()) != updateCountFromList) {
					sh.setUpdateCount(existingObjectInfo.get(uniqueIdentity));
					changedObject.add(sh);
					if (logger.isDebugEnabled()) {
						logger.debug("added shadowObject having ClassType and Id as: " + uniqueIdentity
								+ "to ChangedObject category.");
					}
				} else {
					unChangedObject.add(sh);
					if (logger.isDebugEnabled()) {
						logger.debug("added shadowObject having ClassType and Id as: " + uniqueIdentity
								+ "to UnChangedObject category.");
					}
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("BaseLine for" + sh.toString() + "not found.");
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("size of changedObject:" + changedObject.size());
			logger.debug("size of unChangedObject:" + unChangedObject.size());
		}
		HashMap<DeltaType, HashSet<ShadowObject>> objectFreshnessReport = new HashMap<DeltaType, HashSet<ShadowObject>>();
		// Both keys are always present, each mapping to a set that may be empty.
		objectFreshnessReport.put(DeltaType.CHANGED, changedObject);
		objectFreshnessReport.put(DeltaType.UNCHANGED, unChangedObject);

		if (logger.isDebugEnabled()) {
			logger.debug("objectFreshnessReport:" + objectFreshnessReport.toString());
			logger.debug("OUT checkObjectFreshness");
		}
		return objectFreshnessReport;
	}

	/**
	 * Method to get related object as per Role in input ShadowObjects
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 *            ShadowContext as context
	 * @param role
	 *            - role of the objects to look for
	 * @return HashMap having ShadowObject as Key and Value a List of ShadowObject
	 */
	public HashMap<ShadowObject, HashSet<ShadowObject>> getRelatedObjects(HashSet<ShadowObject> cacheObjectList,
			ShadowContext context, ShadowObjectRole role) throws WTException {
		try {
			// This validation exception is raised inside the try, so the caller receives it
			// wrapped in another WTException.
			if ((context == null || cacheObjectList == null || cacheObjectList.isEmpty())) {
				throw new WTException(
						"In getRelatedObjects, either ShadowContext/ShadowObject list provided is null/empty.");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("IN getRelatedObjects, looking for related objects that has role as ::" + role.name());
			}
			HashMap<ObjectReference, HashSet<ObjectReference>> objectReferences = new HashMap<ObjectReference, HashSet<ObjectReference>>();
			WTHashSet shadowBaseLines = getShadowBaseline(cacheObjectList, context);

			// When none of the inputs has a baseline, an empty map is returned before any link
			// query.
			if (shadowBaseLines == null || shadowBaseLines.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("None of the passed objects are present in the baseline table.");
					logger.debug("OUT getRelatedObjects");
				}
				return new HashMap<ShadowObject, HashSet<ShadowObject>>();
			} else {

				// The role names what to look for: PRIMARY treats the inputs' baselines as
				// secondaries and fetches their primaries; any other role treats them as primaries
				// and fetches their secondaries.
				if (role.equals(ShadowObjectRole.PRIMARY)) {
					if (logger.isDebugEnabled()) {
						logger.debug("For given Secondary Shadowbaselines, looking for related Primary Objects");
					}
					// Baseline references go to ShadowLinkHelper in chunks of at most
					// DEFAULT_QUERY_LIMIT, and each chunk's map is merged into objectReferences.
					Iterator iter = shadowBaseLines.referenceIterator();
					while (iter.hasNext()) {
						int chunkSize = 0;
						WTHashSet subCollection = new WTHashSet();
						while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
							ObjectReference o = (ObjectReference) iter.next();
							subCollection.add(o);

							chunkSize++;
							if (chunkSize == DEFAULT_QUERY_LIMIT) {
								chunkSize = 0;
								break;
							}
						}

						// pass collection of secondary baselines
						objectReferences.putAll(ShadowLinkHelper.getPrimaryShadowbaselineForSecondary(subCollection));
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("For given Primary Shadowbaselines, looking for related Secondary Objects ");
					}
					Iterator iter = shadowBaseLines.referenceIterator();
					while (iter.hasNext()) {
						int chunkSize = 0;
						WTHashSet subCollection = new WTHashSet();
						while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
							ObjectReference o = (ObjectReference) iter.next();
							subCollection.add(o);

							chunkSize++;
							if (chunkSize == DEFAULT_QUERY_LIMIT) {
								chunkSize = 0;
								break;
							}
						}
						objectReferences.putAll(ShadowLinkHelper.getEmbeddedShadowBaselines_ForPrimary(subCollection));
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("OUT getRelatedObjects");
			}

			// The reference map is turned into ShadowObjects with one lookup for all keys and one
			// for all related references.
			return prepareShadowObjectForGivenShadowBaselines(objectReferences);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getRelatedObjects] exception" + e);
			}
			throw new WTException(e);
		}
	}

	/**
	 * Method to get Distinct related object as per Role in input ShadowObjects (ie. Primary(need to find object for getEmbeddedShadowbaseline For Primary) and Secondary
	 * Role(need to find object for getPrimaryShadowbaselineForSecondary))
	 * 
	 * @param cacheObjectList
	 *            collection of ShadowObjects
	 * @param context
	 *            ShadowContext as context
	 * @param role
	 *            - role of the objects to look for
	 * @return distinct set of related ShadowObjects
	 */
	public HashSet<ShadowObject> getDistinctRelatedObjects(HashSet<ShadowObject> cacheObjectList,
			ShadowContext context, ShadowObjectRole role) throws WTException {
		logger.debug(" In getDistinctRelatedObjects()");
		try {
			if ((context == null || cacheObjectList == null || cacheObjectList.isEmpty())) {
				throw new WTException(
						"In getDistinctRelatedObjects, either ShadowContext/ShadowObject list provided is null/empty.");
			}
			if (logger.isDebugEnabled()) {
				logger.debug("IN getDistinctRelatedObjects, looking for related objects that has role as ::"
						+ role.name());
			}
			// Raw set of related baseline references collected across chunks; a reference returned
			// by two chunks is kept once.
			HashSet objectReferences = new HashSet();
			WTHashSet shadowBaseLines = getShadowBaseline(cacheObjectList, context);

			if (shadowBaseLines == null || shadowBaseLines.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("None of the passed objects are present in the baseline table.");
					logger.debug("OUT getRelatedObjects");
				}
				return new HashSet<ShadowObject>();
			} else {

				if (role.equals(ShadowObjectRole.PRIMARY)) {
					if (logger.isDebugEnabled()) {
						logger.debug("For given Secondary Shadowbaselines, looking for related Primary Objects");
					}
					// Same chunking as getRelatedObjects, but each chunk returns a flat set, so
					// only the related objects come back, not which input each belongs to.
					Iterator iter = shadowBaseLines.referenceIterator();
					while (iter.hasNext()) {
						int chunkSize = 0;
						WTHashSet subCollection = new WTHashSet();
						while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
							ObjectReference o = (ObjectReference) iter.next();
							subCollection.add(o);

							chunkSize++;
							if (chunkSize == DEFAULT_QUERY_LIMIT) {
								chunkSize = 0;
								break;
							}
						}
						// pass collection of secondary baselines
						HashSet secondaryList = ShadowLinkHelper
								.getDistinctSetOfRelatedPrimaryShadowbaselines(subCollection);
						objectReferences.addAll(secondaryList);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("For given Primary Shadowbaselines, looking for related Secondary Objects ");
					}
					Iterator iter = shadowBaseLines.referenceIterator();
					while (iter.hasNext()) {
						int chunkSize = 0;
						WTHashSet subCollection = new WTHashSet();
						while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
							ObjectReference o = (ObjectReference) iter.next();
							subCollection.add(o);

							chunkSize++;
							if (chunkSize == DEFAULT_QUERY_LIMIT) {
								chunkSize = 0;
								break;
							}
						}
						HashSet secondaryList = ShadowLinkHelper
								.getDistinctSetOfRelatedSecondaryShadowBaselines(subCollection);
						objectReferences.addAll(secondaryList);
					}
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("OUT getDistinctRelatedObjects");
			}
			// Resolves the references through the set overload of
			// prepareShadowObjectForGivenShadowBaselines.
			return prepareShadowObjectForGivenShadowBaselines(objectReferences);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.getRelatedObjects] exception" + e);
			}
			throw new WTException(e);
		}
	}

	/**
	 * Returns the distinct class ids among all primary and secondary baselines of the map.
	 * Example: a primary of class 3 with secondaries of classes 3 and 8 gives {3, 8}.
	 */
	private HashSet<Long> getVarietyOfClassTypesInvolved(
			HashMap<ShadowBaseline, HashSet<ShadowBaseline>> primarySecondaryVsBaselines) {
		HashSet<Long> listOfClasses = new HashSet<Long>();
		HashSet<ShadowBaseline> objects = new HashSet<ShadowBaseline>();
		objects.addAll(primarySecondaryVsBaselines.keySet());
		for (Collection<ShadowBaseline> related : primarySecondaryVsBaselines.values()) {
			objects.addAll(related);
		}

		for (ShadowBaseline primary : objects) {
			long classId = primary.getShadowClass();
			if (!listOfClasses.contains(classId)) {
				listOfClasses.add(classId);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Number of different class types involved:" + listOfClasses.size());
		}
		return listOfClasses;
	}

	/**
	 * Turns baseline references into ShadowObjects through one id-keyed lookup; an empty input
	 * returns an empty set without querying. The result holds one entry per distinct ShadowObject,
	 * as its equals decides.
	 */
	private HashSet<ShadowObject> prepareShadowObjectForGivenShadowBaselines(HashSet<ObjectReference> shadowObjectRefs)
			throws WTException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(" In prepareShadowObjectForGivenShadowBaselines");
			}

			HashSet<ShadowObject> preparedMap = new HashSet<ShadowObject>();
			if (!shadowObjectRefs.isEmpty()) {
				// convert the baselines to ShadowObjects

				preparedMap.addAll(getShadowBaselineIdToShadowObjectMap(shadowObjectRefs).values());

				if (logger.isDebugEnabled()) {
					logger.debug(" OUT prepareShadowObjectForGivenShadowBaselines, preparedMap's size:: "
							+ preparedMap.size());
				}
				return preparedMap;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No related objects found.");
					logger.debug(" OUT prepareShadowObjectForGivenShadowBaselines");
				}
				return preparedMap;
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	/**
	 * Turns a map from primary baseline reference to related baseline references into a map from
	 * primary ShadowObject to related ShadowObjects. The keys and the related references are each
	 * resolved by one chunked lookup keyed by baseline id, then matched back through the id in
	 * each reference's key.
	 */
	private HashMap<ShadowObject, HashSet<ShadowObject>> prepareShadowObjectForGivenShadowBaselines(
			HashMap<ObjectReference, HashSet<ObjectReference>> shadowObjectRefs) throws WTException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(" In prepareShadowObjectForGivenShadowBaselines");
			}

			HashMap<ShadowObject, HashSet<ShadowObject>> preparedMap = new HashMap<ShadowObject, HashSet<ShadowObject>>();
			if (!shadowObjectRefs.isEmpty()) {
				// convert primary and related baselines to ShadowObjects

				WTHashSet setOfRefs = new WTHashSet(shadowObjectRefs.keySet());
				WTHashSet setOfRelatedObjectRefs = new WTHashSet();

				Map<Long, ShadowObject> primaryShadowObjectsMap = getShadowBaselineIdToShadowObjectMap(setOfRefs);

				for (HashSet<ObjectReference> val : shadowObjectRefs.values()) {
					setOfRelatedObjectRefs.addAll(val);
				}

				Map<Long, ShadowObject> relatedSetOfShadowObjectExs = getShadowBaselineIdToShadowObjectMap(setOfRelatedObjectRefs);

				// arrange following details and prepare final HashMap
				for (Iterator iterPrimary = setOfRefs.iterator(); iterPrimary.hasNext();) {
					Object elem = iterPrimary.next();
					ObjectReference primaryKey = (ObjectReference) elem;
					// The reference key is the baseline's ObjectIdentifier, whose id matches the
					// keys of the lookup maps.
					ShadowObject primaryObject = primaryShadowObjectsMap.get(((ObjectIdentifier) primaryKey.getKey())
							.getId());

					HashSet<ObjectReference> secondaryObjectsRefs = shadowObjectRefs.get(primaryKey);
					HashSet<ShadowObject> secondaryObjects = new HashSet<ShadowObject>();
					if (secondaryObjectsRefs != null && !secondaryObjectsRefs.isEmpty()) {
						for (ObjectReference r : secondaryObjectsRefs) {
							secondaryObjects.add(relatedSetOfShadowObjectExs.get(((ObjectIdentifier) r.getKey()).getId()));
						}
					}

					preparedMap.put(primaryObject, secondaryObjects);
				}

				if (logger.isDebugEnabled()) {
					logger.debug(" OUT prepareShadowObjectForGivenShadowBaselines, preparedMap's size:: "
							+ preparedMap.size());
				}
				return preparedMap;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("No related objects found.");
					logger.debug(" OUT prepareShadowObjectForGivenShadowBaselines");
				}
				return preparedMap;
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	/**
	 * Fills classNameVsIdMap with ShadowClass id to name for the given ids in one query; an empty
	 * set returns without querying. Rows are read as name in column 0 and id in column 1, the
	 * select order below.
	 */
	private void fetchClassNameToIdMapping(HashSet<Long> listOfClassTypes, HashMap<Long, String> classNameVsIdMap)
			throws WTException {
		QuerySpec qspec1;
		int index;
		if (listOfClassTypes.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("In fetchClassNameToIdMapping, listOfClassTypes is zero. Returning");
			}
		} else {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("In fetchClassNameToIdMapping");
				}
				qspec1 = new QuerySpec();
				index = qspec1.appendClassList(ShadowClass.class, false);

				int sizeOfList = listOfClassTypes.size();
				Iterator iter = listOfClassTypes.iterator();
				long[] objRefs = new long[sizeOfList];

				for (int i = 0; i < sizeOfList; i++) {
					objRefs[i] = (Long) iter.next();
				}

				ColumnExpression shadowClassName = new ClassAttribute(ShadowClass.class, "shadowClassName");
				shadowClassName.setColumnAlias("shadowclassname");
				qspec1.appendSelect(shadowClassName, new int[] { index }, false);

				ClassAttribute ida2a2 = new ClassAttribute(ShadowClass.class,
						"thePersistInfo.theObjectIdentifier.id");
				shadowClassName.setColumnAlias("IDA2A2");
				qspec1.appendSelect(ida2a2, new int[] { index }, false);

				SearchCondition condition = new SearchCondition(ShadowClass.class,
						"thePersistInfo.theObjectIdentifier.id", objRefs);
				qspec1.appendWhere(condition);

				QueryResult qr1 = PersistenceHelper.manager.find((StatementSpec) qspec1);
				if (qr1 != null) {
					while (qr1.hasMoreElements()) {
						Object[] row = (Object[]) qr1.nextElement();
						String shadowClassName1 = row[0].toString();
						// The id column is read through its string form, so whatever numeric type
						// the driver returns is parsed.
						long objectid = new Long(row[1].toString()).longValue();
						classNameVsIdMap.put(objectid, shadowClassName1);
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("OUT fetchClassNameToIdMapping, map's size:" + classNameVsIdMap.size());
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw new WTException(e);
			}
		}

	}

	/**
	 * Splits the class ids into chunks of at most DEFAULT_QUERY_LIMIT and fills one map through
	 * fetchClassNameToIdMapping, one query per chunk.
	 */
	private HashMap<Long, String> getClassName_IDMapping(HashSet<Long> listOfClassTypes) throws WTException {

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("In getClassName_IDMapping");
			}

			HashMap<Long, String> classNameVSIDMap = new HashMap<Long, String>();

			Iterator iter = listOfClassTypes.iterator();
			// form chunks of queryLimit and call method to generate IDA2A2 for given class types
			while (iter.hasNext()) {
				int chunkSize = 0;
				HashSet<Long> subCollection = new HashSet<Long>();
				while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
					Long o = (Long) iter.next();
					subCollection.add(o);

					chunkSize++;
					if (chunkSize == DEFAULT_QUERY_LIMIT) {
						chunkSize = 0;
						break;
					}
				}

				fetchClassNameToIdMapping(subCollection, classNameVSIDMap);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("className to its ida2a2 mapping has size:" + classNameVSIDMap.size()
						+ "has entries as: " + classNameVSIDMap.toString());
				logger.debug("OUT getClassName_IDMapping");
			}

			return classNameVSIDMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw new WTException(e);
		}
	}

	/**
	 * Method to remove the links between the given primary object and the given secondary objects
	 * 
	 * @param childShadowObjectList
	 *            collection of secondary ShadowObjects
	 * @param parentShadowObject
	 *            primary ShadowObject
	 * @param context
	 *            ShadowContext of the objects
	 */
	public void deleteSecondary(HashSet<ShadowObject> childShadowObjectList, ShadowObject parentShadowObject,
			ShadowContext context) throws WTException {

		if (context == null || childShadowObjectList == null || childShadowObjectList.isEmpty()
				|| parentShadowObject == null) {
			throw new WTException(
					"In deleteSecondary, either ShadowContext/ShadowObject list passed as Secondary/ShadowObject passed as Primary; is null/empty.");
		} else {

			if (logger.isDebugEnabled()) {
				logger.debug("In deleteSecondary for given primary. list of secondary: "
						+ childShadowObjectList.toString() + " primary's classname and id:"
						+ parentShadowObject.getClassType() + " " + parentShadowObject.getID() + " context:"
						+ context.getShadowContextName());
			}

			WTHashSet childShadowBaselineList = new WTHashSet();
			// Baselines are looked up for the children and for the parent separately, the parent
			// through a one-element set.
			childShadowBaselineList.addAll(getShadowBaseline(childShadowObjectList, context));
			HashSet<ShadowObject> conObjTemp = new HashSet<ShadowObject>();
			conObjTemp.add(parentShadowObject);

			WTHashSet parentShadowBaselineList = new WTHashSet();
			parentShadowBaselineList.addAll(getShadowBaseline(conObjTemp, context));

			// Missing baselines end the call quietly without an exception, unlike register, which
			// throws in that case.
			if (parentShadowBaselineList.isEmpty() || childShadowBaselineList.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("In deleteSecondary:Either mentioned primary or secondaryList doesn't exist in baseline table");
					logger.debug("OUT deleteSecondary for given primary");
				}
			} else {
				// The first baseline found for the parent is used as the primary for every chunk.
				ShadowBaseline primaryShadowBaseline = (ShadowBaseline) ((ObjectReference) parentShadowBaselineList
						.iterator().next()).getObject();
				// form chunks of queryLimit and call method to delete secondary for each primary
				Iterator iter = childShadowBaselineList.referenceIterator();
				// Child baselines go to ShadowLinkHelper in chunks of at most DEFAULT_QUERY_LIMIT;
				// this method opens no transaction of its own around the chunks.
				while (iter.hasNext()) {
					int chunkSize = 0;
					WTHashSet subCollection = new WTHashSet();
					while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
						ObjectReference o = (ObjectReference) iter.next();
						subCollection.add(o);

						chunkSize++;
						if (chunkSize == DEFAULT_QUERY_LIMIT) {
							chunkSize = 0;
							break;
						}
					}
					ShadowLinkHelper.deleteSecondary(subCollection, primaryShadowBaseline);
				}
			}
		}
	}

	/**
	 * Method to remove the links of the given secondary objects to any primary.
	 * 
	 * @param childShadowObjectList
	 *            collection of secondary ShadowObjects
	 * @param context
	 *            ShadowContext of the objects
	 */
	public void deleteSecondary(HashSet<ShadowObject> childShadowObjectList, ShadowContext context)
			throws WTException {
		if (context == null || childShadowObjectList == null || childShadowObjectList.isEmpty()) {
			throw new WTException(
					"In deleteSecondary, either ShadowContext/ShadowObject list passed as Secondary; is null/empty.");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("In deleteSecondary for any primary. list of secondary: "
						+ childShadowObjectList.toString() + " context:" + context.getShadowContextName());
			}

			WTHashSet childShadowBaselineList = new WTHashSet();
			childShadowBaselineList.addAll(getShadowBaseline(childShadowObjectList, context));

			// When no child has a baseline, nothing is deleted and no exception is raised.
			if (childShadowBaselineList.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("deleteSecondary:entire secondaryList doesn't exist in baseline table");
					logger.debug("OUT deleteSecondary for any primary");
				}
			} else {
				// form chunks of queryLimit and call method to delete secondary for each primary
				Iterator iter = childShadowBaselineList.referenceIterator();
				while (iter.hasNext()) {
					int chunkSize = 0;
					WTHashSet subCollection = new WTHashSet();
					while (iter.hasNext() && chunkSize < DEFAULT_QUERY_LIMIT) {
						ObjectReference o = (ObjectReference) iter.next();
						subCollection.add(o);

						chunkSize++;
						if (chunkSize == DEFAULT_QUERY_LIMIT) {
							chunkSize = 0;
							break;
						}
					}
					// Each chunk is passed without a primary baseline; this call differs from the
					// one in the overload above only by that argument.
					ShadowLinkHelper.deleteSecondary(subCollection);
				}
			}
		}

	}

	/**
	 * Method to delete the baselines of the given ShadowObjects.
	 * 
	 * @param listOfShadowForWhichBaselineTobeDeleted
	 *            ShadowObjects whose baselines are to be deleted
	 * @param context
	 *            ShadowContext of the objects
	 */
	public void deleteBaselines(HashSet<ShadowObject> listOfShadowForWhichBaselineTobeDeleted, ShadowContext context)
			throws WTException {
		// The transaction starts before validation, so the exception for empty input also passes
		// through the rollback in the finally block.
		Transaction trx = new Transaction();
		try {
			trx.start();

			if (logger.isDebugEnabled()) {
				logger.debug("In deleteBaselines");
			}

			if (context == null || listOfShadowForWhichBaselineTobeDeleted == null
					|| listOfShadowForWhichBaselineTobeDeleted.isEmpty()) {
				throw new WTException("Either ShadowContext/ShadowObject list passed; is null/empty.");
			} else {
				WTSet baselinesToBeDeleted = new WTHashSet();
				// Baselines are found by class and id through the same chunked lookup as
				// elsewhere; objects without a baseline are skipped.
				baselinesToBeDeleted.addAll(getShadowBaseline(listOfShadowForWhichBaselineTobeDeleted, context));

				// Deletion and commit happen inside the transaction; any failure is wrapped and
				// the transaction rolled back.
				ShadowHelper.deleteShadowBaselines(baselinesToBeDeleted);
				trx.commit();
				trx = null;

				if (logger.isDebugEnabled()) {
					logger.debug("OUT deleteBaselines");
				}
			}

		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.deleteBaselines] Exception::" + e);
			}
			throw new WTException(e);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("OUT- deleteBaselines.");
			}
		}
	}

	/**
	 * Method to remove the links between Primary Objects and their given Secondary Objects.
	 * 
	 * @param primaryVsSecondaries
	 *            map having primary as key and list of corresponding secondary as value
	 * @param context
	 *            ShadowContext of the objects
	 */
	public void deleteSecondary(HashMap<ShadowObject, HashSet<ShadowObject>> primaryVsSecondaries,
			ShadowContext context) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In deleteSecondary for map of Primaries and secondaries.");
		}

		if (context == null || primaryVsSecondaries == null || primaryVsSecondaries.isEmpty()) {
			throw new WTException("Either ShadowContext/primaryVsSecondaries map passed; is null/empty.");
		} else {
			Map<ShadowBaseline, String> listOfClassTypesInvolved = new HashMap<ShadowBaseline, String>();
			HashMap<ShadowBaseline, HashSet<ShadowBaseline>> primaryVsSecondariesBSLineMap = new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();

			// create a list of ShadowObjects to query baselines
			HashSet<ShadowObject> listOfPrimaryAndSecondary = new HashSet<ShadowObject>();
			// Primaries and secondaries are merged into one set so one chunked lookup finds all
			// their baselines.
			listOfPrimaryAndSecondary.addAll(primaryVsSecondaries.keySet());

			for (Collection<ShadowObject> val : primaryVsSecondaries.values()) {
				listOfPrimaryAndSecondary.addAll(val);
			}

			// call getShadowBaseline on entire list and return map
			Map<ShadowBaseline, String> shadowObjectTOBaselineMap = getShadowBaselineAndClassMap(listOfPrimaryAndSecondary,
					context);

			// map primary baseline to its corresponding secondary baseline
			listOfClassTypesInvolved.putAll(shadowObjectTOBaselineMap);
			// Pairs each primary and its secondaries with the baselines found; a primary without a
			// baseline, or with no secondary baselines, is left out of the map.
			primaryVsSecondariesBSLineMap.putAll(getCorrespondingBaselineMap(primaryVsSecondaries,
					(HashMap<ShadowBaseline, String>) listOfClassTypesInvolved));

			// delete secondary links for all primaries
			ShadowLinkHelper.deleteSecondary(primaryVsSecondariesBSLineMap);
			if (logger.isDebugEnabled()) {
				logger.debug("OUT deleteSecondary for map of Primaries and secondaries, map's size:: "
						+ primaryVsSecondariesBSLineMap.size());
			}

		}
	}

	/**
	 * Method to create relationship between Primary Ojbects and Secondary Objects.
	 * 
	 * @param primaryVsSecondaries
	 *            map having primary as key and list of corresponding secondary as value
	 * @param context
	 *            ShadowContext of the objects
	 */
	public void register(HashMap<ShadowObject, HashSet<ShadowObject>> primaryVsSecondaries, ShadowContext context)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In multiObject register.");
		}

		if (primaryVsSecondaries == null || primaryVsSecondaries.isEmpty() || context == null) {
			throw new WTException("Either primaryVsSecondaries or ShadowContext passed is null/empty.");
		} else {
			Transaction trx = new Transaction();
			try {
				Map<ShadowBaseline, String> listOfClassTypesInvolved = new HashMap<ShadowBaseline, String>();
				HashMap<ShadowBaseline, HashSet<ShadowBaseline>> primaryVsSecondariesBSLineMap = new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();

				// create a list of ShadowObjects to query baselines
				HashSet<ShadowObject> listOfPrimaryAndSecondary = new HashSet<ShadowObject>();
				listOfPrimaryAndSecondary.addAll(primaryVsSecondaries.keySet());

				for (Collection<ShadowObject> val : primaryVsSecondaries.values()) {
					listOfPrimaryAndSecondary.addAll(val);
				}

				// call getShadowBaseline on entire list and return map
				Map<ShadowBaseline, String> shadowObjectTOBaselineMap = getShadowBaselineAndClassMap(
						listOfPrimaryAndSecondary, context);

				// map primary baseline to its corresponding secondary baseline
				listOfClassTypesInvolved.putAll(shadowObjectTOBaselineMap);
				// Same mapping as in the map overload of deleteSecondary; here the transaction
				// starts only after the lookups, around link creation.
				primaryVsSecondariesBSLineMap.putAll(getCorrespondingBaselineMap(primaryVsSecondaries,
						(HashMap<ShadowBaseline, String>) listOfClassTypesInvolved));
				trx.start();

				if (logger.isDebugEnabled()) {
					logger.debug("size of baseline map to be registered:: " + primaryVsSecondariesBSLineMap.size());
				}

				// create link for all primaries
				ShadowLinkHelper.createPrimarySecondaryLink(primaryVsSecondariesBSLineMap);
				trx.commit();
				trx = null;

			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("[StandardShadowCacheManager.register] Exception::" + e);
				}
				throw new WTException(e);
			} finally {
				if (trx != null) {
					trx.rollback();
				}
				if (logger.isDebugEnabled()) {
					logger.debug("OUT- multiObject register.");
				}
			}
		}

	}

	/**
	 * Method to create relationship between Primary Ojbects and Secondary Objects.
	 * 
	 * @param listOfPrimaryVsSecondaries
	 *            map having primary as key and list of corresponding secondary as value
	 */
	public void register(HashMap<ShadowBaseline, HashSet<ShadowBaseline>> listOfPrimaryVsSecondaries)
			throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("In multiObject register of ShadowBaselines.");
		}

		Transaction trx = new Transaction();
		try {

			trx.start();
			if (logger.isDebugEnabled()) {
				logger.debug("size of baseline map to be registered:: " + listOfPrimaryVsSecondaries.size());
			}

			// Existing links of all given primaries are fetched in one call, keyed by primary
			// ObjectReference with a set of secondary references as value.
			HashMap inEmbeddedList = ShadowLinkHelper
					.getEmbeddedShadowBaselines_ForPrimary(new WTHashSet(listOfPrimaryVsSecondaries.keySet()));

			// The clone is shallow: the HashSet values are shared, so removing below also changes
			// the caller's secondary sets.
			HashMap<ShadowBaseline, HashSet<ShadowBaseline>> tempClone = (HashMap<ShadowBaseline, HashSet<ShadowBaseline>>) listOfPrimaryVsSecondaries
					.clone();

			// drop the secondaries that are already linked to their primary
			if (inEmbeddedList != null && !inEmbeddedList.isEmpty()) {
				// The caller's key set is iterated while entries are removed from the clone, a
				// separate map, so no ConcurrentModificationException arises. Example: primary P
				// with secondaries S1 and S2, where S1 is already linked, leads to only the P-S2
				// link being created.
				for (ShadowBaseline baseline : listOfPrimaryVsSecondaries.keySet()) {
					// Lookups build a new ObjectReference for each baseline and rely on it
					// equalling the keys and set members ShadowLinkHelper returned.
					HashSet inEmbeddedSecondaries = (HashSet) inEmbeddedList.get(ObjectReference
							.newObjectReference(baseline));
					HashSet<ShadowBaseline> secondaries = tempClone.get(baseline);
					if (secondaries == null || inEmbeddedSecondaries == null || inEmbeddedSecondaries.isEmpty()) {
						continue;
					}
					for (Iterator<ShadowBaseline> it = secondaries.iterator(); it.hasNext();) {
						if (inEmbeddedSecondaries.contains(ObjectReference.newObjectReference(it.next()))) {
							it.remove();
						}
					}
					if (secondaries.isEmpty()) {
						tempClone.remove(baseline); // just to make map clean
					}
				}
			}
			// create link for all primaries
			ShadowLinkHelper.createPrimarySecondaryLink(tempClone);
			trx.commit();
			trx = null;

		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.register] Exception::" + e);
			}
			throw new WTException(e);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("OUT- multiObject register.");
			}
		}

	}

	/**
	 * Method to get map containing ShadowBaseline(s) corres to ShadowObjects on behalf of which relation to be established
	 * 
	 * @param primaryVsSecondaries
	 *            containing ShadowObjects (Primary) on behalf of which relation to be established
	 * @param list
	 *            containing ShadowBaseline object and String containing corresponding class name
	 * @return HashMap<ShadowBaseline, HashSet<ShadowBaseline>>
	 */
	private HashMap<ShadowBaseline, HashSet<ShadowBaseline>> getCorrespondingBaselineMap(
			HashMap<ShadowObject, HashSet<ShadowObject>> primaryVsSecondaries, HashMap<ShadowBaseline, String> list) {
		// prepare the map to return ShadowBaseline for each object (both
		// Primary and its corresponding secondary) and return it
		Iterator iter = primaryVsSecondaries.entrySet().iterator();
		// Baselines are copied into a set and scanned linearly for each primary and each
		// secondary, so the work grows with the number of objects times the number of baselines.
		HashSet<ShadowBaseline> listOfBaseline = new HashSet<ShadowBaseline>();
		listOfBaseline.addAll(list.keySet());
		HashMap<ShadowBaseline, HashSet<ShadowBaseline>> finalBaseLineMap = new HashMap<ShadowBaseline, HashSet<ShadowBaseline>>();

		if (logger.isDebugEnabled()) {
			logger.debug("IN-getCorrespondingBaselineMap. BaselineMap to be formed for map having "
					+ primaryVsSecondaries.size() + " ShadowObject entries.");
		}

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			ShadowObject primary = (ShadowObject) entry.getKey();
			HashSet<ShadowObject> listOfSecondary = (HashSet<ShadowObject>) entry.getValue();
			ShadowBaseline primaryBaseline = null;
			HashSet<ShadowBaseline> listOfSecondaryBaselines = new HashSet<ShadowBaseline>();

			// get primaryBaseline first
			for (ShadowBaseline tempbaseline : listOfBaseline) {
				if (primary.getID() == (tempbaseline.getObjectRef())
						&& primary.getClassType().equalsIgnoreCase(list.get(tempbaseline))) {
					primaryBaseline = tempbaseline;
					break;
				}
			}
			for (ShadowObject secondary : listOfSecondary) {

				// The size before the scan shows whether this secondary found a baseline; an
				// unchanged size means none, which is only logged.
				int size = listOfSecondaryBaselines.size();
				for (ShadowBaseline tempbaseline : listOfBaseline) {
					if (secondary.getID() == (tempbaseline.getObjectRef())
							&& secondary.getClassType().equalsIgnoreCase(list.get(tempbaseline))) {
						listOfSecondaryBaselines.add(tempbaseline);
						break;
					}
				}
				if (listOfSecondaryBaselines.size() == size) {
					if (logger.isDebugEnabled()) {
						logger.debug("ShadowBaseline not found for ShadowObject having objectID: "
								+ secondary.getID() + " and class as :" + secondary.getClassType());
					}
				}
			}

			// A primary enters the result only with its own baseline and at least one secondary
			// baseline. Example: a primary with a baseline and secondaries S1 (with baseline) and
			// S2 (without) maps to S1's baseline alone.
			if (primaryBaseline != null && !listOfSecondaryBaselines.isEmpty()) {
				finalBaseLineMap.put(primaryBaseline, listOfSecondaryBaselines);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("OUT-getCorrespondingBaselineMap. Baseline map formed contains " + finalBaseLineMap.size()
					+ " entries.");
		}

		return finalBaseLineMap;
	}

	/**
	 * Method to build the query fetching ShadowBaselines and their class names for one ObjectType
	 * 
	 * @param className
	 *            object type
	 * @param context
	 * @param cacheObjectList
	 *            collection of shadowobjects
	 * @return QuerySpec
	 * */
	protected static QuerySpec buildQuerySpec(String className, ShadowContext context,
			HashSet<ShadowObject> cacheObjectList) throws WTException {

		long startTime = System.currentTimeMillis();

		QuerySpec qs = new QuerySpec();

		// Invalid input yields an empty QuerySpec rather than an exception.
		if (cacheObjectList == null || cacheObjectList.isEmpty() || context == null) {
			logger.warn("Either Context or ObjectCollection passed was null");
			long endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("timetaken for buildQuerySpec:" + (endTime - startTime));
			}
			return qs;
		}

		long contextId = context.getPersistInfo().getObjectIdentifier().getId();
		if (logger.isDebugEnabled()) {
			logger.debug("Inside buildQuerySpec, for contextId: " + contextId);
		}
		try {
			qs.setAdvancedQueryEnabled(true);
			// The baseline is selected as a whole object at column 0, the class name at column 1.
			int indexBaseline = qs.appendClassList(ShadowBaseline.class, true);
			int classIndex = qs.appendClassList(ShadowClass.class, false);

			ColumnExpression shadowClassName = new ClassAttribute(ShadowClass.class, "shadowClassName");
			shadowClassName.setColumnAlias("shadowclassname");
			qs.appendSelect(shadowClassName, new int[] { classIndex }, false);

			// Joins each baseline to its ShadowClass by id so the filter below can use the class
			// name.
			SearchCondition condition1 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ShadowClass"),
					"=", new ClassAttribute(ShadowClass.class, "thePersistInfo.theObjectIdentifier.id"));
			qs.appendWhere(condition1, new int[] { indexBaseline, classIndex });

			qs.appendAnd();
			SearchCondition condition2 = new SearchCondition(ShadowClass.class, "shadowClassName", "=", className);
			qs.appendWhere(condition2, new int[] { classIndex });

			qs.appendAnd();
			SearchCondition condition3 = new SearchCondition(ShadowBaseline.class, "ShadowContext", "=", contextId);
			qs.appendWhere(condition3, new int[] { indexBaseline });

			int index = 0;
			long[] objRefs = new long[cacheObjectList.size()];
			Iterator iter = cacheObjectList.iterator();
			while (iter.hasNext()) {
				objRefs[index] = ((ShadowObject) iter.next()).getID();
				index++;
			}

			if (objRefs != null && objRefs.length > 0) {
				qs.appendAnd();
				// A long array makes this an IN test on ObjectRef; the array is non-empty because
				// empty input returned earlier.
				SearchCondition condition4 = new SearchCondition(ShadowBaseline.class, "ObjectRef", objRefs);
				qs.appendWhere(condition4, new int[] { indexBaseline });
			}

			long endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("timetaken for buildQuerySpec:" + (endTime - startTime));
				logger.debug("[StandardShadowCacheManager.buildQuerySpec]the generated query is" + qs.toString());
			}
			return qs;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("[StandardShadowCacheManager.buildQuerySpec] exception" + e);
			}
			throw new WTException(e);
		}
	}

	/**
	 * Method to create Single Compound Query which will fetch ShadowCache and corresponding ShadowBaseline Entry. Results fetched by this query are then used to bump update
	 * count of the baselines and delete processed entries from ShadowCache table.
	 */
	private void compoundQueryForSynch() throws WTException {
		boolean call_CacheIndex = true;
		try {
			// Query for ShadowCache entries and related baselines
			QuerySpec qspec = new QuerySpec();
			qspec.setAdvancedQueryEnabled(true);

			// The inner query selects every ShadowCache row with aliased columns, and the outer
			// query refers to those aliases as columns of a derived table; the inner limit of -1
			// leaves the row cap to the outer query.
			QuerySpec subQspec = new QuerySpec();
			subQspec.setAdvancedQueryEnabled(true);
			subQspec.setQueryLimit(-1); // no limit on the inner query
			// sub query for finding shadowcache entries
			subQspec.getFromClause().setAliasPrefix("INNER");
			int indexCache = subQspec.appendClassList(ShadowCache.class, false);
			ColumnExpression ida2a2Column = new ClassAttribute(ShadowCache.class,
					"thePersistInfo.theObjectIdentifier.id");
			ida2a2Column.setColumnAlias("shadowCacheida2a2");
			subQspec.appendSelect(ida2a2Column, new int[] { indexCache }, false);
			// Despite the alias shadowclassname, this column holds CacheClass, a class id, which
			// the outer query compares with the baseline's ShadowClass id.
			ColumnExpression column1 = new ClassAttribute(ShadowCache.class, "CacheClass");
			column1.setColumnAlias("shadowclassname");
			subQspec.appendSelect(column1, new int[] { indexCache }, false);
			ColumnExpression column2 = new ClassAttribute(ShadowCache.class, "ObjectID");
			column2.setColumnAlias("shadowObjectRef");
			subQspec.appendSelect(column2, new int[] { indexCache }, false);
			ColumnExpression column3 = new ClassAttribute(ShadowCache.class, "ShadowContextId");
			column3.setColumnAlias("shadowContextId");
			subQspec.appendSelect(column3, new int[] { indexCache }, false);

			// The subquery becomes a FROM entry; its alias is needed to build the TableColumn
			// references below.
			int sub_clause = qspec.appendFrom(new SubSelectExpression(subQspec));
			String subQueryTableAlias = qspec.getFromClause().getAliasAt(sub_clause);

			// The baseline object is selected first (column 0) and the cache row id second (column
			// 1), the layout the loop below reads.
			int indexBaseline = qspec.appendClassList(ShadowBaseline.class, true);

			TableColumn ida2a2Column1 = new TableColumn(subQueryTableAlias, "shadowCacheida2a2");
			qspec.appendSelect(ida2a2Column1, false);

			// A cache row pairs with the baseline of the same class id, context and object id, so
			// each row yields one baseline and one cache id.
			SearchCondition condition1 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ShadowClass"),
					"=", new TableColumn(subQueryTableAlias, "shadowclassname"));
			qspec.appendWhere(condition1, new int[] { indexBaseline, sub_clause });

			qspec.appendAnd();
			SearchCondition condition3 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ShadowContext"),
					"=", new TableColumn(subQueryTableAlias, "shadowContextId"));
			qspec.appendWhere(condition3, new int[] { indexBaseline, sub_clause });

			qspec.appendAnd();
			SearchCondition condition2 = new SearchCondition(new ClassAttribute(ShadowBaseline.class, "ObjectRef"),
					"=", new TableColumn(subQueryTableAlias, "shadowObjectRef"));
			qspec.appendWhere(condition2, new int[] { indexBaseline, sub_clause });

			qspec.setQueryLimit(QUERY_LIMIT_FOR_SYNC);

			if (logger.isDebugEnabled()) {
				logger.debug("Compound Query to fetch ShadowCache and corresponding baseline is :" + qspec.toString());
			}

			QueryResult qr = null;

			long startTime = System.currentTimeMillis();
			// A PartialResultException carries the rows that were read; these are processed now,
			// and the cache rows left out stay for a later run.
			try {
				qr = PersistenceHelper.manager.find(qspec);
			} catch (PartialResultException pe) {
				if (logger.isDebugEnabled()) {
					logger.debug("compoundQueryForSynch: Cought PartialResultException: processing partial results");
				}
				qr = pe.getQueryResult();
			}

			long endTime = System.currentTimeMillis();

			if (logger.isDebugEnabled()) {
				logger.debug("Time taken by CompoundQuery to fetch ShadowCache and corresponding baseline is (ms) :: "
						+ (endTime - startTime));
			}

			WTSet baselineList = new WTHashSet();
			Map<ShadowBaseline, Long> baselineMap = new HashMap<ShadowBaseline, Long>();
			HashSet<Long> listOFIDA2A2 = new HashSet<Long>();
			Enumeration en = qr.getEnumeration();
			// Counts the cache rows per baseline and collects every cache id read. Example: a
			// baseline with three cache rows gets count 3.
			while (en.hasMoreElements()) {
				Object[] row = (Object[]) en.nextElement();
				ShadowBaseline b = (ShadowBaseline) row[0];
				Long IDA2A2 = new Long(row[1].toString());

				if (baselineMap.containsKey(b)) {
					Long l = baselineMap.get(b);
					l = new Long(l.longValue() + 1);
					baselineMap.put(b, l);
				} else {
					baselineMap.put(b, new Long(1));
				}
				listOFIDA2A2.add(IDA2A2);
			}

			// bump up update count as per the number of rows of shadowcache entries
			for (Object elem : baselineMap.keySet()) {
				// Adds each baseline's count to its stored update count in memory. Example: stored
				// 10 plus 3 rows gives 13.
				Long count = baselineMap.get((ShadowBaseline) elem);
				((ShadowBaseline) elem).setUpdateCount((((ShadowBaseline) elem).getUpdateCount()) + count.longValue());
			}

			if (baselineMap.keySet() != null && !baselineMap.keySet().isEmpty()) {
				baselineList.addAll(baselineMap.keySet());

				long arrayOfIDA2A2[] = new long[listOFIDA2A2.size()];
				Iterator iter = listOFIDA2A2.iterator();
				int c = 0;
				while (iter.hasNext()) {
					arrayOfIDA2A2[c] = ((Long) iter.next()).longValue();
					c++;
				}

				startTime = System.currentTimeMillis();
				try {
					// All raised baselines are written back in one update.
					PersistenceServerHelper.update(baselineList);
				} catch (CollectionContainsDeletedException cc) {
					logger
							.info("Warning: CollectionContainsDeletedException occured in compoundQueryForSynch operation which can be ignored as shadowcache records will be synched in next run:"
									+ cc.getMessage());
					if (logger.isDebugEnabled()) {
						logger.debug("Exception during synch: " + cc);
					}
					return;
				}
				endTime = System.currentTimeMillis();
				if (logger.isDebugEnabled()) {
					logger.debug("Time taken to update baseline with bumped update count, is (ms) :: "
							+ (endTime - startTime));
				}

				// Only the cache ids read by this run are deleted, so rows inserted after the
				// query remain for the next run.
				if (arrayOfIDA2A2.length > 0) {
					DeleteBatchSpec dspec;
					dspec = new DeleteBatchSpec();
					ClassTableExpression cte = new ClassTableExpression(ShadowCache.class);
					dspec.setTarget(cte);
					SearchCondition sc = new SearchCondition(ShadowCache.class,
							"thePersistInfo.theObjectIdentifier.id", arrayOfIDA2A2);
					dspec.setWhere(sc);

					startTime = System.currentTimeMillis();
					PersistenceServerHelper.manager.execute(dspec);
					endTime = System.currentTimeMillis();
					if (logger.isDebugEnabled()) {
						logger.debug("Time taken to delete processed ShadowCache entries from table, is (ms) :: "
								+ (endTime - startTime));
					}
				}
			}
		}catch(Exception e){
		    throw new WTException(e);
		}
	}

	/**
	 * Method to bump update counts by 1 for given collection
	 * 
	 * @param refreshList
	 *            collection of baselines
	 */
	private void updateBaselineCount(WTSet refreshList) throws WTException {
		// Adds 1 to the in-memory update count of each referenced baseline; nothing is saved here.
		// A null or empty set does nothing.
		if (refreshList != null && !refreshList.isEmpty()) {
			Iterator it = refreshList.iterator();
			while (it.hasNext()) {
				ObjectReference o = (ObjectReference) it.next();
				ShadowBaseline baselineObj = (ShadowBaseline) o.getObject();

				try {
					long temp = baselineObj.getUpdateCount();
					temp++;
					baselineObj.setUpdateCount(temp);
				} catch (WTPropertyVetoException w) {
					throw new WTException(w);
				}
			}
		}
	}

	/**
	 * Method to refresh input Set, filter out the deleted elements and bump the update count of the rest.
	 * 
	 * @param baselineList
	 *            - collection containing baseline entries
	 * @return refreshed set
	 */
	private WTSet filterOutDeletedOnesAndUpdate(WTSet baselineList) throws WTException {
		RefreshSpec rs = null;
		WTSet refreshList = null;
		rs = new RefreshSpec();
		try {
			// filter out deleted objects
			rs.setDeleteAction(1);
		} catch (WTPropertyVetoException exc) {
			throw new WTException(exc);
		}
		// With an empty input refreshList stays null; updateBaselineCount ignores null, and the
		// method returns null.
		if (!baselineList.isEmpty()) {
			// The refresh reloads the baselines and, with the delete action set above, leaves out
			// deleted ones; the rest then get their count raised by 1.
			refreshList = (WTSet) CollectionsHelper.manager.refresh((WTCollection) baselineList, rs);
		}

		updateBaselineCount(refreshList);

		return refreshList;
	}

	/**
	 * Method to bump update count for all entries in baseline table that has entries related to ShadowCache that exist in it.
	 */

	public void updateShadowBaselineTable() throws WTException {
		long startTime = System.currentTimeMillis();
		Transaction trx = new Transaction();
		try {

			// One transaction covers the count check and the whole sync, so the baseline updates
			// and the cache deletes commit together.
			trx.start();

			long startTime1 = System.currentTimeMillis();

			// The COUNT query skips the compound query when the cache table is empty.
			if (getShadowCacheCount() > 0) {
				compoundQueryForSynch();
			} else {
				logger
						.info("Shadow Cache table does not have any rows hence synch operation won't be performed");
			}
			long endTime1 = System.currentTimeMillis();

			if (logger.isDebugEnabled()) {
				logger.debug("time taken by sync operation" + (endTime1 - startTime1));
			}

			trx.commit();
			trx = null;

			long endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("timetaken for updateShadowBaselineTable:" + (endTime - startTime));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (logger.isDebugEnabled()) {
				logger.debug("Error occurred while performing SYNCH of entries. Ignoring synch");
			}
			return;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * Method to fetch the entries of the given queue, oldest first
	 * 
	 * @param queue
	 *            the processing queue
	 * @return QueryResult of queue entries
	 * */

	public QueryResult getQueueEntryToLatch(ProcessingQueue queue) throws WTException {
		QuerySpec qspec = new QuerySpec();
		int index = qspec.addClassList(QueueEntry.class, true);
		// Selects the entries of this queue only, by the id of the queue's persistent identifier.
		SearchCondition c = new SearchCondition(QueueEntry.class, "queueRef.key.id", "=", queue.getPersistInfo()
				.getObjectIdentifier().getId());
		qspec.appendWhere(c, new int[] { index });
		OrderBy orderBy = new OrderBy(new ClassAttribute(QueueEntry.class, "thePersistInfo.createStamp"), true);
		qspec.appendOrderBy(orderBy, new int[] { index });
		return PersistenceServerHelper.manager.query(qspec);
	}

	/*
	 * Function to return baseline id VS corresponding ShadowObject map
	 */
	private Map<Long, ShadowObject> getShadowBaselineIdToShadowObjectMap(Set<ObjectReference> set)
			throws WTException {
		Map<Long, ShadowObject> shadowBaselineIdToShadowObjectMap = new HashMap<Long, ShadowObject>();
		// The WTHashSet removes duplicate references before chunking.
		WTHashSet distinctRefList = new WTHashSet(set);
		Iterator iter = distinctRefList.iterator();
		HashSet<ObjectReference> objectSet = new HashSet<ObjectReference>();
		long startTime = System.currentTimeMillis();
		long startTime1 = System.currentTimeMillis();
		while (iter.hasNext()) {
			// objectSet is reused: cleared on each pass, then filled up to DEFAULT_QUERY_LIMIT
			// references, one query per pass. Example with the default 10000: 15000 references
			// give queries of 10000 and 5000.
			objectSet.clear();
			while (iter.hasNext() && objectSet.size() < DEFAULT_QUERY_LIMIT) {
				ObjectReference o = (ObjectReference) iter.next();
				objectSet.add(o);
			}
			QuerySpec qs = new QuerySpec();
			qs.setAdvancedQueryEnabled(true);
			int classIndex = qs.appendClassList(ShadowBaseline.class, false);

			ColumnExpression objectRefEx = new ClassAttribute(ShadowBaseline.class, "ObjectRef");

			ColumnExpression objectId = new ClassAttribute(ShadowBaseline.class, "thePersistInfo.theObjectIdentifier.id");
			ColumnExpression updateCount = new ClassAttribute(ShadowBaseline.class, "UpdateCount");
			ColumnExpression shadowClass = new ClassAttribute(ShadowBaseline.class, "ShadowClass");

			qs.appendSelect(objectRefEx, new int[] { classIndex }, false);
			qs.appendSelect(objectId, new int[] { classIndex }, false);
			qs.appendSelect(updateCount, new int[] { classIndex }, false);
			qs.appendSelect(shadowClass, new int[] { classIndex }, false);

			// Matches the baseline ids of this chunk; the select order fixes the row layout read
			// below: object ref, baseline id, update count, class id.
			qs.appendWhere(new SearchCondition(ShadowBaseline.class,
					"thePersistInfo.theObjectIdentifier.id", new WTHashSet(objectSet).toIdArray()),
					new int[] { classIndex });
			QueryResult qr = null;
			long startTime2 = System.currentTimeMillis();
			qr = PersistenceHelper.manager.find((StatementSpec) qs);
			long endTime2 = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("getShadowBaselineIdToShadowObjectMap query  time::" + (endTime2 - startTime2));
			}

			startTime1 = System.currentTimeMillis();
			if (qr != null) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("IN [ShadowCacheManager.getShadowBaselineIdToShadowObjectMap execution end with result size"
									+ qr.size());
				}
				Enumeration en = qr.getEnumeration();

				while (en.hasMoreElements()) {
					Object[] row = (Object[]) en.nextElement();
					// Values are parsed from their string form, so any numeric column type is
					// accepted.
					long objectRef1 = new Long(row[0].toString());
					long baselineId = new Long(row[1].toString());
					long updateCount1 = new Long(row[2].toString());
					long shadowClassId = new Long(row[3].toString());
					StandardShadowObject sso = new StandardShadowObject(searchIdToClassNameMap(shadowClassId),
							objectRef1, updateCount1, updateCount1);
					// Keyed by baseline id, the same id callers take from each reference's key.
					shadowBaselineIdToShadowObjectMap.put(baselineId, sso);
				}
			}
		}
		long endTime1 = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {

			logger.debug("getShadowBaselineIdToShadowObjectMap -processing query result, time::"
					+ (endTime1 - startTime1));
		}
		return shadowBaselineIdToShadowObjectMap;
	}

	/**
	 * Resolves a ShadowClass id to its name through DeltaHelper's id-to-name map. On a miss it
	 * queries ShadowClass by id, registers each row found with DeltaHelper and reads the map
	 * again; an id with no ShadowClass row returns null.
	 */
	private String searchIdToClassNameMap(long classid) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("StandardShadowCacheManager::searchIdToClassNameMap -IN");
		}
		Map<Long, String> idToShadowClassNameMap = DeltaHelper.getShadowClassIdToNameMap();
		if (idToShadowClassNameMap.get(new Long(classid)) != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("StandardShadowCacheManager::searchIdToClassNameMap - searched for classid : " + classid
						+ " got class name: " + (idToShadowClassNameMap.get(new Long(classid))));
			}
			return idToShadowClassNameMap.get(new Long(classid));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("StandardShadowCacheManager::searchIdToClassNameMap -IN: QueryingFor ShadowClass IDA2A2 : "
					+ classid);
		}

		QuerySpec qs = new QuerySpec(ShadowClass.class);
		qs.appendWhere(new SearchCondition(ShadowClass.class, "thePersistInfo.theObjectIdentifier.id", "=", classid),
				new int[] { qs.getFromClause().getPosition(ShadowClass.class) });

		QueryResult qr = null;
		try {
			qr = PersistenceHelper.manager.find((StatementSpec) qs);
		} catch (PartialResultException pe) {
			throw new WTException(pe);
		}
		if (qr != null) {
			while (qr.hasMoreElements()) {
				ShadowClass sc = (ShadowClass) qr.nextElement();
				if (logger.isDebugEnabled()) {
					logger.debug("Updating DletaHelper internam map with classname " + sc.getShadowClassName()
							+ "  id :" + sc.getPersistInfo().getObjectIdentifier().getId());
				}
				DeltaHelper.updateShadowClassAndIdMaps(sc.getShadowClassName(), sc.getPersistInfo()
						.getObjectIdentifier().getId());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("StandardShadowCacheManager::updateIdToClassNameMap OUT");
		}
		idToShadowClassNameMap = DeltaHelper.getShadowClassIdToNameMap();
		if (logger.isDebugEnabled()) {
			logger
					.debug("StandardShadowCacheManager::searchIdToClassNameMap - after refresh searched for classid : "
							+ classid
							+ " got class name: "
							+ (idToShadowClassNameMap.get(new Long(classid))));
		}
		return idToShadowClassNameMap.get(new Long(classid));
	}

	/**
	 * Listener that schedules the update of the baseline table after ShadowCache entries are committed
	 */

	class ProcessCache implements TransactionListener {

		public ProcessCache() {
		}

		/**
		 * Runs after the transaction that saved ShadowCache rows in add has committed. As
		 * administrator it adds an entry calling updateShadowBaselineTable through
		 * ShadowCacheManagerHelper to the queue, unless MAX_QUEUE_ENTRIES or more are already
		 * waiting. Example with the default 10: with 10 waiting entries nothing is added, and the
		 * new rows are synced by a run already waiting.
		 */
		public void notifyCommit() {
			long startTime = System.currentTimeMillis();
			WTPrincipal prev = null;
			if (logger.isDebugEnabled()) {
				logger.debug("In notifyCommit invoked at:" + System.currentTimeMillis());
			}
			try {
				WTPrincipal admin = SessionHelper.manager.getAdministrator();
				// The previous effective principal is saved and restored in the finally block, so
				// the administrator identity does not outlive this call.
				prev = SessionContext.setEffectivePrincipal(admin);

				ProcessingQueue queue = QueueHelper.manager.getQueue(QUEUE_NAME);
				if (queue == null) {
					logger.error("shadowCacheScheduleQueue is found null");
				} else {
					int queueEntrySize = queue.getWaitingEntryCount().intValue();
					if (queueEntrySize < MAX_QUEUE_ENTRIES) {
						Class[] methodArgumentClasses = new Class[0];
						Object[] methodArgumentVals = new Object[0];
						queue.addEntry(admin, "updateShadowBaselineTable", ShadowCacheManagerHelper.class
								.getName(), methodArgumentClasses, methodArgumentVals);
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("leaving notifyCommit()");
				}
				long endTime = System.currentTimeMillis();
				if (logger.isDebugEnabled()) {
					logger.debug("Time taken for notifyCommit operation:" + (endTime - startTime));
				}
			} catch (WTException e) {
				// Failures are only printed; the commit has already happened and is not affected.
				e.printStackTrace();
			} finally {
				SessionContext.setEffectivePrincipal(prev);
			}

		}

		/**
		 * Nothing is queued on rollback, since the cache rows were not committed.
		 */
		public void notifyRollback() {

		}
	}

	/**
	 * Counts ShadowCache rows with a COUNT over their ids; an empty result leaves 0, and the value
	 * is narrowed to int.
	 */
	private int getShadowCacheCount() throws WTException {
		int count = 0;
		QuerySpec qSpec = new QuerySpec();
		qSpec.setAdvancedQueryEnabled(true);
		int shadowCacheIndex = qSpec.appendClassList(ShadowCache.class, false);
		ColumnExpression objectId = new ClassAttribute(ShadowCache.class,
				"thePersistInfo.theObjectIdentifier.id");
		SQLFunction sqlFunc = SQLFunction.newSQLFunction("COUNT", objectId);
		qSpec.appendSelect(sqlFunc, shadowCacheIndex, false);
		QueryResult qR = PersistenceServerHelper.manager.query(qSpec);
		if (qR != null && qR.hasMoreElements()) {
			Object[] results = (Object[]) qR.nextElement();
			count = ((Number) results[0]).intValue();
		}

		return count;
	}
}
