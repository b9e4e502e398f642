package wt.workflow.engine;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.cache.CacheManager;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;

/**
 * Standard implementation of the Workflow Engine service.
 */
public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr,
		WfEngineService, Serializable {
	private ProcessingQueue workflowUserWorkQueue;
	private static final Logger logger = LogR.getLogger("wt.workflow.engine"); //$NON-NLS-1$

	private static int USER_WORK_POOL_SIZE;
	private static boolean NO_DEDICATED_USER_WORK;
	private static final String PBO_CLASSES;

	private HashMap pboClasses = null;

	/**
	 * Returns a map of transition to expression body for every WfExpression
	 * attached to the template of the given execution or template object.
	 */
	public HashMap getAllExpressions(WTObject wtObject) throws WTException {
		if (logger.isTraceEnabled()) {
			logger
					.trace("=> StandardWfEngineService.getAllExpressions( WTObject wtObject) - IN: ");
		}

		HashMap transExpMap = new java.util.HashMap();
		QuerySpec queryspec = new QuerySpec(WfExpression.class);

		// A null object, or one that is neither an execution object nor a template object, yields
		// an empty map.
		if (wtObject != null) {
			WfTemplateObject wfTemplateObject = null;
			System.out.println("WfExpression.TEMPLATE_REF :" + WfExpression.TEMPLATE_REF); //$NON-NLS-1$

			if (wtObject instanceof WfExecutionObject) {
				// Restore the template object from execution object.
				wfTemplateObject = (WfTemplateObject) ((WfExecutionObject) wtObject)
						.getTemplate().getObject();
			} else if (wtObject instanceof WfTemplateObject) {
				wfTemplateObject = (WfTemplateObject) wtObject;

			}

			// Expressions found on the WfTemplateObject
			if (wfTemplateObject != null) {
				// Expressions match when their template reference key equals the template's object
				// identifier.
				SearchCondition sc = new SearchCondition(WfExpression.class, WfExpression.TEMPLATE_REF
						+ ".key", "=", PersistenceHelper.getObjectIdentifier(wfTemplateObject)); //$NON-NLS-1$ //$NON-NLS-2$
				queryspec.appendWhere(sc, 0);

				QueryResult qr = PersistenceHelper.manager.find(queryspec); // WfExpression
																			// links
																			// to
																			// WfTemplateObject
				while (qr.hasMoreElements()) {
					WfExpression exp = (WfExpression) qr.nextElement();
					// The map is keyed by transition. If two expressions share a transition, the
					// one read later from the query replaces the earlier one.
					transExpMap.put(exp.getTransition(), exp.getExprBody());
				}
			}

		}
		return transExpMap;
	}

	// INNER CLASS TRANSACTION LISTENER
	// This class implements the TransactionListener interface so that we can
	// use a TransactionListener to
	// perform cache coherency by deleting the elements in the cache once
	// the transaction commits
	class NodeTemplateTransactionListener implements TransactionListener {

		private NodeTemplateLinkCache objNodeTemplateLinkCache;
		private NodeTemplateCache objNodeTemplateCache;
		private WfContainerTemplate ObjWfContainerTemplate;

		public NodeTemplateTransactionListener(WfContainerTemplate objWfContainerTemplate) {
			try {
				// If either cache cannot be obtained, the error is logged and the listener is
				// still built. notifyCommit then finds a null cache and removes nothing.
				objNodeTemplateLinkCache = getNodeTemplateLinkCache();
				objNodeTemplateCache = getNodeTemplateCache();
				// Add the container template to be deleted from the cache
				ObjWfContainerTemplate = objWfContainerTemplate;
				logger.trace("Inside NodeTemplateTransactionListener constructor"); //$NON-NLS-1$
			} catch (WTException objException) {
				if (logger.isDebugEnabled()) {
					logger.debug(objException.getLocalizedMessage(), objException);
				}
				logger.error(
						"Error accessing the cache for Node Template Links or WfNodeTemplate", objException); //$NON-NLS-1$
			}
		}

		/**
		 * NodeTemplateTransactionListener.notifyCommit
		 * <p>
		 * Removes the container template's entries from both caches once the
		 * transaction commits.
		 */
		public void notifyCommit() {
			// Deletes the cache objects on transaction commit.
			if (objNodeTemplateLinkCache != null && objNodeTemplateCache != null
					&& ObjWfContainerTemplate != null) {
				objNodeTemplateLinkCache.deleteFromNodeTemplateLinkCache(ObjWfContainerTemplate);
				objNodeTemplateCache.deleteFromNodeTemplateCache(ObjWfContainerTemplate);
				logger
						.trace("Inside NodeTemplateTransactionListener.notifyCommit() Deleted items from cache"); //$NON-NLS-1$
			}
		}

		/**
		 * The caches are only touched at commit, so a rollback leaves them as they were.
		 */
		public void notifyRollback() {
			// No Action Required
		}

		public void finalize() {
			try {
				logger.trace(":: Indside finalize of NodeTemplateTransactionListener ::"); //$NON-NLS-1$
				// The override only adds a trace log; clean-up is left to the superclass.
				super.finalize();
			} catch (Throwable objThrowable) {
				if (logger.isDebugEnabled()) {
					logger.debug(objThrowable.getLocalizedMessage(), objThrowable);
				}
			}
		}

	}

	// Ends INNER CLASS TRANSACTION LISTENER

	// INNER CLASS NODETEMPLATELINK CACHE EVENT LISTENER
	class NodeTemplateLinkCacheEventListener extends ServiceEventListenerAdapter {
		public NodeTemplateLinkCacheEventListener(String s) {
			super(s);
		}

		public void notifyVetoableEvent(Object eventObj) {
			Object objTarget = null;
			objTarget = ((KeyedEvent) eventObj).getEventTarget();
			// If the target is a WfContainerTemplate instance,
			// add NodeTemplateTransactionListener
			// to the current transaction
			if (objTarget instanceof WfContainerTemplate) {
				try {
					// A new listener is registered for each vetoable event on a container
					// template. The cache entries are dropped only if the transaction commits.
					Transaction.addTransactionListener(new NodeTemplateTransactionListener(
							(WfContainerTemplate) objTarget));
				} catch (WTException objException) {
					if (logger.isDebugEnabled()) {
						logger.debug(objException.getLocalizedMessage(), objException);
						logger.error("Error accessing the cache for Node Template Links", objException); //$NON-NLS-1$
					}
				}
			}
		}
	}

	// Ends INNER CLASS NODETEMPLATELINK CACHE EVENT LISTENER

	// INNER CLASS FOR THE NODETEMPLATELINK CACHE
	public static class NodeTemplateLinkCache extends CacheManager {

		private static double totalCount, hitCount, missCount, missCountInner = 0;

		public NodeTemplateLinkCache() throws java.rmi.RemoteException {
			super();
		}

		/**
		 * NodeTemplateLinkCache.clone
		 * <p>
		 * Override the clone so that nobody can obtain a copy of the cache
		 * 
		 * @exception CloneNotSupportedException
		 */
		public Object clone() throws CloneNotSupportedException {
			// Cloning is refused so that no copy of the cache can exist apart from the managed
			// instance.
			throw new CloneNotSupportedException();
		}

		/**
		 * NodeTemplateLinkCache.getNodeTemplateLinks
		 * <p>
		 * Get the collection of node template links that may be cached
		 * 
		 * @param String authenticatedUser
		 * @param WfNodeTemplate nodeTemplate
		 * @return Enumeration that represents the collection of node template links
		 */
		public Enumeration getNodeTemplateLinks(String authenticatedUser,
				WfNodeTemplate nodeTemplate) {
			Enumeration objResultSet = null;
			try {
				totalCount++;
				String strOuterKey = null;
				String strInnerKey = null;
				Hashtable objInnerHashTable = null;
				Vector objResults = null;

				// Create a combo key of WfContainerTemplate Class name and
				// objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname()
						+ "-" + ((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString(); //$NON-NLS-1$
				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = authenticatedUser + "-" + nodeTemplate.getConceptualClassname() //$NON-NLS-1$
						+ "-" + nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString(); //$NON-NLS-1$

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				synchronized (this) {
					// Outer key is the parent container template's class name and id. Inner key is
					// the user, the node template's conceptual class name and its id. For user
					// "u1", node class "T" with id 7, under container class "C" with id 42, the
					// keys are "C-42" and "u1-T-7". Entries are therefore kept per user.
					objInnerHashTable = (Hashtable) get(strOuterKey);
					if (objInnerHashTable != null) {
						objResults = (Vector) objInnerHashTable.get(strInnerKey);
						// A cached empty Vector yields an empty but non-null Enumeration, which
						// tells a cached "no links" apart from a miss.
						if (objResults != null) {
							objResultSet = objResults.elements();
							hitCount++;
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateLinkCache: Hit:" + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
						} else {
							// Inner key does not exists in cache, so return null
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateLinkCache: Missed Innerkey- " + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
							missCountInner++;
						}
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache:Total-Count=" + totalCount + //$NON-NLS-1$
									" Hits=" //$NON-NLS-1$
									+ hitCount + " Misses=" + missCount + "MissCountInner=" + missCountInner); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						// Outer key does not exists in cache, so return null
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Missed key:" + strOuterKey); //$NON-NLS-1$
						}
						missCount++;
						// Null means "not cached" for both an outer miss and an inner miss; an
						// inner miss leaves objResultSet null. Callers must query and then call
						// update.
						return null;
					}
				}

			} catch (Exception exception) {
				if (logger.isDebugEnabled()) {
					logger.debug(exception.getLocalizedMessage(), exception);
				}
				// Any failure while building keys or reading is reported as a miss, not thrown.
				return null;
			}
			return objResultSet;
		}

		/**
		 * NodeTemplateLinkCache.updateNodeTemplateLinkCache
		 * <p>
		 * Update the collection of node template links
		 */
		public Enumeration updateNodeTemplateLinkCache(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate, Enumeration links) {

			// Get the Collection of node template links from the Enumeration and
			// insert into a Vector collection
			Vector vResults = new Vector();

			// The caller's Enumeration is drained here before anything else happens. The caller
			// must use the returned Enumeration, because the one passed in is spent.
			while (links.hasMoreElements()) {
				// An element that is not a NodeTemplateLink throws ClassCastException to the
				// caller, because this loop sits outside the try.
				vResults.add((NodeTemplateLink) links.nextElement());
			}

			try {
				String strOuterKey = null;
				String strInnerKey = null;

				// Create a combo key of Object Type and objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();
				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				Hashtable objInnerHashTable = null;

				// The get and the put of the outer table happen under one lock. Otherwise two
				// threads could each create an inner table, and one thread's entries would be
				// lost.
				synchronized (this) {
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						// Since the outer key exists, so add the inner key and
						// vResults in the Inner hashtable
						objInnerHashTable.put(strInnerKey, vResults);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Put Innerkey- " + //$NON-NLS-1$
									strOuterKey + "::" + strInnerKey); //$NON-NLS-1$
						}
					} else {
						// Nothing is cached for the current key, so create a new
						// inner hashtable
						objInnerHashTable = new Hashtable();
						objInnerHashTable.put(strInnerKey, vResults);
						put(strOuterKey, objInnerHashTable);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Put key- " + //$NON-NLS-1$
									strOuterKey);
							logger.trace("NodeTemplateLinkCache: Put Innerkey-" + //$NON-NLS-1$
									strOuterKey + "::" + strInnerKey); //$NON-NLS-1$
						}
					}
					return vResults.elements();
				}
			} catch (Exception exception) {
				if (logger.isDebugEnabled()) {
					logger.debug(exception.getLocalizedMessage(), exception);
				}
			}
			// This point is reached only after an exception. The list is still returned, but
			// nothing was cached for it.
			return vResults.elements();
		}

		/**
		 * NodeTemplateLinkCache.deleteFromNodeTemplateLinkCache
		 * <p>
		 * Delete the cached collection of node template links
		 */
		public void deleteFromNodeTemplateLinkCache(WfContainerTemplate objWfContainerTemplate) {
			if (objWfContainerTemplate != null) {
				synchronized (this) {
					String strContainerTemplateKey = objWfContainerTemplate
							.getConceptualClassname()
							+ "-" //$NON-NLS-1$
							+ objWfContainerTemplate.getPersistInfo().getObjectIdentifier()
									.idAsString();
					if (logger.isDebugEnabled()) {
						logger.trace("NodeTemplateLinkCache: Removing key:" + //$NON-NLS-1$
								strContainerTemplateKey);
					}
					// Removing the outer key drops the cached lists of every user and node under
					// this container at once.
					remove(strContainerTemplateKey);
				}
			}
		}

	}

	// Ends INNER CLASS FOR THE NODETEMPLATELINK CACHE

	// INNER CLASS FOR NODETEMPLATE CACHE
	public static class NodeTemplateCache extends CacheManager {

		private static double totalCount, hitCount, missCount, missCountInner = 0;

		public NodeTemplateCache() throws java.rmi.RemoteException {
			super();
		}

		/**
		 * NodeTemplateCache.clone
		 * <p>
		 * Override the clone so that nobody can obtain a copy of the cache
		 * 
		 * @exception CloneNotSupportedException
		 */
		public Object clone() throws CloneNotSupportedException {
			throw (new CloneNotSupportedException());
		}

		/**
		 * NodeTemplateCache.getNodeTemplates
		 * <p>
		 * Get the collection of nodeTemplates that may be cached
		 */
		public Enumeration getNodeTemplates(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate) {
			Enumeration objResultSet = null;
			try {
				totalCount++;
				String strOuterKey = null;
				String strInnerKey = null;
				Hashtable objInnerHashTable = null;
				Vector objResults = null;

				// Create a combo key of WfContainerTemplate Class name and
				// objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();

				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key

				synchronized (this) {
					// Same two-level layout and miss rules as
					// NodeTemplateLinkCache.getNodeTemplateLinks.
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						objResults = (Vector) objInnerHashTable.get(strInnerKey);
						if (objResults != null) {
							objResultSet = objResults.elements();
							hitCount++;
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateCache: Hit:" + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateCache: Missed Innerkey- " + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
							missCountInner++;
						}
						if (logger.isDebugEnabled()) {
							logger.trace("CACHE:NodeTemplateCache Total-Count=" + totalCount + //$NON-NLS-1$
									" Hits=" //$NON-NLS-1$
									+ hitCount + " Misses=" + missCount + "MissCountInner=" + missCountInner); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Missed key:" + strOuterKey); //$NON-NLS-1$
						}
						missCount++;
						return null;
					}
				}

			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getLocalizedMessage(), e);
				}
				return null;
			}
			return objResultSet;
		}

		/**
		 * NodeTemplateCache.updateNodeTemplateCache
		 * <p>
		 * Update the cached collection of nodeTemplates by adding key to outerhash
		 * table and innerhashtable with key + vResults
		 */
		public Enumeration updateNodeTemplateCache(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate, Enumeration objNodeTemplates) {

			// Get the Collection of Templates from the Enumeration and insert
			// into a Vector collection
			Vector vResults = new Vector();
			while (objNodeTemplates.hasMoreElements()) {
				// An element that is not a WfNodeTemplate throws ClassCastException to the caller
				// before any caching is attempted.
				vResults.add((WfNodeTemplate) objNodeTemplates.nextElement());
			}
			try {
				String strOuterKey = null;
				String strInnerKey = null;

				// Create a key of Object Type and objectID for inserting into
				// Outer Hashtable
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();

				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID for inserting into Inner Hashtable
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				Hashtable objInnerHashTable = null;

				synchronized (this) {
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						// Since the outer key exists, so add the inner key and
						// vResults in the Inner hashtable
						objInnerHashTable.put(strInnerKey, vResults);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Put Innerkey- " + strOuterKey + ":" + //$NON-NLS-1$ //$NON-NLS-2$
									strInnerKey);
						}
					} else {
						// Nothing is cached for the current key, so create a new
						// inner hashtable
						objInnerHashTable = new Hashtable();
						objInnerHashTable.put(strInnerKey, vResults);
						put(strOuterKey, objInnerHashTable);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Put key- " + strOuterKey); //$NON-NLS-1$
							logger.trace("NodeTemplateCache: Put Innerkey-" + strOuterKey + ":" + //$NON-NLS-1$ //$NON-NLS-2$
									strInnerKey);
						}
					}
					return vResults.elements();
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getLocalizedMessage(), e);
				}
			}
			// This point is reached only when building keys or storing failed. The drained list is
			// returned uncached.
			return vResults.elements();
		}

		/**
		 * NodeTemplateCache.deleteFromNodeTemplateCache
		 * <p>
		 * Delete the cached collection of nodeTemplates
		 */
		public void deleteFromNodeTemplateCache(WfContainerTemplate objWfContainerTemplate) {

			if (objWfContainerTemplate != null) {
				synchronized (this) {
					String strContainerTemplateKey = objWfContainerTemplate
							.getConceptualClassname()
							+ "-" //$NON-NLS-1$
							+ objWfContainerTemplate.getPersistInfo().getObjectIdentifier()
									.idAsString();
					if (logger.isDebugEnabled()) {
						logger.trace("NodeTemplateCache: Removing key:" + strContainerTemplateKey); //$NON-NLS-1$
					}
					// One removal clears every user's entries for this container.
					remove(strContainerTemplateKey);
				}
			}
		}

	}

	// Ends INNER CLASS FOR NODETEMPLATE CACHE

	// WfActivity associated with the WfContainer process, OID and WfNodeTemplate
	private WfActivity getActivity(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {
		Class execClass = ((WfTemplateObject) nodeTemplate).getExecObjClass();
		QuerySpec qs = new QuerySpec(execClass);
		qs
				.appendWhere(new SearchCondition(execClass, "parentProcessRef.key", //$NON-NLS-1$
						"=", //$NON-NLS-1$
						processOid), new int[] { 0 });

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(execClass, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		// Order by trip count
		ClassAttribute ca = new ClassAttribute(WfActivity.class, "tripCount"); //$NON-NLS-1$
		// The first row after ordering by trip count serves as the default activity. Its context
		// and trip count seed any clone.
		OrderBy orderBy = new OrderBy(ca, true);
		qs.appendOrderBy(orderBy, new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);
		if (!finder.hasMoreElements())
			return null;

		WfActivity defaultActivity = (WfActivity) finder.nextElement();
		// Only activities configured to create an instance are cloned. Otherwise the first row is
		// reused as is.
		if (!defaultActivity.getEventConfiguration().isCreateInstance())
			return defaultActivity;
		// Asynchronous create-instance activities return null here, even when a matching activity
		// exists.
		if (defaultActivity.getEventConfiguration().isAsynchronousExecution()) {
			return null;
		}

		WfContainer container = (WfContainer) PersistenceServerHelper.manager.restore(processOid);
		// The new activity is saved once to give it an identity. Context and trip count are copied
		// onto it afterwards, and it is saved a second time so those values are stored too.
		WfActivity clone = (WfActivity) saveWfNode(nodeTemplate.createWfNode(container), container
				.getDomainRef());
		try {
			clone.setContext(defaultActivity.getContext());
			clone.setTripCount(defaultActivity.getTripCount());
		} catch (WTPropertyVetoException wtpve) {
			if (logger.isDebugEnabled()) {
				logger.debug(wtpve.getLocalizedMessage(), wtpve);
			}
			throw new WTException(wtpve);
		}

		return (WfActivity) PersistenceHelper.manager.save(clone);
	}

	// End getting WfActivity

	// Get ExecutionObject associated with the process and WfNodeTemplate
	private WfExecutionObject getExecObject(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {
		WfExecutionObject wfExecObj = null;

		// Use the template object attribute Class PropertyField to determine
		// the type of WfExecutionObject to search. e.g. WfAssignedActivity,
		// WfVotingActivity, etc.
		Class execClass = ((WfTemplateObject) nodeTemplate).getExecObjClass();

		QuerySpec qs = new QuerySpec(execClass);
		qs
				.appendWhere(new SearchCondition(execClass, "parentProcessRef.key", //$NON-NLS-1$
						"=", processOid), new int[] { 0 }); //$NON-NLS-1$

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(execClass, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);

		if (finder.hasMoreElements()) {
			// Requester activities can match more than one row, so the whole result set goes to
			// getReqActLatestIterationProc instead of taking the first row.
			if (execClass.getName().equals("wt.workflow.engine.WfRequesterActivity")) { //$NON-NLS-1$
				wfExecObj = getReqActLatestIterationProc(finder);
			} else {
				// The query has no ordering, so if several rows match, which one is returned is
				// not fixed.
				wfExecObj = (WfExecutionObject) finder.nextElement();
			}
		}

		return wfExecObj;
	}

	// Ends getExecObject
	// This method is used for obtaining a WfConnector associated with the
	// incoming transition
	private WfNode getConnector(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {

		QuerySpec qs = new QuerySpec(WfConnector.class);
		qs
				.appendWhere(new SearchCondition(WfConnector.class, "parentProcessRef.key", //$NON-NLS-1$
						"=", processOid), new int[] { 0 }); //$NON-NLS-1$

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);

		// Since incoming transitions always represent the uniqueness
		// of a WfConnector by the process and WfNodeTemplate, so
		// get the next element that will always represent the
		// WfConnector.

		if (!finder.hasMoreElements())
			return null;

		// Only the first matching connector is returned. Null means the process has no connector
		// for this template.
		return (WfNode) finder.nextElement();
	}

	// End getConnector

	/*
	 * Load the classes named in PBO_CLASSES into pboClasses, keyed by class name.
	 */
	private void setPboClasses() throws WTException, java.lang.ClassNotFoundException {

		// With no PBO_CLASSES value, pboClasses stays null, and only LifeCycleManaged objects
		// count as primary business objects.
		if (PBO_CLASSES == null) {
			return;
		}
		pboClasses = new HashMap();

		// The string will contain comma-delimited class names
		StringTokenizer cns = new StringTokenizer(PBO_CLASSES, ","); //$NON-NLS-1$
		while (cns.hasMoreTokens()) {
			String className = cns.nextToken();
			// Each token is used exactly as written, so names must not carry spaces around the
			// commas. A name that fails to load throws out of this method, and classes loaded
			// before it stay in the map.
			Class cn = Class.forName(className);
			pboClasses.put(className, cn);
		}
	}

	private boolean isPrimaryBusinessObject(Persistable proxy) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.trace("=> isPrimaryBusinessObject: " + getOid(proxy)); //$NON-NLS-1$
		}

		// Is LifeCycleManaged
		boolean retVal = true;
		if (!(proxy instanceof LifeCycleManaged)) {
			// Otherwise its class must be listed in pboClasses
			if (pboClasses == null || pboClasses.get(proxy.getClass().getName()) == null) {
				retVal = false;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.trace("   isPrimaryBusinessObject - OUT: " + retVal); //$NON-NLS-1$
		}
		return retVal;
	}

	// End isPrimaryBusinessObject

	/*
	 * Return a collection of Primary Business Objects, determined via
	 * isPrimaryBusinessObject
	 */
	private WTCollection getPrimaryBusinessObjects(WTCollection objs) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.trace("=> getPrimaryBusinessObjects size: " + objs.size()); //$NON-NLS-1$
		}
		// The result is a set, so duplicates collapse. An empty input gives an empty set.
		WTCollection retVal = new WTHashSet();
		Iterator it = objs.persistableIterator();
		while (it.hasNext()) {
			Persistable obj = (Persistable) it.next();
			if (isPrimaryBusinessObject(obj)) {
				retVal.add(obj);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.trace("   isPrimaryBusinessObject - OUT collection size: " + retVal.size()); //$NON-NLS-1$
		}
		return retVal;
	}

	// End getPrimaryBusinessObjects

	public QueryResult getContainerNodes(WfContainer wfContainer) throws WTException {
		// Querying on WfNode returns nodes of every subclass whose parent process is this
		// container.
		QuerySpec qs = new QuerySpec(WfNode.class);
		SearchCondition sc = new SearchCondition(WfNode.class, "parentProcessRef.key", //$NON-NLS-1$
				"=", getOid(wfContainer)); //$NON-NLS-1$
		qs.appendWhere(sc, 0);

		QueryResult queryResult = PersistenceHelper.manager.find(qs);

		return queryResult;
	}

	@Override
	public void registerEvents(ManagerService service) {
		WfEventAuditType[] eats = WfEventAuditType.getWfEventAuditTypeSet();
		for (int i = 0; i < eats.length; ++i) {
			// Standard audit types are registered before custom types.
			service.addEventBranch(WfEngineServiceEvent.generateEventKey(eats[i]),
					WfEngineServiceEvent.class.getName(), eats[i].toString());
		}
		Enumeration enumTypes = WfCustomEvent.getCustomTypes();
		while (enumTypes.hasMoreElements()) {
			String eat = (String) enumTypes.nextElement();
			try {
				service.addEventBranch(WfCustomEvent.generateEventKey(eat),
						WfCustomEvent.class.getName(), eat);
			} catch (WTException e) {
				if (logger.isTraceEnabled()) {
					logger.trace(e.getLocalizedMessage(), e);
				}
				// A failure on any custom type stops the remaining registrations and surfaces as a
				// runtime exception.
				throw new WTRuntimeException(e);
			}
		}
	}

	/**
	 * Returns the shared workflowUserWorkQueue unless the process uses a
	 * dedicated queue or USER_WORK_POOL_SIZE is not 1; in that case the
	 * process's own user work queue is returned, created if missing.
	 */
	private ProcessingQueue getUserWorkQueue(Object obj) throws WTException {
		// When the node has no dedicated queue and the pool size is 1, the shared queue is
		// returned without restoring the process. Any other setting needs the process to choose
		// the queue.
		if (NO_DEDICATED_USER_WORK && USER_WORK_POOL_SIZE == 1) {
			return workflowUserWorkQueue;
		}
		WfProcess wfProcess = getProcess(obj);
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.getUserWorkQueue: " + wfProcess.getName()); //$NON-NLS-1$
		}

		// A process gets its own queue if it asks for a dedicated one, or if USER_WORK_POOL_SIZE
		// is anything other than 1. A process with no dedicated queue under a pool size of 1 falls
		// through to the shared queue.
		if (wfProcess.getEventConfiguration().isDedicatedQueue() || (USER_WORK_POOL_SIZE != 1)) {

			// Set up a user work queue for this process if necessary...
			ObjectReference userQueueRef = wfProcess.getUserWorkQueueReference();
			ProcessingQueue userQueue = null;
			// A missing reference, or one with no key, means no queue was ever assigned, so one is
			// created.
			if (userQueueRef != null && userQueueRef.getKey() != null) {
				try {
					userQueue = (ProcessingQueue) userQueueRef.getObject();
				} catch (WTRuntimeException wte) {
					if (logger.isDebugEnabled()) {
						logger.debug(wte.getLocalizedMessage(), wte);
					}
					Throwable nestedThrowable = wte.getNestedThrowable();
					// If the referenced queue has been deleted, a new one is created in its place.
					// Any other failure to restore the queue is rethrown unchanged.
					if (nestedThrowable instanceof ObjectNoLongerExistsException) {
						userQueue = WfEngineServerHelper.service.createUserWorkQueue(wfProcess);
					} else {
						throw wte;
					}
				}
			} else {
				userQueue = WfEngineServerHelper.service.createUserWorkQueue(wfProcess);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("   getUserWorkQueue - OUT: " + userQueue); //$NON-NLS-1$
			}
			return userQueue;
		}

		return workflowUserWorkQueue;
	}
}
