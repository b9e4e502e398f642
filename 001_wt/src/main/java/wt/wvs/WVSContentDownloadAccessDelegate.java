package wt.wvs;

import java.util.Iterator;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessDelegate;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class WVSContentDownloadAccessDelegate extends ContentDownloadAccessDelegate {
	private static final WVSLogger logger = WVSLogger.getLogger(WVSContentDownloadAccessDelegate.class, WVSLogger.CONTENT_GROUP);

	/**
	 * Checks DOWNLOAD for the current user and writes a not-authorized audit entry whenever it is
	 * refused, so every denial is audited in the same call.
	 */
	protected boolean hasDownloadAccess(AccessControlled target) throws WTException {
    	AccessPermission download = AccessPermission.DOWNLOAD;
    	
    	boolean userHasDownloadAccess = AccessControlHelper.manager.hasAccess(target, download);

		// Log Not Authorized Audit event.
		if (!userHasDownloadAccess)
			AccessControlServerHelper.manager.logNotAuthorized(target, SessionMgr.getPrincipal(), download);

		return userHasDownloadAccess;
	}
	
	/**
	 * {@code hasAccess} returns a {@code WTKeyedMap} of the objects in the supplied
	 * {@code WTCollection} for which permissions were resolved, telling whether the user
	 * has the supplied access permission on each of them.  The returned
	 * {@code WTKeyedMap} uses an object's identity as the key.
	 * 
	 * @param gatherDetailsForTheseObjects
	 * @param permission
	 * 
	 * @return {@code WTKeyedMap} - where the key is the Object Identifier and the value is Boolean
	 * @throws WTException
	 */
	protected WTKeyedMap hasAccess(WTCollection gatherDetailsForTheseObjects, AccessPermission permission) throws WTException {
		// Determine if the user can access the Object by obtaining the ACL Map for the given Target.
		WTKeyedMap hasAccessToTargetObjectMap = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(gatherDetailsForTheseObjects.size()));

		// Only objects whose permissions were resolved come back in this map; requested objects
		// missing from it are also missing from the result, so callers must not read an absent key
		// as a grant.
		WTKeyedHashMap acl = AccessControlHelper.manager.getPermissions(SessionHelper.manager.getPrincipal(), gatherDetailsForTheseObjects);

		// A null or empty ACL map yields an empty result map, not an exception.
		if (acl != null && !acl.isEmpty()) {

			// Walk the entries of the ACL map.
			Iterator aclIter = acl.entrySet().iterator();

			// Iterate over the AccessControlled Objects in the ACL Map and record whether
			// the current user has access to each of them.
			while (aclIter.hasNext()) {
				// Get the Next element in the ACL Map (i.e. Key = Object Reference, Value = Permission Set)
				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) aclIter.next();

				// Get the Key (Object Reference).
				Persistable key = entry.getKeyAsPersistable();

				// Get the Permission Set for the object.
				AccessPermissionSet permissionSet = (AccessPermissionSet) entry.getValue();

				// Determine if the Permission Set contains the specified permission.
				if (permissionSet.includes(permission)) {
					// The user can Access the Object
					hasAccessToTargetObjectMap.put(key, Boolean.valueOf(true));
				}
				else {
					// DID NOT find the permission - the user does NOT have Access.
					hasAccessToTargetObjectMap.put(key, Boolean.valueOf(false));

					// Log Not Authorized Audit event.
					AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) key, SessionMgr.getPrincipal(), permission);
				}
			}// while ( aclIter.hasNext() )
		} // if ( acl != null && !acl.isEmpty() )

		return hasAccessToTargetObjectMap;
	}

	protected boolean isAccessible(Persistable psb) throws WTException {
		return isAccessible(ObjectReference.newObjectReference(psb));
	}

	/**
	 * Returns the requested objects that the access-enforced query below did not return, whether
	 * unreadable or no longer present; an empty input returns an empty set without querying.
	 */
	protected WTCollection filterToNonAccessible(WTCollection requestedObjects) throws WTException {
		WTCollection collAccessibleObjects = new WTHashSet();

		if (requestedObjects.isEmpty())
			return collAccessibleObjects;
		try {
			// Working copy of the requested objects; the retrieved ones are removed from it later
			WTCollection collRequestedObjects = new WTHashSet(WTHashSet.getInitialCapacity(requestedObjects.size()));
			collRequestedObjects.addAll(requestedObjects);

			CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
			// One query per concrete class is joined with UNION ALL, so a mixed collection costs a
			// single database round trip.
			compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);

			for (Iterator classIter = collRequestedObjects.classIterator(); classIter.hasNext();) {
				Class clazz = (Class) classIter.next();
				WTSet setThisObjectOnly = (WTSet) collRequestedObjects.subCollection(clazz, false);

				QuerySpec qs = new QuerySpec();
				// A limit of -1 lifts the query limit so that a large request is not cut short and
				// reported as inaccessible.
				qs.setQueryLimit(-1);
				int[] idx = new int[1];
				idx[0] = qs.appendClassList(clazz, false);
				qs.appendSelectReference("thePersistInfo.theObjectIdentifier", idx[0], true);
				// Selects ids within this class only; the query runs with access enforced, so
				// unreadable rows are left out of the result.
				qs.appendWhere(new SearchCondition(clazz, "thePersistInfo.theObjectIdentifier.id", setThisObjectOnly.toIdArray()), idx);
				compoundQuerySpec.addComponent(qs);
			}

			WTSet collRetrievedObjects = (WTSet) PersistenceHelper.manager.find(compoundQuerySpec, new WTHashSet(collRequestedObjects.size()));

			// We only need to audit those that are inaccessible - those that we weren't able to find above.
			if (collRetrievedObjects.size() < collRequestedObjects.size()) {
				collRequestedObjects.removeAll(collRetrievedObjects);
				collAccessibleObjects.addAll(collRequestedObjects);

				// NOW prepare to log a Not Authorized (e.g. could have been non-existent) event in the audit log.
				boolean setAccessEnforcedFlag = SessionServerHelper.manager.setAccessEnforced(false);

				try {
					// Only AccessControlled objects can be logged as not authorized; others are
					// skipped.
					WTCollection collAccessControlledObjects = collRequestedObjects.subCollection(AccessControlled.class, true);
					CollectionsHelper.inflate(collAccessControlledObjects);

					for (Iterator accessControlledIter = collAccessControlledObjects.persistableIterator(); accessControlledIter.hasNext();) {
						AccessControlled currentAccessControlledObject = (AccessControlled) accessControlledIter.next();

						// Log Not Authorized Audit event.
						AccessControlServerHelper.manager.logNotAuthorized(currentAccessControlledObject, SessionMgr.getPrincipal(), AccessPermission.READ);
					}
				}
				finally {
					// Restored in finally so that a failed inflate or log call never leaves the
					// session without access enforcement.
					SessionServerHelper.manager.setAccessEnforced(setAccessEnforcedFlag);
				}
			}

			return collAccessibleObjects;
		}
		catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
	}

	/**
	 * Find the ObjectReference.
	 * 
	 * NOTE: If the user doesn't have access to the ObjectReference false is returned.
	 * 
	 * @param objectReference
	 * 
	 * @return boolean - whether the ObjectReference is accessible by the user.
	 * 
	 * @throws WTException
	 */
	protected boolean isAccessible(WTReference objectReference) throws WTException {
		boolean isAccessible = false;

		// A null reference returns false without querying or auditing.
		if (null != objectReference) {
			try {
				logger.debug("Object Reference = " + objectReference);

				// Queries by id under the user's access enforcement; a returned row is the only
				// thing that grants access.
				ClassAttribute classAttribute = new ClassAttribute(objectReference.getReferencedClass(), "thePersistInfo.theObjectIdentifier.id");

				// The key is taken to be an ObjectIdentifier; any other key type throws a
				// ClassCastException, which is not caught below.
				ColumnExpression constantExpression = ConstantExpression.newExpression(new Long(((ObjectIdentifier) objectReference.getKey()).getId()));

				SearchCondition searchCondition = new SearchCondition(classAttribute, "=", constantExpression);

				QuerySpec querySpec = new QuerySpec();

				int[] queryConditionPositions = new int[1];
				queryConditionPositions[0] = querySpec.appendClassList(objectReference.getReferencedClass(), false);

				querySpec.appendSelect(classAttribute, queryConditionPositions, false);
				querySpec.appendWhere(searchCondition, queryConditionPositions);

				QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec) querySpec);

				// NOTE - Grant access if at least 1 result is returned. This shouldn't return
				//        more than 1 result, but we don't want someone getting around security 
				//        if a bug is introduced.
				if (1 <= queryResult.size()) {
					isAccessible = true;
				}

				logger.debug("ObjectReference is accessible by user: " + isAccessible);
			}
			catch (WTException e) {
				// A query failure is logged and treated as no access, so errors fall through to
				// the audit below rather than granting.
				logger.error("Exception occurred attempting to access ObjectReference", e);
			}

			// The requesting user doesn't have access to the Reference. We retrieve the
			// actual Object without access enforcement and log a not authorized event for
			// it, but we will not grant access.
			if (!isAccessible) {
				Persistable referenceObject = null;

				// Enforcement is lifted only for this fetch, so the denied object can be named in
				// the audit, and is restored in finally.
				boolean setAccessEnforcedFlag = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					referenceObject = objectReference.getObject();
				}
				finally {
					SessionServerHelper.manager.setAccessEnforced(setAccessEnforcedFlag);
				}

				// Log Not Authorized Audit event.
				if (referenceObject instanceof AccessControlled)
					AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) referenceObject, SessionMgr.getPrincipal(), AccessPermission.READ);
				else
					logger.debug("Reference " + objectReference + " doesn't refer to a Access Controlled Object");
			}
		}

		return isAccessible;
	}

	protected boolean isThumbnail(ApplicationData content) {
		// All three thumbnail roles count, including the small and 3D ones.
		return ( (content.getRole() == ContentRoleType.THUMBNAIL) || (content.getRole() == ContentRoleType.THUMBNAIL3D) || (content.getRole() == ContentRoleType.THUMBNAIL_SMALL) );
	}

	protected void setCachedTargetObject(String key, ContentHolder targetObject) {
    	boolean isDebug = logger.isDebugEnabled();
		SessionContext context = SessionContext.getContext();

		if (context != null) {
			// Stored in the session context under the caller's key, replacing any earlier object
			// stored under that key.
			context.put(key, targetObject);

			if (isDebug)
				logger.debug("ContentHolder " + targetObject.getPersistInfo().getObjectIdentifier().toString() + " STORED in SessionContext using key " + key + ". Session Id = "
						+ context.getSessionId());
		}
		else {
			if (isDebug)
				logger.debug("Couldn't obtain a reference to the SessionContext, the ContentHolder " + targetObject.getPersistInfo().getObjectIdentifier().toString() + " was not STORED");
		}
	}

	protected ContentHolder getCachedTargetObject(String key) {
		ContentHolder targetObject = null;

		// Retrieve the target object cached in the Session Context.
		SessionContext context = SessionContext.getContext();

		// Retrieval also needs a session id, although storing does not; without one this always
		// returns null.
		if (context != null && context.getSessionId() != null) {
			targetObject = (ContentHolder) context.get(key);

			if (logger.isDebugEnabled() && targetObject != null)
				logger.debug("ContentHolder " + targetObject.getPersistInfo().getObjectIdentifier().toString() + " RETRIEVED from SessionContext using key " + key + ". Session Id = "
						+ context.getSessionId());
		}

		if (targetObject == null)
			logger.debug("ContentHolder doesn't exist in user session using key " + key + ".");

		return targetObject;
	}
}
