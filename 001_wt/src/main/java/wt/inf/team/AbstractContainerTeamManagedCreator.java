package wt.inf.team;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerCreateRequest;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Creates a container whose team is managed by the container team service, in steps that
 * subclasses extend: whether it can create the request's container, its attributes before it is
 * stored, its system domains once stored, and the last steps (the container is then activated by
 * the subclass or left as stored).
 */
public abstract class AbstractContainerTeamManagedCreator implements Serializable {

    static final long serialVersionUID = 1L;

    /** Runs the steps on the request's container, and returns the container created. */
    public WTContainer create(WTContainerCreateRequest request) throws WTException {
        if (!canCreate(request))
            throw new WTException("Cannot create " + request.getContainer());
        try {
            request.setContainer(setPrePersistAttributes(request));
            request.setContainer((WTContainer) PersistenceHelper.manager.store(request.getContainer()));
            request.setContainer(initializeSystemDomains(request));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return finalizeCreation(request);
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
