package wt.ownership;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.services.ManagerService;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * This implementation of the OwnershipService interface assigns and releases
 * ownership of <code>Ownable</code> objects to and from <code>WTPrincipals</code>. 
 * A <code>WTPrincipal</code> can be 
 * a <code>WTGroup</code> or a <code>WTUser</code>.
 * 
 * @see wt.ownership.OwnershipService
 */

public class StandardOwnershipService extends StandardManager
    implements OwnershipService, OwnershipServiceSvr, Serializable
{
    private static final String RESOURCE = "wt.ownership.ownershipResource";
    private static final String CLASSNAME = StandardOwnershipService.class.getName();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /*
     * Dispatches a vetoable ownership event for the given objects.
     *
     *@param event the event to handle
     *@param objects collection of objects for this event
     */
    protected void dispatchVetoableMultiObjectEvent(String event, WTCollection objects, Ownership ownership, boolean bool)
        throws WTException
    {
        // The event carries the affected objects, the new Ownership (null on release) and the
        // transaction flag.
        OwnershipServiceEvent osevent = new OwnershipServiceEvent(event, objects, ownership, bool);
        // Dispatch uses the event key. The PRE_CHANGEOWNER and POST_CHANGEOWNER branches are added
        // in registerEvents, and the names must match the strings passed here.
        getManagerService().dispatchVetoableMultiObjectEvent(osevent, osevent.getEventKey());
    }

    /**
     * Replaces the Ownership for the specified objects.
     * 
     * @param owner   the <code>Ownable</code> that provides the <code>Ownership</code> object to use as the replacement
     * @param objects   the <code>WTCollection</code> of <code>Ownables</code> to get the new ownership.
     *
     * @exception WTException
     * @exception OwnershipException
     *
     * @see #replaceOwnership(Ownable, Ownable, boolean)
     * @see #replaceOwnership(Ownership, WTCollection, boolean)
     */
    public void replaceOwnership(Ownable owner, WTCollection objects)
        throws WTException, OwnershipException
    {
        // Always transactional, so the objects are persisted with the owner's ownership.
        Ownership ownership = owner.getOwnership();
        replaceOwnership(ownership, objects, true);
    }

    public static StandardOwnershipService newStandardOwnershipService()
        throws WTException
    {
        StandardOwnershipService ownershipservice = new StandardOwnershipService();
        // initialize() runs before the instance is returned, so callers get a set-up manager.
        ownershipservice.initialize();
        return ownershipservice;
    }

    /**
     * Assigns an <code>Ownable</code> to a <code>WTPrincipal</code>.
     * The <code>Ownable</code> is refreshed no matter if the <code>Ownable</code> has already been refreshed 
     * prior to passing it to this method.
     *
     * @param objectToOwn   the <code>Ownable</code> to be assigned.
     * @param principal   the <code>WTPrincipal</code> object to associate with this <code>Ownable</code>.
     *
     * @exception WTException
     *
     * @see wt.ownership.StandardOwnershipService#isPrincipalTypeSupported
     *
     */

    @Override
    public Ownable assignOwnership(Ownable objectToOwn, WTPrincipal principal)
    	throws WTException
    {
        logger.debug("=> Entering assignOwnership(Ownable, WTPrincipal");

        WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(principal);
        // Goes through the reference overload, so its null, persistence and principal-type checks
        // apply, and refresh is forced on.
        objectToOwn = assignOwnership(objectToOwn, principalRef, true);
        return objectToOwn;
    }

    /**
     * Assigns an <code>Ownable</code> to a <code>WTPrincipalReference</code>.
     * The <code>Ownable</code> may optionally be refreshed prior to this method.
     *
     * @param objectToOwn   the <code>Ownable</code> to be assigned.
     * @param principalRef   the <code>WTPrincipalReference</code> to associate with this <code>Ownable</code>.
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed to prevent ownership conflict.
     * 
     * @exception WTException
     * 
     * @see wt.ownership.StandardOwnershipService#isPrincipalTypeSupported
     */

    @Override
    public Ownable assignOwnership(Ownable objectToOwn, WTPrincipalReference principalRef, boolean refresh)
    	throws WTException
    {
        logger.debug("=> Entering assignOwnership(Ownable, WTPrincipalReference, boolean");

        // Checks run in this order: null reference, transient object, then unsupported principal
        // class.
        if(principalRef == null)
        {
            Object args[] = { "principalRef" };
            throw new WTInvalidParameterException(RESOURCE, "4", args);
        }

        if(!PersistenceHelper.isPersistent(objectToOwn)) {
            throw new WTInvalidParameterException(RESOURCE, "7", null);
        }

        // The class comes from the reference, and a null class is rejected.
        if(!isPrincipalTypeSupported(principalRef.getReferencedClass()))
            throw new WTInvalidParameterException(RESOURCE, "6", null);

        // Throws OwnershipException if the object is already owned. ADMINISTRATIVE access is
        // required.
        return _assignOwnership(objectToOwn, principalRef, refresh);
    }

    /**
     * This grants ownership of an <code>Ownable</code> to the current user. 
     * <code>Ownable</code> is refreshed no matter if the <code>Ownable</code> 
     * is already refreshed before being passed to this method.
     *
     * @param objectToOwn   the <code>Ownable</code> to be assigned.
     *
     * @exception WTException
     *
     * @see wt.ownership.StandardOwnershipService#assignOwnership(Ownable, WTPrincipal)
     */

    @Override
    public Ownable takeOwnership(Ownable objectToOwn)
    	throws WTException
    {
        logger.debug("=> Entering takeOwnership(Ownable)");

        // A fresh reference is built from the session principal's key. The call goes straight to
        // _assignOwnership without isPrincipalTypeSupported.
        WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier)SessionHelper.manager.getPrincipalReference().getKey());

        objectToOwn = _assignOwnership(objectToOwn, principalRef, true);
        return objectToOwn;
    }

    /**
     * Releases the ownership that was provided by the <code>Ownable</code>.
     * It uses the current user's privileges to release the ownership. 
     * Basic Access Control checking is performed to ensure the current user is either
     * the owner of the <code>Ownable</code> or has ADMINISTRATIVE access to 
     * the <code>Ownable</code>.
     * 
     * @param objectToRelease  the <code>Ownable</code> to relieve ownership.
     * 
     * @exception WTException
     * 
     * @see #releaseOwnership(Ownable, boolean)
     * @see #releaseOwnership(WTCollection)
     * @see #releaseOwnership(WTSet, boolean)
     */

    @Override
    public Ownable releaseOwnership(Ownable objectToRelease)
    	throws WTException
    {
        logger.debug("=> Entering releaseOwnership(Ownable)");
        return releaseOwnership(objectToRelease, true);
    }

    /**
     * Releases an <code>Ownable</code>'s ownership.
     * 
     * @param objectToRelease  the <code>Ownable</code> to relieve ownership.
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed prior to releasing the ownership.
     * 
     * @return the <code>Ownable</code> upon which this has been applied.
     * 
     * @exception WTException
     * 
     * @see #releaseOwnership(Ownable)
     * @see #releaseOwnership(WTCollection)
     * @see #releaseOwnership(WTSet, boolean)
     */

    @Override
    public Ownable releaseOwnership(Ownable objectToRelease, boolean refresh)
    	throws WTException
    {
        logger.debug("=> Entering releaseOwnership(Ownable, boolean)");

        if(!PersistenceHelper.isPersistent(objectToRelease)) {
            throw new WTInvalidParameterException(RESOURCE, "7", null);
        }

        if(refresh)
        {
            logger.debug("refresh the object");
            // Later steps and the return value use the refreshed instance, not the caller's.
            objectToRelease = (Ownable)PersistenceHelper.manager.refresh(objectToRelease);
        }

        // Unowned objects come back unchanged, with no access check and no events.
        if(!OwnershipHelper.isOwned(objectToRelease)) {
            return objectToRelease;
        }

        // Check if current user is the owner, if not the owner then require ADMINISTRATIVE access.
        if(!OwnershipHelper.isOwnedBy(objectToRelease, SessionMgr.getPrincipal()))
          AccessControlHelper.manager.checkAccess(objectToRelease, AccessPermission.ADMINISTRATIVE);

        // A null Ownership is how release is expressed, and listeners see null as the new
        // ownership. The refresh flag also selects the transactional path, so with refresh false
        // the release stays in memory only.
        replaceOwnership((Ownership)null, objectToRelease, refresh);
        return objectToRelease;
    }

    /**
     * This assigns an <code>WTCollection</code> of <code>Ownables</code> to a 
     * <code>WTPrincipalReference</code>.
     * 
     * All <code>Ownable</code> objects need to be checked to see if they are persistent. 
     * If one of them is not persistent a <code>WTInvalidParameterException</code> is thrown.
     * If any of them is already owned a <code>WTException</code> is thrown with
     * <code>WTMessage</code>s from the "wt.ownership.ownershipResource" resource
     * naming the owned objects.
     * 
     * @param objectsToOwn   a <code>WTCollection</code> object holding <code>Ownable</code> 
     * 					objects to be assigned to <code>Ownable</code> objects
     * @param principal   the <code>WTPrincipal</code> to assign to <code>Ownable</code> objects. <code>WTPrincipal</code> can be a <code>WTUser</code> or <code>WTGroup</code>
     * 
     * @return <code>WTCollection</code> containing the <code>Ownable</code> objects now owned by <code>WTPrincipal</code>.
     * 
     * @exception WTException
     * 
     * @see wt.org.WTPrincipal
     * @see wt.org.WTUser
     * @see wt.org.WTGroup
     * @see wt.ownership.Ownable
     * @see wt.fc.PersistenceHelper#isPersistent
     * @see wt.util.WTException
     * @see wt.util.WTMessage
     */

    @Override
    public WTCollection assignOwnership(WTCollection objectsToOwn, WTPrincipal principal)
    	throws WTException
    {
        logger.debug("=> Entering assignOwnership(WTCollection, WT_Principal)");

        WTPrincipalReference principalRef;
        if(principal == null)
        {
            Object args[] = { "principal" };
            throw new WTInvalidParameterException(RESOURCE, "4", args);
        }
        // The principal's runtime class is checked, so subclasses of WTUser or WTGroup pass.
        if(!isPrincipalTypeSupported(principal.getClass()))
            throw new WTInvalidParameterException(RESOURCE, "6", null);
        principalRef = WTPrincipalReference.newWTPrincipalReference(principal);
        objectsToOwn = _assignOwnership(objectsToOwn, principalRef, true);
        return objectsToOwn;
    }

    /**
     * This assigns an <code>WTSet</code> of <code>Ownables</code> to a 
     * <code>WTPrincipalReference</code>.
     * 
     * All <code>Ownable</code> objects need to be checked to see if they are persistent. 
     * If one of them is not persistent a <code>WTInvalidParameterException</code> is thrown.
     * If any of them is already owned a <code>WTException</code> is thrown with
     * <code>WTMessage</code>s from the "wt.ownership.ownershipResource" resource
     * naming the owned objects.
     * 
     * @param objectsToOwn   a <code>WTSet</code> object holding <code>Ownable</code> 
     * 					objects to be assigned to <code>Ownable</code> objects
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed prior to setting new ownership.
     * @param principalRef   the <code>WTPrincipalReference</code> to assign to <code>Ownable</code> objects. <code>WTPrincipal</code> can be a <code>WTUser</code> or <code>WTGroup</code>
     * 
     * @return <code>WTSet</code> containing the <code>Ownable</code> objects now owned by the <code>WTPrincipalReference</code>.
     * 
     * @exception WTException
     * 
     * @see wt.org.WTPrincipal
     * @see wt.org.WTUser
     * @see wt.org.WTGroup
     * @see wt.ownership.Ownable
     * @see wt.fc.PersistenceHelper#isPersistent
     * @see wt.util.WTException
     * @see wt.ownership.StandardOwnershipService#assignOwnership(WTCollection, WTPrincipal)
     */

    @Override
    public WTSet assignOwnership(WTSet objectsToOwn, WTPrincipalReference principalRef, boolean refresh)
    	throws WTException
    {
        logger.debug("=> Entering assignOwnership(WTSet, WT_PrincipalReference, boolean)");

        if(principalRef == null)
        {
            Object args[] = { "principalRef" };
            throw new WTInvalidParameterException(RESOURCE, "4", args);
        }
        if(!isPrincipalTypeSupported(principalRef.getReferencedClass()))
            throw new WTInvalidParameterException(RESOURCE, "6", null);
        // The cast needs the collection returned by _assignOwnership, which is the refreshed one
        // when refresh is true, to be a WTSet.
        objectsToOwn = (WTSet)_assignOwnership(objectsToOwn, principalRef, refresh);
        return objectsToOwn;
    }

    /**
     * This grants ownership to the current user.
     * It refreshes the objects of the <code>WTCollection</code> and then
     * assigns the current user principal to them.
     * 
     * @param objectsToOwn   the <code>WTCollection</code> of <code>Ownables</code> to granted ownership.
     * 
     * @return a <code>WTCollection</code> containing the <code>Ownables</code> assigned.
     * 
     * @exception WTException
     * 
     * @see wt.ownership.StandardOwnershipService#takeOwnership(Ownable)
     */

    @Override
    public WTCollection takeOwnership(WTCollection objectsToOwn)
    	throws WTException
    {
        WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference((ObjectIdentifier)SessionHelper.manager.getPrincipalReference().getKey());
        // refresh is always true here, so the assignment is persisted in a transaction.
        return _assignOwnership(objectsToOwn, principalRef, true);
    }

    /**
     * Overloaded Method to release ownership of a <code>Collection</code>.
     * 
     * @param objectsToRelease  the <code>Collection</code> to release of ownership.
     * @return the <code>Collection</code> of <code>Ownable</code>s
     * @exception WTException
     * 
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(Ownable)
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(Ownable, boolean)
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(WTSet, boolean)
     * @see wt.ownership.Ownership
     * @see wt.fc.PersistenceHelper#isPersistent
     */

    @Override
    public WTCollection releaseOwnership(WTCollection objectsToRelease)
    	throws WTException
    {
        logger.debug("=> Entering releaseOwnership(WTCollection)");

	// keepCollection collects every object. notallowed collects only those owned by another
	// principal.
	WTCollection keepCollection = new WTArrayList(5);
	WTCollection notallowed = new WTArrayList(5);

        logger.debug("refresh the object");
	// The refreshed collection replaces the argument, is validated, and is what gets returned.
	objectsToRelease = CollectionsHelper.manager.refresh(objectsToRelease);
	CollectionsHelper.validate(objectsToRelease, Ownable.class);

        WTPrincipal currentPrincipal = SessionMgr.getPrincipal();
        for(Iterator ownableIterator = objectsToRelease.persistableIterator(); ownableIterator.hasNext();) {
            Ownable ownable = (Ownable)ownableIterator.next();

            // Objects owned by someone other than the current principal need ADMINISTRATIVE
            // access. Unowned ones need no check.
            if(OwnershipHelper.isOwned(ownable) && !OwnershipHelper.isOwnedBy(ownable, currentPrincipal)) {
            	notallowed.add(ownable);
            }

	// Every object goes into the replacement, including unowned ones, so they also receive events.
	// The single-object release skips these.
	keepCollection.add(ownable);
        }

        if(notallowed.size() > 0) {
            // One access check covers all such objects before any change, so one denial stops the
            // whole batch.
            AccessControlHelper.manager.checkAccess(notallowed, AccessPermission.ADMINISTRATIVE);
        }

	if(keepCollection.size() > 0) {
            // Always transactional, so the release is persisted.
            replaceOwnership((Ownership)null, keepCollection, true);
	}

	return objectsToRelease;
    }

    /**
     * Releases the <code>Ownership</code> from objects in a <code>WTSet</code>.
     * 
     * @param objectsToRelease   the <code>WTSet</code> of <code>Ownables</code> from
     * 					which to release their <code>Ownership</code>
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed prior to
     * releasing the ownership.
     *
     * @return a <code>WTSet</code> containing the <code>Ownables</code> released.
     * 
     * @exception WTException
     * 
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(Ownable)
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(Ownable, boolean)
     * @see wt.ownership.StandardOwnershipService#releaseOwnership(WTCollection)
     * @see wt.ownership.Ownership
     * @see wt.fc.PersistenceHelper#isPersistent
     */

    @Override
    public WTCollection releaseOwnership(WTSet objectsToRelease, boolean refresh)
    	throws WTException
    {
        logger.debug("=> Entering releaseOwnership(WTSet, boolean)");

	WTCollection keepCollection = new WTArrayList(5);
	WTCollection notallowed = new WTArrayList(5);

        if(refresh) {
            logger.debug("refresh the object");
            objectsToRelease = (WTSet)CollectionsHelper.manager.refresh(objectsToRelease);
        }

	CollectionsHelper.validate(objectsToRelease, Ownable.class);

        WTPrincipal currentPrincipal = SessionMgr.getPrincipal();

        for(Iterator ownableIterator = objectsToRelease.persistableIterator(); ownableIterator.hasNext();) {
            Ownable ownable = (Ownable)ownableIterator.next();
            // Throws on the first transient object. All changes happen after the loop, so none
            // have been made yet.
            if(!PersistenceHelper.isPersistent(ownable)) {
                throw new WTInvalidParameterException(RESOURCE, "7", null);
            }

            if(OwnershipHelper.isOwned(ownable) && !OwnershipHelper.isOwnedBy(ownable, currentPrincipal)) {
            	notallowed.add(ownable);
            }

        keepCollection.add(ownable);
        }

        if(notallowed.size() > 0) {
            AccessControlHelper.manager.checkAccess(notallowed, AccessPermission.ADMINISTRATIVE);
        }

	if(keepCollection.size() > 0) {
            // refresh doubles as the transaction flag. With false, ownership is cleared in memory
            // and not persisted.
            replaceOwnership((Ownership)null, keepCollection, refresh);
	}
	return objectsToRelease;
    }

    /**
     * This method replaces the Ownership for the specified 
     * <code>Ownable</code> object, and dispatches an <code>OwnershipServiceEvent</code>.
     * 
     * @param ownable   the <code>Ownable</code> applying its <code>Ownership</code> to the <code>Ownable</code>
     * @param objectToOwn   the <code>Ownable</code> getting the <code>Ownership</code>
     * @param useTransactionValue if the value is true, it creates a transaction to
     * dispatch events and update the new ownership; otherwise it only sets 
     * the <code>Ownership</code> on the <code>Ownable</code> without the transaction.
     *
     * @exception WTException
     * @exception OwnershipException
     * 
     * @see #replaceOwnership(Ownership, Ownable, boolean)
     * @see #replaceOwnership(Ownable, WTCollection)
     * @see #replaceOwnership(Ownership, WTCollection, boolean)
     * @see wt.ownership.Ownable
     */

    @Override
    public void replaceOwnership(Ownable ownable, Ownable objectToOwn, boolean useTransactionValue)
    	throws WTException, OwnershipException
    {
        Ownership ownership = ownable.getOwnership();
        replaceOwnership(ownership, objectToOwn, useTransactionValue);
    }
    
    /**
     * Changes the ownership for an <code>Ownable</code>,
     * dispatching a <code>OwnershipServiceEvent</code>.
     * 
     * @param ownable   the <code>Ownable</code> to get the new ownership.
     * @param principal   the <code>WTPrincipal</code> used to create a new ownership.
     * @param inTransaction if true, it changes the ownership in transaction.
     * 
     * @exception WTException
     * @exception OwnershipException
     * 
     * @see #replaceOwnership(Ownable, Ownable, boolean)
     * @see #replaceOwnership(Ownership, Ownable, boolean)
     * @see #replaceOwnership(Ownership, WTCollection, boolean)
     */

    @Override
    public void changeOwner(Ownable ownable, WTPrincipal principal, boolean inTransaction)
    	throws WTException, OwnershipException
    {
        logger.debug("=> Entering changeOwner(Ownable, WTPrincipal, boolean)");
        replaceOwnership(Ownership.newOwnership(principal), ownable, inTransaction);
    }

    /**
     * Changes ownership for a <code>WTCollection</code> of 
     * <code>Ownables</code>, dispatching a 
     * <code>OwnershipServiceEvent</code>.
     * 
     * @param objectsToOwn   the <code>WTCollection</code> of <code>Ownables</code> to get the new ownership.
     * @param principal   the <code>WTPrincipal</code> used to create a new ownership.
     * @param inTransaction if true, it changes the ownership in transaction.
     * 
     * @exception WTException
     * 
     * @see #replaceOwnership(Ownership, WTCollection, boolean)
     * @see #replaceOwnership(Ownable, Ownable, boolean)
     * @see #replaceOwnership(Ownership, Ownable, boolean)
     * 
     */

    @Override
    public void changeOwnership(WTCollection objectsToOwn, WTPrincipal principal, boolean inTransaction)
    	throws WTException, OwnershipException
    {
        logger.debug("=> Entering changeOwnership(WTCollection, WTPrincipal, boolean)");
    	replaceOwnership(Ownership.newOwnership(principal), objectsToOwn, inTransaction);
    }

    /**
     * Registers service-level events.
     * 
     * @param managerservice   the <code>ManagerService</code> object to register service-level events with.
     * 
     * @see wt.events.ManagerEventListener
     * @see wt.events.ManagerEvent
     * @see wt.services.ManagerService
     * 
     */

    @Override
    public void registerEvents(ManagerService managerservice)
    {
        // Both event branches must be registered before replaceOwnership dispatches them.
        managerservice.addEventBranch(OwnershipServiceEvent.generateEventKey("PRE_CHANGEOWNER"), OwnershipServiceEvent.class.getName(), "PRE_CHANGEOWNER");
        managerservice.addEventBranch(OwnershipServiceEvent.generateEventKey("POST_CHANGEOWNER"), OwnershipServiceEvent.class.getName(), "POST_CHANGEOWNER");
    }

    /**
     * Replaces the existing ownership with a new one.
     * <code>PRE_CHANGEOWNER</code> event is dispatched before begin of the changes and 
     * <code>POST_CHANGEOWNER</code> event is fired when done.
     * 
     * @param ownership   the <code>Ownership</code> applying to objects
     * @param objectsToOwn   the <code>WTCollection</code> of <code>Ownables</code> to get the new ownership.
     * @param useTransactionValue if true, it changes the ownership in transaction.
     * 
     * @exception WTException
     * @exception OwnershipException
     */

    private void replaceOwnership(Ownership ownership, WTCollection objectsToOwn, boolean useTransactionValue)
    	throws WTException, OwnershipException
    {
	WTCollection ownedCollection = new WTArrayList(5);

        // Fire pre events. Any participant can veto the operation.
        if(useTransactionValue) {

	   Transaction trx = null;
           try {
             trx = new wt.pom.Transaction();
             trx.start();

             // PRE_CHANGEOWNER fires inside the transaction before any object is changed. A veto
             // rolls back with nothing modified.
             dispatchVetoableMultiObjectEvent("PRE_CHANGEOWNER", objectsToOwn, ownership, useTransactionValue);

             // Give each object its own copy of the new ownership
             for(Iterator ownableIterator = objectsToOwn.persistableIterator(); ownableIterator.hasNext();)
             {
               Ownable ownable = (Ownable)ownableIterator.next();
               // Each object receives its own Ownership built from the given one, unlike the
               // single-object path, which sets the given instance directly.
               ownable.setOwnership(Ownership.newOwnership(ownership));
               ownedCollection.add(ownable);
             }

             // Persist the objects, then fire post events.
             dispatchVetoableMultiObjectEvent("POST_CHANGEOWNER", updateOwnership(ownedCollection), ownership, useTransactionValue);

	     // Commit happens only after the POST_CHANGEOWNER listeners return. If any step before it
	     // throws, trx is still non-null and the finally block rolls back both the update and the
	     // ownership changes.
	     trx.commit();
	     trx = null;
           } finally {

              // trx is cleared after commit, so rollback runs only when the work did not reach
              // commit.
              if (trx != null) {
                 trx.rollback();
              }
           }
        }
        else {

           // Without a transaction nothing is persisted. A PRE veto stops before any change, but a
           // POST veto leaves the in-memory ownership already set.
           dispatchVetoableMultiObjectEvent("PRE_CHANGEOWNER", objectsToOwn, ownership, useTransactionValue);

           // Give each object its own copy of the new ownership, without persisting
           for(Iterator ownableIterator = objectsToOwn.persistableIterator(); ownableIterator.hasNext();)
           {
               Ownable ownable = (Ownable)ownableIterator.next();
               ownable.setOwnership(Ownership.newOwnership(ownership));
               ownedCollection.add(ownable);
           }

           // Fire post events.
           dispatchVetoableMultiObjectEvent("POST_CHANGEOWNER", ownedCollection, ownership, useTransactionValue);
        }

    }

    /**
     * Replaces the existing ownership with a new one. <code>PRE_CHANGEOWNER</code> event is dispatched before begin of the changes and <code>POST_CHANGEOWNER</code> event is fired when done.
     * @param ownership   the <code>Ownership</code> applying its ownership to an <code>Ownable</code>
     * @param ownable   the <code>Ownable</code> getting the new ownership.
     * @param useTransactionValue if true, it changes the ownership in transaction.
     * @exception WTException
     * @exception OwnershipException
     */

    private void replaceOwnership(Ownership ownership, Ownable ownable, boolean useTransactionValue)
    	throws WTException, OwnershipException
    {
        if(useTransactionValue) {

	    Transaction trx = null;
            try {
               trx = new wt.pom.Transaction();
               trx.start();

               // Fire pre events.
               WTCollection assigned = new WTArrayList(1);
               assigned.add(ownable);

               dispatchVetoableMultiObjectEvent("PRE_CHANGEOWNER", assigned, ownership, useTransactionValue);
               // The object holds the given Ownership instance itself. It is set before the update
               // so the persisted value matches.
               ownable.setOwnership(ownership);

               // Only the ownership attribute is written.
               PersistenceServerHelper.manager.update(ownable, "ownership", ownership);

               // Fire post events.
               WTCollection updated = new WTArrayList(1);
               updated.add(ownable);
               dispatchVetoableMultiObjectEvent("POST_CHANGEOWNER", updated, ownership, useTransactionValue);

	       trx.commit();
	       trx = null;
           } finally {

              if (trx != null) {
                 trx.rollback();
              }
           }
        }
        else {

           // Fire pre events; the ownership is set without persisting it.
           WTCollection assigned = new WTArrayList(1);
           assigned.add(ownable);
           dispatchVetoableMultiObjectEvent("PRE_CHANGEOWNER", assigned, ownership, useTransactionValue);
           ownable.setOwnership(ownership);

           // Fire post event.
           WTCollection updated = new WTArrayList(1);
           updated.add(ownable);
           dispatchVetoableMultiObjectEvent("POST_CHANGEOWNER", updated, ownership, useTransactionValue);
        }
    }

    /**
     * Persists the objects with their updated ownership.
     * @param objectsToOwn a WTCollection
     * @return WTCollection
     * @exception WTException
     * @exception OwnershipException
     * @see wt.ownership.StandardOwnershipService#replaceOwnership(Ownership, WTCollection, boolean)
     * @see wt.fc.PersistenceServerHelper
     */

    private WTCollection updateOwnership(WTCollection objectsToOwn)
    	throws WTException, OwnershipException
    {
	PersistenceServerHelper.manager.update(objectsToOwn);
	return objectsToOwn;
    }

    /**
     * Overloaded method for assigning a <code>WTPrincipal</code> to an 
     * <code>Ownable</code>
     * 
     * @param objectToOwn   the <code>Ownable</code> to be assigned.
     * @param principalRef   the <code>WTPrincipalReference</code> used to create a new <code>Ownership</code>.
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed prior to setting new ownership.
     * 
     * @exception WTException
     * @exception OwnershipException if the <code>Ownable</code> is already owned.
     * 
     * @see wt.ownership.StandardOwnershipService#replaceOwnership(Ownership, Ownable, boolean)
     */

    private Ownable _assignOwnership(Ownable objectToOwn, WTPrincipalReference principalRef, boolean refresh)
    	throws WTException
    {
        // Refresh the object to prevent ownership conflicts.
        if(refresh)
        {
            logger.debug("refresh the object");
            // The refreshed instance is the one changed and returned.
            objectToOwn = (Ownable)PersistenceHelper.manager.refresh(objectToOwn);
        }

        // Only an unowned object can be assigned. An owned one raises OwnershipException before
        // any access check or event.
        if(!OwnershipHelper.isOwned(objectToOwn))
        {
            // Check for ADMINISTRATIVE access
            AccessControlHelper.manager.checkAccess(objectToOwn, AccessPermission.ADMINISTRATIVE);
            // refresh also selects the transactional path. With false, the new ownership is set in
            // memory only.
            replaceOwnership(Ownership.newOwnership(principalRef), objectToOwn, refresh);
        } else {
            throw new OwnershipException(RESOURCE, "1", null);
        }
        return objectToOwn;
    }

    /**
     * Overloaded method for assigning a <code>WTPrincipal</code> to a 
     * <code>WTCollection</code> of <code>Ownables</code>.
     * 
     * @param objectsToOwn   the <code>WTCollection</code> of <code>Ownables</code> to be assigned.
     * @param principalRef   the <code>WTPrincipalReference</code> used to create a new <code>Ownership</code>.
     * @param refresh if the value is true, the <code>Ownable</code> is refreshed prior to setting new ownership.
     * 
     * @exception WTException
     * @exception WTInvalidParameterException 
     * 
     * @see wt.org.WTPrincipal
     * @see wt.ownership.StandardOwnershipService#replaceOwnership(Ownership, WTCollection, boolean)
     */

    private WTCollection _assignOwnership(WTCollection objectsToOwn, WTPrincipalReference principalRef, boolean refresh)
    	throws WTException
    {
       	WTCollection ownedCollection = null;

        // Refresh the object to prevent ownership conflicts.
        if(refresh)
        {
            logger.debug("refresh the object");
            objectsToOwn = CollectionsHelper.manager.refresh(objectsToOwn);
        }

        // Validate that the objects are Ownables
        CollectionsHelper.validate(objectsToOwn, Ownable.class);

        // Validate access to assign ownership to principal.
        AccessControlHelper.manager.checkAccess(objectsToOwn, AccessPermission.ADMINISTRATIVE);


        // Check if already owned
        ownedCollection = new WTHashSet(2);
        // The loop throws at once on a transient object, but collects every owned one so the
        // message can list them all.
        for(Iterator i = objectsToOwn.persistableIterator(); i.hasNext();) {
            Ownable ownable = (Ownable)i.next();
            if(!PersistenceHelper.isPersistent(ownable)) {
                throw new WTInvalidParameterException(RESOURCE, "7", null);
            }
            if(OwnershipHelper.isOwned(ownable)) {
               ownedCollection.add(ownable);
            }
        }
        if(ownedCollection.size() > 0) {
           // The display identities of the owned objects become the message argument.
           WTMessage wtmessages[] = WTMessage.getMessages(RESOURCE, "5", new Object[] { IdentityFactory.getDisplayIdentities(ownedCollection) });
           throw new WTException(wtmessages);
        }
        // Reached only when no object is owned, so the assignment is all-or-nothing.
        replaceOwnership(Ownership.newOwnership(principalRef), objectsToOwn, refresh);
	return objectsToOwn;
    }

    /**
     * Verifies that a <code>WTPrincipalReference</code> is a <code>WTUser</code> 
     * or <code>WTGroup</code>.
     * 
     * @param c   the Class of <code>WTPrincipal</code> to identify supported types.
     * 
     * @return <code>boolean</code> return true if c is instance of WTUser or WTGroup, false otherwise
     * 
     * @see wt.org.WTGroup
     * @see wt.org.WTUser
     * @see wt.org.WTPrincipal
     * @see wt.org.WTPrincipalReference
     * 
     */
    private boolean isPrincipalTypeSupported(Class c)
    {
        // A null class is unsupported, and subclasses of WTUser or WTGroup are accepted.
        return c != null && (WTUser.class.isAssignableFrom(c) || WTGroup.class.isAssignableFrom(c));
    }
}
