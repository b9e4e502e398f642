/*
 * Manages session iterations: uncommitted iterations of a versioned object that belong to one
 * principal, who later commits or deletes them. createSessionIteration, commitSessionIteration and
 * deleteSessionIteration each call their validate method first. Each then does its persistence
 * work inside one Transaction, with vetoable PRE_ and POST_ SessionIterationEvents dispatched
 * around the store, update or delete. Listeners added at startup enforce the same rules when other
 * services create iterations of, modify, delete or check out SessionEditedIteration objects. A
 * MethodContext flag set by deleteSessionIteration tells the delete listeners that validation and
 * session events are already handled.
 */
package wt.vc.sessioniteration;

import java.io.Serializable;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AdHocAccessKey;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.folder.FolderServerHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.AdHocStringVersioned;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.Versioned;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

public class StandardSessionIterationService extends StandardManager
        implements SessionIterationService, SessionIterationServerService, Serializable {

    /**
     * Resource bundle name passed with a message key to every WTException and WTMessage that the
     * public methods raise; the listeners spell the same bundle name out literally.
     */
    private static final String RESOURCE = "wt.vc.sessioniteration.sessioniterationResource";
    private static final String CLASSNAME = StandardSessionIterationService.class.getName();
    /**
     * Path of the administrative domain, looked up under the exchange container, that
     * createSessionIteration assigns to iterations that are not Foldered.
     */
    private static final String SESSION_ITERATION_DOMAIN_PATH = "/SessionIterationDomain";
    /**
     * MethodContext key that deleteSessionIteration puts in place around its delete call; the
     * PRE_DELETE and POST_DELETE persistence listeners skip their work while it is present.
     */
    private static final String SESSION_DELETE_KEY = "SessionDeleteKey";
    /**
     * Value stored under SESSION_DELETE_KEY; only the key's presence is tested with containsKey,
     * so this value is never read.
     */
    private static final Boolean NULL = Boolean.TRUE;
    /**
     * Filled once by the static initializer below from the local property
     * wt.access.key.sessioniteration, with "6" when the property is absent.
     */
    private static String SESSIONITERATION_KEY;

    /**
     * Returned as the conceptual class name, which also names each listener adapter registered in
     * performStartupProcess.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Events handled by SessionIteration service manager
     */
    public void registerEvents(ManagerService manager) {

        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "PRE_CREATE_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "PRE_CREATE_SESSION_ITERATION");
        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "POST_CREATE_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "POST_CREATE_SESSION_ITERATION");
        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "PRE_COMMIT_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "PRE_COMMIT_SESSION_ITERATION");
        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "POST_COMMIT_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "POST_COMMIT_SESSION_ITERATION");
        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "PRE_DELETE_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "PRE_DELETE_SESSION_ITERATION");
        manager.addEventBranch(SessionIterationEvent.generateEventKey(SessionIterationEvent.class, "POST_DELETE_SESSION_ITERATION"),
                SessionIterationEvent.class.getName(),
                "POST_DELETE_SESSION_ITERATION");

    }

    /**
     * Performs any startup logic required by this service.
     */
    protected synchronized void performStartupProcess() throws ManagerException {
        // Runs the base manager startup before this service adds its own listeners to the manager
        // service.
        super.performStartupProcess();

        // Vetoes NEW_ITERATION events that would break session rules, whichever service creates
        // the iteration.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     // Only SessionEditedIteration targets are checked;
                                                     // the predecessor is fetched once and reused by
                                                     // every test below.
                                                     VersionControlServiceEvent vce = (VersionControlServiceEvent) object;
                                                     if (vce.getIteration() instanceof SessionEditedIteration) {
                                                         SessionEditedIteration current = (SessionEditedIteration) vce.getIteration();
                                                         SessionEditedIteration predecessor = (SessionEditedIteration) VersionControlHelper.service.predecessorOf(current);
                                                         // For a session iteration, each identity the new
                                                         // iteration shares with its predecessor must match;
                                                         // any mismatch throws message 13.
                                                         if (SessionIterationHelper.isSessionIteration(current)) {
                                                             // A session iteration with no predecessor is
                                                             // rejected with message 12 before any comparison
                                                             // could dereference the null predecessor.
                                                             if (predecessor == null)
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "12", null);
                                                             // The version series must match when the object is
                                                             // Versioned; the predecessor is cast the same way
                                                             // and is assumed to be the same kind of object.
                                                             if ((current instanceof Versioned) &&
                                                                     (!(((Versioned) current).getVersionIdentifier().getSeries().equals(((Versioned) predecessor).getVersionIdentifier().getSeries()))))
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                             // The one-off version series must also match for
                                                             // OneOffVersioned objects.
                                                             if ((current instanceof OneOffVersioned) &&
                                                                     (!(((OneOffVersioned) current).getOneOffVersionIdentifier().getSeries().equals(((OneOffVersioned) predecessor).getOneOffVersionIdentifier().getSeries()))))
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                             // The iteration series must match for every session
                                                             // iteration.
                                                             if (!(current.getIterationIdentifier().getSeries().equals(predecessor.getIterationIdentifier().getSeries()))) {
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                             }if ((current instanceof ViewManageable) &&
                                                                       ( (ViewHelper.getView((ViewManageable) current) != null) ^ (ViewHelper.getView((ViewManageable) predecessor) != null)))
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                             // The XOR check before this rejects a view on one
                                                             // side only, for example a view on current but none
                                                             // on the predecessor; when both have views, this
                                                             // check requires them to be the same persisted view.
                                                             if ((current instanceof ViewManageable) &&
                                                                    (ViewHelper.getView((ViewManageable) current) != null) &&
                                                                  !PersistenceHelper.isEquivalent(ViewHelper.getView((ViewManageable)current), 
                                                                     ViewHelper.getView((ViewManageable)predecessor)) )
                                                                  throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                             // The ad hoc version string must be equal for
                                                             // AdHocStringVersioned objects.
                                                             if ((current instanceof AdHocStringVersioned) &&
                                                                     (!(((AdHocStringVersioned) current).getAdHocStringIdentifier().equals(((AdHocStringVersioned) predecessor).getAdHocStringIdentifier()))))
                                                                 throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "13", null);
                                                         }
                                                         // Runs for every SessionEditedIteration, session or
                                                         // not: an iteration may not be built on a
                                                         // predecessor that is itself a session iteration, so
                                                         // session iterations never chain.
                                                         if ((predecessor != null) &&
                                                                 (SessionIterationHelper.isSessionIteration(predecessor))) {
                                                             throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "2", null);
                                                         }
                                                         // For Workable objects, neither the new iteration
                                                         // nor its predecessor may be checked out;
                                                         // predecessor is tested only when it is non-null.
                                                         if (((current instanceof Workable)) &&
                                                                 (((predecessor != null) && (WorkInProgressHelper.isCheckedOut((Workable) predecessor))) ||
                                                                         (WorkInProgressHelper.isCheckedOut((Workable) current)))) {
                                                             throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "14", null);
                                                         }
                                                     }
                                                 }
                                             }
                , VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));

        // Vetoes PRE_MODIFY of a SessionEditedIteration that is not a session iteration unless it
        // is Foldered and sits in a personal cabinet.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     PersistenceManagerEvent pme = (PersistenceManagerEvent) object;
                                                     if (pme.getTarget() instanceof SessionEditedIteration) {
                                                         SessionEditedIteration iter = (SessionEditedIteration) pme.getTarget();
                                                         // The condition reduces to: not a session iteration
                                                         // and not (Foldered and in a personal cabinet);
                                                         // either of those two cases lets the modify go
                                                         // ahead.
                                                         if ((!(SessionIterationHelper.isSessionIteration(iter))) &&
                                                                 ((!(iter instanceof Foldered)) ||
                                                                         ((iter instanceof Foldered) &&
                                                                                 (!(FolderHelper.inPersonalCabinet((Foldered) iter)))))) {
                                                             throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "16", null);
                                                         }
                                                     }
                                                 }
                                             }
                , PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));

        // Applies the same rule as the PRE_MODIFY listener to PREPARE_FOR_MODIFICATION, so both
        // stages of an edit are guarded.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     PersistenceManagerEvent pme = (PersistenceManagerEvent) object;
                                                     if (pme.getTarget() instanceof SessionEditedIteration) {
                                                         SessionEditedIteration iter = (SessionEditedIteration) pme.getTarget();
                                                         if ((!(SessionIterationHelper.isSessionIteration(iter))) &&
                                                                 ((!(iter instanceof Foldered)) ||
                                                                         ((iter instanceof Foldered) &&
                                                                                 (!(FolderHelper.inPersonalCabinet((Foldered) iter)))))) {
                                                             throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "16", null);
                                                         }
                                                     }
                                                 }
                                             }
                , PersistenceManagerEvent.generateEventKey("PREPARE_FOR_MODIFICATION"));

        // Makes a direct persistence delete of a session iteration validate and fire
        // PRE_DELETE_SESSION_ITERATION, as deleteSessionIteration does.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     PersistenceManagerEvent pme = (PersistenceManagerEvent) object;
                                                     if (pme.getTarget() instanceof SessionEditedIteration) {
                                                         SessionEditedIteration iter = (SessionEditedIteration) pme.getTarget();
                                                         // Skipped while SESSION_DELETE_KEY is in the method
                                                         // context: deleteSessionIteration has then already
                                                         // validated and dispatched the event, so it is not
                                                         // sent twice.
                                                         if ((SessionIterationHelper.isSessionIteration(iter)) &&
                                                                 (!(MethodContext.getContext().containsKey(SESSION_DELETE_KEY)))) {
                                                             // Validation throws if the current session principal
                                                             // is not the owner, which vetoes the whole
                                                             // persistence delete.
                                                             validateDeleteSessionIteration(iter);
                                                             getManagerService().dispatchVetoableEvent(new SessionIterationEvent("PRE_DELETE_SESSION_ITERATION", iter),
                                                                     SessionIterationEvent.generateEventKey("PRE_DELETE_SESSION_ITERATION"));
                                                         }
                                                     }
                                                 }
                                             }
                , PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // Counterpart of the PRE_DELETE listener: fires POST_DELETE_SESSION_ITERATION after a
        // direct persistence delete of a session iteration.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     PersistenceManagerEvent pme = (PersistenceManagerEvent) object;
                                                     if (pme.getTarget() instanceof SessionEditedIteration) {
                                                         SessionEditedIteration iter = (SessionEditedIteration) pme.getTarget();
                                                         // The same flag test as in the PRE_DELETE listener
                                                         // avoids sending a second event when the delete came
                                                         // from deleteSessionIteration.
                                                         if ((SessionIterationHelper.isSessionIteration(iter)) &&
                                                                 (!(MethodContext.getContext().containsKey(SESSION_DELETE_KEY)))) {
                                                             getManagerService().dispatchVetoableEvent(new SessionIterationEvent("POST_DELETE_SESSION_ITERATION", iter),
                                                                     SessionIterationEvent.generateEventKey("POST_DELETE_SESSION_ITERATION"));
                                                         }
                                                     }
                                                 }
                                             }
                , PersistenceManagerEvent.generateEventKey("POST_DELETE"));

        // Vetoes check-out of a session iteration with message 15; other SessionEditedIteration
        // objects pass through.
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
                                                 public void notifyVetoableEvent(Object object)

                                                         throws WTException {
                                                     WorkInProgressServiceEvent wipe = (WorkInProgressServiceEvent) object;
                                                     if ((wipe.getTarget() instanceof SessionEditedIteration) &&
                                                             (SessionIterationHelper.isSessionIteration((SessionEditedIteration) wipe.getTarget()))) {
                                                         throw new WTException("wt.vc.sessioniteration.sessioniterationResource", "15", null);
                                                     }
                                                 }
                                             }
                , WorkInProgressServiceEvent.generateEventKey("PRE_CHECKOUT"));
    }

    /**
     * Factory that builds the service and calls initialize before returning it, so callers get a
     * manager that is ready to use.
     */
    public static StandardSessionIterationService newStandardSessionIterationService()
            throws WTException {
        StandardSessionIterationService instance = new StandardSessionIterationService();
        instance.initialize();
        return instance;
    }

    static {
        // Any failure while reading local properties is printed and rethrown as
        // ExceptionInInitializerError, so the class fails to load instead of running with the key
        // unset.
        try {
            SESSIONITERATION_KEY = WTProperties.getLocalProperties().getProperty("wt.access.key.sessioniteration", "6");
        } catch (Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Get a SessionIteration for the given Editable object.
     *
     * @param editable The object to retrieve a session iteration for.
     * @return The SessionIteration for <code>editable</code>. Returns
     *         <B>null</B> if none exists. Throws a <CODE>WTException</CODE> if
     *         if fails for other reasons.
     */
    public SessionEditedIteration getSessionIteration(SessionEditedIteration editable, WTPrincipal user)
            throws WTException {

        // Starts from editable; if editable is another principal's session iteration, the search
        // below moves to its predecessor so siblings of the same base iteration are found.
        SessionEditedIteration predecessor = editable;
        // A null user means the current session principal; every public method here resolves the
        // principal the same way.
        WTPrincipal principal = (user != null) ? user : SessionHelper.manager.getPrincipal();

        // Short cut: a session iteration that already belongs to this principal is returned
        // without querying.
        if (SessionIterationHelper.isSessionIteration(editable)) {
            if (principal.equals(editable.getSessionOwner().getPrincipal())) {
                return editable;
            }
            predecessor = (SessionEditedIteration) VersionControlHelper.service.predecessorOf(editable);
        }
        // The query covers editable's exact class only, because descendant classes are turned off
        // below.
        QuerySpec query = new QuerySpec(editable.getClass());
        try {
            query.setDescendantQuery(false);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        // Matches iterations whose predecessor is the base iteration and whose session owner is
        // the principal; together these pick out this principal's session iteration of that base.
        query.appendWhere(new SearchCondition(SessionEditedIteration.class,
                "iterationInfo.predecessor.key",
                "=",
                PersistenceHelper.getObjectIdentifier(predecessor)));
        query.appendAnd();
        query.appendWhere(new SearchCondition(SessionEditedIteration.class,
                "sessionOwner.key",
                "=",
                PersistenceHelper.getObjectIdentifier(principal)));
        // When several rows match, only the first one returned is used; an empty result gives
        // null.
        QueryResult qr = PersistenceHelper.manager.find(query);
        if ((qr != null) && (qr.size() > 0)) {
            return (SessionEditedIteration) qr.nextElement();
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure throws. The object must be persisted and
     * the latest iteration, must not already be a session iteration, and must not be checked out.
     * The principal must then have MODIFY access. Last, the principal must not already own a
     * session iteration of it, which getSessionIteration checks with a query.
     */
    public void validateCreateSessionIteration(SessionEditedIteration editable, WTPrincipal user)throws WTException{
        //exists persisted object
        if(!(PersistenceHelper.isPersistent(editable)))
            throw new WTException(RESOURCE, "0", null);

        //is latest iteration
        if(!(VersionControlHelper.isLatestIteration(editable)))
            throw new WTException(RESOURCE, "1", null);

        //already a session iteration
        if(SessionIterationHelper.isSessionIteration(editable))
            throw new WTException(RESOURCE, "2", null);

        //is workable and checked out
        if((editable instanceof Workable)  && (WorkInProgressHelper.isCheckedOut((Workable)editable)))
            throw new WTException(RESOURCE, "14", null);

        // principal has access?
        WTPrincipal principal = (user != null) ? user : SessionHelper.manager.getPrincipal();
        // When access is denied, a NOT_AUTHORIZED access event carrying message 3 is emitted
        // before the same message is thrown, so the refusal is both recorded and reported.
        if( !AccessControlHelper.manager.hasAccess(principal, editable, AccessPermission.MODIFY) ) {
            Object[] args = {IdentityFactory.getDisplayIdentity(editable)};
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED",editable,AccessPermission.MODIFY,new WTMessage(RESOURCE, "3", args));
            throw new WTException(RESOURCE, "3", args);
        }

        //exists?
        if(getSessionIteration(editable, user) != null)
            throw new WTException(RESOURCE, "4", new Object[]{IdentityFactory.getDisplayIdentity(editable)});
    }


    /** Creates an iteration of <code>editable</code> for
     *  the session owner with optional <code>note</code>.
     *
     *  @param  editable The object for which an iteration is to be created.
     *  @param  user The user who will be the session owner.
     *  @param  note A note specific to this iteration.
     *  @return Returns an iteration of <code>editable</code> for the session owner.
     *
     *  @exception wt.util.WTException
     *
     *  @see wt.fc.PersistenceHelper
     *
    */

    public SessionEditedIteration createSessionIteration(SessionEditedIteration editable, WTPrincipal user, String note)
                throws WTException{

        // Remains null unless the transaction below commits; any exception leaves the method
        // before the return statement.
        SessionEditedIteration current = null;
        WTPrincipal principal = (user != null) ? user : SessionHelper.manager.getPrincipal();
        // Validation runs before the transaction starts, so a rejected request never opens one.
        validateCreateSessionIteration(editable, principal);

        // The store, the permission grant and both events share this transaction; trx is set to
        // null only after a successful commit, so the finally block rolls back every other path.
        Transaction trx = new Transaction();
        try {
            try{
                trx.start();

                // Builds the new, not yet stored, iteration from editable; the NEW_ITERATION
                // listener vetoes it at this point if the session rules are broken.
                SessionEditedIteration newIter = (SessionEditedIteration)VersionControlHelper.service.newIteration(editable, false);
                if(note != null) {
                    VersionControlHelper.setNote(newIter, note);
                }

                // The session owner is what later identifies this object as the principal's
                // session iteration in getSessionIteration and the validate methods.
                newIter.setSessionOwner(WTPrincipalReference.newWTPrincipalReference(principal));

                boolean prevValue = false;
                // Foldered iterations go into the principal's personal cabinet under "Checked
                // Out"; the PRE_MODIFY listeners allow edits to SessionEditedIteration objects
                // that sit in a personal cabinet.
                if (editable instanceof Foldered)
                {
                    FolderHelper.assignLocation((Foldered)newIter,FolderHelper.service.getFolder(FolderHelper.getFolderPath(FolderHelper.service.getPersonalCabinet(principal))+ "/Checked Out"));
                }
                else
                {
                    //this is a new, cabinetless, domain-less iteration
                    AdministrativeDomain adminDomain = AdministrativeDomainHelper.manager.getDomain(SESSION_ITERATION_DOMAIN_PATH, WTContainerHelper.getExchangeRef());
                    // If the session iteration domain does not exist, the domain reference is set
                    // to null instead of failing.
                    if (adminDomain != null)
                    {
                        newIter.setDomainRef(AdminDomainRef.newAdminDomainRef(adminDomain));
                    }
                    else
                    {
                        newIter.setDomainRef(null);
                    }

                    // Access enforcement is turned off only around the permission grant, and the
                    // earlier setting is restored in the finally block even if the grant throws.
                    prevValue = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
                        //grant owner explicit ALL permission on this local iteration
                        AccessControlServerHelper.manager.setPermissions(newIter, WTPrincipalReference.newWTPrincipalReference(principal), new AccessPermissionSet(AccessPermission.ALL), AdHocAccessKey.WNC_SESSION_ITERATION);
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(prevValue);
                    }
                }

                /**
                 * created abortable pre-create event for SessionIteration
                 * service that ends up using that info
                 */

                SessionIterationEvent sie = new SessionIterationEvent("PRE_CREATE_SESSION_ITERATION", newIter);
                // Any listener can veto the creation here, before the CREATE access check and the
                // store.
                getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey("PRE_CREATE_SESSION_ITERATION"));


                // The CREATE check runs against the fully set up iteration, after the domain and
                // the owner's ad hoc permissions are in place.
                AccessControlHelper.manager.checkAccess(newIter, AccessPermission.CREATE);

                // The new iteration is stored with the create stamp of editable rather than a
                // fresh one.
                current = (SessionEditedIteration) PersistenceServerHelper.manager.store(newIter,editable.getPersistInfo().getCreateStamp(),null);
                // Refreshed so the POST_CREATE event carries the stored state; it is refreshed
                // again afterwards in case a listener changed it.
                current = (SessionEditedIteration) PersistenceHelper.manager.refresh(current);
                sie = new SessionIterationEvent("POST_CREATE_SESSION_ITERATION",current);
                getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey("POST_CREATE_SESSION_ITERATION"));

                current = (SessionEditedIteration) PersistenceHelper.manager.refresh(current);
                trx.commit();
                trx = null;

            }catch(WTPropertyVetoException wpve){
                // Property veto errors raised while the iteration is set up are wrapped as
                // WTException; the finally block still rolls the transaction back.
                throw new WTException(wpve);
            }
        }finally{
            if(trx!=null)
                trx.rollback();
        }
        return current;
    }

    /**
     * Ordered checks for a commit. The object must be persisted and a session iteration, and the
     * current session principal must be its owner. Its predecessor, restored by object id, must
     * still be the latest iteration. If Workable, the predecessor must not be checked out, and the
     * current principal must have MODIFY access on it.
     */
    public void validateCommitSessionIteration(SessionEditedIteration editable) throws WTException{
        //is persistent object?
        if(!(PersistenceHelper.isPersistent(editable)))
            throw new WTException(RESOURCE, "5", null);

        //not session iteration
        if(!(SessionIterationHelper.isSessionIteration(editable)))
            throw new WTException(RESOURCE, "7", null);

        //is session owner
        if(!(SessionHelper.manager.getPrincipal().equals(editable.getSessionOwner().getPrincipal())))
            throw new WTException(RESOURCE, "8", null);

        //predecessor is not latest iteration
        SessionEditedIteration predecessor = (SessionEditedIteration)PersistenceServerHelper.manager.restore(editable.getIterationInfo().getPredecessor().getObjectId());
        // Fails if the base object gained another iteration after the session began; committing
        // would otherwise supersede an older iteration.
        if(!(VersionControlHelper.isLatestIteration(predecessor)))
            throw new WTException(RESOURCE, "6", new Object[]{IdentityFactory.getDisplayIdentity(editable)});

        //predecessor is workable and checked out
        if((predecessor instanceof Workable) && (WorkInProgressHelper.isCheckedOut((Workable)predecessor)))
            throw new WTException(RESOURCE, "17", null);

        // user has proper access on predecessor?
        if(!(AccessControlHelper.manager.hasAccess(predecessor, AccessPermission.MODIFY))){
            // As in create validation, the NOT_AUTHORIZED access event is emitted before message
            // 18 is thrown.
            Object[] args = {IdentityFactory.getDisplayIdentity(predecessor)};
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED",predecessor,AccessPermission.MODIFY,new WTMessage(RESOURCE, "18", args));
            throw new WTException(RESOURCE, "18", args);

        }
    }
    /**
     *  This method commits a session iteration. It supersedes the predecessor
     *  and updates the predecessor with the data in the session iteration.
     *  After it's called the same object will still exist, but will be a
     *  new iteration of the predecessor.
     * <p>
     * @param editable   The modified session iteration
     * @param note       A note to store for the comitted session iteration.
     *
     * @return The session iteration as a new iteration of its predecessor.
    **/
    public SessionEditedIteration commitSessionIteration(SessionEditedIteration editable, String note)
        throws WTException{

        // Null until the transaction commits; a failed commit throws instead of returning.
        SessionEditedIteration committed = null;

        // Validation happens outside the transaction, so nothing starts when the caller is not the
        // owner or the base has moved on.
        validateCommitSessionIteration(editable);

        // The removal, supersede, update and both events share this transaction; the finally block
        // rolls back unless trx was nulled after the commit.
        Transaction trx = new Transaction();
        try{
            try{
                trx.start();

                // The session iteration's control branch is removed inside the transaction, so a
                // later veto or failure rolls the removal back as well.
                PersistenceServerHelper.manager.remove(VersionControlServerHelper.getControlBranch(editable));
                SessionEditedIteration latest = (SessionEditedIteration) VersionControlHelper.service.predecessorOf(editable);
                SessionEditedIteration newIteration = editable;
                // Supersede makes the session iteration's data the new iteration after the current
                // latest; committed is the object used from here on.
                committed = (SessionEditedIteration) VersionControlHelper.service.supersede(latest, newIteration);
                if(note != null) {
                    VersionControlHelper.setNote(committed, note);
                }
                // Clearing the owner takes the committed iteration out of the session-iteration
                // queries, which match on the session owner.
                committed.setSessionOwner(null);

                // Foldered results move from the personal cabinet back to the predecessor's folder
                // with access enforcement briefly off; other objects take the predecessor's domain
                // and a copy of its permissions instead.
                if (newIteration instanceof Foldered)
                {
                    boolean prevValue = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
                        FolderServerHelper.service.setFolderChange((Foldered)committed, FolderHelper.getFolder((Foldered)latest));
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(prevValue);
                    }
                }
                else
                {
                    committed.setDomainRef(latest.getDomainRef());
                    AccessControlServerHelper.manager.copyPermissions(latest, committed);
                }

                /**
                 * abortable pre-commit event for SessionIteration
                 * service that ends up using that info
                 */

                SessionIterationEvent sie = new SessionIterationEvent("PRE_COMMIT_SESSION_ITERATION", committed);
                // Listeners may veto before the update is written; a veto rolls back the whole
                // commit, including the branch removal.
                getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey("PRE_COMMIT_SESSION_ITERATION"));

                // The update writes the committed iteration after the owner has been cleared and
                // its location restored; the PRE_MODIFY listeners then check that state.
                PersistenceServerHelper.manager.update(committed);
                sie = new SessionIterationEvent("POST_COMMIT_SESSION_ITERATION",committed);
                getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey("POST_COMMIT_SESSION_ITERATION"));

                trx.commit();
                trx = null;

            }catch(WTPropertyVetoException wpve){
                // Property veto errors are wrapped as WTException; the transaction is still rolled
                // back by the finally block.
                throw new WTException(wpve);
            }

        } finally{
                if(trx!=null) trx.rollback();
        }

       return committed;
    }

    /**
     * Three ordered checks: the object must be persisted, must be a session iteration, and must
     * belong to the current session principal; the PRE_DELETE listener also calls this for direct
     * persistence deletes.
     */
    public void validateDeleteSessionIteration(SessionEditedIteration editable) throws WTException{
        //is persistent object?
        if(!(PersistenceHelper.isPersistent(editable)))
            throw new WTException(RESOURCE, "9", null);

        //not session iteration
        if(!(SessionIterationHelper.isSessionIteration(editable)))
            throw new WTException(RESOURCE, "10", null);

        //is session owner
        if(!(SessionHelper.manager.getPrincipal().equals(editable.getSessionOwner().getPrincipal())))
            throw new WTException(RESOURCE, "11", null);
     }

    /**
     *  This method deletes an existing session iteration, but it will fail
     *  if the current principal is not the current session iteration owner.
     *
     * @param editable  The iteration to destroy.
     *
     * @return
     *   The deleted iteration
    **/

    public SessionEditedIteration deleteSessionIteration(SessionEditedIteration editable)
        throws WTException{

        SessionIterationEvent sie;
        SessionEditedIteration deleted = null;
        // Validated before the transaction; the PRE_DELETE persistence listener will not validate
        // again because the flag is set before the delete.
        validateDeleteSessionIteration( editable );

        Transaction trx = new Transaction();
        try{
            trx.start();

            // The session pre-delete event is dispatched here, inside the transaction, so a veto
            // rolls back before anything is deleted.
            sie = new SessionIterationEvent("PRE_DELETE_SESSION_ITERATION" ,  editable );
            getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey ("PRE_DELETE_SESSION_ITERATION"));
            // Sets the flag that makes the persistence delete listeners skip validation and event
            // dispatch during the delete call on the next line.
            MethodContext.getContext().put(SESSION_DELETE_KEY, NULL);
            deleted = (SessionEditedIteration)PersistenceHelper.manager.delete( editable );
            // The flag is removed straight after the delete, so later persistence deletes in the
            // same method context are handled by the listeners again.
            MethodContext.getContext().remove(SESSION_DELETE_KEY);
            sie = new SessionIterationEvent("POST_DELETE_SESSION_ITERATION",  deleted );
            getManagerService().dispatchVetoableEvent(sie, SessionIterationEvent.generateEventKey ("POST_DELETE_SESSION_ITERATION"));

            // Commit follows the POST_DELETE event, so a veto from a post-delete listener still
            // undoes the delete.
            trx.commit();
            trx = null;

        } finally{
            if (trx != null) trx.rollback();
        }

        return deleted;
    }

    /**
     *  Get the list of session iterations for the given object. <P>
     * @param owner  The object to find session iterations for.
     * @return The <CODE>wt.fc.QueryResult</CODE> object that holds the children.<P>
     * @see
     *     SessionEditedIteration
    **/
    public QueryResult getSessionIterations(SessionEditedIteration owner)
            throws WTException {

        // Lists the session iterations of owner, each principal's included; like
        // getSessionIteration, it covers owner's exact class only.
        QuerySpec query = new QuerySpec(owner.getClass());

        try {
            query.setDescendantQuery(false);
        }catch(WTPropertyVetoException wpve){
            throw new WTException(wpve);
        }

        // The predecessor condition selects iterations built directly on owner.
        query.appendWhere(new SearchCondition(SessionEditedIteration.class,
                                              "iterationInfo.predecessor.key",
                                              "=",
                                              PersistenceHelper.getObjectIdentifier(owner)));
        query.appendAnd();
        // This boolean form of SearchCondition tests sessionOwner for null; false keeps only rows
        // whose session owner is set, so ordinary iterations of owner are left out.
        query.appendWhere(new SearchCondition(SessionEditedIteration.class,
                                              "sessionOwner",false));
        // The result is returned as a QueryResult, which may be empty when no principal has a
        // session iteration of owner.
        return PersistenceServerHelper.manager.query(query);
    }
}
