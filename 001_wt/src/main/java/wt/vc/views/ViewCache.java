/*
 * Caches every View and the view association links, loading them all in one pass from the
 * persistence layer on the first lookup and then answering lookups by name, object identifier,
 * parent and children from hash tables. A per-method-context copy of the same data can be stored
 * under a MethodContext key; once it exists, every getter reads that copy instead of the fields,
 * and the protected change methods edit only that copy. clear drops both the fields and the
 * context copy, so the next lookup reloads from the database.
 */
package wt.vc.views;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * This is the view cache that handles view data caching.
 * In order to reduce the number of memory copies of the view data, all public
 * methods return references to the data held within this cache. Therefore,
 * if anyone modifies any of this data it will have an unknown and adverse
 * effect on the cache consistency.
 * <p>
 * This class is thread-safe.
 **/
 
public class ViewCache extends CacheManager {

    public ViewCache() throws RemoteException {
      super();
    }
    
    // views cache keys
    private static final String VIEWS_TRANSACTION_CACHE = "ViewsTransactionCacheMethodContextKey";
    private static final String VIEWS_CACHE_KEY    = "ViewsCacheKey";
	private View[] views = null;

    private static final String VIEWS_BY_OID_CACHE_KEY  = "ViewsByOidCacheKey";
	private Hashtable viewsByOid = new Hashtable(25);

    private static final String VIEWS_BY_NAME_CACHE_KEY = "ViewsByNameCacheKey";
	private Hashtable viewsByName = new Hashtable(25);

    private static final String PARENTS_CACHE_KEY  = "ParentsCacheKey";
	/**
	 * Keyed by role B object id, each mapping to the role A id of its association; a later
	 * association with the same role B key overwrites the earlier one.
	 */
	private Hashtable parents = new Hashtable(25);

    private static final String CHILDREN_CACHE_KEY = "ChildrenCacheKey";
	/**
	 * Keyed by role A object id; holds a Vector of role B ids while init runs, then an
	 * ObjectIdentifier array once init finishes.
	 */
	private Hashtable children = new Hashtable(25);
	
	private boolean initialized = false;
    private static final boolean VERBOSE = false;

    public int getDefaultSize() {
        return 1; // cache just one view object
    }
    
	/**
	 * If anything throws before initialized is set, the finally block calls clear, so partly
	 * filled tables are discarded and the next lookup retries the whole load.
	 */
	synchronized private void init() throws WTException {
		if (initialized) return;
		try {
			QuerySpec spec = new QuerySpec(View.class);
			QueryResult result = PersistenceServerHelper.manager.query(spec);

			spec = new QuerySpec(ViewAssociation.class);
			QueryResult viewAssocs = PersistenceServerHelper.manager.query(spec);
	
			Vector viewVector = new Vector(25);
	
			while (result.hasMoreElements()) {
				View view = (View)result.nextElement();
				viewsByOid.put(PersistenceHelper.getObjectIdentifier(view), view);
				viewsByName.put(view.getName(), view);
				viewVector.addElement(view);
			}
			views = new View[viewVector.size()];
			viewVector.copyInto(views);
			
			while (viewAssocs.hasMoreElements()) {
				ViewAssociation assoc = (ViewAssociation)viewAssocs.nextElement();
				QueryKey childOid = assoc.getRoleAObjectId();
				QueryKey parentOid = assoc.getRoleBObjectId();
				
				Vector v = (Vector)children.get(childOid);
				if (v==null) {
					v = new Vector(5);
					children.put(childOid, v);
				}
				v.addElement(parentOid);
				
				parents.put(parentOid, childOid);
			}
			// Replacing the value of an existing key leaves the enumerated key set unchanged.
			// Example: role A id X with associations to Y and Z ends as X -> [Y, Z].
			Enumeration childs = children.keys();
			while (childs.hasMoreElements()) {
				Object parent = childs.nextElement();
				Vector vec = (Vector)children.get(parent);
				ObjectIdentifier[] oids = new ObjectIdentifier[vec.size()];
				vec.copyInto(oids);
				children.put(parent, oids);
			}
			initialized = true;
		} finally {
			if (!initialized) clear();		
		}
	}
	
	synchronized private void clear() {
		views = null;
		viewsByOid.clear();
		viewsByName.clear();
		parents.clear();
		children.clear();
		initialized = false;
		// Dropping the context copy stops a method context from reading data from before the
		// clear.
		if (isContextCacheInitialized()) clearContextCache();
	}

    // CacheManager implementation
    synchronized public void put(Object key, Object value) {
		if(value instanceof View)
		{
			
		}
        super.remove( "all" );
    }
  
    /**
     * Any single removal discards every table, since the view, name, parent and child tables
     * depend on each other.
     */
    protected void removeEntry(Object key) {
   	    //clear entire cache to make sure cache is consistent.
   	    clear();
    }
  
    public void reset() throws RemoteException {
        super.reset();
        clear();
    }
    synchronized public void remove(Object key) {
      super.remove( "all" );
    }
   
	/**
	 * A String argument is looked up by view name, anything else by object identifier; an unknown
	 * key yields null.
	 */
	synchronized public View getView(Object oidOrName) throws WTException {
		if (!initialized) init();
        View rv;
		if (oidOrName instanceof String) {
			rv = isContextCacheInitialized() ?
				(View)((Hashtable)getContextCache().get(VIEWS_BY_NAME_CACHE_KEY)).get(oidOrName) :
				(View)viewsByName.get(oidOrName);
		} else {
			rv = isContextCacheInitialized() ?
				(View)((Hashtable)getContextCache().get(VIEWS_BY_OID_CACHE_KEY)).get(oidOrName) :
				(View)viewsByOid.get(oidOrName);
		}
		return rv;
	}
	
	synchronized public ObjectIdentifier getParent(ObjectIdentifier child) throws WTException {
		if (!initialized) init();
		return isContextCacheInitialized() ? 
			(ObjectIdentifier)((Hashtable)getContextCache().get(PARENTS_CACHE_KEY)).get(child) :
			(ObjectIdentifier)parents.get(child);
	}
	
	/**
	 * Returns the cached array itself, or null when the parent has no entry.
	 */
	synchronized public ObjectIdentifier[] getChildren(ObjectIdentifier parent) throws WTException {
		if (!initialized) init();
		return isContextCacheInitialized() ? 
			(ObjectIdentifier[])((Hashtable)getContextCache().get(CHILDREN_CACHE_KEY)).get(parent) :
			(ObjectIdentifier[])children.get(parent);
	}

	synchronized public View[] getAllViews() throws WTException {
		if (!initialized) init();
		return isContextCacheInitialized() ? (View[])getContextCache().get(VIEWS_CACHE_KEY) : views;
	}
	
	private boolean isContextCacheInitialized() {
		boolean ret;
		try {
			// Treating a MethodServerException as no copy lets the getters fall back to the
			// fields.
			ret = MethodContext.getContext().containsKey(VIEWS_TRANSACTION_CACHE);
		} // return false if a MethodServerException is caught
		catch (MethodServerException mse) {
			ret = false;
		}
		return ret;
	}
	/**
	 * Copies are shallow: the array and tables are new, but the View and identifier objects inside
	 * are shared with the fields.
	 */
	private void initializeContextCache() throws WTException {
		if (!initialized) init();
		if (!isContextCacheInitialized()) {
			Hashtable transactionCache = new Hashtable(5);
			
			View[] viewsClone = new View[views != null ? views.length : 0];
			for (int i=0; i<viewsClone.length; i++) viewsClone[i] = views[i];
			transactionCache.put(VIEWS_CACHE_KEY, viewsClone);
			
			transactionCache.put(VIEWS_BY_OID_CACHE_KEY,  new Hashtable(viewsByOid));
			transactionCache.put(VIEWS_BY_NAME_CACHE_KEY, new Hashtable(viewsByName));
			transactionCache.put(PARENTS_CACHE_KEY,       new Hashtable(parents));
			transactionCache.put(CHILDREN_CACHE_KEY,      new Hashtable(children));
			
			MethodContext.getContext().put(VIEWS_TRANSACTION_CACHE, transactionCache);
		}
	}
	private Hashtable getContextCache() throws WTException {
		if (!isContextCacheInitialized()) {
			initializeContextCache();
		}
		return (Hashtable)MethodContext.getContext().get(VIEWS_TRANSACTION_CACHE);
	}
	protected void clearContextCache() {
		MethodContext.getContext().remove(VIEWS_TRANSACTION_CACHE);
	}
	
	/**
	 * Returns a new array one longer with newObj last, typed View[] when newObj is a View and
	 * ObjectIdentifier[] otherwise; a null objs counts as empty, so adding Z to [X, Y] gives [X,
	 * Y, Z] and adding Y to null gives [Y].
	 */
	private Object[] addToArray(Object[] objs, Object newObj) {
		Vector v = new Vector((objs != null ? objs.length : 0)+1);
		for (int i=0; objs != null && i<objs.length; i++) {
			v.addElement(objs[i]);
		}
		v.addElement(newObj);
		return v.toArray(newObj instanceof View ? (Object[])new View[v.size()] : (Object[])new ObjectIdentifier[v.size()]);
	}
	/**
	 * Matches by object identifier when newObj is a View and by equals otherwise, keeping every
	 * element that differs; removing B from [A, B, C] gives [A, C]. A one-element array returns
	 * null, which callers read as now empty.
	 */
	private Object[] removeFromArray(Object[] objs, Object newObj) {
		if (objs.length == 1) return null;
		
		Object oid = newObj instanceof View ?
					 PersistenceHelper.getObjectIdentifier((View)newObj) : 
					 newObj;
					 
		Vector v = new Vector(objs.length-1);
		for (int i=0; i<objs.length; i++) {
			if (!oid.equals(newObj instanceof View ? 
							PersistenceHelper.getObjectIdentifier((View)objs[i]) :
							objs[i])) {
				v.addElement(objs[i]);
			}
		}
		return v.toArray(newObj instanceof View ? (Object[])new View[objs.length-1] : (Object[])new ObjectIdentifier[objs.length-1]);
	}
	
	/**
	 * Works only on the context copy; the local tables shadow the fields of the same names. An
	 * existing entry is found by identifier and its name key by identifier too, so a renamed view
	 * does not keep its old name entry.
	 */
	protected void addViewChangeToContextCache(View view) throws WTException {
		Hashtable transactionCache = getContextCache();
		View[] views = (View[])transactionCache.get(VIEWS_CACHE_KEY);
		Hashtable viewsByOid = (Hashtable)transactionCache.get(VIEWS_BY_OID_CACHE_KEY);
		Hashtable viewsByName = (Hashtable)transactionCache.get(VIEWS_BY_NAME_CACHE_KEY);
		
		ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(view);
		View oldView = (View)viewsByOid.get(oid);
		if (oldView != null) {
			for (Enumeration e = viewsByName.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				if (oid.equals(PersistenceHelper.getObjectIdentifier((View)viewsByName.get(key)))) {
					viewsByName.remove(key);
					break;
				}
			}
			views = (View[])removeFromArray(views, oldView);
			// the view is not removed from child/parent relationships
		}
		// The array is put back because its length changes, while the tables were edited in place.
		transactionCache.put(VIEWS_CACHE_KEY, (View[])addToArray(views, view));
		viewsByOid.put(oid, view);
		viewsByName.put(view.getName(), view);
	}
	/**
	 * Records child to parent in parents and appends the child to the parent's array in children,
	 * creating that array when the parent had none.
	 */
	protected void addParentChildToContextCache(View parent, View child) throws WTException {
		Hashtable transactionCache = getContextCache();
		Hashtable parents = (Hashtable)transactionCache.get(PARENTS_CACHE_KEY);
		Hashtable children = (Hashtable)transactionCache.get(CHILDREN_CACHE_KEY);
		
		ObjectIdentifier childId = PersistenceHelper.getObjectIdentifier(child);
		ObjectIdentifier parentId = PersistenceHelper.getObjectIdentifier(parent);
		parents.put(childId, parentId);
		
		children.put(parentId, addToArray((ObjectIdentifier[])children.get(parentId), childId));
	}
	
	protected void removeParentChildInContextCache(View parent, View child) throws WTException {
		Hashtable transactionCache = getContextCache();
		Hashtable parents = (Hashtable)transactionCache.get(PARENTS_CACHE_KEY);
		Hashtable children = (Hashtable)transactionCache.get(CHILDREN_CACHE_KEY);
		
		ObjectIdentifier childId = PersistenceHelper.getObjectIdentifier(child);
		ObjectIdentifier parentId = PersistenceHelper.getObjectIdentifier(parent);
		parents.remove(childId);
		// When the last child is removed, removeFromArray returns null and the parent's key is
		// dropped, so getChildren returns null rather than an empty array.
		ObjectIdentifier[] childrensChildren = (ObjectIdentifier[])removeFromArray((ObjectIdentifier[])children.get(parentId), childId);
		if (childrensChildren != null)
			children.put(parentId, childrensChildren);
		else
			children.remove(parentId);
	}
  
}
