package wt.httpgw;

import wt.method.MethodContext;

/**
 * Runs work of a thread outside any remote call (a management bean's, say) in a method context of
 * its own, for the caller of the thread's current context if it has one: made when the handler is
 * built, ended by destroy, which gives the thread back its previous context.
 */
public class WTContextBeanHandler {

    private final MethodContext context;

    public WTContextBeanHandler() {
        // Looked up before the new context is made, so it is the context the thread had before.
        MethodContext caller = MethodContext.getContext(Thread.currentThread());
        context = new MethodContext(null, caller == null ? null : caller.getAuthentication());
        // the work runs for the caller: its authentication and session context (the principal or
        // administrator it set) go on into the new context
        if (caller != null)
            context.setSessionContext(caller.getSessionContext());
    }

    /**
     * A handler for the work of a web request, whose context bean is given (null outside a
     * request); the method context is made as for any other work.
     */
    public WTContextBeanHandler(WTContextBean bean) {
        // The bean is not used; the context is the same as for the no-argument form.
        this();
    }

    /**
     * Runs the operation in a method context of its own, as the administrator, and returns its
     * result; the context is destroyed afterwards.
     */
    public static <T> T runOperationAsAdmin(WTContextBean bean, java.util.concurrent.Callable<T> operation) throws Exception {
        // Built before try, so the finally below always ends the context, even when setting the
        // administrator or the operation throws.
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
        // The failure is only logged, not rethrown; the context is ended either way.
        if (throwable != null)
            wt.log4j.LogR.getLogger(WTContextBeanHandler.class.getName()).error("Work in a context bean failed", throwable);
        destroy();
    }
}
