/*
 * Copies structure links forward when objects get new iterations, working from a map of
 * predecessor iterations to their new targets. copyLinksForNewIterations queries the usage,
 * reference and describe links that touch the predecessors. For describe links whose roles are
 * checked out, it builds StructCopyLinkEntry objects and fills in their roles and links in a fixed
 * order. It then gathers either single-role copies or abandon copies, inserts all new links in one
 * batch and dispatches COPY_LINK events. Afterwards it clears source identification on usage links
 * whose view changed. Two keys steer the flow: IS_ABANDON_EVENT in the transaction global map and
 * FILTER_LINKS_EVENT in the method context; copyNonLatestCheckoutRoleBLinks is a separate entry
 * point for checkouts of non-latest iterations.
 */
package wt.vc.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.build.BuildTarget;
import wt.build.BuildableLink;
import wt.configurablelink.ConfigurableLinkServerHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.SetOperator;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.Workable;

/**
 * Holds only static members and no instance state, so every method works solely on its arguments
 * plus the transaction and method-context maps it reads.
 */
public final class StructCopyLinkEntryHelper
{
	private static final Logger logger = LogR.getLogger(StructCopyLinkEntryHelper.class.getName());
	private static final String RESOURCE = "wt.vc.struct.structResource";
	
	/**
	 * Key looked up in Transaction.getGlobalMap(); only its presence matters, and when present
	 * copyLinksForNewIterations builds abandon copies instead of the single-role-checked-out map.
	 */
	protected static String IS_ABANDON_EVENT = "IS_ABANDON_EVENT";
	
	/**
	 * Key read from the MethodContext; its value is the service name used to look up a
	 * CopyForwardLinksDelegate, and when the key is absent insertLinks does no delegate filtering.
	 */
	public static String FILTER_LINKS_EVENT = "FILTER_LINKS_EVENT";
	
	/**
	 * Fully qualified class names that validateDelegate accepts, matched case-insensitively
	 * against the delegate's runtime class; any other delegate makes validateDelegate throw.
	 */
	protected static String[] FILTER_LINK_DELEGATES  = {"com.ptc.windchill.dpimpl.delegates.shipinteg.ShipIntegCopyForwardLinksDelegate",
														"com.ptc.windchill.dpimpl.delegates.cocreatemm.CocreateMMCopyForwardLinksDelegate"};

	/**
	 * Returns null for a null or empty set, which dispatchCopyLinkEvents treats as "no entries"
	 * and then sends only the single-role map; otherwise returns three elements in fixed order:
	 * first copy-link map, second copy-link map, set of links already between both working copies.
	 */
	public static Object[] getCopyLinkMapsBothRolesCheckedOut(Set entryCollection)
		throws WTException
	{
		if ( entryCollection == null
			 || entryCollection.size() == 0 )
		{
			return null;
		}

		// The lists within each group are parallel: position i of every list in a group describes
		// the same link, so each add below must be matched by one add to every other list of that
		// group.
		WTList roleBObjectListA = new WTArrayList(entryCollection.size());
		WTList roleAObjectListA = new WTArrayList(entryCollection.size());
		List roleAObjectIdentList = new ArrayList(entryCollection.size());
		WTList roleBObjectListB = new WTArrayList(entryCollection.size());
		WTList sourceRefListB = new WTArrayList(entryCollection.size());
		WTList roleAObjectListB = new WTArrayList(entryCollection.size());
		List roleBObjectIdentList = new ArrayList(entryCollection.size());
		WTList targetRefListB = new WTArrayList(entryCollection.size());
		WTCollection bothRolesCheckedOutLinks = new WTHashSet(WTHashSet.getInitialCapacity(entryCollection.size()));
	
		//
		// gather the lists of objects needed to build the
		// copy links maps which will run when events are
		// dispatched at the end of copying links
		//
		for ( Iterator iter = entryCollection.iterator(); iter.hasNext(); )
		{
			StructCopyLinkEntry entry = (StructCopyLinkEntry)iter.next();
			Collection linkList = entry.getNonPersistentLinks();
			
			for ( Iterator iter2 = linkList.iterator(); iter2.hasNext(); )
			{
				IteratedDescribeLink link = (IteratedDescribeLink)iter2.next();
				// The entry's link between both checked-out originals; it is the same object for
				// every link of this entry and is placed in the map as the link being copied.
				IteratedDescribeLink newLink = entry.getBothCheckedOutLink();
				
				// Each non-persistent link lands in at most one bucket. Example, with role A
				// working copy X and role B working copy Y: a link X→Y goes to the
				// both-working-copies set, X→Z goes to the first group, W→Y goes to the second
				// group, and W→Z is dropped.
				if ( link.getRoleAObjectId().equals(entry.getRoleAWorkingCopyOid())
					 && link.getRoleBObjectId().equals(entry.getRoleBWorkingCopyOid()) )
				{
					bothRolesCheckedOutLinks.add(link);
				}
				else if ( link.getRoleAObjectId().equals(entry.getRoleAWorkingCopyOid()) )
				{
					// populate the first set of collections used to create the first copy link map
					roleBObjectListA.add(newLink);
					roleAObjectListA.add(link.getRoleAObject());
					// One role name string is added per link so this identity list stays the same
					// length as the object lists it is paired with.
					roleAObjectIdentList.add("roleAObject");
					roleAObjectListB.add(link.getRoleBObject());
					
				}
				else if ( link.getRoleBObjectId().equals(entry.getRoleBWorkingCopyOid()) )
				{
					//
					// populate the second set of collections used to create the second copy link map
					//
					
					roleBObjectListB.add(newLink);
					// The second group mirrors the first with the roles swapped: role B object as
					// source and role A object as target.
					roleBObjectIdentList.add("roleBObject");
					sourceRefListB.add(link.getRoleBObject());
					targetRefListB.add(link.getRoleAObject());
				}
			}
		}
	
		// bring them all together and commence copy links
		WTValuedMap bothCheckedOutMap1 = PersistenceServerHelper.buildCopyLinkMap(roleBObjectListA, roleAObjectListA, roleAObjectIdentList, roleAObjectListB);
		WTValuedMap bothCheckedOutMap2 = PersistenceServerHelper.buildCopyLinkMap(roleBObjectListB, sourceRefListB, roleBObjectIdentList, targetRefListB);
		Object[] maps = { bothCheckedOutMap1, bothCheckedOutMap2, bothRolesCheckedOutLinks };
		return maps;
	}

	/**
	 * Runs after populateRoleObjects and populateRelatedLinks, so isComplete reflects links
	 * already found; only entries still incomplete are touched. The first pass collects the oids
	 * of their four role objects, restores them in one batch and indexes them by oid. The second
	 * pass creates each link variant the entry still lacks.
	 */
	public static void populateMissingLinks(Set entryCollection)
		throws WTException
	{
		WTSet workingCopyObjectList = new WTHashSet();
	  	Map workingCopyObjectMap = null;

		// only need wc objects, which may not have had link entries attainable
		// but whose link entries were bundled/zipped in below
		for ( Iterator iter = entryCollection.iterator(); iter.hasNext(); )
		{
			StructCopyLinkEntry entry = (StructCopyLinkEntry)iter.next();
			if ( !entry.isComplete() )
			{
				if ( entry.getRoleACheckedOutOid() != null )
				{
					workingCopyObjectList.add(entry.getRoleACheckedOutOid());
				}

				if ( entry.getRoleBCheckedOutOid() != null )
				{
					workingCopyObjectList.add(entry.getRoleBCheckedOutOid());
				}

				if ( entry.getRoleAWorkingCopyOid() != null )
				{
					workingCopyObjectList.add(entry.getRoleAWorkingCopyOid());
				}

				if ( entry.getRoleBWorkingCopyOid() != null )
				{
					workingCopyObjectList.add(entry.getRoleBWorkingCopyOid());
				}
			}
		}
		
		// The map stays null when no incomplete entry had an oid; the second pass reads it only
		// for an oid that was collected here, so it is set whenever used.
		if ( workingCopyObjectList.size() > 0 )
		{
			CollectionsServerHelper.manager.restore(workingCopyObjectList);
			workingCopyObjectMap = new HashMap(WTHashSet.getInitialCapacity(workingCopyObjectList.size()));

			for ( Iterator iter = workingCopyObjectList.persistableIterator(); iter.hasNext(); )
			{
				Iterated obj = (Iterated)iter.next();
				workingCopyObjectMap.put(PersistenceHelper.getObjectIdentifier(obj), obj);
			}
		}

		for ( Iterator iter = entryCollection.iterator(); iter.hasNext(); )
		{
			StructCopyLinkEntry entry = (StructCopyLinkEntry)iter.next();

			if ( !entry.isComplete() )
			{
				// Three variants are built on demand: A working copy to B checked out, A checked
				// out to B working copy, and both working copies. Each is built only when that
				// link is missing and its role A oid is known.
				if ( entry.getAWorkingBCheckedOutLink() == null
					 && entry.getRoleAWorkingCopyOid() != null )
				{
					// The both-checked-out link, when present, is the template, so attributes are
					// copied instead of instantiating the entry's type.
					entry.setLink(newDescribeLink(entry.getBothCheckedOutLink(),
												  entry.getType(),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleAWorkingCopyOid()),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleBCheckedOutOid())));
				}

				if ( entry.getACheckedOutBWorkingLink() == null
					 && entry.getRoleACheckedOutOid() != null )
				{
					entry.setLink(newDescribeLink(entry.getBothCheckedOutLink(),
					   							  entry.getType(),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleACheckedOutOid()),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleBWorkingCopyOid())));
				}

				if ( entry.getBothWorkingCopiesLink() == null
					 && entry.getRoleAWorkingCopyOid() != null )
				{
					entry.setLink(newDescribeLink(entry.getBothCheckedOutLink(),
												  entry.getType(),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleAWorkingCopyOid()),
												  (Iterated)workingCopyObjectMap.get(entry.getRoleBWorkingCopyOid())));
				}
			}
		}

	}

	// The goal - NOT to call newInstance() unless we really need to.  if we
	// have any link, we can dupe it. - but at this point, we're guaranteed
	// not to have the link associated to the object yet, so you still
	// need to know the subtype of link you need to deal with
	private static IteratedDescribeLink newDescribeLink(IteratedDescribeLink templateLink,
														Class type,
														Iterated newRoleAObj,
														Iterated newRoleBObj)
		throws WTException
	{
		IteratedDescribeLink result = null;
		// With a template, duplicate copies its attributes and a fresh PersistInfo gives the copy
		// its own unsaved identity instead of the template's.
		if ( templateLink != null )
		{
			 result = (IteratedDescribeLink)templateLink.duplicate();
			 result.setPersistInfo(PersistInfo.newPersistInfo());
		}
		else
		{
			try
			{
				// Reflective creation needs an accessible no-argument constructor on the entry's
				// type; any failure is wrapped in WTException.
				result = (IteratedDescribeLink)type.newInstance();
			}
			catch ( Exception E )
			{
				throw new WTException(E);
			}
		}

		// Roles are set last so they replace whatever roles a duplicated template carried.
		result.setRoleAObject(newRoleAObj);
		result.setRoleBObject(newRoleBObj);

		return result;
	}

	/**
	 * For every entry, each describe link in the collection that isSameTypeLink accepts is handed
	 * to entry.setLink; the cost is entries times links.
	 */
	public static void populateRelatedLinks(WTCollection links,
											Set entryCollection)
		throws WTException
	{

		for ( Iterator iter = entryCollection.iterator(); iter.hasNext(); )
		{
			StructCopyLinkEntry entry = (StructCopyLinkEntry)iter.next();

			//
			// set all the links of the same type
			// found in the given link collection
			//
			for ( Iterator linkIter = links.persistableIterator(IteratedDescribeLink.class, true);
				  linkIter.hasNext(); )
			{
				IteratedDescribeLink link = (IteratedDescribeLink)linkIter.next();
				if ( isSameTypeLink(link, entry) )
				{
					entry.setLink(link);
				}
			}
		}
	}

	private static boolean isSameTypeLink(IteratedDescribeLink link,
										  StructCopyLinkEntry entry)
	{
		// Exact class equality, so a subclass of the entry's type does not match.
		if ( link.getClass() != entry.getType() )
		{
			return false;
		}
		else if ( Typed.class.isAssignableFrom(link.getClass()) )
		{
			// For Typed links the reference link is the first non-null of A-checked-out/B-working,
			// A-working/B-checked-out, both-checked-out and both-working-copies.
			IteratedDescribeLink someTypedLink = null;
			
			if ( (someTypedLink = entry.getACheckedOutBWorkingLink()) == null )
			{
				if ( (someTypedLink = entry.getAWorkingBCheckedOutLink()) == null )
				{
					if ( (someTypedLink = entry.getBothCheckedOutLink()) == null )
					{
						someTypedLink = entry.getBothWorkingCopiesLink();
					}
				}
			}

			// This expects at least one of the entry's four links to be set. The type definition
			// references are compared by the branch id of their keys, not by identity.
			TypeDefinitionReference someType = ((Typed)someTypedLink).getTypeDefinitionReference();
			TypeDefinitionReference linkType = ((Typed)link).getTypeDefinitionReference();
			if ( someType == null || linkType == null || someType.getKey() == null || linkType.getKey() == null )
			{
				// When either reference or either key is missing, the result is true only if both
				// references are null or are the same object; one null and one set gives false.
				return someType == linkType;
			}
			// Equal branch ids count as the same type even when the two references are different
			// objects.
			return someType.getKey().getBranchId() == linkType.getKey().getBranchId();
		}
		return true;
	}

	// Collects the describe links whose roles are both sandbox checked out, both WIP checked out
	// or both sent to PDM, or, for an implicit checkout, whose role B is checked out in one of these ways
	public static WTCollection getLinksWhereBothRolesCheckedOut(WTCollection links,
																WTValuedMap checkedOutObjsMap,
																boolean isImplicitCheckout)
		throws WTException
	{
		// The keys of the checked-out map; a link is kept only if both its roles are among them.
		WTCollection OBjectCollection = checkedOutObjsMap.wtKeySet();
		WTCollection result = new WTHashSet(links.size());

		// both roles must also be keys of the checked out objects map
		for ( Iterator iter = links.persistableIterator(IteratedDescribeLink.class, true); iter.hasNext(); )
		{
			IteratedDescribeLink link = (IteratedDescribeLink)iter.next();

			Iterated roleAObject = null;
			Iterated roleBObject = null;
			
			// Access enforcement is turned off just while the roles are read and restored in
			// finally, so an exception while reading still leaves the session setting as it was.
			boolean saveEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try
			{
				roleAObject = link.getDescribes();
				roleBObject = link.getDescribedBy();
			}
			finally
			{
				SessionServerHelper.manager.setAccessEnforced(saveEnforced);
			}
			boolean roleABroleBBothSandboxCoed = StructCopyLinkUtility.isSandboxCheckedOut(roleAObject) && StructCopyLinkUtility.isSandboxCheckedOut(roleBObject);

			boolean roleABroleBBothWipCoed = StructCopyLinkUtility.isWIPCheckedOut(roleAObject) && StructCopyLinkUtility.isWIPCheckedOut(roleBObject);

			boolean roleABroleBBothPsentToPdm = StructCopyLinkUtility.isSendToPDM(roleAObject, checkedOutObjsMap) && StructCopyLinkUtility.isSendToPDM(roleBObject, checkedOutObjsMap);

			// These three implicit-checkout cases test role B alone; role A's checkout state is
			// not checked here.
			boolean roleAWipCoedRoleBOldIteration = isImplicitCheckout && StructCopyLinkUtility.isWIPCheckedOut(roleBObject);

			boolean RoleASandboxRoleBOldIteration = isImplicitCheckout && StructCopyLinkUtility.isSandboxCheckedOut(roleBObject);

			boolean roleAPdmRoleBOldIteration = isImplicitCheckout && StructCopyLinkUtility.isSendToPDM(roleBObject, checkedOutObjsMap);

			boolean shouldInclude = roleABroleBBothSandboxCoed ||
									roleABroleBBothWipCoed ||
									roleABroleBBothPsentToPdm ||
									roleAWipCoedRoleBOldIteration ||
									RoleASandboxRoleBOldIteration ||
									roleAPdmRoleBOldIteration;

			// Passing one of the six cases is not enough: the link must also pass
			// isDescribeLinkValidToBeCopied and both its roles must be keys of the map. Example:
			// role B WIP checked out with isImplicitCheckout true, but role A not a key, means the
			// link is left out.
			if ( shouldInclude
					&& StructCopyLinkUtility.isDescribeLinkValidToBeCopied(link, checkedOutObjsMap, isImplicitCheckout) )
			{
				boolean contains1 = OBjectCollection.contains(roleAObject);
				boolean contains2 = OBjectCollection.contains(roleBObject);
				if ( contains1 && contains2 )
				{
					result.add(link);
				}
			}
		}

		return result;
	}

	public static void populateRoleObjects(Set entryCollection,
										   WTCollection workingCopyCollection)
		throws WTException
	{
	  	for ( Iterator iter = entryCollection.iterator(); iter.hasNext(); )
		{
			StructCopyLinkEntry currEntry = (StructCopyLinkEntry)iter.next();
			// Entries that already have all roles are skipped; others are offered each working
			// copy in turn until allRolesSet turns true, which stops the scan early.
			if ( !currEntry.allRolesSet() )
			{
				for ( Iterator objIter = workingCopyCollection.persistableIterator(); objIter.hasNext(); )
				{
					currEntry.setWorkingCopyRoleObject((Iterated)objIter.next(), false);
					if ( currEntry.allRolesSet() )
					{
						break;
					}
				}
			}
		}
	}

	public static Set createEntries(WTCollection links, boolean isSendToPdm)
		throws WTException
	{
		// One entry per link, and all of them get the same isSendToPdm flag computed by the caller
		// for the whole collection.
		Set result = new HashSet(WTHashSet.getInitialCapacity(links.size()));
		for ( Iterator iter = links.persistableIterator(); iter.hasNext(); )
		{
			result.add(StructCopyLinkEntry.newStructCopyLinkEntry((IteratedDescribeLink)iter.next(), isSendToPdm));
		}
		return result;
	}

	private static QueryResult buildInflatedLinks(QueryResult q)
		throws WTException
	{
		// Rows of a UNION_ALL query can repeat a link; collecting the identifiers in a set
		// collapses such duplicates before the restore.
		WTCollection links = new WTHashSet(WTHashSet.getInitialCapacity(q.size()));
		while ( q.hasMoreElements() )
		{
			Object[] row = (Object[])q.nextElement();
	
			Class cls = null;
			try {
				// Each row is read positionally: the link's class name at index 4 and its numeric
				// id, as a BigDecimal, at index 5.
				cls = Class.forName((String)row[4]);
			} catch (ClassNotFoundException ce) {
				throw new WTException(ce);
			}
	
			long id = ((BigDecimal)row[5]).longValue();
			links.add(new ObjectIdentifier(cls, id));
		}
	
		// restore
		CollectionsServerHelper.manager.restore(links);
		
		return StructCopyLinkUtility.toQueryResult(links);
	}

	protected static String getString(long[] ids)
	{
		// Joins the ids with commas for debug output, e.g. {3, 7} gives "3,7"; a null array gives
		// an empty string.
		StringBuilder sb = new StringBuilder();
		if ( ids != null )
		{
			for ( int i = 0; i < ids.length; i++ )
			{
				if ( i != 0 )
				{
					sb.append(",");
				}
				sb.append(ids[i]);
			}
		}
		return sb.toString();
	}

	protected static String getString(Class<?>[] classes)
	{
		// Joins class names with a comma and space, e.g. two classes give "a.B, c.D".
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < classes.length; i++ )
		{
			if ( i != 0 )
			{
				sb.append(", ");
			}
			sb.append(classes[i].getName());
		}
		return sb.toString();
	}

	public static QueryResult queryCopyLinksForNewIteration(Class<?>[] linkClasses,
															long[] preds,
															boolean inflateLinksAndRoleObjects )
		throws WTException
	{
		if ( logger.isDebugEnabled() )
		{
			logger.debug("StructCopyLinkEntryHelper.queryCopyLinksForNewIteration -> ENTER -> "
						 + "linkClasses = " + getString(linkClasses)
						 + ", predecessorIds = " + getString(preds)
						 + ", inflateLinksAndRoleObjects = " + inflateLinksAndRoleObjects);
		}
		
		List specs = new ArrayList();
		// Each link class may contribute several statement specs; all are merged into one
		// statement with UNION_ALL so a single query covers every class.
		for ( int i = 0; i < linkClasses.length; i++)
		{
			specs.addAll(StructServerHelper.getCopyLinksForNewIterationQuerySpec(linkClasses[i], preds));
		}
	  	StatementSpec resultantStmtSpec = VersionControlServerHelper.getStatementSpec(specs, SetOperator.UNION_ALL);
	  
		if ( logger.isDebugEnabled() )
		{
			logger.debug("StructCopyLinkEntryHelper.queryCopyLinksForNewIteration -> resultantSpec = " + resultantStmtSpec);
		}
	  	
		QueryResult linksQR = PersistenceServerHelper.manager.query(resultantStmtSpec);
		if ( logger.isDebugEnabled() )
		{
			logger.debug("StructCopyLinkEntryHelper.queryCopyLinksForNewIteration -> EXIT -> linksQR.size() = " + linksQR.size());		  	
		}
		
		// Without inflation the caller gets raw rows; with it, buildInflatedLinks turns them into
		// restored link objects.
		if ( !inflateLinksAndRoleObjects)
		{
			return linksQR;
		}
		
	  	return buildInflatedLinks(linksQR);
	}

	protected static String getExceptionString( Throwable t )
	{
		// Stack frames are joined with newlines so the debug log shows the call path that reached
		// copyLinksForNewIterations.
		StackTraceElement[] strs = t.getStackTrace();
		StringBuilder sb = new StringBuilder();
		for ( int i=0; i<strs.length; i++ )
		{
			if ( i != 0 )
			{
				sb.append("\n");
			}
			sb.append(strs[i].toString());
		}

		return sb.toString();
	}

	public static WTCollection copyLinksForNewIterations(WTValuedMap newPredecessorsToTargets)
		throws WTException
	{
		if ( logger.isDebugEnabled() )
		{
			int newPredecessorssToTargetsSize = (newPredecessorsToTargets != null) ? newPredecessorsToTargets.size() : 0;
			logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> ENTER -> "
						 + "predecessorsToTargetsMap.size() = " + newPredecessorssToTargetsSize );
			logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> ENTER -> "
						 + "predecessorsToTargetsMap = " + newPredecessorsToTargets );
			logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> "
						 + "Print stack trace to see entry path.  This is NOT a real error." );
			logger.debug(getExceptionString(new Exception()));
		}
		
		// An empty map returns null, as do the no-links case below, so callers must handle null as
		// well as a collection.
		if (newPredecessorsToTargets.size() == 0)
		{
			return null;
		}
		
		// The predecessor ids select links of all three link classes, inflated so later steps can
		// read role objects directly.
		long[] preds = newPredecessorsToTargets.wtKeySet().toIdArray();
		Class[] classes = new Class[]{IteratedUsageLink.class, IteratedReferenceLink.class, IteratedDescribeLink.class};
		QueryResult links = queryCopyLinksForNewIteration(classes,preds,true);
	
		// no links?!  no dice
		if ( links.size() == 0 )
		{
			return null;
		}
		
		// make WTCollection
		WTCollection wtLinks = StructCopyLinkUtility.toWTCollection(links);
		
		if ( logger.isDebugEnabled() )
		{
		  	// Debug-only tally of links per role A oid, e.g. two links from the same part give
		  	// that oid a count of 2.
		  	HashMap workableToLinkMap = new HashMap();
		  	
		  	for (Iterator li = wtLinks.persistableIterator(); li.hasNext(); )
		  	{
		  		ObjectToObjectLink link = (ObjectToObjectLink)li.next();
		  		
		  		// associate link count with roleA OID
		  		String workableOid = link.getRoleAObjectId().toString();
		  		Integer numLinks = (Integer)workableToLinkMap.get(workableOid);
		  		if (numLinks == null)
		  		{
		  			numLinks = 0;
		  		}
		  		workableToLinkMap.put(workableOid, new Integer(numLinks.intValue() + 1));
		  	}
		  	
			logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> "
						 + "Number of unique objects with links to copy forward = " + workableToLinkMap.size());
			
			
			for (Iterator mi = workableToLinkMap.entrySet().iterator(); mi.hasNext(); )
			{
				Map.Entry entry = (Map.Entry)mi.next();
				logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> "
							 + "roleA / numLinks -> "
							 + entry.getKey() + " / " + entry.getValue());
			}
		}
		
		// sanity check - make sure that all of the objects and all of the links
		// are in the same organization.  If not, throw out.  filtering will assume
		// that everything is the same org from this point out
		validateInSameOrg(newPredecessorsToTargets, wtLinks);

		// Computed before filtering because an implicit checkout widens which links
		// getLinksWhereBothRolesCheckedOut accepts.
		boolean isImplicitOldIteCheckout = isImplicitCheckout(newPredecessorsToTargets, wtLinks);

		// see if we've got any copy links to concern ourselves with
		WTCollection filteredLinks = (isImplicitOldIteCheckout || !StructCopyLinkUtility.isCopyLinkOnRevise(newPredecessorsToTargets)) ?
				getLinksWhereBothRolesCheckedOut(wtLinks, newPredecessorsToTargets, isImplicitOldIteCheckout) : new WTHashSet(0);
	
		// Stays null when no describe link was filtered in; insertLinks accepts null here.
		WTCollection allBothRolesCheckedOutLinksToCopy = null;
		
		// entry collection needs to be available later outside
		// of the filteredLinks.size block as part of dispatching
		// a wc/wc copylink event
		Set entryCollection = null;
		
		// The population steps must run in this order: roles first, then existing links, then
		// creation of whatever is still missing, since each step relies on what the previous one
		// set.
		if ( filteredLinks.size() > 0 )
		{
			// create link entry collection
			entryCollection = createEntries(filteredLinks, StructCopyLinkUtility.isSendToPDM(filteredLinks, newPredecessorsToTargets));
			
			//
			// set the role objects of the entries from
			// the value collection of the toTargetsMap
			//
			populateRoleObjects(entryCollection, newPredecessorsToTargets.wtValues());

			//
			// Fill in entry objects with their existing link
			// if it is found in the wtLinks collection object
			//
			populateRelatedLinks(wtLinks, entryCollection);
		
			//
			// Finally, create any/all links we still do not have
			//
			populateMissingLinks(entryCollection);

			// The completed entries and filtered links yield the links to insert for the
			// both-roles-checked-out case.
			allBothRolesCheckedOutLinksToCopy = StructLinksToPersistHelper.getLinksToPersist(entryCollection, filteredLinks, newPredecessorsToTargets);
		}

		// Starts as an empty map so insertLinks and dispatchCopyLinkEvents can read it in the
		// abandon case, where it is not replaced.
		WTValuedMap originalNewSingleRoleCheckedOutMap = new WTValuedHashMap();
		WTCollection abandonLinks = null;
		
		// distinguish the abandon iteration case
		if (Transaction.getGlobalMap().containsKey(IS_ABANDON_EVENT)) {
			// In the abandon case only duplicated describe links are inserted and no single-role
			// map is built.
			abandonLinks = getAbandonLinksToPersist(wtLinks, newPredecessorsToTargets);
		} else {
			originalNewSingleRoleCheckedOutMap = StructLinksToPersistHelper.getOriginalLinkNewLinkSingleRoleCheckedOutMap(newPredecessorsToTargets
																														   , wtLinks
																														   , filteredLinks
																														   , isImplicitOldIteCheckout /* boolean whether there is implicit checkout of old iteration */
																														   );
		}

		// insert the copied links
		WTCollection linksWithChangedAttributes = insertLinks(allBothRolesCheckedOutLinksToCopy
															  , originalNewSingleRoleCheckedOutMap
															  , abandonLinks );

		// entryCollection is null when nothing was filtered, giving a null array so
		// dispatchCopyLinkEvents sends only the single-role map.
		Object[] bothCheckedOutMaps = getCopyLinkMapsBothRolesCheckedOut(entryCollection);
		
		dispatchCopyLinkEvents(bothCheckedOutMaps, originalNewSingleRoleCheckedOutMap);
		
		// update any auxiliary data with the new v/i info
		updateUsageLinksForNewIteration(newPredecessorsToTargets);
		
		if ( logger.isDebugEnabled() )
		{
			logger.debug("StructCopyLinkEntryHelper.copyLinksForNewIterations -> EXIT");
		}
		
		// Returns the collection insertLinks built and inserted, after any delegate and project
		// filtering.
		return linksWithChangedAttributes;
	}
	
	// duplicates the describe links whose role B is a predecessor in the same container
	// as role A, pointing role B to the target
	private static WTCollection getAbandonLinksToPersist(WTCollection originalLinks
																, WTValuedMap predecessorTargets)
		throws WTException
	{
		// Loops over predecessor entries times describe links. Example: a link P→K whose role B is
		// key K in the same container as P is duplicated as P→W, where W is K's mapped value.
		WTCollection result = new WTHashSet();
		
		for ( Iterator iter2 = predecessorTargets.entrySet().iterator(); iter2.hasNext(); )
		{
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter2.next();
			Iterated roleKey = (Iterated)entry.getKeyAsPersistable();
			Iterated workingCopy = (Iterated)entry.getValueAsPersistable();
		  
			for ( Iterator iter1 = originalLinks.subCollection(IteratedDescribeLink.class).persistableIterator(); iter1.hasNext(); )
			{
				ObjectToObjectLink origLink = (ObjectToObjectLink)iter1.next();
				Persistable roleAObject = origLink.getRoleAObject();
				
				// The container check keeps only links whose two roles share a container
				// reference.
				if ( origLink.getRoleBObject().equals(roleKey) &&
					 roleKey instanceof WTContained && 
					 ((WTContained)roleKey).getContainerReference().equals(((WTContained)roleAObject).getContainerReference()) )
				{
					// The duplicate keeps role A and every attribute of the original; only role B
					// is moved.
					ObjectToObjectLink abandonObjectToObjectLink = (ObjectToObjectLink)origLink.duplicate();
					abandonObjectToObjectLink.setRoleBObject(workingCopy);
					result.add(abandonObjectToObjectLink);
					
				}
			}
		}
		
		return result;
	}
	
	
	private static void filterLinksAcrossProjects(WTCollection links)
		throws WTException
	{
		// filter the list of links that cross project boundaries
		WTCollection linksToRemove = new WTHashSet();
		// Removal is deferred to a second loop so the collection is not changed while it is being
		// iterated.
		for ( Iterator iter = links.persistableIterator(); iter.hasNext(); )
		{
			BinaryLink currLink = (BinaryLink)iter.next();
			Persistable roleA = currLink.getRoleAObject();
			Persistable roleB = currLink.getRoleBObject();
			
			// When role A is itself a link, that link's role A stands in for the container check.
			if ( roleA instanceof BinaryLink )
			{
				roleA = ((BinaryLink)roleA).getRoleAObject();
			}
			
			// True when the container's referenced class is Project2 or a supertype of it.
			boolean isRoleAContained = (roleA instanceof WTContained) && ((WTContained)roleA).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class);
			boolean isRoleBContained = (roleB instanceof WTContained) && ((WTContained)roleB).getContainerReference().getReferencedClass().isAssignableFrom(Project2.class);
			
			// we couldn't care less if at least one of the roles isn't a project
			if ( isRoleAContained && isRoleBContained
					// what, you're already in the same project? move along then
					&& !((WTContained)roleA).getContainerReference().equals(((WTContained)roleB).getContainerReference()) )
			{
				linksToRemove.add(currLink);
			}
		}
		
		// remove all
		for ( Iterator iter = linksToRemove.persistableIterator(); iter.hasNext(); )
		{
			links.remove(iter.next());
		}
	}
	
	// This method judges whether there is the implicit checkout of the old iteration of roleA
	private static boolean isImplicitCheckout(WTValuedMap originalMap, WTCollection relatedLinks)
		throws WTException {
		// A first pass finds whether any describe link has its role A as a key of the map; with
		// none, the answer is false without loading any class.
		boolean needToCheckOldIterationCheckout = false;
		
		for ( Iterator iter = relatedLinks.persistableIterator(IteratedDescribeLink.class,true); iter.hasNext(); )
		{
			IteratedDescribeLink link = (IteratedDescribeLink)iter.next();
			Iterated describes = (Iterated)link.getRoleAObject();
			
			Iterated roleAInCheckoutMap = (Iterated)originalMap.getPersistable(describes);
			if ( roleAInCheckoutMap == null ) continue;
			needToCheckOldIterationCheckout = true;
			break;
		}

		if (!needToCheckOldIterationCheckout) {
			return false;
		}
		
			
		Class workspaceTrackableInterface = null;
		
		try
		{
			// The interface is loaded by name; if it cannot be found the whole copy fails with
			// WTException.
			workspaceTrackableInterface = Class.forName("wt.epm.interfaces.WorkspaceTrackable");
		}
		catch ( ClassNotFoundException cnfe )
		{
			throw new WTException(cnfe);
		}

		for ( Iterator iter = relatedLinks.persistableIterator(IteratedDescribeLink.class,true); iter.hasNext(); )
		{
			IteratedDescribeLink link = (IteratedDescribeLink)iter.next();
			Iterated describes = (Iterated)link.getRoleAObject();
			
			Iterated roleAInCheckoutMap = (Iterated)originalMap.getPersistable(describes);
			// Every link whose role A is a key must pass all checks below; one failure makes the
			// whole result false.
			if ( roleAInCheckoutMap == null ) continue;
			
			// Role A must be workspace trackable, not itself sandbox or WIP checked out, on the
			// same branch as its mapped value, and of a lower iteration series than that value.
			if (workspaceTrackableInterface.isAssignableFrom(describes.getClass())) {
				//workingCopy should be non-checked out
				if (StructCopyLinkUtility.isSandboxCheckedOut(describes) || StructCopyLinkUtility.isWIPCheckedOut(describes))
					return false;
				
				Iterated acRoleAInCheckoutMap = (Iterated)originalMap.getPersistable(describes);
				//new iterations gets copied forward
				if (!describes.getIterationIdentifier().getSeries().lessThan(acRoleAInCheckoutMap.getIterationIdentifier().getSeries()))
					return false;
				//needs to be in the same branch
				if (describes.getBranchIdentifier()!=acRoleAInCheckoutMap.getBranchIdentifier())
					return false;
			}
			else {
				return false;
			}
		}

		return true;
	}

	private static void updateUsageLinksForNewIteration(WTValuedMap newPredecessorsToTargets)
		throws WTException
	{
		// The usage-link expansion and inflation are lazy: each runs at most once, and only when a
		// qualifying entry is met.
		boolean queryDone = false;
		Map queryResult = null;

		boolean queryInflated = false;
		WTCollection forUpdate = new WTArrayList();
		
		for ( Iterator iter = newPredecessorsToTargets.entrySet().iterator(); iter.hasNext(); )
		{
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter.next();
			Iterated old = (Iterated)entry.getValueAsPersistable();
			Iterated nuu = (Iterated)entry.getKeyAsPersistable();
			
			// only applies to buildables
			if ( (old instanceof BuildTarget) && (old instanceof ViewManageable) )
			{
				View oldView = ViewHelper.getView((ViewManageable)nuu);
				View newView = ViewHelper.getView((ViewManageable)old);
				if ( oldView != null
					 && newView != null
					 && !PersistenceHelper.isEquivalent(oldView, newView))
				{
					// perform query
					if ( !queryDone )
					{
						// One expansion covers all values of the map, so later qualifying entries
						// reuse the same result.
						queryResult = PersistenceServerHelper.expand(newPredecessorsToTargets.values(),
																	 "uses",
																	  IteratedUsageLink.class);
						queryDone = true;
					}
				
					// A null expansion result ends the whole loop, since no later entry could find
					// links either.
					if ( queryResult == null )
					{
						break;
					}

					// get list from returned map
					WTList list = (WTList)queryResult.get(ObjectReference.newObjectReference(old));

					int size = list == null ? 0 : list.size();

					for ( int i = 0; i < size; ++i )
					{
						// inflate only if working with it.
						if ( !queryInflated )
						{
							StructServerHelper.inflateLinksAndRoleObjects(queryResult);
							queryInflated = true;
						}
						
						Persistable temp = list.getPersistable(i);
						// Only buildable usage links have their source identification cleared;
						// other link types in the list are skipped.
						if ( temp instanceof BuildableLink )
						{
							BuildableLink link = (BuildableLink)temp;
							
							try
							{
								link.setSourceIdentification(null);
							}
							catch ( WTPropertyVetoException wve )
							{
								throw new WTException(wve);
							}
							
							forUpdate.add(link);
						}
					}
				}
			}
		}
		
		// All changed links are written in one batch update, skipped when nothing changed.
		if ( forUpdate.size() > 0 )
		{
			PersistenceServerHelper.manager.update(forUpdate);
		}
	}
	
	private static WTCollection insertLinks(WTCollection allBothRolesCheckedOutLinksToCopy 
													   , WTValuedMap originalNewSingleRoleCheckedOutMap 
													   , WTCollection abandonLinks) 
		throws WTException
	{
		if ( logger.isDebugEnabled() )
		{
			int allLinksSize = allBothRolesCheckedOutLinksToCopy != null ? allBothRolesCheckedOutLinksToCopy.size() : 0;
			int strippedOutSize = originalNewSingleRoleCheckedOutMap != null ? originalNewSingleRoleCheckedOutMap.size() : 0;
			int abandonSize = abandonLinks != null ? abandonLinks.size() : 0;

			logger.debug("StructCopyLinkEntryHelper.insertLinks -> ENTER -> "
						 + "allBothRolesCheckedOutLinksToCopy.size() = " + allLinksSize
						 + ", originalNewSingleRoleCheckedOutMap.size() = " + strippedOutSize
						 + ", abandonLinks.size() = " + abandonSize);
			logger.debug("StructCopyLinkEntryHelper.insertLinks -> ENTER -> "
						 + "allBothRolesCheckedOutLinksToCopy = " + allBothRolesCheckedOutLinksToCopy
						 + ", originalNewSingleRoleCheckedOutMap = " + originalNewSingleRoleCheckedOutMap
						 + ", abandonLinks = " + abandonLinks);
		}
		
		// Insert all new links.
		WTCollection allLinksToCopy = new WTHashSet();
		
		
		// Only the values of the map, the new links, are inserted; the keys are the originals and
		// are used later for events.
		WTCollection strippedOutLinks = originalNewSingleRoleCheckedOutMap.wtValues();
		// A set is used so a link present in more than one source is inserted once.
		allLinksToCopy.addAll(strippedOutLinks);
		if (allBothRolesCheckedOutLinksToCopy != null) {
			allLinksToCopy.addAll(allBothRolesCheckedOutLinksToCopy);	
		}
		if (abandonLinks != null) {
			allLinksToCopy.addAll(abandonLinks);	
		}
		if ( allLinksToCopy.size() > 0 )
		{
			MethodContext ctxt = MethodContext.getContext();
			// Delegate filtering runs only when the method context carries the key, and before
			// project filtering.
			if(null != ctxt && null != ctxt.get(FILTER_LINKS_EVENT)){
				allLinksToCopy = filterLinksApplicationSpecificDelegate(allLinksToCopy, originalNewSingleRoleCheckedOutMap);
			}
			
			filterLinksAcrossProjects(allLinksToCopy);
			if (logger.isDebugEnabled())
			{
				logger.debug("StructCopyLinkEntryHelper.insertLinks -> collected " + allLinksToCopy.size() + " to create.  Listing new links to be created:");
				int ix = 0;
				for (Iterator li = allLinksToCopy.persistableIterator(); li.hasNext(); ix++)
				{
					Persistable linkObj = (Persistable)li.next();
					String roleA = "NotObjectToObjectLink";
					String roleB = "NotObjectToObjectLink";
					if (linkObj instanceof wt.fc.ObjectToObjectLink)
					{
						roleA = ((wt.fc.ObjectToObjectLink)linkObj).getRoleAObjectRef().toString();
						roleB = ((wt.fc.ObjectToObjectLink)linkObj).getRoleBObjectRef().toString();
					}
					logger.debug("StructCopyLinkEntryHelper.insertLinks -> "
								 + ix + ". link to be created = " + linkObj
								 + "  /  role A = " + roleA + "  /  role B = " + roleB);
				}
			}
			
			ConfigurableLinkServerHelper.putInTxMapAllowInsert();
			// Every collected link is inserted in one batch after both filters.
			PersistenceServerHelper.manager.insert(allLinksToCopy);
			if (logger.isDebugEnabled())
			{
				logger.debug("StructCopyLinkEntryHelper.insertLinks -> stored " + allLinksToCopy.size() + " links.  Listing the newly stored links:");
				int ix = 0;
				for (Iterator li = allLinksToCopy.persistableIterator(); li.hasNext(); ix++)
				{
					Persistable linkObj = (Persistable)li.next();
					String roleA = "NotObjectToObjectLink";
					String roleB = "NotObjectToObjectLink";
					if (linkObj instanceof wt.fc.ObjectToObjectLink)
					{
						roleA = ((wt.fc.ObjectToObjectLink)linkObj).getRoleAObjectRef().toString();
						roleB = ((wt.fc.ObjectToObjectLink)linkObj).getRoleBObjectRef().toString();
					}
					logger.debug("StructCopyLinkEntryHelper.insertLinks -> "
								 + ix + ". link stored = " + linkObj
								 + "  /  role A = " + roleA + "  /  role B = " + roleB);
				}
			}

		}
		
		if ( logger.isDebugEnabled() )
		{
			logger.debug("StructCopyLinkEntryHelper.insertLinks -> EXIT -> created " + allLinksToCopy.size() + " new links");
		}
		
		// Returns the set even when it is empty, so this method never returns null.
		return allLinksToCopy;
	}
	
	private static WTCollection filterLinksApplicationSpecificDelegate(WTCollection allLinksToCopy, WTValuedMap originalNewSingleRoleCheckedOutMap) throws WTException{
		
		String delegateName = (String)MethodContext.getContext().get(FILTER_LINKS_EVENT);

		// The delegate is looked up by the name found in the method context and checked against
		// the allowlist before any use.
		CopyForwardLinksDelegate delegate = (CopyForwardLinksDelegate) DefaultServiceProvider.getService(CopyForwardLinksDelegate.class, delegateName, null);
		
		// verify if delegate is right i.e. they are supported by copy link logic 
		validateDelegate(delegate);
    	allLinksToCopy =  delegate.filterLinks(allLinksToCopy);

    	if (logger.isDebugEnabled()){
    		logger.debug("size of alllinks + size of map "+allLinksToCopy.size() + " "+ originalNewSingleRoleCheckedOutMap.size());
    	}
    	// drop the filtered out links from originalNewSingleRoleCheckedOutMap as well
    	removeFilteredLinksFromOriginalNewSingleRoleCheckedOutMap(allLinksToCopy, originalNewSingleRoleCheckedOutMap);
    	if (logger.isDebugEnabled()){
    		logger.debug("size of alllinks + size of map "+allLinksToCopy.size() + " "+ originalNewSingleRoleCheckedOutMap.size());
    	}
    	
		return allLinksToCopy;
	}

	private static void removeFilteredLinksFromOriginalNewSingleRoleCheckedOutMap(WTCollection allLinksToCopy,
			WTValuedMap originalNewSingleRoleCheckedOutMap) {
		// Keys are collected first and removed afterwards so the entry set is not changed while it
		// is being iterated.
		List<Object> toRemove = new ArrayList<Object>();
		for (Iterator iterator = (originalNewSingleRoleCheckedOutMap.entrySet()).iterator(); iterator.hasNext();) {
	         java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
	         Object key  =  entry.getKey();
	         Object value  =  entry.getValue();
	         // An entry is dropped when its value, the new link, is no longer in the filtered
	         // collection.
	         if (!allLinksToCopy.contains(value)) {
	        	 if (logger.isDebugEnabled()){
	        		 logger.debug("Link removed "+ key + "=="+ value);
		         }
	        	 toRemove.add(key);
	         }
	    }
		for(Object key:toRemove) {
			originalNewSingleRoleCheckedOutMap.remove(key);
		}
	}

	private static void validateDelegate(CopyForwardLinksDelegate delegate) {
		boolean isValid = false;
		// Every name is compared, with no early exit; a single match is enough.
		for(String str : FILTER_LINK_DELEGATES) {
			if(delegate.getClass().getName().equalsIgnoreCase(str)) {
				isValid = true;
			}
		}
		if(!isValid) {
			// An unchecked exception keyed by resource and message id, with the delegate's class
			// name as argument.
			throw new WTRuntimeException(RESOURCE,
			"INVALID_FILTER_LINKS_DELEGATE",
			 new Object[] { delegate.getClass().getName() });
		}
		
	}

	private static void dispatchCopyLinkEvents(Object[] bothCheckedOutMaps, WTValuedMap seds)
		throws WTException
	{
		if ( bothCheckedOutMaps != null )
		{
			// Array order follows getCopyLinkMapsBothRolesCheckedOut: first map, second map,
			// both-working-copies set.
			WTValuedMap bothCheckedOutMap1 = (WTValuedHashMap)bothCheckedOutMaps[0];
			WTValuedMap bothCheckedOutMap2 = (WTValuedHashMap)bothCheckedOutMaps[1];
			WTCollection coll = (WTCollection)bothCheckedOutMaps[2];

			// got a map of two roles checkedout
			if ( bothCheckedOutMap1.size() > 0  )
			{	
				// append all links to the same event
				bothCheckedOutMap1.putAll(seds);
				StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(bothCheckedOutMap1)));

			}

			// if not, append all links to the event of the second map
			if ( (bothCheckedOutMap1.size() == 0) && bothCheckedOutMap2.size() > 0 )
			{
				bothCheckedOutMap2.putAll(seds);
				StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(bothCheckedOutMap2)));
			}
			else if ( bothCheckedOutMap2.size() > 0 )
			{
				StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(bothCheckedOutMap2)));
			}
			
			// finally, if no state of checkout, just send in the map object as is in the copy link event
			if ( (bothCheckedOutMap1.size() == 0) && (bothCheckedOutMap2.size() == 0) )
			{
				StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(seds)));
			}

			// links between two working copies are sent as a map of each link to itself
			if ( coll.size() > 0 )
			{
				// Each link between both working copies is mapped to itself, since no separate
				// original exists for it.
				WTValuedHashMap vMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(coll.size()));
				for ( Iterator iter = coll.persistableIterator(); iter.hasNext(); )
				{
					Object o = iter.next();
					vMap.put(o, o);
				}
				
				StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(vMap)));
			}
		}
		else if ( seds.size() > 0 )
		{
			StructServerHelper.dispatchEvent(new PersistenceManagerEvent("COPY_LINK", CollectionsHelper.unmodifiableWTValuedMap(seds)));
		}
	}
	

	private static void validateInSameOrg(WTValuedMap predecessors2targets,
										  WTCollection links)
		throws WTException
	{
		// Validation is skipped unless ON_DEMAND is set.
		if ( !StructServerHelper.ON_DEMAND )
		{
			return;
		}
		
		WTSet objsToValidate = new WTHashSet(WTHashSet.getInitialCapacity(predecessors2targets.size()));
		for ( Iterator iter = links.persistableIterator(); iter.hasNext(); )
		{
			ObjectToObjectLink link = (ObjectToObjectLink)iter.next();
			// Only role ids that are keys of the map are collected; roles outside the map are not
			// validated.
			if ( predecessors2targets.getQueryKey(link.getRoleAObjectId()) != null )
			{
				objsToValidate.add(link.getRoleAObjectId());
			}
			
			if ( predecessors2targets.getQueryKey(link.getRoleBObjectId()) != null )
			{
				objsToValidate.add(link.getRoleBObjectId());
			}
		}
		
		StructServerHelper.validateInSameOrg(predecessors2targets, objsToValidate);
	}

	protected static ObjectReference getDerivedFrom(Iterated obj)
		throws WTException
	{
		ObjectReference n = null;
		// Workable objects get their derived-from reference through the version control service on
		// a one-element list; other iterations use their predecessor.
		if ( obj instanceof Workable )
		{
			WTArrayList list = new WTArrayList();
			list.add(obj);
			n = (ObjectReference)VersionControlHelper.service.derivedFroms(list).get(obj);
		}
		else
		{
			n = obj.getIterationInfo().getPredecessor();
		}
		return n;
	}
	
	
	// Copies the describe links whose role B is the latest iteration of a non-latest checked out key
	// onto the corresponding working copy, unless the link is already in workingCopyCollection
	public static void copyNonLatestCheckoutRoleBLinks(WTValuedMap checkoutMap
													   ,WTCollection workingCopyCollection)
			throws WTException {
		// Nothing to do for an empty map.
		if (checkoutMap.size() == 0) {
			return;
		}

		WTValuedMap latestCheckoutMap = new WTValuedHashMap();
		for (Iterator iter2 = checkoutMap.entrySet().iterator(); iter2.hasNext();) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry)iter2.next();
			Iterated oldCheckoutRoleKey = (Iterated) entry.getKeyAsPersistable();
			Iterated newIteraionWorkingCopy = (Iterated) entry.getValueAsPersistable();
			// Keys already at their latest iteration are skipped; for the rest, the latest
			// iteration becomes the key and keeps the same working copy as value.
			if (!oldCheckoutRoleKey.isLatestIteration()) {
				Iterated latest = VersionControlHelper.getLatestIteration(oldCheckoutRoleKey, false);
				latestCheckoutMap.put(latest, newIteraionWorkingCopy);
			}
		}
		
		if (latestCheckoutMap.isEmpty()) {
			return;
		}

		Class[] linkClasses = { IteratedDescribeLink.class };
		// The ids of those latest iterations are passed to the same query used for new iterations,
		// limited to describe links.
		long[] roleAObjectIdArray = latestCheckoutMap.wtKeySet().toIdArray();

		QueryResult links = queryCopyLinksForNewIteration(linkClasses
				, roleAObjectIdArray
				, true /* inflateLinksAndRoleObjects */);
		// no links?!  no dice

		if (links.size() == 0) {
			return;
		}
		// make WTCollection

		WTCollection wtLinks = StructCopyLinkUtility.toWTCollection(links);
		
		WTValuedMap linksToCopy = new WTValuedHashMap();
		
		for (Iterator li = wtLinks.persistableIterator(); li.hasNext();) {
			ObjectToObjectLink origLink = (ObjectToObjectLink) li.next();
			// Only links whose role B is one of the latest iterations are kept, and the
			// duplicate's role B is moved to the matching working copy.
			if (latestCheckoutMap.wtKeySet().contains(origLink.getRoleBObject())) {
		
				ObjectToObjectLink newLink = (ObjectToObjectLink) origLink.duplicate();
				newLink.setRoleBObject(latestCheckoutMap.getPersistable(origLink.getRoleBObject()));
				// only copy links whose role A is the latest iteration
				if (((Iterated)origLink.getRoleAObject()).isLatestIteration()) {
					boolean foundInWorkingCopyCollection = false;
					
					// A link is skipped when any link in workingCopyCollection has equal role A
					// and role B references; every link is scanned, with no early exit.
					if (workingCopyCollection != null) {
						for (Iterator iWorkingCopyCollection = workingCopyCollection.persistableIterator(); iWorkingCopyCollection.hasNext();) {
							ObjectToObjectLink wcLink = (ObjectToObjectLink) iWorkingCopyCollection.next();
							boolean bothRoleBSame = wcLink.getRoleBObjectRef().equals(newLink.getRoleBObjectRef());
							boolean bothRoleASame = wcLink.getRoleAObjectRef().equals(newLink.getRoleAObjectRef());
							if (bothRoleASame && bothRoleBSame ) {
								foundInWorkingCopyCollection = true;
							}
						}
					}
					
					if (!foundInWorkingCopyCollection) {
						// Each link to copy is checked for same-org roles before it is added to
						// the map.
						StructServerHelper.validateInSameOrg(newLink.getRoleAObject(), newLink.getRoleBObject());
						linksToCopy.put(origLink, newLink);
					}
				}
			}
		}
	
		// The map of originals to duplicates is handed over in one call, even when it ended up
		// empty.
		PersistenceServerHelper.manager.copyLink(linksToCopy);
	
	}

}
