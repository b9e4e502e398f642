package wt.httpgw;

import wt.method.MethodContext;

/**
 * Runs work of a thread outside any remote call (a management bean's, say) in a method context of
 * its own: made when the handler is built, ended by destroy, which gives the thread back its
 * previous context.
 */
public class WTContextBeanHandler {

    private final MethodContext context;

    public WTContextBeanHandler() {
        context = new MethodContext(null, null);
    }

    public void destroy() {
        context.unregister();
    }

    /**
     * Ends the context after work that failed with throwable (null when it did not); the failure
     * is logged.
     */
    public void destroy(Throwable throwable) {
        if (throwable != null)
            wt.log4j.LogR.getLogger(WTContextBeanHandler.class.getName()).error("Work in a context bean failed", throwable);
        destroy();
    }
}
