package wt.inf.team;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerCreateRequest;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Creates a container whose team is managed by the container team service, in one transaction and
 * in steps that subclasses extend: whether it can create the request's container, its attributes
 * before it is stored (with its team information), its system domains once stored (with its
 * cabinets), and the last steps (the container is then activated by the subclass or left as stored).
 */
public abstract class AbstractContainerTeamManagedCreator implements Serializable {

    static final long serialVersionUID = 1L;

    /** Runs the steps on the request's container, and returns the container created. */
    public WTContainer create(WTContainerCreateRequest request) throws WTException {
        // A refused request throws before any transaction is opened, so nothing is stored.
        if (!canCreate(request))
            throw new WTException("Cannot create " + request.getContainer());
        Transaction trx = new Transaction();
        try {
            trx.start();
            request.setContainer(setPrePersistAttributes(request));
            // The team information is made before the store so the container is stored with it in
            // line; the subclass's pre-persist attributes are set first.
            ContainerTeamHelper.teamInfo((ContainerTeamManaged) request.getContainer());
            // Cabinets come only after the store, as the new cabinet refers to the container; it
            // is stored in the same transaction.
            request.setContainer(initializeCabinets((WTContainer) PersistenceHelper.manager.store(request.getContainer())));
            request.setContainer(initializeSystemDomains(request));
            WTContainer container = finalizeCreation(request);
            trx.commit();
            // Clearing the transaction marks the commit as done, so the finally block rolls back
            // only on failure.
            trx = null;
            return container;
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        finally {
            // Any exception before the commit, unchecked ones too, rolls back the container, its
            // cabinet and whatever the subclass steps stored.
            if (trx != null)
                trx.rollback();
        }
    }

    /**
     * Gives the stored container its default cabinet, named after it, in its default domain (else
     * that of its parent), and, when it has none, the system cabinet of its parent.
     */
    private static WTContainer initializeCabinets(WTContainer container) throws WTException, WTPropertyVetoException {
        // A container that already has a default cabinet is returned unmodified, and its system
        // cabinet is left as it is.
        if (container.getDefaultCabinet() != null)
            return container;
        WTContainer parent = container.getContainer();
        Cabinet cabinet = Cabinet.newCabinet(container.getName());
        cabinet.setContainerReference(WTContainerRef.newWTContainerRef(container));
        // With neither a domain of its own nor a parent, the cabinet gets a null domain.
        cabinet.setDomainRef((container.getDefaultDomainReference() != null || parent == null) ? container.getDefaultDomainReference()
                : parent.getDefaultDomainReference());
        container.getContainerInfo().setDefaultCabinet((Cabinet) PersistenceHelper.manager.store(cabinet));
        if (container.getSystemCabinet() == null && parent != null)
            container.getContainerInfo().setSystemCabinetRef(parent.getContainerInfo().getSystemCabinetRef());
        return (WTContainer) PersistenceHelper.manager.modify(container);
    }

    /** Whether this creator handles the request. */
    protected boolean canCreate(WTContainerCreateRequest request) throws WTException {
        return request.getContainer() instanceof ContainerTeamManaged;
    }

    /** The container with the attributes it is stored with. */
    protected WTContainer setPrePersistAttributes(WTContainerCreateRequest request) throws WTException {
        return request.getContainer();
    }

    /** The stored container once its domains are set up; here its domains are those it inherits from its parent. */
    protected WTContainer initializeSystemDomains(WTContainerCreateRequest request) throws WTException {
        return request.getContainer();
    }

    /** The container once created. */
    protected WTContainer finalizeCreation(WTContainerCreateRequest request) throws WTException {
        return request.getContainer();
    }
}
