package wt.router;

import java.io.Serializable;

import wt.fc.ObjectReference;

/**
 * A persistent argument of a routed method, kept by reference.
 */
public class PersistentRouterArg extends RouterMethodArg {
    static final long serialVersionUID = 1;

    /**
     * Only the reference is kept, so the argument stays small when the to-do item is stored.
     */
    private ObjectReference arg;

    public ObjectReference getArg() {
        return arg;
    }

    public void setArg(ObjectReference arg) {
        this.arg = arg;
    }

    /**
     * Passes the reference itself to the method, not the object it refers to.
     */
    public Serializable getMethodArgument() {
        return arg;
    }
}
