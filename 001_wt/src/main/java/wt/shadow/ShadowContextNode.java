/*
 * Wraps a persisted ShadowContext as a tree node so that deletion can be judged over a hierarchy
 * of contexts. The parent is found through ShadowHelper's link query and then loaded by id.
 * Children are found by taking ids from ShadowHelper, loading them in one access-controlled query
 * and wrapping each as a node. isDeletable recurses, so a node qualifies only when it and every
 * descendant are marked for delete.
 */
package wt.shadow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.delete.DeleteHelper;
import wt.inf.container.RestrictToOrgAccessController;
import wt.pds.CompositeAccessController;
import wt.pds.StandardACProcessor;
import wt.pds.SurrogateAccessController;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ShadowContextNode implements SCNode {
	ShadowContext context;
	ShadowContextNode parentNode;
	/**
	 * Raw set of ShadowContextNode. Null means not loaded; it stays null when no children are
	 * found, so each later isDeletable call queries again.
	 */
	Set childNodes;
	
	public ShadowContextNode(ShadowContext shadowContext) throws WTException
	{
		parentNode = null;
		childNodes = null;

		// Null contexts and contexts without persist info are rejected, because both lookups need
		// the context's object identifier.
		if (shadowContext == null) {
			throw new WTException("ShadowContext is " + shadowContext
					+ " ShadowContextNode can not be created");
		}

		if (shadowContext.thePersistInfo == null) {
			throw new WTException("ShadowContext is " + shadowContext
					+ " persist info is null");
		}
		this.context = shadowContext;
	}
	
	public boolean isDeletable() throws WTException
	{
		// An unmarked node is never deletable, and it returns before any child query runs.
		if(!isMarkedForDelete())
		 return false;
		
		if(childNodes == null)
		 childNodes = getChildNodes(context);
		
		if(childNodes == null || childNodes.isEmpty())
			return true;		
		
		// Stops at the first child that is not deletable, e.g. with children A (marked, no
		// children) and B (unmarked) the result is false.
		Iterator ni = childNodes.iterator();
		while(ni.hasNext())
		{
			ShadowContextNode node = (ShadowContextNode)ni.next();
			if(!node.isDeletable())
			 return false;
			
		}
		return true;
	}
	
	public boolean isMarkedForDelete()
	{
		return DeleteHelper.isMarkedForDelete(context);
	}
	
	public void markForDelete() throws WTException
	{	
		  DeleteHelper.manager.markForDelete(context);
		
	}      
	
	
	
	public SCNode getParentNode() throws WTException {
		
		ShadowContext parentContext = getParentShadowContext(context);
		if(parentContext == null)
			return null;
		
		// A new node is built on each call, replacing the stored parentNode.
		parentNode = new ShadowContextNode(parentContext);
		return parentNode;
	}
	
	public ShadowContext getShadowContext() {
		return context;
	}
	
	/**
	 * Only the first link row is used, so if several links match, the first one returned becomes
	 * the parent.
	 */
	private ShadowContext getParentShadowContext(ShadowContext childContext) throws WTException 
	{
		ShadowContext parentContext = new ShadowContext();
		long parentshadowContextId_l = 0;
		long childContextId_l = childContext.getPersistInfo().getObjectIdentifier().getId();
		parentshadowContextId_l = childContextId_l;

		//Fetch the relation
		QueryResult queryresultB = ShadowHelper.getroleBContextIdFrmContextToContextLink(childContextId_l);
		
		// With no link row the context is a root, reported as null.
		if (!queryresultB.getEnumeration().hasMoreElements()) {
			parentshadowContextId_l = 0;
			return null;
		}
		else if(queryresultB.getEnumeration().hasMoreElements()){
			// The first column of the row holds the parent id as a Number, which is converted to
			// long.
			parentshadowContextId_l = ((Number) ((Object[]) queryresultB.getEnumeration().nextElement())[0]).longValue();
		}

		//Fetch ShadowContext by id
		
			ObjectIdentifier oid = new ObjectIdentifier(ShadowContext.class, parentshadowContextId_l);

			// Loads the parent by dereferencing a reference built from its class and id.
			ObjectReference objRef = ObjectReference.newObjectReference(oid);
			parentContext = (ShadowContext ) objRef.getObject();
		
		
		return parentContext;
		
	}
	
	
	

	/**
	 * Returns null rather than an empty set when there are no ids or no contexts, and isDeletable
	 * treats both as having no children.
	 */
	private Set getChildNodes(ShadowContext context) throws WTException {
		
		ArrayList<Long> childContextIDs = getChildContextIDs(context);
		WTCollection childContexts = null;
		
		if(childContextIDs == null || childContextIDs.isEmpty())
			return null;
		
		childContexts = getChildContexts(childContextIDs);
		
		if(childContexts == null)
			return null;
		
		Set childNodes = new HashSet();
		Iterator oriIterator = childContexts.iterator(); 
		while (oriIterator.hasNext()) {
			  ObjectReference objref = (ObjectReference) oriIterator.next();
			  // Each collection element is read as an ObjectReference and dereferenced before it
			  // is wrapped, which may throw if the context's persist info is null.
			  ShadowContext childContext = (ShadowContext)objref.getObject();			
			  childNodes.add(new ShadowContextNode(childContext));
				
			}					
		return childNodes;
	}
	
	WTCollection getChildContexts(ArrayList<Long> childContextIDs) throws WTException
	{
		WTCollection childContexts = new WTHashSet();
		
		// Fetch ShadowContexts from ObjectIDs		
		QuerySpec queryspec = new QuerySpec(ShadowContext.class);
		// The ids are copied into a long array so that one search condition matches any of them,
		// e.g. [101, 205] loads both contexts in a single query.
		long[] param = new long[childContextIDs.size()];
		int idx = 0;
		Iterator idi = childContextIDs.iterator();
		while(idi.hasNext())
		{
			param[idx] = (Long) idi.next();
			idx++;		
		}
		queryspec.appendWhere(new SearchCondition(ShadowContext.class, "thePersistInfo.theObjectIdentifier.id", param));
		// The query runs under the standard access controller, plus the organisation restriction
		// when WOD_LOCAL_SEARCH_RESTRICT is set.
		CompositeAccessController cac = new CompositeAccessController();
		cac.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
		if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT) {
			cac.addComponent(new RestrictToOrgAccessController());
		}
		StandardACProcessor sacp = new StandardACProcessor(cac);
		QueryResult qresult = PersistenceServerHelper.manager.query(queryspec,
				sacp);

		while (qresult.hasMoreElements()) {
			ShadowContext shadowContext = (ShadowContext)qresult.nextElement();
			childContexts.add(shadowContext);
			
		}
		return childContexts;
	}
	private ArrayList<Long> getChildContextIDs(ShadowContext context) throws WTException
	{
		ArrayList<Long> childContextIDs = new ArrayList<Long>();
		long shadowContextId_l = context.getPersistInfo().getObjectIdentifier().getId();
		// The ids come entirely from ShadowHelper, copied into a fresh list.
		childContextIDs.addAll(ShadowHelper.getChildContextsId(context));
		
		return childContextIDs;
	}
	
	
}
