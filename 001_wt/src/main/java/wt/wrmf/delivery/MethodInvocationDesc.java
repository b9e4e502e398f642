package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * A method call to make at the receiving site: class, static method, argument types and arguments.
 */
public class MethodInvocationDesc extends _MethodInvocationDesc {
    static final long serialVersionUID = 1;

    /**
     * Returns an empty description; class, method and arguments are set afterwards.
     */
    public static MethodInvocationDesc newMethodInvocationDesc() throws WTException {
        return new MethodInvocationDesc();
    }
}
