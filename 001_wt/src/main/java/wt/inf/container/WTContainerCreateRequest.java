package wt.inf.container;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * A request to create a container: the container to store, which the creator's steps replace by
 * the instance they produce.
 */
public class WTContainerCreateRequest implements Serializable {

    static final long serialVersionUID = 1L;

    private WTContainer container;

    public WTContainerCreateRequest(WTContainer container) {
        this.container = container;
    }

    public WTContainer getContainer() {
        return container;
    }

    /**
     * Creation steps swap in the instance they produce. Read getContainer after they run, not the
     * value given to the constructor.
     */
    public void setContainer(WTContainer container) throws WTPropertyVetoException {
        this.container = container;
    }
}
