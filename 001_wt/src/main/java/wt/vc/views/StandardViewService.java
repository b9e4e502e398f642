/*
 * Manages a hierarchy of views: views form parent/child trees linked by ViewAssociation records,
 * and lookups of parents, children, roots and levels are answered from one shared static
 * ViewCache, with results ordered by a comparator delegate. Persistence event listeners registered
 * at startup check stores, modifications and deletions of views and associations. They record each
 * change in the cache's per-transaction context and enlist one shared commit listener, which
 * renumbers the sortId of every view level by level when the transaction finishes. Other methods
 * create view branches for versioned objects, move every iteration of a master to another view,
 * and query iterations, successors and predecessors by view and variations.
 */
package wt.vc.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.enterprise.enterpriseResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerMoveEvent;
import wt.inf.container.WTContainerRef;
import wt.method.MethodServerException;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.NullTableExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

/**
 * Server-side view service whose hierarchy reads go through the static ViewCache and whose
 * hierarchy writes are noticed through persistence events, not through its own setters.
 */
public class StandardViewService extends StandardManager implements ViewService, Serializable {

	private static final String RESOURCE = "wt.vc.views.viewsResource";
	private static final String CLASSNAME = StandardViewService.class.getName();

	/**
	 * Passed into every new branch operation; it defaults to true when the property is absent and
	 * is rewritten by the property change listener below.
	 */
	private static boolean CLASSIC_MODE;

	/**
	 * Cache of view objects
	 */
	private static ViewCache viewCache = null;

	// reads the classic-mode property and keeps it in sync with later property changes
	static {
		try {
			// The second argument is the default used when the property is missing.
			CLASSIC_MODE = WTProperties.getLocalProperties().getProperty("wt.vc.views.newViewVersionClassicBehavior", true);
			// Keeps CLASSIC_MODE current without a restart. A change to this one property parses
			// its new string value, and an event with a null property name carries a whole
			// WTProperties object, so the flag is read again from that object.
			WTProperties.getLocalProperties().addLocalPropertyChangeListener(
				new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getPropertyName() == "wt.vc.views.newViewVersionClassicBehavior") {
								// new Boolean(String) yields true only for the text true, in any
								// letter case; any other text, or null, makes the flag false.
								CLASSIC_MODE = new Boolean(((String) evt.getNewValue())).booleanValue();
							} else if (evt.getPropertyName() == null) {
								CLASSIC_MODE = ((WTProperties) evt.getNewValue()).getProperty("wt.vc.views.newViewVersionClassicBehavior", true);
							}
						}
					});
		} catch (Throwable t) {
			System.err.println("ViewService: Error reading wt.vc.views.* properties");
			t.printStackTrace(System.err);
			// Rethrowing as ExceptionInInitializerError stops the class from loading, so no part
			// of the service can run with an unread flag.
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * One listener instance serves every transaction; addMyselfAsTransactionListener enlists it at
	 * most once per transaction.
	 */
	static final ViewTransactionCommitListener VIEW_TRANS_LISTENER = new ViewTransactionCommitListener();

	/**
	 * Rebuilds the sortId ordering of all views at the end of any transaction that touched views
	 * or their associations, and clears or refreshes the view cache on rollback or commit.
	 */
	static class ViewTransactionCommitListener implements TransactionCommitListener {

		/**
		 * Orders views by name alone, so a TreeSet built with it holds one entry per name; two
		 * views with the same name count as one.
		 */
		static final Comparator VIEW_COMPARATOR = new Comparator() {
				public int compare(Object _view1, Object _view2) {
					View view1 = (View) _view1;
					View view2 = (View) _view2;
					return view1.getName().compareTo(view2.getName());
				}
			};

		/**
		 * Numbers one level of the tree and then recurses into the next. Views in viewSet take
		 * consecutive sortIds in name order, and their children are gathered into the set for the
		 * next level, which continues the count. Example: roots A and B with B's child C give A=0,
		 * B=1, C=2. A view joins updateList only when its stored sortId differs from the new one,
		 * so unchanged views are not written.
		 */
		void processLevel(SortedSet viewSet, int sortId, WTCollection updateList) throws WTException {
			TreeSet childrenSet = new TreeSet(VIEW_COMPARATOR);
			for (Iterator i = viewSet.iterator(); i.hasNext();) {
				View view = (View) i.next();
				if (sortId != view.getSortId()) {
					try {
						view.setSortId(sortId);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					updateList.add(view);
				}
				// Children come through the service, which reads them from the cache that
				// finishTransaction has just reset.
				childrenSet.addAll(Arrays.asList(ViewHelper.service.getChildren(view)));
				sortId++;
			}
			// Recursion ends at the first level with no children, so its depth equals the depth of
			// the tree.
			if (!childrenSet.isEmpty()) {
				processLevel(childrenSet, sortId, updateList);
			}
		}

		/**
		 * Runs inside the finishing transaction. The cache reset makes the root and child lookups
		 * below read the current rows. The View lock is taken before the tree is read, then the
		 * whole tree is renumbered from the roots and only the changed views are updated in one
		 * batch.
		 */
		public void finishTransaction() throws WTException {
			try {
				getViewCache().reset();
			} catch (RemoteException e) {
				throw new WTException(e);
			}
			PersistenceServerHelper.manager.lock(View.class);
			WTArrayList updateList = new WTArrayList();
			TreeSet roots = new TreeSet(VIEW_COMPARATOR);
			roots.addAll(Arrays.asList(ViewHelper.service.getAllRootViews()));
			processLevel(roots, 0, updateList);
			PersistenceServerHelper.manager.update(updateList, false);
		}

		public void beforeCompletion() throws WTException {
		}

		/**
		 * After commit the cache is handed a null key and value.
		 */
		public void notifyCommit() {
			getViewCache().put(null, null);
		}

		/**
		 * Clearing the cache on rollback drops the context entries added during the failed
		 * transaction. RemoteException is wrapped in an unchecked exception because this method
		 * declares none.
		 */
		public void notifyRollback() {
			try {
				getViewCache().reset();
			} catch (RemoteException e) {
				throw new WTRuntimeException(e);
			}
		}

		/**
		 * The global map entry marks this listener as enlisted in the current transaction. Later
		 * calls in the same transaction find the key and skip registering again; only the key
		 * matters, not the value.
		 */
		void addMyselfAsTransactionListener() throws WTException {
			if (!Transaction.containsKeyInContext(this, true, false)) {
				Transaction.addTransactionListener(this);
				Transaction.getGlobalMap().put(this, null); // dummy value we never read
			}
		}

		/**
		 * Records the stored or changed view in the cache's transaction context so lookups within
		 * the same transaction see it, then enlists for renumbering.
		 */
		void addView(View view) throws WTException {
			getViewCache().addViewChangeToContextCache(view);
			addMyselfAsTransactionListener();
		}

		/**
		 * Nothing needs recording for a removed view, but enlisting still makes the sortIds get
		 * renumbered at transaction end.
		 */
		void removeView(View view) throws WTException {
			addMyselfAsTransactionListener();
		}

		/**
		 * Puts the new parent/child pair into the cache context so that getParent and getChildren
		 * see it before commit.
		 */
		void addViewAssociation(ViewAssociation viewAssociation) throws WTException {
			getViewCache().addParentChildToContextCache(viewAssociation.getParent(), viewAssociation.getChild());
			addMyselfAsTransactionListener();
		}

		void removeViewAssociation(ViewAssociation viewAssociation) throws WTException {
			addMyselfAsTransactionListener();
		}
	}

	/**
	 * This name identifies the service in each event listener registered in performStartupProcess.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Creates and initializes an instance in one step, so the returned service has run its
	 * StandardManager setup.
	 */
	public static StandardViewService newStandardViewService() throws WTException {
		StandardViewService instance = new StandardViewService();
		instance.initialize();
		return instance;
	}

	/**
	 * Looks up the target view by name; an unknown name throws ViewException from getView before
	 * any branch is made.
	 */
	public ViewManageable newBranchForView(ViewManageable old, String id) throws WTPropertyVetoException, WTException, ViewException {
		return newBranchForView(old, getView(id));
	}

	public ViewManageable newBranchForView(ViewManageable old, ObjectIdentifier id) throws WTPropertyVetoException, WTException, ViewException {
		return newBranchForView(old, getView(id));
	}

	public ViewManageable newBranchForView(ViewManageable old, View view) throws WTPropertyVetoException, WTException, ViewException {
		// A branch for a view alone is a branch with both variations null.
		return newBranchForViewAndVariations(old, view, (Variation1)null, (Variation2)null);
	}

	public ViewManageable newBranchForViewAndVariations(ViewManageable old, String id, Variation1 var1, Variation2 var2) throws WTPropertyVetoException, WTException, ViewException {
		return newBranchForViewAndVariations(old, getView(id), var1, var2);
	}

	public ViewManageable newBranchForViewAndVariations(ViewManageable old, ObjectIdentifier id, Variation1 var1, Variation2 var2) throws WTPropertyVetoException, WTException, ViewException {
		return newBranchForViewAndVariations(old, getView(id), var1, var2);
	}

	public ViewManageable newBranchForViewAndVariations(ViewManageable old, View targetView, Variation1 var1, Variation2 var2) throws WTPropertyVetoException, WTException, ViewException {
		// The work is done by a helper object, which gets the CLASSIC_MODE value current at the
		// time of the call.
		return new NewBranchForViewAndVariations(old, targetView, var1, var2, CLASSIC_MODE).newBranchForViewAndVariations();
	}

	public View getView(String name) throws WTException, ViewException {
		// Name lookups come only from the cache; a missing name becomes a ViewException that
		// carries the name.
		View view = getViewCache().getView(name);
		if (view == null) {
			Object[] data = { name };
			throw new ViewException(RESOURCE, "0", data);
		}
		return view;
	}

	public View getView(ObjectIdentifier id) throws WTException, ViewException {
		// Identifier lookups also come only from the cache, and a miss throws a ViewException that
		// carries no data.
		View view = getViewCache().getView(id);
		if (view == null) {
			throw new ViewException(RESOURCE, "1", null);
		}
		return view;
	}

	/**
	 * Returns null for a root view, not an exception, because the cache holds no parent identifier
	 * for it.
	 */
	public View getParent(View view) throws WTException, ViewException {
		ObjectIdentifier parentId = getViewCache().getParent(PersistenceHelper.getObjectIdentifier(view));
		if (parentId == null) {
			return null;
		}
		return getViewCache().getView(parentId);
	}

	/**
	 * Collects ancestors recursively from the parent upward, then sorts them, so the order follows
	 * the view comparator, not the distance. Example: for C under B under A, the list is B then A
	 * before sorting. A root view gives an empty array.
	 */
	public View[] getAllParents(View view) throws WTException, ViewException {
		View parent = getParent(view);
		Vector collection = null;
		collection = new Vector();
		if (parent != null) {
			collection.addElement(parent);
			View[] ancestors = getAllParents(parent);
			for (int i = 0; i < ancestors.length; i++) {
				collection.addElement(ancestors[i]);
			}
		}
		View[] answer = new View[collection.size()];
		collection.copyInto(answer);
		return sortViews(answer);
	}

	/**
	 * True when view2 is one of view1's ancestors, at any distance.
	 */
	public boolean isParentOf(View view1, View view2) throws WTException, ViewException {
		View[] parents = getAllParents(view1);
		for (int i = 0; i < parents.length; i++) {
			if (PersistenceHelper.isEquivalent(view2, parents[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Child identifiers come from the cache; a null result counts as no children, and identifiers
	 * the cache cannot resolve to a view are skipped.
	 */
	public View[] getChildren(View view) throws WTException, ViewException {
		ObjectIdentifier[] results = getViewCache().getChildren(PersistenceHelper.getObjectIdentifier(view));
		Vector collection = new Vector();
		Object[] row = null;
		for (int i = 0; i < (results != null ? results.length : 0); i++) {
			View childView = getViewCache().getView(results[i]);
			if (childView != null) {
				collection.addElement(childView);
			}
		}
		View[] answer = new View[collection.size()];
		collection.copyInto(answer);
		return sortViews(answer);
	}

	/**
	 * Depth-first walk that returns every descendant of view, not including view itself, sorted at
	 * the end.
	 */
	public View[] getAllChildren(View view) throws WTException, ViewException {
		Vector collection = new Vector();
		Object[] row = null;
		View[] children = getChildren(view);
		for (int i = 0; i < children.length; i++) {
			View child = children[i];
			collection.addElement(child);
			View[] sibs = getAllChildren(child);
			for (int j = 0; j < sibs.length; j++) {
				collection.addElement(sibs[j]);
			}
		}
		View[] answer = new View[collection.size()];
		collection.copyInto(answer);
		return sortViews(answer);
	}

	/**
	 * True when view2 is a descendant of view1 at any depth.
	 */
	public boolean isChildOf(View view1, View view2) throws WTException, ViewException {
		View[] children = getAllChildren(view1);
		for (int i = 0; i < children.length; i++) {
			if (PersistenceHelper.isEquivalent(view2, children[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the parents of both views, so a view counts as a sibling of itself.
	 */
	public boolean isSiblingOf(View view1, View view2) throws WTException, ViewException {
		View parent1 = getParent(view2);
		View parent2 = getParent(view1);
		return (PersistenceHelper.isEquivalent(parent1, parent2));
	}

	/**
	 * True when view2 is above or below view1 in the same tree; the same view passes neither test,
	 * so it gives false.
	 */
	public boolean isMemberOf(View view1, View view2) throws WTException, ViewException {
		return isChildOf(view1, view2) || isParentOf(view1, view2);
	}

	/**
	 * The cache's array is copied into a new array before sorting, so sortViews reorders only the
	 * copy.
	 */
	public View[] getAllViews() throws WTException, ViewException {
		View[] children = getViewCache().getAllViews();
		Vector collection = new Vector();
		Object[] row = null;
		for (int i = 0; i < children.length; i++) {
			collection.addElement(children[i]);
		}
		View[] answer = new View[collection.size()];
		collection.copyInto(answer);
		return sortViews(answer);
	}

	/**
	 * Root views are those for which the cache holds no parent; this costs one cache lookup per
	 * view.
	 */
	public View[] getAllRootViews() throws WTException, ViewException {
		View[] children = getViewCache().getAllViews();
		Vector collection = new Vector();
		Object[] row = null;
		for (int i = 0; i < children.length; i++) {
			View view = children[i];
			if (getParent(view) == null) {
				collection.addElement(view);
			}
		}
		View[] answer = new View[collection.size()];
		collection.copyInto(answer);
		return sortViews(answer);
	}

	/**
	 * Insert a new view
	 */
	public void insert(View view, View before, View after) throws WTException, ViewException {
		// The transaction is rolled back in finally unless commit succeeded and trx was cleared.
		Transaction trx = new Transaction();
		try {
			trx.start();
			//confirm that after doesn't have any children and isn't a member of a tree
			if ((getChildren(after).length > 0) || (getParent(after) != null)) {
				// after must be a standalone view, with no parent and no children, before it can
				// be placed inside the tree.
				Object[] data = { after.getName() };
				throw new ViewException(RESOURCE, "7", data);
			}
			//confirm that if before is non-null then view must be the parent of before
			if (before != null) {
				// When before is given, view must be its current parent.
				if (!(view.getName().equals(getParent(before).getName()))) {
					throw new ViewException(RESOURCE, "8", null);
				}
			}
			//find the anchor of the relationship that is being changed...
			String role = null;
			QueryResult results = null;
			if (before != null) {
				role = "parent";
			} else {
				role = "child";
			}
			View anchor = before != null ? before : view;
			// The anchor and role pick the links to move. With before given, they are the links
			// found from before in the parent role; otherwise they are the links found from view
			// in the child role.
			results = PersistenceServerHelper.manager.expand(anchor, role, ViewAssociation.class, false);
			//change all of the associations so that they point to the new after...
			while (results.hasMoreElements()) {
				ViewAssociation a = (ViewAssociation) results.nextElement();
				//update context cache
				getViewCache().removeParentChildInContextCache(a.getParent(), a.getChild());
				try {
					// The old pair was removed from the cache context just above, and the updated
					// pair is added again through addViewAssociation, so cached lookups in this
					// transaction follow the change.
					a.setParent(after);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				PersistenceServerHelper.manager.update(a);
				//update view transaction listener
				VIEW_TRANS_LISTENER.addViewAssociation(a);
			}
			//insert the after
			ViewAssociation afterA = ViewAssociation.newViewAssociation(view, after);
			PersistenceServerHelper.manager.insert(afterA);
			//update view transaction listener
			VIEW_TRANS_LISTENER.addViewAssociation(afterA);
			trx.commit();
			// Clearing trx stops the finally block from rolling back a committed transaction.
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
	 * The eligible views are all descendants of the object's current view; an object with no view
	 * gets an empty array.
	 */
	public View[] getEligibleViews(ViewManageable object) throws WTException, ViewException {
		// if no view is set, no views are eligible
		View currentView = ViewHelper.getView(object);

		if (currentView == null) {
			return new View[0];
		}

		return getAllChildren(currentView);
	}

	/**
	 * Order matters here. Ownership and access checks run first. Access enforcement is then
	 * switched off while every iteration and its control branch are loaded and the control
	 * branches are restored outside the transaction. Inside the transaction, a PRE event that can
	 * veto, the writes, a refresh and a POST event follow. The finally block restores the caller's
	 * access setting on every path.
	 */
	public void reassignView(Mastered master, ViewReference targetViewReference) throws WTException, ViewException {
		// don't permit reassigment if user can't modify instances
		validateViewReassignable(master);
		Transaction trx = new Transaction();
		// setAccessEnforced returns the previous setting, which is kept so that finally can put it
		// back.
		boolean originalEnforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QueryResult iterations = VersionControlHelper.service.allIterationsOf(master);
			WTCollection toReassign = new WTArrayList(iterations);
			WTValuedMap map = VersionControlServerHelper.getControlBranchMap(toReassign);
			CollectionsServerHelper.manager.restore(map.wtValues());
			trx.start();
			dispatchVetoableMultiObjectEvent("PRE_REASSIGN_VIEW", toReassign);
			WTCollection modifiedControlBranches = new WTHashSet();
			// Each iteration gets the target view, and its control branch copies the iteration's
			// business fields. The branches go into a hash set, so a branch shared by several
			// iterations is written once.
			for (Iterator iteratedIterator = toReassign.persistableIterator(); iteratedIterator.hasNext();) {
				ViewManageable workingIterated = (ViewManageable) iteratedIterator.next();
				workingIterated.setView(targetViewReference);
				ControlBranch controlBranch = (ControlBranch) map.getPersistable(workingIterated);
				controlBranch.setUntrustedBusinessFields(workingIterated);
				modifiedControlBranches.add(controlBranch);
			}
			// Iterations and branches are written in two batches after the loop, not one object at
			// a time.
			PersistenceServerHelper.manager.update(toReassign, false);
			PersistenceServerHelper.manager.update(modifiedControlBranches, false);
			// The POST event receives freshly read objects, so listeners see the stored state.
			toReassign = CollectionsHelper.manager.refresh(toReassign);
			dispatchVetoableMultiObjectEvent("POST_REASSIGN_VIEW", toReassign);
			trx.commit();
			trx = null;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(originalEnforceAccess);
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public void updateVariations(ViewManageable master, Variation1 var1, Variation2 var2) throws WTPropertyVetoException, WTException, ViewException {
		new UpdateVariations(master, var1, var2).updateVariations();
	}

	public WTCollection updateAndReturnVariations(ViewManageable master, Variation1 var1, Variation2 var2) throws WTPropertyVetoException, WTException, ViewException {
		return new UpdateVariations(master, var1, var2).updateAndReturnVariations();
	}

	public WTCollection getAllIterationsInViewAndVariations(ViewManageable referenceVersion, boolean lastIteration) throws WTException, WTPropertyVetoException {
		// Takes the class, master, view and variations from the given version and runs the full
		// query.
		return getAllIterationsInViewAndVariations(referenceVersion.getClass(), referenceVersion.getMaster(), referenceVersion.getView(), referenceVersion.getVariation1(), referenceVersion.getVariation2(), lastIteration);
	}

	/**
	 * Builds a query over compClass alone, without subclasses, for the given master, view and both
	 * variations. When lastIteration is set, only latest iterations are kept. Each result row is
	 * an array whose first element is the matching object, and a hash set gathers those objects.
	 */
	public WTCollection getAllIterationsInViewAndVariations(Class compClass, Mastered referenceMaster, ViewReference referenceView, Variation1 var1, Variation2 var2, boolean lastIteration) throws WTException, WTPropertyVetoException {
		QuerySpec qs = new QuerySpec();
		int[] index = { qs.appendClassList(compClass, true) };
		qs.setDescendantsIncluded(false, index[0]);
		qs.appendWhere(VersionControlHelper.getSearchCondition(compClass, referenceMaster), index);
		qs = ViewHelper.appendWhereView(qs, compClass, index, referenceView, false);
		qs = ViewHelper.appendWhereVariation(qs, compClass, index, Variation1.class, var1, false);
		qs = ViewHelper.appendWhereVariation(qs, compClass, index, Variation2.class, var2, false);
		if (lastIteration) {
			qs.appendAnd();
			qs.appendWhere(VersionControlHelper.getSearchCondition(compClass, true), index);
		}
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		WTCollection col = new WTHashSet(qr.size());
		while (qr.hasMoreElements()) {
			Object[] values = (Object[]) qr.nextElement();
			col.add(values[0]);
		}
		return col;
	}

	public boolean areVariationsEnabled(WTContainerRef container) throws WTException {
		// The preference is read for the container with no user; a missing value counts as false.
		Boolean value = (Boolean) PreferenceHelper.service.getValue(container, "ALLOW_VIEW_VARIATIONS", "WINDCHILL", (WTUser) null);
		return (value != null) ? value.booleanValue() : false;
	}

	public boolean isSingleLevelRevisionLabelMode(WTContainerRef container) throws WTException {
		// Each call uses a new ViewVersionRevisionLabelMode and keeps no state here.
		return new ViewVersionRevisionLabelMode().isSingleLevelRevisionLabelMode(container);
	}

	public boolean isSingleLevelRevisionLabelMode(ViewManageable object) throws WTException {
		return new ViewVersionRevisionLabelMode().isSingleLevelRevisionLabelMode(object);
	}

	/**
	 * Counts steps up the cache's parent chain, starting at -1 so that a root is level 0. Example:
	 * for A above B above C, the loop runs three times for C and returns 2.
	 */
	public int getViewLevel(View view) throws ViewException, WTException {
		int count = -1;
		for (ObjectIdentifier currentId = PersistenceHelper.getObjectIdentifier(view); currentId != null; currentId = getViewCache().getParent(currentId)) {
			count++;
		}
		return count;
	}

	/**
	 * Finds the control branch whose predecessor is the given version's branch and whose view and
	 * variations match. Only the first row is used, and its id is wrapped as a version reference
	 * of the predecessor's class. A null predecessorRef returns null, and no match returns null.
	 */
	public VersionReference getSuccessorVersionInViewVariations(WTReference predecessorRef, ViewReference viewRef, Variation1 var1, Variation2 var2) throws WTException {
		if (predecessorRef == null) {
			return null;
		}
		Class compClass = predecessorRef.getObject().getClass();
		long branchId = VersionControlHelper.getBranchIdentifier((Iterated) predecessorRef.getObject());
		// A null viewRef becomes view id 0. Later that matches rows whose viewId is 0 or null,
		// giving the condition (viewId = 0 OR viewId IS NULL).
		long viewId = (viewRef == null) ? 0 : ((ObjectIdentifier) viewRef.getKey()).getId();
		QuerySpec qs = new QuerySpec();
		try {
			int cbIdx = qs.appendClassList(ControlBranch.class, false);
			int[] cbIdxArray = { cbIdx };
			qs.setDescendantsIncluded(false, cbIdx);
			qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), cbIdxArray, false);
			qs.appendWhere(new SearchCondition(ControlBranch.class, "predecessorReference.key.id", "=", branchId), cbIdxArray);
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(ControlBranch.class, "viewId", "=", viewId), cbIdxArray);
			if (viewId == 0) {
				qs.appendOr();
				qs.appendWhere(new SearchCondition(ControlBranch.class, "viewId", true), cbIdxArray);
			}
			qs.appendCloseParen();
			qs.appendAnd();
			// A null variation matches only rows where that column is null, not any value.
			if (var1 != null) {
				qs.appendWhere(new SearchCondition(ControlBranch.class, "variation1", "=", var1.toString()), cbIdxArray);
			} else {
				qs.appendWhere(new SearchCondition(ControlBranch.class, "variation1", true), cbIdxArray);
			}
			qs.appendAnd();
			if (var2 != null) {
				qs.appendWhere(new SearchCondition(ControlBranch.class, "variation2", "=", var2.toString()), cbIdxArray);
			} else {
				qs.appendWhere(new SearchCondition(ControlBranch.class, "variation2", true), cbIdxArray);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} catch (QueryException e) {
			throw new WTException(e);
		}
		QueryResult qr = PersistenceHelper.manager.find(qs);
		VersionReference succResult = null;
		if (qr.hasMoreElements()) {
			Object[] values = (Object[]) qr.nextElement();
			long succId = ((Number) values[0]).longValue();
			succResult = VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(compClass, succId));
		}
		return succResult;
	}

	/**
	 * Self-joins compClass. The first alias is pinned to the successor row. The second alias finds
	 * rows with the same master that are latest iterations in the requested view and variations
	 * and whose versionSortId is lower than the successor's. The id column of the first row in
	 * versionSortId order becomes the result; no row gives null.
	 */
	public ObjectReference getPredecessorVersionInViewVariations(WTReference successorRef, ViewReference viewRef, Variation1 var1, Variation2 var2) throws WTException {
		if (successorRef == null) {
			return null;
		}
		Class compClass = successorRef.getObject().getClass();
		long successorId = PersistenceHelper.getObjectIdentifier(successorRef.getObject()).getId();
		long viewId = (viewRef == null) ? 0 : ((ObjectIdentifier) viewRef.getKey()).getId();
		QuerySpec qs = new QuerySpec();
		try {
			int allIteratedIdx = qs.appendClassList(compClass, false);
			qs.setDescendantsIncluded(false, allIteratedIdx);
			int successorIdx = qs.appendClassList(compClass, false);
			int[] successorIdxArray = { successorIdx };
			qs.setDescendantsIncluded(false, successorIdx);
			qs.appendSelect(new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id"), successorIdxArray, false);
			qs.appendWhere(new SearchCondition(compClass, "thePersistInfo.theObjectIdentifier.id", "=", successorId), new int[] { allIteratedIdx });
			qs.appendAnd();
			// Joins the two aliases on the master reference: the left attribute binds to the
			// candidate alias and the right attribute to the pinned successor.
			qs.appendWhere(new SearchCondition(new ClassAttribute(compClass, "masterReference.key.id"), "=", new ClassAttribute(compClass, "masterReference.key.id")), new int[] { successorIdx, allIteratedIdx });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(compClass, "iterationInfo.latest", "TRUE"), successorIdxArray);
			qs.appendAnd();
			qs.appendOpenParen();
			qs.appendWhere(new SearchCondition(compClass, "view.key.id", "=", viewId), successorIdxArray);
			if (viewId == 0) {
				qs.appendOr();
				qs.appendWhere(new SearchCondition(compClass, "view.key.id", true), successorIdxArray);
			}
			qs.appendCloseParen();
			qs.appendAnd();
			if (var1 != null) {
				qs.appendWhere(new SearchCondition(compClass, "variation1", "=", var1.toString()), successorIdxArray);
			} else {
				qs.appendWhere(new SearchCondition(compClass, "variation1", true), successorIdxArray);
			}
			qs.appendAnd();
			if (var2 != null) {
				qs.appendWhere(new SearchCondition(compClass, "variation2", "=", var2.toString()), successorIdxArray);
			} else {
				qs.appendWhere(new SearchCondition(compClass, "variation2", true), successorIdxArray);
			}
			qs.appendAnd();
			// Keeps only candidates whose version sorts before the successor's version.
			qs.appendWhere(new SearchCondition(new ClassAttribute(compClass, "versionInfo" + "." + "identifier" + "." + "versionSortId"), "<", new ClassAttribute(compClass, "versionInfo" + "." + "identifier" + "." + "versionSortId")), new int[] { successorIdx, allIteratedIdx });
			qs.appendOrderBy(new OrderBy(new ClassAttribute(compClass, "versionInfo" + "." + "identifier" + "." + "versionSortId"), true), successorIdxArray);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} catch (QueryException e) {
			throw new WTException(e);
		}
		QueryResult qr = PersistenceHelper.manager.find(qs);
		ObjectReference predecessorResult = null;
		if (qr.hasMoreElements()) {
			Object[] values = (Object[]) qr.nextElement();
			long predecessorId = ((Number) values[0]).longValue();
			predecessorResult = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(compClass, predecessorId));
		}
		return predecessorResult;
	}

	/**
	 * Registers both reassignment event types so that dispatchVetoableMultiObjectEvent has
	 * branches to deliver them on.
	 */
	public void registerEvents(ManagerService ms) {
		ms.addEventBranch(ViewServiceEvent.generateEventKey("PRE_REASSIGN_VIEW"), ViewServiceEvent.class.getName(), "PRE_REASSIGN_VIEW");
		ms.addEventBranch(ViewServiceEvent.generateEventKey("POST_REASSIGN_VIEW"), ViewServiceEvent.class.getName(), "POST_REASSIGN_VIEW");
	}

	/**
	 * Listeners may veto by throwing, and that exception passes out of reassignView before or
	 * after the writes.
	 */
	protected void dispatchVetoableMultiObjectEvent(String type, WTCollection viewVersions) throws WTException {
		ViewServiceEvent ev = new ViewServiceEvent(type, viewVersions);
		getManagerService().dispatchVetoableMultiObjectEvent(ev, ev.getEventKey());
	}

	/**
	 * Creates the shared cache lazily. The synchronized createViewCache checks again, so
	 * concurrent first calls build only one cache.
	 */
	private static ViewCache getViewCache() {
		if (viewCache == null) {
			createViewCache();
		}
		return viewCache;
	}

	private static synchronized void createViewCache() {
		if (viewCache == null) {
			try {
				viewCache = new ViewCache();
			} catch (RemoteException e) {
				// RemoteException from the cache constructor is turned into an unchecked
				// MethodServerException, because the callers do not declare it.
				throw new MethodServerException("Unable to create view cache", e);
			}
		}
	}

	/**
	 * A new link is allowed only when the child has no parent yet, the two names differ, and the
	 * parent is not already below the child. Any other case throws a ViewException naming the
	 * child, which keeps each view under one parent and prevents cycles.
	 */
	protected void validateNewViewAssociation(ViewAssociation view) throws WTException, ViewException {
		View parent = view.getParent();
		View child = view.getChild();
		if ((getParent(child) == null) && (!(parent.getName().equals(child.getName())) && (!isChildOf(child, parent)))) {
			return;
		}
		Object[] data = { child.getName() };
		throw new ViewException(RESOURCE, "5", data);
	}

	/**
	 * Role A of the changed association is read as the new parent and role B as the child, whose
	 * actual parent still comes from the cache. The change is rejected unless the child is listed
	 * under its cached parent and the parent really changes. It is also rejected when the new
	 * parent lies outside the old parent's subtree while objects use the child or its descendants,
	 * or when the new parent lies under the child.
	 */
	protected void validateViewAssociationUpdate(ViewAssociation view) throws WTException {
		ObjectIdentifier newParent = (ObjectIdentifier) view.getRoleAObjectId();
		ObjectIdentifier oldChild = (ObjectIdentifier) view.getRoleBObjectId();
		View newParentView = getViewCache().getView(newParent);
		View oldChildView = getViewCache().getView(oldChild);
		// get actual parent - here we find the correct association
		ObjectIdentifier oldParent = getViewCache().getParent(oldChild);
		ObjectIdentifier[] children = getViewCache().getChildren(oldParent);
		View oldParentView = getViewCache().getView(oldParent);
		boolean childFound = false;
		for (int i = 0; i < children.length; i++) {
			if (oldChild.equals(children[i])) {
				childFound = true;
				break;
			}
		}
		boolean changingParent = !oldParent.equals(newParent);
		if (!childFound || !changingParent) {
			Object[] data = { view.toString() };
			throw new ViewException(RESOURCE, "4", data);
		}
		// the new parent must be the old parent or below it if there are iterations using old child
		boolean underOldParent = false;
		// Walks from the new parent up to its root looking for the old parent, to learn whether
		// the move stays within the old parent's subtree.
		for (View current = newParentView; current != null; current = getParent(current)) {
			if (current.equals(oldParentView)) {
				underOldParent = true;
				break;
			}
		}
		if (!underOldParent && isViewUsed(oldChildView, true)) {
			Object[] data = { oldChildView.getName() };
			throw new ViewException(RESOURCE, "17", data);
		}
		// check for cycles - if new parent is child, throw a cycle error - second check necessary
		// to prevent recursive definitions that might occur from a parent/child/parent/child relationship
		View currentTest = newParentView;
		while (currentTest != null) {
			if (oldChildView.equals(currentTest)) {
				Object[] data = { oldChildView.getName() };
				throw new ViewException(RESOURCE, "5", data);
			}
			currentTest = getParent(currentTest);
		}
	}

	/**
	 * Asks whether any ViewManageable refers to the view, or also to its descendants when
	 * includeChildren is set. An EXISTS subquery over a table-less select returns a constant row
	 * only if a match exists, so the result is simply whether any row came back.
	 */
	protected boolean isViewUsed(View view, boolean includeChildren) throws WTException {
		long[] iteratedsUsingViews = null;
		if (includeChildren) {
			View[] all = getAllChildren(view);
			// The view's own id goes in the last slot, after the ids of all its descendants.
			iteratedsUsingViews = new long[all.length + 1];
			for (int i = 0; i < all.length; i++) {
				iteratedsUsingViews[i] = all[i].getPersistInfo().getObjectIdentifier().getId();
			}
			iteratedsUsingViews[all.length] = view.getPersistInfo().getObjectIdentifier().getId();
		} else {
			iteratedsUsingViews = new long[1];
			iteratedsUsingViews[0] = view.getPersistInfo().getObjectIdentifier().getId();
		}
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		spec.appendSelect(new ConstantExpression(Boolean.TRUE), false);
		int[] indexes = { spec.appendFrom(new NullTableExpression()) };
		spec.setSelect(indexes[0], false);
		QuerySpec subQuery = new QuerySpec();
		int subIdx = subQuery.appendClassList(ViewManageable.class, false);
		subQuery.appendSelect(KeywordExpression.NULL, true);
		subQuery.appendWhere(new SearchCondition(ViewManageable.class, "view.key.id", iteratedsUsingViews), new int[] { subIdx });
		ExistsExpression exposeExists = new ExistsExpression(subQuery);
		spec.appendWhere(exposeExists, new int[] {});
		QueryResult results = PersistenceServerHelper.manager.query(spec);
		return results.hasMoreElements();
	}

	/**
	 * Deletion is refused when any object refers to this view itself; its descendants are not
	 * checked. Children are then linked to the deleted view's parent. Example: with A above B, and
	 * B above C and D, deleting B inserts the links A to C and A to D. A root view's children
	 * become roots with no new links.
	 */
	protected void processViewDeletion(View view) throws WTException {
		if (isViewUsed(view, false)) {
			Object[] data = { view.getName() };
			throw new ViewException(RESOURCE, "16", data);
		}
		View deletedView = view;
		View deletedViewParent = getParent(deletedView);
		View[] deletedViewChildren = getChildren(deletedView);
		//if the deleted view has children then we have to create
		//a new parent link from the parent to each of the children
		if ((deletedViewChildren.length > 0) && (deletedViewParent != null)) {
			WTArrayList updateList = new WTArrayList(deletedViewChildren.length);
			for (int i = 0; i < deletedViewChildren.length; i++) {
				updateList.add(ViewAssociation.newViewAssociation(deletedViewParent, deletedViewChildren[i]));
			}
			PersistenceServerHelper.manager.insert(updateList);
		}
		// sort order is fixed once at the end of the transaction
		// by the ViewTransactionCommitListener.
		VIEW_TRANS_LISTENER.addMyselfAsTransactionListener();
	}

	protected void processViewAssociationDeletion(ViewAssociation viewAssociation) throws WTException {
		// Drops the pair from the cache context so that lookups in this transaction no longer see
		// the deleted link.
		getViewCache().removeParentChildInContextCache(viewAssociation.getParent(), viewAssociation.getChild());
		// sort order is fixed once at the end of the transaction
		// by the ViewTransactionCommitListener.
		VIEW_TRANS_LISTENER.addMyselfAsTransactionListener();
	}

	protected void processViewAssociationModification(ViewAssociation viewAssociation) throws WTException {
		// The parent is read from the cache, which still holds the pair as it was before the
		// change; that old pair is removed and the new one is added.
		ObjectIdentifier oldChild = (ObjectIdentifier) viewAssociation.getRoleBObjectId();
		View oldChildView = getViewCache().getView(oldChild);
		// get actual parent - here we find the correct association
		ObjectIdentifier oldParent = getViewCache().getParent(oldChild);
		View oldParentView = getViewCache().getView(oldParent);
		getViewCache().removeParentChildInContextCache(oldParentView, oldChildView);
		getViewCache().addParentChildToContextCache(viewAssociation.getParent(), viewAssociation.getChild());
		// sort order is fixed once at the end of the transaction
		// by the ViewTransactionCommitListener.
		VIEW_TRANS_LISTENER.addMyselfAsTransactionListener();
	}

	/**
	 * Only administrators of the exchange container pass this check. When there is no exchange
	 * container, admin stays false and the check throws.
	 */
	private void checkAccess() throws WTException {
		WTUser principal = (WTUser) SessionHelper.getPrincipal();
		boolean admin = false;
		WTContainerRef exchRef = WTContainerHelper.service.getExchangeRef();
		if (exchRef != null)
			admin = WTContainerHelper.service.isAdministrator(exchRef, principal);
		if (!admin)
			throw new ViewException(enterpriseResource.class.getName(), "244", null);
	}

	/**
	 * Registers one vetoable listener for each persistence or move event; throwing from any of
	 * them stops the operation.
	 */
	protected void performStartupProcess() throws ManagerException {
		// Before a store, views require an administrator and new associations must pass
		// validateNewViewAssociation.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof View) {
						checkAccess();
					}
					if (target instanceof ViewAssociation) {
						validateNewViewAssociation((ViewAssociation) target);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
		// After a store, the new view or link is recorded in the cache context and the commit
		// listener is enlisted.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof View) {
						VIEW_TRANS_LISTENER.addView((View) target);
					} else if (target instanceof ViewAssociation) {
						VIEW_TRANS_LISTENER.addViewAssociation((ViewAssociation) target);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("POST_STORE"));
		// A ViewManageable may move to another container only if both have the same single-level
		// revision label mode. A mismatch vetoes the move with the display identities of the
		// object and the destination.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
					WTContainerMoveEvent moveEvent = (WTContainerMoveEvent) event;
					WTValuedMap pairs = moveEvent.getContainedToDestinations();
					for (Iterator keyIterator = pairs.wtKeySet().subCollection(ViewManageable.class).iterator(); keyIterator.hasNext();) {
						ObjectReference contained = (ObjectReference) keyIterator.next();
						Object referenced = contained.getCurrentEffectiveObject();
						boolean sourceIsSingleLevelRevisionLabel = isSingleLevelRevisionLabelMode((ViewManageable) referenced);
						WTContainerRef destinationReference = (WTContainerRef) pairs.get(contained);
						boolean destinationIsSingleLevelRevisionLabel = isSingleLevelRevisionLabelMode(destinationReference);
						if (sourceIsSingleLevelRevisionLabel != destinationIsSingleLevelRevisionLabel) {
							Object[] data = { IdentityFactory.getDisplayIdentity(contained.getObject()), IdentityFactory.getDisplayIdentity(destinationReference.getObject()) };
							throw new ViewException(RESOURCE, "29", data);
						}
					}
				}
			}, WTContainerMoveEvent.generateEventKey("PRE_MOVE"));
		// Association changes are checked before they are written, while the cache still holds the
		// old parent.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof ViewAssociation) {
						ViewAssociation view = (ViewAssociation) target;
						validateViewAssociationUpdate(view);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof View) {
						VIEW_TRANS_LISTENER.addView((View) target);
					}
					if (target instanceof ViewAssociation) {
						processViewAssociationModification((ViewAssociation) target);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		// Before a delete, views require an administrator, and a link cannot be removed while
		// objects use its child or any descendant of that child.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof View) {
						checkAccess();
					}
					if (target instanceof ViewAssociation) {
						ViewAssociation va = (ViewAssociation) target;
						View child = va.getChild();
						boolean viewUsed = isViewUsed(child, true);
						if (viewUsed) {
							Object[] data = { va.getChild().getName() };
							throw new ViewException(RESOURCE, "17", data);
						}
					}
				}
			}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					Persistable target = pEvent.getTarget();
					if (target instanceof View) {
						processViewDeletion((View) target);
					} else if (target instanceof ViewAssociation) {
						processViewAssociationDeletion((ViewAssociation) target);
					}
				}
			}, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
		// When the requested display attributes need this package, every view reference in the
		// result is inflated. The result is then reset so the caller reads it from the start.
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
				public void notifyVetoableEvent(Object event) throws WTException {
					PersistenceManagerEvent pEvent = (PersistenceManagerEvent) event;
					QueryResult qr = pEvent.getQueryResult();
					if (StandardPersistenceManager.requiresInflate("wt.vc.views", pEvent.getDisplayAttributes())) {
						while (qr.hasMoreElements()) {
							Object obj = qr.nextElement();
							if (obj instanceof ViewManageable) {
								ViewReference objRef = ((ViewManageable) obj).getView();
								if (objRef != null) objRef.inflate();
							}
						}
						qr.reset();
					}
				}
			}, PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));
	}

	/**
	 * Access enforcement is off only while all versions are fetched. It is restored at once, so
	 * the MODIFY check runs under the caller's setting, and restored again in finally in case the
	 * fetch fails.
	 */
	protected void validateViewReassignable(Mastered master) throws WTException {
		boolean originalEnforceAccess = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			QueryResult allVersions = VersionControlHelper.service.allVersionsOf(master);
			SessionServerHelper.manager.setAccessEnforced(originalEnforceAccess);
			Set distinctViewReferences = new HashSet();
			while (allVersions.hasMoreElements()) {
				Object o = allVersions.nextElement();
				if (o instanceof ViewManageable) {
					AccessControlHelper.manager.checkAccess(o, AccessPermission.MODIFY);
					// The set gathers distinct view references, so versions that all lie in view X
					// pass, while versions in X and Y are refused below.
					distinctViewReferences.add(((ViewManageable) o).getView());
				} else {
					// block change in view since Iterated does not support view field
					Object[] data = { IdentityFactory.getDisplayIdentifier(master) };
					throw new ViewException(RESOURCE, "21", data);
				}
			}
			if (distinctViewReferences.size() > 1) {
				// block change in view since version of Iterated have different views
				Object[] data = { IdentityFactory.getDisplayIdentifier(master) };
				throw new ViewException(RESOURCE, "22", data);
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(originalEnforceAccess);
		}
	}

	/**
	 * Sorts the given array in place and returns the same array.
	 */
	private View[] sortViews(View[] views) {
		Arrays.sort(views, getViewComparator());
		return views;
	}

	/**
	 * Looked up lazily on first use and kept for the life of this instance.
	 */
	ViewComparatorDelegate viewComparator = null;

	private ViewComparatorDelegate getViewComparator() {
		if (viewComparator == null) {
			// The delegate is found through the service provider by its interface, so the sort
			// order is set by whichever implementation the provider returns.
			viewComparator = (ViewComparatorDelegate) DefaultServiceProvider.getService(ViewComparatorDelegate.class, null, null);
		}
		return viewComparator;
	}
}
