/*
 * Builds a map from working-copy references to original-copy references by reading
 * SandboxCheckoutLink rows whose working-copy reference is in the given collection. generate turns
 * off access enforcement, gets the raw map from getWorkingCopyToOriginalCopyRefMap, and inflates
 * every key and value in two batch calls. It then restores the earlier enforcement setting.
 * getWorkingCopyToOriginalCopyRefMap builds the query with constructQuery and turns each row into
 * a reference pair with processResults. The select order in constructQuery must match the array
 * indexes that processResults reads.
 */
package wt.sandbox;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.PersistenceManagerSvr;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

public class WorkingCopyToOriginalCopyMapGenerator
{
	private static final Logger logger;

	static
	{
		try
		{
			logger = LogR.getLogger(WorkingCopyToOriginalCopyMapGenerator.class.getName());
		} catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public WTValuedMap generate(WTCollection children) throws WTException
	{
		WTValuedMap retVal = null;
		WTValuedMap result = null;
		// The previous enforcement flag is kept so the finally block can put it back even when the
		// query or the inflation throws.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try
		{
			// For a null or empty input this is an empty map, and the inflate calls below then
			// have nothing to load.
			result = getWorkingCopyToOriginalCopyRefMap(children);

			// --------------------------------------------------------------------
			// For every workable reference in the key set (in one shot)
			// get the workable persistent data and put the workable object.
			// --------------------------------------------------------------------
			Utilities.inflateOrRefreshRefColl(result.wtKeySet(), true, true);
			// --------------------------------------------------------------------
			// For every branch reference in the value set (in one shot)
			// get the branch persistent data and put the branch object.
			// --------------------------------------------------------------------
			Utilities.inflateOrRefreshRefColl(result.wtValues(), true, true);
		} finally
		{
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		// A null input, or one already keyed by version foreign key, gets the map exactly as
		// built. Any other key mask gets a copy keyed by object identifier.
		if (children == null || children.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY)
		{
			return result;
		}

		logger.trace("Converting the keys to object references");
		retVal = new WTValuedHashMap(result, CollectionsHelper.OBJECT_IDENTIFIER, CollectionsHelper.OBJECT_IDENTIFIER);

		return retVal;
	}

	private WTValuedMap getWorkingCopyToOriginalCopyRefMap(WTCollection workingRefs) throws WTException
	{
		WTValuedMap retVal = new WTValuedHashMap();
		if (workingRefs == null || workingRefs.isEmpty())
		{
			return retVal;
		}

		// Re-keying the input by version foreign key makes toIdArray in constructQuery yield the
		// ids that the IN condition compares with the working-copy attribute.
		WTArrayList workingObjectIDs = new WTArrayList(workingRefs, CollectionsHelper.VERSION_FOREIGN_KEY);
		QuerySpec spec = constructQuery(workingObjectIDs);
		PersistenceManagerSvr psm = PersistenceServerHelper.manager;
		QueryResult qr = psm.query(spec);
		retVal = processResults(qr);

		return retVal;
	}

	private static WTValuedMap processResults(QueryResult qr) throws WTException
	{
		logger.trace("entering createReferencePairs...");
		WTValuedMap retVal;

		if (qr == null)
		{
			// Keys use version foreign keys and values use object identifiers. The map is sized to
			// the row count, or zero when there is no result.
			retVal = new WTValuedHashMap(0, CollectionsHelper.VERSION_FOREIGN_KEY, CollectionsHelper.OBJECT_IDENTIFIER);
		} else
		{
			retVal = new WTValuedHashMap(qr.size(), CollectionsHelper.VERSION_FOREIGN_KEY, CollectionsHelper.OBJECT_IDENTIFIER);
		}

		// We got nothing back from the query.
		if (qr == null || qr.size() == 0)
		{
			logger.debug("Query didn't find anything.");

			return retVal;
		}

		while (qr.hasMoreElements())
		{
			// Each row is an Object array in select order: index 0 is the role A class name, index
			// 1 is the working-copy id and index 2 is the original-copy id.
			Object[] objs = (Object[]) qr.nextElement();

			try
			{
				// Each row holds the class name, the working copy id and the original copy id.
				Class classz = Class.forName((String) objs[0]);
				// The class loaded from the role A class name is used both for the working
				// reference and for the original reference on the next line.
				VersionReference workingRef = VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(classz, ((Number) objs[1]).longValue()));
				ObjectReference branchRef = ObjectReference.newObjectReference(new ObjectIdentifier(classz, ((Number) objs[2]).longValue()));

				retVal.put(workingRef, branchRef);

				if (logger.isDebugEnabled())
				{
					logger.debug("Created reference pair -- working: " + workingRef + " original: " + branchRef);
				}
			} catch (ClassNotFoundException e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(e.getLocalizedMessage(), e);
				}
			}
		}
		return retVal;
	}

	private static QuerySpec constructQuery(WTCollection workingIds) throws QueryException, WTException
	{
		logger.trace("entering constructQuery...");

		// We'll base our query on this class.
		Class mainClass = SandboxCheckoutLink.class;

		// Class name of the working copy reference.
		String classIDAttr = "roleAObjectRef.key.classname";

		// The ids from the version-keyed list become the value list of the IN condition below.
		ArrayExpression expr = new ArrayExpression(workingIds.toIdArray());

		QuerySpec spec = new QuerySpec();

		// Add tables in the class list.
		int table = spec.appendClassList(mainClass, false);

		// Class tables the where clause applies to
		int[] projectionTables = new int[] { table };

		// Select order fixes the row layout: class name first, then working-copy id, then
		// original-copy id.
		spec.appendSelect(new ClassAttribute(SandboxCheckoutLink.class, classIDAttr), false);
		spec.appendSelect(QueryUtil.getSclWrkgCopyRefAttr(), false);
		spec.appendSelect(QueryUtil.getSclOrigCopyRefAttr(), false);

		// Only links whose working-copy reference id appears in the input are matched.
		SearchCondition sc = new SearchCondition(QueryUtil.getSclWrkgCopyRefAttr(), "IN", expr);

		// Add the where clauses
		spec.appendWhere(sc, projectionTables);

		PersistenceManagerSvr psm = PersistenceServerHelper.manager;
		QueryResult qr = psm.query(spec);

		if (logger.isDebugEnabled())
		{
			logger.debug("constructQuery: " + spec.toString());
		}
		return spec;
	}

}
