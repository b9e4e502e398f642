package wt.router;

import java.io.Serializable;

import wt.queue.MethodArgument;

/**
 * A non-persistent argument of a routed method, kept by value with its type.
 */
public class PrimitiveRouterArg extends RouterMethodArg {
    static final long serialVersionUID = 1;

    private MethodArgument arg;

    public MethodArgument getArg() {
        return arg;
    }

    public void setArg(MethodArgument arg) {
        this.arg = arg;
    }

    public Serializable getMethodArgument() {
        // A null holder gives null. Otherwise the held value must be Serializable, or this cast
        // throws.
        return arg == null ? null : (Serializable) arg.getArg();
    }
}
