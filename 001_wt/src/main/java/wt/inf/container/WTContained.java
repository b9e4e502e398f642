package wt.inf.container;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A persistable object that lives in a container (a site, an organization, a product, a project, ...).
 */
public interface WTContained extends wt.fc.Persistable {

    /** The query attribute of the id of the container an object lives in. */
    String CONTAINER_ID = "containerReference.key.id";

    String getContainerName();

    WTContainer getContainer();

    /**
     * Query conditions in WTContainerHelper filter on CONTAINER_ID, which is the id held in this
     * reference, so this is what places the object for searches.
     */
    WTContainerRef getContainerReference();

    void setContainer(WTContainer container) throws WTPropertyVetoException, WTException;

    void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException;
}
