/*
 * Turns a domain path into a stored AdministrativeDomain by walking down one name at a time, with
 * one database query per step. It builds the path back by walking parent references upward.
 * getDomainRef and getDomain(String) both end in getDomain(path, container), using the exchange
 * (site) container. changeAdministrativeDomain first checks the CHANGE_DOMAIN permission. For a
 * stored object it then runs, in one transaction, the PRE_CHANGE_DOMAIN event, the database update
 * and the POST_CHANGE_DOMAIN event. Both walks use isEmpty to tell a missing parent from a real
 * one.
 */
package wt.admin;

import java.io.Serializable;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The administrative domain service over the stored domains: a path ("/System", "/Default/Sub")
 * names a top domain of a container and the domains below it, one name per step.
 */
public class StandardAdministrativeDomainManager extends StandardManager implements AdministrativeDomainManager, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardAdministrativeDomainManager.class.getName();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardAdministrativeDomainManager newStandardAdministrativeDomainManager() throws WTException {
        StandardAdministrativeDomainManager instance = new StandardAdministrativeDomainManager();
        instance.initialize();
        return instance;
    }

    public AdminDomainRef getDomainRef(String path) throws WTException {
        AdministrativeDomain domain = getDomain(path);
        // Gives null when no domain exists at the path; otherwise a new reference to the domain
        // found.
        return (domain == null) ? null : AdminDomainRef.newAdminDomainRef(domain);
    }

    public AdministrativeDomain getDomain(String path) throws WTException {
        return getDomain(path, WTContainerHelper.service.getExchangeRef());
    }

    /** The leading "/" of the path may be left out ("System" is "/System"). */
    public AdministrativeDomain getDomain(String path, WTContainerRef container) throws WTException {
        // A null path or container gives null without any query.
        if (path == null || container == null)
            return null;
        AdministrativeDomain domain = null;
        // Splitting on '/' gives empty names for a leading, trailing or doubled slash, and these
        // are skipped. So "System" and "/System" resolve alike, and "/Default/Sub" looks up
        // Default, then Sub. For "/" the loop never runs and the result is null.
        for (String name : path.split("/")) {
            if (name.length() == 0)
                continue;
            // Each step queries every domain of that name in the container, whatever its parent;
            // the parent is checked afterwards in memory.
            QuerySpec spec = new QuerySpec(AdministrativeDomain.class);
            spec.appendWhere(new SearchCondition(AdministrativeDomain.class, "name", SearchCondition.EQUAL, name), new int[] { 0 });
            spec.appendAnd();
            spec.appendWhere(new SearchCondition(AdministrativeDomain.class, "containerReference.key.id", SearchCondition.EQUAL,
                    container.getObjectId().getId()), new int[] { 0 });
            AdministrativeDomain child = null;
            for (QueryResult result = PersistenceHelper.manager.find(spec); child == null && result.hasMoreElements();) {
                AdministrativeDomain candidate = (AdministrativeDomain) result.nextElement();
                AdminDomainRef parent = candidate.getParentDomainRef();
                // At the first step (domain still null) only a candidate with no parent, a top
                // domain, qualifies. Later steps need a candidate whose parent id equals the
                // domain found at the step before. The first qualifying row ends the scan.
                if ((domain == null) ? isEmpty(parent) : !isEmpty(parent) && parent.getObjectId().equals(PersistenceHelper.getObjectIdentifier(domain)))
                    child = candidate;
            }
            // A step that finds no match ends the walk with null, not with the partial result.
            if (child == null)
                return null;
            domain = child;
        }
        return domain;
    }

    /** A reference read from empty columns names no object. */
    private static boolean isEmpty(AdminDomainRef ref) {
        // A null reference, one with no object id, and one whose id has no class name all count as
        // no domain.
        return ref == null || ref.getObjectId() == null || ref.getObjectId().getClassname() == null;
    }

    public String getDomainPath(AdminDomainRef domainRef) throws WTException {
        StringBuilder path = new StringBuilder();
        // Walks up to the top domain, inserting each name at the front. For Sub under Default, the
        // first pass gives "/Sub" and the second "/Default/Sub". An empty reference gives "".
        for (AdminDomainRef ref = domainRef; !isEmpty(ref);) {
            AdministrativeDomain domain = (AdministrativeDomain) ref.getObject();
            path.insert(0, '/' + domain.getName());
            ref = domain.getParentDomainRef();
        }
        return path.toString();
    }

    /** The path followed by the name of the domain's container: "/System (Site)". */
    public String getDisplayDomainPath(AdminDomainRef domainRef) throws WTException {
        // domainRef must be non-null and must resolve to a domain before its container can be
        // read.
        AdministrativeDomain domain = (AdministrativeDomain) domainRef.getObject();
        String container = domain.getContainerName();
        // With no container name the bare path is returned, with no parenthesized suffix.
        return getDomainPath(domainRef) + ((container == null) ? "" : " (" + container + ")");
    }

    /**
     * A stored object is moved in the database between the PRE_ and POST_CHANGE_DOMAIN events; the
     * move keeps whether its domain is inherited.
     */
    public DomainAdministered changeAdministrativeDomain(DomainAdministered object, AdminDomainRef domain) throws WTException {
        // The access check runs first, for stored and unstored objects alike.
        AccessControlHelper.manager.checkAccess(object, AccessPermission.CHANGE_DOMAIN);
        // An object that is not stored only gets its reference set in memory: no events fire and
        // no transaction starts.
        if (!(object instanceof Persistable && PersistenceHelper.isPersistent(object))) {
            object.setDomainRef(domain);
            return object;
        }
        // One-element lists let the event pair this object with this domain when it is split per
        // target.
        WTList targets = new WTArrayList(1);
        targets.add(object);
        WTList domains = new WTArrayList(1);
        domains.add(domain);
        // If anything between start and commit throws, trx stays non-null and finally rolls back
        // the database update. A throw from a PRE_CHANGE_DOMAIN listener comes before
        // setDomainRef, so the object in memory keeps its old domain in that case.
        Transaction trx = new Transaction();
        try {
            trx.start();
            dispatch(AdministrativeDomainManagerEvent.PRE_CHANGE_DOMAIN, targets, domains);
            object.setDomainRef(domain);
            PersistenceServerHelper.manager.update((Persistable) object);
            dispatch(AdministrativeDomainManagerEvent.POST_CHANGE_DOMAIN, targets, domains);
            trx.commit();
            // Clearing trx after commit tells finally there is nothing to roll back.
            trx = null;
        } finally {
            if (trx != null)
                trx.rollback();
        }
        return object;
    }

    private void dispatch(String type, WTList targets, WTList domains) throws WTException {
        AdministrativeDomainManagerEvent event = new AdministrativeDomainManagerEvent(type, targets, domains);
        getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
    }
}
