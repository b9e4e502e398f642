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

    /**
     * A handler for the work of a web request, whose context bean is given (null outside a
     * request); the method context is made as for any other work.
     */
    public WTContextBeanHandler(WTContextBean bean) {
        this();
    }

    /**
     * Runs the operation in a method context of its own, as the administrator, and returns its
     * result; the context is destroyed afterwards.
     */
    public static <T> T runOperationAsAdmin(WTContextBean bean, java.util.concurrent.Callable<T> operation) throws Exception {
        WTContextBeanHandler handler = new WTContextBeanHandler(bean);
        try {
            wt.session.SessionContext.newContext();
            wt.session.SessionHelper.manager.setAdministrator();
            return operation.call();
        }
        finally {
            handler.destroy();
        }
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
